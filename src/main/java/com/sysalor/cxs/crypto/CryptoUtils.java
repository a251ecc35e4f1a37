package com.sysalor.cxs.crypto;

/** Common base of the ciphers in this package;
 *  it holds no shared helpers yet
 */
public abstract class CryptoUtils {
}
