/*
 * Callback that receives each audio frame delivered by AudioConnectionManager.
 */
package com.renriza.im;

public interface AudioListener
{
	/*
	 * isRaw -> true(non-speex)
	 * isRaw -> false(speex)
	 */
	public void audioUpdated(boolean isServerMode, short[] data, byte[] data2, int audioLen, boolean isRaw);
}
