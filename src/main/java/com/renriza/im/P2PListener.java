/*
 * Callback that delivers received peer-to-peer data as a ByteBuffer.
 */
package com.renriza.im;

import com.sysalor.cxs.util.ByteBuffer;

public interface P2PListener {
	void p2pReceived(com.sysalor.cxs.util.ByteBuffer bb);
}
