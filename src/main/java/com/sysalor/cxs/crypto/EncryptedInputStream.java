package com.sysalor.cxs.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Input stream that deciphers with RC4 what is read while decrypting is on
 *  and passes it through unchanged otherwise (the default)
 */
public class EncryptedInputStream extends FilterInputStream {

  private final Rc4Cipher cipher;
  private boolean decrypting = false;

  public EncryptedInputStream(Rc4Cipher cipher, InputStream in) {
    super(in);
    this.cipher = cipher;
  }

  public void setDecrypting(boolean decrypting) {
    this.decrypting = decrypting;
  }

  public int read() throws IOException {
    int b = in.read();
    if (b < 0 || !decrypting) {
      return b;
    }
    byte[] one = {(byte) b};
    cipher.decrypt(one, 0, one, 0, 1);
    return one[0] & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0 && decrypting) {
      cipher.decrypt(b, off, b, off, n);
    }
    return n;
  }

}
