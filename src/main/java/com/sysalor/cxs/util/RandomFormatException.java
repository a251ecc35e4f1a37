/*
 * A checked exception with only a default constructor, so no message.
 */
package com.sysalor.cxs.util;

public class RandomFormatException extends Exception {
}
