package com.sysalor.cxs.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Output stream that enciphers with RC4 what is written while encrypting is on
 *  and passes it through unchanged otherwise (the default)
 */
public class EncryptedOutputStream extends FilterOutputStream {

  private final Rc4Cipher cipher;
  private boolean encrypting = false;

  public EncryptedOutputStream(Rc4Cipher cipher, OutputStream out) {
    super(out);
    this.cipher = cipher;
  }

  public void setEncrypting(boolean encrypting) {
    this.encrypting = encrypting;
  }

  public void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    if (!encrypting) {
      out.write(b, off, len);
      return;
    }
    byte[] buf = new byte[len];
    cipher.encrypt(b, off, buf, 0, len);
    out.write(buf, 0, len);
  }

}
