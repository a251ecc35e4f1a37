/*
 * Wraps a native TUXC object through a pointer returned by init() and passes that pointer to every
 * native call. The expected order is: construct, setTUXCListener, one of the start variants, then
 * send, detach or stop, and finally destroyTUXC. Every method checks the class-wide library flag
 * first and swallows native exceptions, so failures show up only as -1, false or no effect.
 */
package com.renriza.im;

public class TuxcWrapper 
{
    /**
     * Native handle returned by init(); it stays 0 if init throws and is reset to 0 by
     * destroyTUXC.
     */
    private long  m_cObjPtr = 0;
    /**
     * Set to true when stopRecv returns 0; this file only writes it.
     */
    private boolean m_stopFailed = false;
	/**
	 * Shared by all instances and overwritten by each constructor, so a failing init disables
	 * native calls on every wrapper.
	 */
	private static boolean s_libLoaded = false;

	/**
	 * Tries the short library name and then the prefixed one; if both fail, the error is only
	 * printed and the constructor's init() then decides the flag.
	 */
	static
	{
		try
		{
			System.loadLibrary("tuxcWrapper");
		}
		catch (Throwable err)
		{
			try
			{
				System.loadLibrary("libtuxcWrapper");
			}
			catch (Throwable err2)
			{
				err2.printStackTrace();
			}
		}
	}

	
    public TuxcWrapper() 
    {
    	try
    	{
			m_cObjPtr = init();
			s_libLoaded = true;
    	}
    	catch (Throwable err)
    	{
        	s_libLoaded = false;
    	}
    }

	
    /**
     * True when the native check can be called without throwing.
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
	
	/**
	 * Releases the native object and clears the pointer, so later calls on this instance pass 0
	 * to native code.
	 */
	public void destroyTUXC()
	{
    	if (s_libLoaded)
    	{
	    	try
	    	{
		    	unInit(m_cObjPtr);
		    	m_cObjPtr = 0;
			}
	    	catch (Throwable err)
	    	{
			}
    	}
	}
	
	public void setTUXCListener(TUXCListener li) 
	{
    	if (s_libLoaded)
    	{
	    	try
	    	{
				setListener(m_cObjPtr, li);
			}
	    	catch (Throwable err)
	    	{
			}
    	}
	}
	
	/**
	 * Starts a session through relay servers; returns the native result, or -1 when the library is
	 * unusable or the call throws.
	 */
	public int start(String myId, String peerId, String localip, String serverIp, String serverIp2, int tcpPort,
			int tcpPort2, int udpPort, int udpPort2, int p2pMode, boolean isVideo)
	{
		int retVal = -1;
    	if (s_libLoaded)
    	{
	    	try
	    	{
				retVal = startRecv(m_cObjPtr, myId, peerId, localip, serverIp, serverIp2, tcpPort, tcpPort2, udpPort,
						udpPort2, p2pMode, isVideo);
			}
	    	catch (Throwable err)
	    	{
			}
    	}
    	
		return retVal;
	}
	
	public void detach()
	{
		if (s_libLoaded)
    	{
	    	try
	    	{
				IMGlobal.println("TuxcWrapper::detach() - 1");
				detachRecv(m_cObjPtr);
				IMGlobal.println("TuxcWrapper::detach() - 2");
			}
	    	catch (Throwable err)
	    	{
			}
    	}
	}

	/**
	 * The native result is kept only as the failure flag; callers get no return value.
	 */
	public void stop()
	{
    	if (s_libLoaded)
    	{
	    	try
	    	{
				IMGlobal.println("TuxcWrapper::stop() - 1");
		    	int ret = stopRecv(m_cObjPtr);
		    	m_stopFailed = (ret==0);
				IMGlobal.println("TuxcWrapper::stop() - 2");
			}
	    	catch (Throwable err)
	    	{
			}
    	}
	}
	
	/**
	 * True only when the native send returns exactly 1.
	 */
	public boolean send(byte[] data, int len)
	{
		boolean retVal = false;
    	if (s_libLoaded)
    	{
	    	try
	    	{
	    		retVal = (sending(m_cObjPtr, data, len) == 1);
			}
	    	catch (Throwable err)
	    	{
			}
    	}
    	
		return retVal;
	}

	/**
	 * Starts a direct session to the given peer address; returns the native result, or -1 on
	 * failure as in the server variant.
	 */
	public int start(String myId, String peerId, String localip, String mac, String aesKey, String pip, int pport,
			int p2pMode, boolean isVideo)
	{
		int retVal = -1;
		
		// the AES key is masked so it never reaches the log
		String maskedKey = (aesKey != null) ? "***" : null;
		System.out.printf("1 myId=%s, peerId=%s, localip=%s, mac=%s, aesKey=%s, pip=%s, pport=%d, p2pMode=%d", myId, peerId, localip, mac, maskedKey, pip, pport, p2pMode);
    	if (s_libLoaded)
    	{
	    	try
	    	{
	    		System.out.printf("myId=%s, peerId=%s, localip=%s, mac=%s, aesKey=%s, pip=%s, pport=%d, p2pMode=%d\n", myId, peerId, localip, mac, maskedKey, pip, pport, p2pMode);
				retVal = startRecvLocal(m_cObjPtr, myId, peerId, localip, mac, aesKey, pip, pport, p2pMode, isVideo);
			}
	    	catch (Throwable err)
	    	{
			}
    	}
		
    	return retVal;
    }
	
	private static native void ckNative();
	private native long init();
    private native int detachRecv(long cObjPtr);
	private native int setListener(long cObjPtr, TUXCListener listener);
	private native int startRecv(long cObjPtr, String myId, String peerId, String localip, String serverIp, String serverIp2, int tcpPort, int tcpPort2, int udpPort, int udpPort2, int p2pMode, boolean isVideo);
	private native int startRecvLocal(long cObjPtr, String myId, String peerId, String localip, String mac, String aesKey, String pip, int pport, int p2pMode, boolean isVideo);
	private native int stopRecv(long cObjPtr);
	private native int sending(long cObjPtr, final byte[] data, final int len);
	private native void unInit(long cObjPtr);

	
}
