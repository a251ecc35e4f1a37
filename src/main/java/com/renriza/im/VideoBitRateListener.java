/*
 * Callbacks for changes in video quality, frame rate and size.
 */
package com.renriza.im;

public interface VideoBitRateListener
{
	public void handleNewVideoQuality(int quality);
	public void handleNewVideoFPS(double fps);
	public void handleNewVideoSize(String size);
}
