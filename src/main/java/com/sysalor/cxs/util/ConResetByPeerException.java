/*
 * A checked exception that keeps the given message through Exception.
 */
package com.sysalor.cxs.util;

public class ConResetByPeerException extends Exception {
    public ConResetByPeerException(String msg) {
        super(msg);
    }
}
