/*
 * Tunes a camera's frame rate and quality to the measured incoming video rate and sends each
 * change to the device as a modify-device command. loadInitialValues reads the current settings
 * from VideoDeviceInfo. checkInitialValues then picks starting FPS and quality from the resolution
 * and the direct-connection flag. The Handler task started by startBitRateCalculationTimer
 * re-evaluates every interval. Callers feed data-size and frame counts through the setters, and
 * the task reads them, clears them and maps them through one of two model-specific tables. Changes
 * reach the listener and, through sendModifyDeviceCommand, the ConnectionManager.
 */
package com.renriza.im;

import android.os.Handler;

public class VideoBitRateManager {
	/**
	 * Serves both as the Handler re-post delay and as the minimum gap the task checks against
	 * mPreviousCalculationTime.
	 */
	private static final long BIT_RATE_CALCULATION_INTERVAL = 10000L; // 10 seconds
	
	private VideoDeviceInfo mVideoDeviceInfo;
	private ConnectionManager mConnectionManager;
	private String mUserName;
	private String mDestinationId;
	
	/**
	 * Last FPS, quality and size index loaded or sent; the task compares calculated values against
	 * these so that only changed settings go to the camera.
	 */
	private double mCurrentFPS;
	private int mCurrentQuality;
	private int mCurrentSizeIndex;
	
	/**
	 * Scratch results of the adjust methods, reset to 0 before each pass; 0 means not derived, and
	 * the task then skips that setting.
	 */
	private double mCalculatedFPS;
	private int mCalculatedQuality;
	
	/**
	 * Resolution that selects the threshold branch: the adjust methods compare height against 480
	 * or 720, and checkInitialValues also checks width against 1280.
	 */
	private int mCurrentWidth;
	private int mCurrentHeight;
	
	private long mPreviousCalculationTime = 0;
	/**
	 * Accumulators that callers write through the setters; the task divides the data size by 1280
	 * and zeroes both after a pass that saw frames.
	 */
	private long mReceivedDataSize = 0;
	private long mReceivedFrameCount = 0;
	
	private boolean mHasStartedBitRateCalculation = false;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the task runs
	 * there and the object must be built on a thread that has a Looper.
	 */
	private Handler mBitRateCalculationHandler = new Handler();
	
	/**
	 * Stays false until setIsDirectConnection is called; while false, checkInitialValues overrides
	 * the height-based start values by width.
	 */
	private boolean mIsDirectConnection;
	
    private VideoBitRateListener mListener;
	
	public VideoBitRateManager(VideoDeviceInfo videoDeviceInfo, ConnectionManager connectionManager, String userName,
			String destinationId) {
		mConnectionManager = connectionManager;
		mVideoDeviceInfo = videoDeviceInfo;
		mUserName = userName;
		mDestinationId = destinationId;
		mIsDirectConnection = false;
		mListener = null;
	}
	
	public void setVideoBitRateListener(VideoBitRateListener listener) {
		mListener = listener;
	}
	
