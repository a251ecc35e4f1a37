package com.renriza.im;

/**
 * Listener interface sent by FFMpegWrapper when a recording file is closed.
 */
public interface RecordingListener
{
	/**
	 * This method is invoked with the path of the finished recording.
	 */
	void scanMedia(String filename);
}
