package com.renriza.im;

import com.sysalor.cxs.util.ByteBuffer;

/**
 * Listener interface sent by ContactManager for motion alerts and motion images.
 */
public interface MotionListener
{
	/**
	 * This method is invoked when a device reports motion.
	 */
	void motionCmdReceived(String devId);

	/**
	 * This method is invoked when a motion image arrives; the fields are null when only the
	 * history changed.
	 */
	void motionImgReceived(String devId, String datestr, String eventstr, String filename, ByteBuffer imageBB);
}