    /**
     * Takes the mobile stream if present, else the regular one; with neither, FPS and quality
     * become -1, the index 0 and the size 320x240. Call it before checkInitialValues, which reads
     * these width, height and index values. The listener receives the size as the display string
     * found at the current index.
     */
    public void loadInitialValues() {
		String sizeValue = "";
		if (mVideoDeviceInfo.hasMobileStream()) {
			String[] sizes = mVideoDeviceInfo.getVideoSizes(VideoDeviceInfo.StreamType.STREAM_MOBILE);
			mCurrentFPS = mVideoDeviceInfo.getFPS(VideoDeviceInfo.SettingValueType.SETTING_VALUE_CURRENT, VideoDeviceInfo.StreamType.STREAM_MOBILE);
			mCurrentQuality = mVideoDeviceInfo.getQuality(VideoDeviceInfo.SettingValueType.SETTING_VALUE_CURRENT, VideoDeviceInfo.StreamType.STREAM_MOBILE);
			
			mCurrentSizeIndex = mVideoDeviceInfo.getCurrentVideoSizeIndex(VideoDeviceInfo.StreamType.STREAM_MOBILE);
			sizeValue = sizes[mVideoDeviceInfo.getCurrentVideoSizeIndex(VideoDeviceInfo.StreamType.STREAM_MOBILE)];
			mCurrentWidth = mVideoDeviceInfo.getVideoWidthFromIndex(mCurrentSizeIndex, VideoDeviceInfo.StreamType.STREAM_MOBILE);
			mCurrentHeight = mVideoDeviceInfo.getVideoHeightFromIndex(mCurrentSizeIndex, VideoDeviceInfo.StreamType.STREAM_MOBILE);
		}else if (mVideoDeviceInfo.hasRegularStream()) {
			String[] sizes = mVideoDeviceInfo.getVideoSizes(VideoDeviceInfo.StreamType.STREAM_REGULAR);
			mCurrentFPS = mVideoDeviceInfo.getFPS(VideoDeviceInfo.SettingValueType.SETTING_VALUE_CURRENT, VideoDeviceInfo.StreamType.STREAM_REGULAR);
			mCurrentQuality = mVideoDeviceInfo.getQuality(VideoDeviceInfo.SettingValueType.SETTING_VALUE_CURRENT, VideoDeviceInfo.StreamType.STREAM_REGULAR);
			
			mCurrentSizeIndex = mVideoDeviceInfo.getCurrentVideoSizeIndex(VideoDeviceInfo.StreamType.STREAM_REGULAR);
			sizeValue = sizes[mVideoDeviceInfo.getCurrentVideoSizeIndex(VideoDeviceInfo.StreamType.STREAM_REGULAR)];
			mCurrentWidth = mVideoDeviceInfo.getVideoWidthFromIndex(mCurrentSizeIndex, VideoDeviceInfo.StreamType.STREAM_REGULAR);
			mCurrentHeight = mVideoDeviceInfo.getVideoHeightFromIndex(mCurrentSizeIndex, VideoDeviceInfo.StreamType.STREAM_REGULAR);
		}else {
			mCurrentFPS = -1;
			mCurrentQuality = -1;
			mCurrentSizeIndex = 0;
			sizeValue = "";
			mCurrentWidth = 320;
			mCurrentHeight = 240;
		}
		
		if (mListener != null) {
			mListener.handleNewVideoFPS(mCurrentFPS);
			mListener.handleNewVideoQuality(mCurrentQuality);
			mListener.handleNewVideoSize(sizeValue);
		}
    }
    
    // Picks initial FPS and quality from the resolution and the connection type,
    // clamps them to the range the device supports and sends them to the camera.
    public void checkInitialValues() {
    	// Does nothing unless variable bit rate is on. With neither stream the template stays
    	// empty and all four limits stay 1, so quality and FPS clamp to 1 and the command carries
    	// an empty settings field.
    	if (mVideoDeviceInfo.getVariableBitRate() == VideoDeviceInfo.VariableBitRateType.VARIABLE_BIT_RATE_ON) {
    		// Template for the camera settings; the %s slots become format specifiers below
			String cmdString = "";
			double minFPS = 1;
			double maxFPS = 1;
			int minQuality = 1;
			int maxQuality = 1;
			if (mVideoDeviceInfo.hasMobileStream()) {
				cmdString = cmdString + "SAVE=0" + "+MQT=%s" + "+MFP=%s" + "+MSIZE=%s";
				minQuality = mVideoDeviceInfo.getQuality(VideoDeviceInfo.SettingValueType.SETTING_VALUE_MIN, VideoDeviceInfo.StreamType.STREAM_MOBILE);
				maxQuality = mVideoDeviceInfo.getQuality(VideoDeviceInfo.SettingValueType.SETTING_VALUE_MAX, VideoDeviceInfo.StreamType.STREAM_MOBILE);
				minFPS = mVideoDeviceInfo.getFPS(VideoDeviceInfo.SettingValueType.SETTING_VALUE_MIN, VideoDeviceInfo.StreamType.STREAM_MOBILE);
				maxFPS = mVideoDeviceInfo.getFPS(VideoDeviceInfo.SettingValueType.SETTING_VALUE_MAX, VideoDeviceInfo.StreamType.STREAM_MOBILE);
			}else if (mVideoDeviceInfo.hasRegularStream()) {
				cmdString = cmdString + "SAVE=0" + "+QTY=%s" + "+FPS=%s" + "+SIZE=%s";
				minQuality = mVideoDeviceInfo.getQuality(VideoDeviceInfo.SettingValueType.SETTING_VALUE_MIN, VideoDeviceInfo.StreamType.STREAM_REGULAR);
				maxQuality = mVideoDeviceInfo.getQuality(VideoDeviceInfo.SettingValueType.SETTING_VALUE_MAX, VideoDeviceInfo.StreamType.STREAM_REGULAR);
				minFPS = mVideoDeviceInfo.getFPS(VideoDeviceInfo.SettingValueType.SETTING_VALUE_MIN, VideoDeviceInfo.StreamType.STREAM_REGULAR);
				maxFPS = mVideoDeviceInfo.getFPS(VideoDeviceInfo.SettingValueType.SETTING_VALUE_MAX, VideoDeviceInfo.StreamType.STREAM_REGULAR);
			}
			
			// Example: 1280x720 starts at 8 FPS and quality 3 on a direct connection; when not
			// direct, the width check below turns that into 2 FPS and quality 1, and 640x480 into
			// 10 FPS and quality 3.
			if (mCurrentHeight >= 720) {
				mCurrentFPS = 8;
				mCurrentQuality = 3;
			} else {
				mCurrentFPS = 10;
				mCurrentQuality = 5;
			}
			
			if (!mIsDirectConnection && mCurrentWidth >= 1280) {
				mCurrentFPS = 2;
				mCurrentQuality = 1;
			} else if (!mIsDirectConnection && mCurrentWidth < 1280) {
				mCurrentFPS = 10;
				mCurrentQuality = 3;
			}
			
			// restrict the settings to what the device supports
			if (mCurrentQuality < minQuality) {
				mCurrentQuality = minQuality;
			}
			if (mCurrentQuality > maxQuality) {
				mCurrentQuality = maxQuality;
			}
			if (mCurrentFPS < minFPS) {
				// The casts drop any fraction of the limit, e.g. a maximum of 7.5 yields 7.
				mCurrentFPS = (int)minFPS;
			}
			if (mCurrentFPS > maxFPS) {
				mCurrentFPS = (int)maxFPS;
			}
			
			if (mListener != null) {
				mListener.handleNewVideoFPS(mCurrentFPS);
				mListener.handleNewVideoQuality(mCurrentQuality);
			}
			
			// Example: quality 3, FPS 8.0 and index 2 on the regular stream become
			// SAVE=0+QTY=3+FPS=8+SIZE=2 when %.0f is chosen, while %.1f would print 7.5 as 7.5.
			if (CameraInfoUtils.isZeroAfterDecimal(mCurrentFPS)) {
				cmdString = String.format(cmdString, "%d", "%.0f", "%d");
			} else {
				cmdString = String.format(cmdString, "%d", "%.1f", "%d");
			}
			cmdString = String.format(cmdString, mCurrentQuality, mCurrentFPS, mCurrentSizeIndex);
			sendModifyDeviceCommand(cmdString);
    	}
    }
    
