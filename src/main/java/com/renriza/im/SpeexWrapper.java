/*
 * Wraps a native Speex decoder: encoded data goes in through putSpeex and decoded frames come out
 * through getRaw. The native library is loaded once per class, and each constructor runs init()
 * and records in the static flag whether native calls work. Every native call is skipped while
 * that flag is false, and each instance uses its own lock so calls on it never overlap.
 */
package com.renriza.im;

public class SpeexWrapper   
{
    private Object          m_mutexObj = new Object();
	/**
	 * Static and overwritten by every constructor, so the outcome of the latest init() applies to
	 * all instances.
	 */
	private static boolean  s_libLoaded = false;
	
	static
	{
		// Tries the short library name first and the "lib" prefixed name second; if both fail, the
		// error is only printed.
		try
		{
			System.loadLibrary("speexWrapper");
		}
		catch (Throwable err)
		{
			try
			{
				System.loadLibrary("libspeexWrapper");
			}
			catch (Throwable err2)
			{
				err2.printStackTrace();
			}
		}
	}

    public SpeexWrapper() 
    { 
    	try
    	{
    		init();
        	s_libLoaded = true;
    	}
    	catch (Throwable err)
    	{
        	s_libLoaded = false;
    	}
    }

    /**
     * True when the native check can be called without throwing, which shows that the library is
     * linked.
     */
    static public boolean ckNativeLib() 
    { 
    	try
    	{
    		ckNative();
    		return true;
    	}
    	catch (Throwable err)
    	{
    		return false;
    	}
    }

    public void destroyDecoder()
	{
    	if (s_libLoaded)
    	{
	    	try
	    	{
		        synchronized (m_mutexObj)
		        {
		            unInit();
		        }
			}
	    	catch (Throwable err)
	    	{
			}
    	}
	}
	
	/**
	 * Returns 1 when processData returns zero or more; returns -1 when it is negative, when it
	 * throws, or when the library is unusable.
	 */
	public int putSpeex(byte[] buf, int offset, int len) 
	{
		int retVal = -1;
    	if (s_libLoaded)
    	{
        	try
        	{
        		synchronized (m_mutexObj)
        		{
    	            int rc = processData(buf, offset, len);
    	            if (rc >= 0)
    	                retVal = 1;
        		}
    		}
        	catch (Throwable err)
        	{
        		IMGlobal.println("SpeexWrapper::put() throwable offset="+offset+" len="+len);
        	}
    	}
		
		return retVal;
	}

	/**
	 * Returns a fixed 640 whenever getProcessData reports a positive count, not the count itself;
	 * otherwise it returns -1.
	 */
	public int getRaw(byte[] retBuffer) 
	{
		int retVal = -1;
    	if (s_libLoaded)
    	{
        	try
        	{
        		synchronized (m_mutexObj)
        		{
        			int rc = getProcessData(retBuffer);
        			if (rc > 0)
        				retVal = 640;
        		}
    		}
        	catch (Throwable err)
        	{
        	}
    	}
		
		return retVal;
	}

	private static native void ckNative();
    private native void init();
    private native int processData(byte[] buf, int offset, int len);
    private native void unInit();
    private native int getProcessData(byte[] retBuffer);
}
