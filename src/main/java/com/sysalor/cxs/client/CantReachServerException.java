/*
 * A checked exception with no message; only its type tells what failed.
 */
package com.sysalor.cxs.client;

public class CantReachServerException extends Exception {
}