    /**
     * Sets width and height for the size codes 101, 102 and 105 only; any other index leaves the
     * resolution, and with it the threshold branches, unchanged. It touches neither
     * mCurrentSizeIndex nor the camera.
     */
    public void checkAndUpdateSizeForIndex(int index) {
    	switch(index) {
    	default:
    		// No match, don't do anything
    		break;
    	case 101:
    		mCurrentWidth = 160;
    		mCurrentHeight = 120;
    		break;
    	case 102:
    		mCurrentWidth = 320;
    		mCurrentHeight = 240;
    		break;
    	case 105:
    		mCurrentWidth = 640;
    		mCurrentHeight = 480;
    		break;
    	}
    }
	
	/**
	 * Removing any pending run first keeps a repeated start from creating two self-re-posting
	 * loops; the first evaluation comes one interval after the call.
	 */
	public void startBitRateCalculationTimer() {
		mHasStartedBitRateCalculation = true;
		mBitRateCalculationHandler.removeCallbacks(mBitRateCalculationTask);
		mBitRateCalculationHandler.postDelayed(mBitRateCalculationTask, BIT_RATE_CALCULATION_INTERVAL);
	}
	
	/**
	 * Removes the pending run, which is all that keeps the self-re-posting loop going.
	 */
	public void stopBitRateCalculationTimer() {
		mBitRateCalculationHandler.removeCallbacks(mBitRateCalculationTask);
		mHasStartedBitRateCalculation = false;
	}
	
	public boolean hasStartedBitRateCalculation() {
		return mHasStartedBitRateCalculation;
	}
	
	public void setIsDirectConnection(boolean isDirectConnection) {
		mIsDirectConnection = isDirectConnection;
	}
	
	public int getCurrentWidth() {
		return mCurrentWidth;
	}
	
	public void setCurrentWidth(int width) {
		mCurrentWidth = width;
	}
	
	public int getCurrentHeight() {
		return mCurrentHeight;
	}
	
	public void setCurrentHeight(int height) {
		mCurrentHeight = height;
	}
	
	public long getReceivedDataSize() {
		return mReceivedDataSize;
	}
	
	/**
	 * Callers accumulate by reading these values and writing them back; the task overwrites them
	 * with 0 after a pass that saw frames.
	 */
	public void setReceivedDataSize(long dataSize) {
		mReceivedDataSize = dataSize;
	}
	
