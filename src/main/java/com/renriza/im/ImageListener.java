package com.renriza.im;

/**
 * Listener interface sent by the ImMgr in order to inform the display of the
 * latest image received from the remote peer
 */
public interface ImageListener {

    /**
     * Codes for bufferType in imageUpdated. Interface fields are implicitly public static final,
     * even without the modifiers.
     */
    public static int BUFFER_ARGB32 = 1;
    public static int BUFFER_MJPEG = 2;
    public static int BUFFER_YUV420P = 3;
    /**
     * This method is invoked when a new video image is received.
     * @param isServerMode Whether the frame came through the server rather than over p2p
     * @param buffer The byte data image received
     * @param bufferType Indication of which codec is used in the byte buffer
     * @param width Width of the received image video frame
     * @param height Height of the received image video frame
     * @param subCmd The sub command the frame arrived with: 3 mpeg4, 5 h264, 6 mjpeg
     */
    public void imageUpdated(boolean isServerMode, byte[] buffer, int[] ximage, int width, int height, int bufferType, byte subCmd);

    /**
     * This method is invoked when the calling party has timed out and not
     * answered. The UI can opt to show a time out message or display an empty
     * image of the party being called.
     */
    public void timeout();
    
    /**
     * This method is invoked when the video has not been received for too long
     * @param timeMillis Time since frame has been received
     */
    public void notReceivingForTooLong(long timeMillis);
    
    /**
     * This method is invoked when the user has enabled the microphone or muted it
     */
    public void hasMicEnabled(String usr, boolean muted);
    
    
    /**
     * This method is invoked when we have received the Variable Bit Rate Video Quality level
     */
    public void vbrQualityUpdated(int vbrVideoQuality);
    
    /**
     * This method is invoked when we have received the Variable Bit Rate Video FPS 
     */
    public void vbrFPSUpdated(double vbrVideoFPS);
    
    /**
     * The size comes as a String here, while videoSizeUpdated gives width and height as ints.
     */
    public void vbrVideoSizeUpdated(String vbrVideoSize);

	/**
	 * This is implicitly public like every interface method, even though the modifier is missing.
	 */
	void videoSizeUpdated(int width, int height);
}
