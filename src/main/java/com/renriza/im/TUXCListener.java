/*
 * Callback that receives native packets with their length and status.
 */
package com.renriza.im;

public interface TUXCListener
 { public void tuxcCallback(byte[] buf, int len, boolean isOk);
}
