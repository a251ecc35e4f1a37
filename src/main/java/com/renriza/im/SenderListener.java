/*
 * Callbacks for starting media capture and asking to send to a peer.
 */
package com.renriza.im;

public interface SenderListener {
	public void startCapturing(boolean includeVideo, boolean p2pOnly);
	public void requireSending(String dstId);
}
