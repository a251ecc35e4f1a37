package com.sysalor.cxs.crypto;

import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/** IDEA block cipher on 8-byte blocks with a 16-byte key made from a pass phrase;
 *  the cipher itself is BouncyCastle's IDEAEngine
 */
public class IdeaCipher extends Cipher {

  private IDEAEngine encEngine;
  private IDEAEngine decEngine;

  public IdeaCipher(String keyStr) {
    super(16);
    setKey(keyStr);
  }

  /** sets up one engine for enciphering and one for deciphering
   */
  public void setKey(byte[] key) {
    KeyParameter param = new KeyParameter(key);
    encEngine = new IDEAEngine();
    encEngine.init(true, param);
    decEngine = new IDEAEngine();
    decEngine.init(false, param);
  }

  /** enciphers the 8-byte block at in[inOff] into out[outOff]
   */
  public void encrypt(byte[] in, int inOff, byte[] out, int outOff) {
    encEngine.processBlock(in, inOff, out, outOff);
  }

  /** deciphers the 8-byte block at in[inOff] into out[outOff]
   */
  public void decrypt(byte[] in, int inOff, byte[] out, int outOff) {
    decEngine.processBlock(in, inOff, out, outOff);
  }

}
