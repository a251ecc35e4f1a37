package com.sysalor.cxs.crypto;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/** RC4 stream cipher keyed with the whole pass phrase;
 *  the cipher itself is BouncyCastle's RC4Engine.
 *  The key stream runs on from call to call, so one object serves one stream
 */
public class Rc4Cipher extends Cipher {

  private RC4Engine engine;

  public Rc4Cipher(String keyStr) {
    super(0);
    setKey(keyStr);
  }

  /** (re)starts the key stream from the given key
   */
  public void setKey(byte[] key) {
    engine = new RC4Engine();
    engine.init(true, new KeyParameter(key));
  }

  /** enciphers len bytes of in[inOff..] into out[outOff..]; in and out may be the same
   */
  public void encrypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
    engine.processBytes(in, inOff, len, out, outOff);
  }

  /** deciphers len bytes; RC4 deciphers exactly as it enciphers
   */
  public void decrypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
    encrypt(in, inOff, out, outOff, len);
  }

}
