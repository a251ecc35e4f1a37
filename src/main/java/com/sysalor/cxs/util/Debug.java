/*
 * Writes messages to standard output only while IS_DEBUG is true, so all of these calls can be
 * switched on or off together by one shared flag.
 */
package com.sysalor.cxs.util;

public class Debug {

    /**
     * Static and mutable, so a change affects every later call; it starts false, so nothing prints
     * by default.
     */
    public static boolean IS_DEBUG = false;

    public static void debug(String message) {
        if (IS_DEBUG)
            System.out.println(message);
    }

    public static void println(String message) {
        if (IS_DEBUG)
            System.out.println(message);
    }

    public static void println(int value) {
        if (IS_DEBUG)
            System.out.println(value);
    }

    public static void println(boolean value) {
        if (IS_DEBUG)
            System.out.println(value);
    }

    /**
     * Prints only the exception's string form after the prefix, not its stack trace.
     */
    public static void exception(Exception e) {
        if (IS_DEBUG)
            System.out.println("Exception: " + e);
    }

    public static void error(String e) {
        if (IS_DEBUG)
            System.out.println("Error: " + e);
    }

}
