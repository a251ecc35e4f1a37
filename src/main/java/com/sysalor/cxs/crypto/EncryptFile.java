/*
 * Encrypts one file into another within a single constructor call. The clear file is read whole,
 * then written through an RC4-keyed EncryptedOutputStream with encrypting on. The pass phrase is
 * the same one DecryptFile uses.
 */
package com.sysalor.cxs.crypto;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 *  Encrypts a file using RC4 with a fixed pass phrase;
 * both from the file to encrypt path and destination file should be set properly
 */
public class EncryptFile {
    private static final String mKey =  "RC4_KEY_PLACEHOLDER";
    Rc4Cipher mRc4 = new Rc4Cipher(mKey);
    String mClearF = null;
    String mEncryptedF = null;
    OutputStream mOutput;
    EncryptedOutputStream mEncryptedOutput;

    public EncryptFile (String clearf,String encryptf) {
        FileInputStream vfis = null;
        try {
            mClearF = clearf;
            mEncryptedF = encryptf;

            mOutput = new FileOutputStream(mEncryptedF);
            mEncryptedOutput = new EncryptedOutputStream(mRc4,mOutput);
            mEncryptedOutput.setEncrypting(true);

            File vf = new File(mClearF);
            // The whole clear file is held in one buffer sized from its length.
            int vlen = (int)vf.length();
            byte[] vbuff = new byte[vlen];
            vfis = new FileInputStream(vf);
            DataInputStream vin = new DataInputStream(vfis);

            vin.read(vbuff);
            vfis.close();
            mEncryptedOutput.write(vbuff);
            // Closing here and again in finally is harmless, since a second close of a
            // FileOutputStream does nothing.
            mOutput.close();
        } catch (Exception e) {
            // Errors are printed and swallowed, so main still reports the output file name even
            // when encryption failed.
            e.printStackTrace();
        } finally {
            try {
                if (vfis != null) vfis.close();
                if (mOutput != null) mOutput.close();
            } catch (Exception e) { }
        }
    }

    public static void main (String argv[]) {
        System.out.println("BEGIN encryption");
        String vInputF ="clear.txt";
        String vOutputF = "encrypted.txt";
        new EncryptFile (vInputF,vOutputF);
        System.out.println("END ---  see "+vOutputF);
    }
}
