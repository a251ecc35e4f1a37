/*
 * Decrypts one file into another within a single constructor call. The encrypted file is read
 * through an RC4-keyed EncryptedInputStream with decrypting on, and the clear bytes are written to
 * the target file and echoed to standard output.
 */
package com.sysalor.cxs.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**Decrypts a file using RC4 with a fixed pass phrase;
 * both from the file to decrypt path and destination file should be set properly
 */
public class DecryptFile {

    private static final String mKey = "RC4_KEY_PLACEHOLDER";
    Rc4Cipher mRc4 = new Rc4Cipher(mKey);
    String mClearF = null;
    String mEncryptedF = null;
    InputStream mInput;
    EncryptedInputStream mEncryptedInput;

    public DecryptFile(String encryptf,String clearf) {
	try{

	mClearF = clearf;
	mEncryptedF = encryptf;

	mInput = new FileInputStream(mEncryptedF);
	mEncryptedInput = new EncryptedInputStream(mRc4,mInput);
	mEncryptedInput.setDecrypting(true);

	File vf = new File( mEncryptedF);
	// The buffer is sized from the encrypted file's length, so one read is expected to return the
	// whole clear text, byte for byte.
	int vlen = (int) vf.length();
	byte[] vbuff = new byte[vlen];

        mEncryptedInput.read(vbuff);

	OutputStream vout = new FileOutputStream(mClearF);
	vout.write(vbuff);
	vout.close();

	System.out.println("the result of decryption \n-------BEGIN---------\n");
	System.out.println(new String(vbuff,0,vlen));
	System.out.println(" \n--------END -------- ");

	}
	catch(Exception e) {
	// Failures are only printed, so the caller gets no exception and cannot tell whether the
	// output was written.
	e.printStackTrace();
	}
	finally {
	try { if (mInput != null) mInput.close(); } catch(Exception e) {}
	}
    }

    public static void main (String args[]) {
	String vInputF = "encrypted.txt";
	String vOutputF = "decrypt.txt";
	new DecryptFile (vInputF,vOutputF);
    }

}
