/*
 * A checked exception that stores the given message via Exception's constructor.
 */
package com.sysalor.cxs.util;

public class LengthMismatchException extends Exception {
    public LengthMismatchException(String msg) {
        super(msg);
    }
}