	public long getReceivedFrameCount() {
		return mReceivedFrameCount;
	}
	
	public void setReceivedFrameCount(long frameCount) {
		mReceivedFrameCount = frameCount;
	}
	
    /**
     * Each pass turns the accumulated data size into a rate, picks new values from the model's
     * table and sends only the settings that differ from the current ones.
     */
    private Runnable mBitRateCalculationTask = new Runnable() {
    	public void run() {
    		long currentTime = System.currentTimeMillis();
	    	// mPreviousCalculationTime starts at 0, so the first run always evaluates. Each return
	    	// below re-posts first, as the end does, so the timer runs until it is stopped.
	    	if (currentTime - mPreviousCalculationTime >= BIT_RATE_CALCULATION_INTERVAL) {
	    		// Example: 960000 accumulated gives 750.0; on the second model at a height of 720
	    		// or more, that selects quality 2 at 5 FPS.
	    		double calculatedRate = (double)mReceivedDataSize / 1280.0;
	    		System.out.println("mBitRateCalculationHandler called, currentTime=" + currentTime +
	    				", video bitrate:" + calculatedRate);
	    		System.out.println("current calculated video bitrate:" + mReceivedDataSize +
	    				", frameCount:" + mReceivedFrameCount);
	    		
	    		// If no frames were received, don't adjust the bitrate
	    		if (mReceivedFrameCount == 0) {
	    			mBitRateCalculationHandler.postDelayed(this, BIT_RATE_CALCULATION_INTERVAL);
	    			return;
	    		}
	    		// The counters are cleared before the variable-bit-rate and model checks, so data
	    		// from a pass that returns early on those checks is dropped; no early return
	    		// updates mPreviousCalculationTime.
	    		mReceivedDataSize = 0;
	    		mReceivedFrameCount = 0;
	    		
				// Only auto adjust when variable bit rate is on
				if (mVideoDeviceInfo != null) {
					if (mVideoDeviceInfo.getVariableBitRate() != VideoDeviceInfo.VariableBitRateType.VARIABLE_BIT_RATE_ON) {
						mBitRateCalculationHandler.postDelayed(this, BIT_RATE_CALCULATION_INTERVAL);
						return;
					}
				}
				
				String extraCmdString = "";
				boolean shouldSendValue = false;
	    		
				// The first model's table sets only quality, so its FPS stays 0 and the FPS step
				// below is skipped.
				mCalculatedFPS = 0;
				mCalculatedQuality = 0;
				// Model names must match exactly; any other model re-posts without changing
				// anything.
				if (mVideoDeviceInfo.getModelName().equals("Imogen-II")) {
					adjustImogenIIValuesForBitRate(calculatedRate);
				}else if (mVideoDeviceInfo.getModelName().equals("Imogen-IV")) {
					adjustImogenIVValuesForBitRate(calculatedRate);
				}else {
					// unsupported model
					mBitRateCalculationHandler.postDelayed(this, BIT_RATE_CALCULATION_INTERVAL);
					return;
				}
				
				// Check FPS and set current FPS if different
				if (mCalculatedFPS != 0 && mCalculatedFPS != mCurrentFPS) {
					shouldSendValue = true;
					mCurrentFPS = mCalculatedFPS;
					
					// The order is FPS, then QTY, with SAVE=0 appended last: 7 FPS and quality 4
					// give FPS=7+QTY=4+SAVE=0, and quality 4 alone gives QTY=4+SAVE=0.
					if (extraCmdString.length() == 0) {
						extraCmdString = extraCmdString + "FPS=";
					}else {
						extraCmdString = extraCmdString + "+FPS=";
					}
					if (CameraInfoUtils.isZeroAfterDecimal(mCalculatedFPS)) {
						extraCmdString = extraCmdString + String.format("%.0f", mCalculatedFPS);
					}else {
						extraCmdString = extraCmdString + String.format("%.1f", mCalculatedFPS);
					}
					
					// Notify listener of changes
					if (mListener != null) {
						mListener.handleNewVideoFPS(mCurrentFPS);
					}
				}
				
				// Check Quality and set current Quality if different
				if (mCalculatedQuality != 0 && mCalculatedQuality != mCurrentQuality) {
					shouldSendValue = true;
					mCurrentQuality = mCalculatedQuality;
					if (extraCmdString.length() == 0) {
						extraCmdString = extraCmdString + String.format("QTY=%d", mCalculatedQuality);
					}else {
						extraCmdString = extraCmdString + String.format("+QTY=%d", mCalculatedQuality);
					}
					
					// Notify listener of changes
					if (mListener != null) {
						mListener.handleNewVideoQuality(mCurrentQuality);
					}
				}
				
				// Send command to change camera if needed
				if (shouldSendValue) {
					extraCmdString = extraCmdString + "+SAVE=0";
					System.out.println("Auto adjust change camera setting:" + extraCmdString);
					if (extraCmdString.length() > 0) {
						sendModifyDeviceCommand(extraCmdString);
					}
				}
				// Set only after a full evaluation, so early-return passes leave the gap check
				// measured from the last full one.
				mPreviousCalculationTime = currentTime;
	    	}
	    	mBitRateCalculationHandler.postDelayed(this, BIT_RATE_CALCULATION_INTERVAL);
    	}
    };
    
