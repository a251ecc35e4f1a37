package com.sysalor.cxs.crypto;

/** An "interface" for various Cipher algorithms
 *  specifies generation and management of keys
 *  actual encipher algorithms (plus decipher) must be supplied by extensions to this
 */

public abstract class Cipher extends CryptoUtils {

  /** how many bytes the (hash) key to the algorithm is
   *  if 0 then consume entire length of password
   */
  public int keySize;

  public Cipher(int keySize) {
    this.keySize = keySize;
  }

  public int keySize() {
    return keySize;
  }

  /** create and set key from password
   */
  public void setKey(String keyStr) {
    setKey(makeKey(keyStr));
  }

  public byte[] makeKey(String keyStr) {
    byte[] key;
    
    if (keySize == 0) {
      key = new byte[keyStr.length()];
    } else {
      key = new byte[keySize];
    }

    // cleaning up
    for (int j=0; j<key.length; j++) {
 	  key[j] = 0;
    }
    
    // make key
    for (int i=0, j=0; i<keyStr.length(); i++, j=(j+1)%key.length) {
      key[j] ^= (byte) keyStr.charAt(i);
    }
    return key;
  }


  /** must be extended to do a real setKey
   *  store enough info about key within extending
   *  object to be able to en/decipher
   */
  public abstract void setKey(byte[] key);

}
