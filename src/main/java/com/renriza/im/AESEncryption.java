package com.renriza.im;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the sign-in text, in Base64: the JABBA field of a sign-in packet.
 */
public class AESEncryption {
	public static final String KEY = "AES_KEY_PLACEHOLDER";

	/**
	 * The 128-bit AES key: the MD5 digest of KEY.
	 */
	public static SecretKeySpec getKey() throws Exception {
		return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(KEY.getBytes("UTF-8")), "AES");
	}

	public static char[] doCipher(String text) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, getKey());
		return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes("UTF-8"))).toCharArray();
	}
}