    /**
     * Derives only quality, for the first model. At 480 lines or more, a rate above 1500 gives 5,
     * above 1000 gives 4, above 700 gives 3 and above 500 gives 2, e.g. 1200 gives 4. Below 480
     * the result is at most 3, e.g. 200 gives 3.
     */
    private void adjustImogenIIValuesForBitRate(double calculatedRate) {
		if (mCurrentHeight >= 480) {
			if (calculatedRate > 1500) {
				mCalculatedQuality = 5;
			}else if (calculatedRate > 1000 && calculatedRate <= 1500) {
				mCalculatedQuality = 4;
			}else if (calculatedRate > 700 && calculatedRate <= 1000) {
				mCalculatedQuality = 3;
			}else if (calculatedRate > 500 && calculatedRate <= 750) {
				mCalculatedQuality = 2;
			}else {
				mCalculatedQuality = 1;
			}
		} else {
			if (calculatedRate > 375) {
				mCalculatedQuality = 3;
			}else if (calculatedRate > 250 && calculatedRate <= 375) {
				mCalculatedQuality = 3;
			}else if (calculatedRate > 175 && calculatedRate <= 250) {
				mCalculatedQuality = 3;
			}else if (calculatedRate > 125 && calculatedRate <= 175) {
				mCalculatedQuality = 2;
			}else {
				mCalculatedQuality = 1;
			}
		}
	}
    
    /**
     * Sets both values, for the second model. From 720 lines up, FPS varies with the rate: 900
     * gives quality 3 at 8 FPS, 450 gives quality 1 at 5 FPS, and 400 or less gives quality 1 at 2
     * FPS. Below 720, a rate of 300 gives quality 3 at 10 FPS.
     */
    private void adjustImogenIVValuesForBitRate(double calculatedRate) {
		// If resolution height is 720 or higher
		if (mCurrentHeight >= 720) {
			if (calculatedRate > 1500) {
				mCalculatedQuality = 5;
				mCalculatedFPS = 7;
			}else if (calculatedRate > 1000 && calculatedRate <= 1500) {
				mCalculatedQuality = 4;
				mCalculatedFPS = 7;
			}else if (calculatedRate > 750 && calculatedRate <= 1000) {
				mCalculatedQuality = 3;
				mCalculatedFPS = 8;
			}else if (calculatedRate > 500 && calculatedRate <= 750) {
				mCalculatedQuality = 2;
				mCalculatedFPS = 5;
			}else if (calculatedRate > 400 && calculatedRate <= 500) {
				mCalculatedQuality = 1;
				mCalculatedFPS = 5;
			}else {
				mCalculatedQuality = 1;
				mCalculatedFPS = 2;
			}
		}else {
			// Below 720, will always have FPS at 10
			if (calculatedRate > 500) {
				mCalculatedQuality = 5;
				mCalculatedFPS = 10;
			}else if (calculatedRate > 350 && calculatedRate <= 500) {
				mCalculatedQuality = 4;
				mCalculatedFPS = 10;
			}else if (calculatedRate > 230 && calculatedRate <= 350) {
				mCalculatedQuality = 3;
				mCalculatedFPS = 10;
			}else if (calculatedRate > 150 && calculatedRate <= 230) {
				mCalculatedQuality = 2;
				mCalculatedFPS = 10;
			}else {
				mCalculatedQuality = 1;
				mCalculatedFPS = 10;
			}
		}
	}
    
    /**
     * Wraps the settings as modify-device|<user name>|<settings>| and sends them to
     * mDestinationId; empty settings leave the middle field empty.
     */
    private void sendModifyDeviceCommand(String cmdString) {		
		String action = "modify-device";
		String fullCommand = action + "|";
		fullCommand = fullCommand + mUserName + "|";
		
		fullCommand = fullCommand + cmdString + "|";
		mConnectionManager.sendCmd(fullCommand, mDestinationId);
	}
}
