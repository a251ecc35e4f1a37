/*
 * Manages one native TUXC session per manager, set up either through relay servers or directly to
 * a known peer address, and turns received packets into buffers for a P2PListener. Each start call
 * builds a TuxcWrapper, registers this object as its callback and starts it; the server variant
 * starts it on a worker thread and keeps a session already open for the same pair of ids. stop()
 * clears the session fields and queues the handler in a shared list, and cleanup() later destroys
 * the queued handlers after the last threaded stop has finished. send() only forwards data while a
 * handler and both ids are set.
 */
package com.renriza.im;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sysalor.cxs.util.ByteBuffer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.http.conn.util.InetAddressUtils;

public class P2PManager implements TUXCListener
{
    /**
     * Receives every buffer built in tuxcCallback; while it is null, incoming packets are dropped.
     */
    private P2PListener  m_p2pListener = null;
    private boolean      m_isUdp = true;
    private String       m_dstId = null;
    private String       m_p2pServer = null;
    private String       m_p2pServer2 = null;
    /**
     * Stay -1 until the server start() fills them, with a fallback for zero or negative ports.
     */
    private int          m_p2pServerTcpPort = -1;
    private int          m_p2pServerTcpPort2 = -1;
    private int          m_p2pServerUdpPort = -1;
    private int          m_p2pServerUdpPort2 = -1;
    /**
     * Ids of the current session, compared case-insensitively to skip a repeated start; stop()
     * clears them, which also makes send() return false.
     */
    private String       m_tuxcMyId;
    private String       m_tuxcPeerId;
    private boolean      m_isForVideo = true;
    
    private TuxcWrapper 				m_tuxcHandler = null;
    /**
     * Handlers already stopped and waiting for cleanup() to destroy them; stop threads add to it
     * and the cleanup thread removes from it, so a synchronized Vector is used.
     */
    private Vector<TuxcWrapper> 		m_tuxcCleanList = new Vector<TuxcWrapper>();
    /**
     * Holds only the most recent threaded stop, which cleanup() joins before it drains the list.
     */
    private Thread 						m_stopThread = null;
    
    /**
     * Set only by the direct start(); the server start leaves them unchanged.
     */
    private String      m_peerIP = null;
	private int         m_peerPort = -1;
	private String      m_peerAesKey = null;
	private String      m_peerMac = null;
    
    public P2PManager(boolean isForVideo)
    {
		m_isForVideo = isForVideo;
    }

	/**
	 * Returns the Wi-Fi address when Wi-Fi is connected, otherwise an IPv4 address from a mobile
	 * interface; null when the context is null, neither network is connected, or no matching
	 * interface is found.
	 */
	public static String getLocalIpAddress(Context context) 
	{
		String retStr = null;
		if (context != null)
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo niWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo niMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (niWifi != null && niWifi.isConnected())
			{
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				// The int holds the first octet in its low byte. For example, 0x0101A8C0 gives
				// bytes C0, A8, 01, 01 from low to high, so the result is 192.168.1.1.
				retStr = (ipAddress & 0xFF) + "." + ((ipAddress >> 8 ) & 0xFF) + "." + ((ipAddress >> 16 ) & 0xFF) + "." + ( ipAddress >> 24 & 0xFF) ;
			}
			else if (niMobile != null && niMobile.isConnected())
			{
				try
				{
					// Scans every address on every interface and keeps only non-loopback IPv4
					// addresses.
					for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
					{
						NetworkInterface intf = en.nextElement();
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
						{
							InetAddress inetAddress = enumIpAddr.nextElement();
							String hostAddress = inetAddress.getHostAddress();
							IMGlobal.println("ss="+hostAddress);
							if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(hostAddress)) 
							{
								// Each match overwrites the previous one, so the last qualifying
								// address on an interface whose name contains "rmnet" is returned.
								if (intf.getName().contains("rmnet"))
									retStr = hostAddress;
							}
						}
					}
				} 
				catch (SocketException ex) 
				{
					ex.printStackTrace();
				}
			}
		}
		
		return retStr;
	}

	public void setP2PListener(P2PListener li)
	{
		m_p2pListener = li;
	}
	
	/**
	 * True only when both ids match the current session (ignoring case) and a handler exists;
	 * after stop() it is always false.
	 */
	public boolean isStartedAlready(String dstId, String myId)
	{
		if ((m_tuxcMyId != null && m_tuxcMyId.equalsIgnoreCase(myId)) &&
				(m_tuxcPeerId != null && m_tuxcPeerId.equalsIgnoreCase(dstId)) &&
				(m_tuxcHandler != null)
			)
		{
			IMGlobal.println("P2P already started; don't start it again isVideo="+m_isForVideo);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Starts synchronously and returns true for any native result except -1. An exception in any
	 * step is swallowed and gives false.
	 */
	public boolean start(boolean isUdp, String dstId, String myId, String lip, String pip, int pport, String mac, String aesKey) 
	{
		try
		{
			m_tuxcMyId = myId;
			m_tuxcPeerId = dstId;
			
			m_isUdp = isUdp;
			m_dstId = dstId;
    		
			m_peerIP = pip;
			m_peerPort = pport;
			m_peerMac = mac;
			m_peerAesKey = aesKey;
			// Any earlier handler is simply replaced; only stop() puts a handler on the cleanup
			// list.
			m_tuxcHandler = null;
			m_tuxcHandler = new TuxcWrapper();
			m_tuxcHandler.setTUXCListener(this);
			
			// Mode 1 means UDP and mode 2 means TCP, the same encoding used by the server start.
			int retCode = m_tuxcHandler.start(m_tuxcMyId, m_tuxcPeerId, lip, m_peerMac, m_peerAesKey, m_peerIP, m_peerPort, ((m_isUdp ? 1 : 2)), m_isForVideo); 
			if (retCode != -1)
			{
				IMGlobal.println("TUXC seems OK  m_isForVideo="+m_isForVideo);
				System.out.println("TUXC seems OK  m_isForVideo="+m_isForVideo);
				return true;
			}
			else
			{
				IMGlobal.println("TUXC Failed  m_isForVideo="+m_isForVideo);
				System.out.println("TUXC Failed  m_isForVideo="+m_isForVideo);
			}
		}
		catch(Exception err)
		{
		}
		return false;
	}
	
	/**
	 * The return value is always true, even when an exception is swallowed; the real outcome of
	 * the native start is only logged by the worker thread.
	 */
	public boolean start(boolean isUdp, String dstId, String myId, String p2pServer, String p2pServer2, int tcpPort, int tcpPort2, int udpPort, int udpPort2, Context context) 
	{
		try
		{
			final Context myContext = context;
			// A new session is built only if either id differs or there is no handler; otherwise
			// the call does nothing.
			if ((m_tuxcMyId == null || !m_tuxcMyId.equalsIgnoreCase(myId)) ||
				(m_tuxcPeerId == null || !m_tuxcPeerId.equalsIgnoreCase(dstId)) ||
				(m_tuxcHandler == null)
				)
			{
				m_isUdp = isUdp;
		    	m_dstId = dstId;
				
				m_tuxcHandler = null;
				m_tuxcHandler = new TuxcWrapper();
				m_tuxcHandler.setTUXCListener(this);
				
				m_tuxcMyId = myId;
				m_tuxcPeerId = dstId;
	
				m_p2pServer = p2pServer;
				m_p2pServer2 = p2pServer2;
				
				if (m_p2pServer2 == null)
					m_p2pServer2 = "";
				
				// Zero or negative ports fall back to 9122 for TCP and 8122 for UDP. For example,
				// tcpPort 0 and udpPort 7000 give 9122 and 7000.
				m_p2pServerTcpPort = tcpPort <= 0 ? 9122 : tcpPort;
				m_p2pServerTcpPort2 = tcpPort2 <= 0 ? 9122 : tcpPort2;
				m_p2pServerUdpPort = udpPort <= 0 ? 8122 : udpPort;
				m_p2pServerUdpPort2 = udpPort2 <= 0 ? 8122 : udpPort2;
				
				// Captured so that the worker starts the handler created by this call, even if
				// another start replaces the field first.
				final TuxcWrapper tuxcHandler = m_tuxcHandler;
				Thread t = new Thread( new Runnable()
				{
					@Override
					public void run()
					{
						long t1 = System.currentTimeMillis();
						IMGlobal.println("Calling TUXC.start - 2 myid="+m_tuxcMyId+" peerId="+m_tuxcPeerId + " m_isForVideo="+m_isForVideo);
						// This runs on the worker thread, including the local address lookup. It
						// starts the handler and ids of this call, even if a stop came first, and
						// reads the server fields at that moment.
						int retCode = tuxcHandler.start(myId, dstId, getLocalIpAddress(myContext), m_p2pServer, m_p2pServer2, m_p2pServerTcpPort, m_p2pServerTcpPort2, m_p2pServerUdpPort, m_p2pServerUdpPort2,
								((m_isUdp ? 1 : 2)), m_isForVideo); 
						long t2 = System.currentTimeMillis();
						if (retCode == -1)
						{
							IMGlobal.println("TUXC Failed " + (t2-t1) + " m_isForVideo="+m_isForVideo);
						}
						else
							IMGlobal.println("TUXC seems OK " + (t2-t1) + " m_isForVideo="+m_isForVideo);
					}
				},"TuxcHandlerStartThread");
				// Runs without a join, so the method returns before the native start has finished.
				t.start();
			}
		}
		catch(Exception err)
		{
		}
		
		return true;
	}

	public void stop()
	{
		// Uses the threaded stop.
		stop(true);
	}

	/**
	 * Passes detach to the current handler but keeps the handler and ids, so the session still
	 * counts as started.
	 */
	public void detach()
	{
		try
		{
			if (m_tuxcHandler != null)
			{
				IMGlobal.println("P2PMgr::detach() isForVideo="+m_isForVideo);
				m_tuxcHandler.detach();
			}
		}
		catch(Exception err)
		{
		}
	}
	
	/**
	 * With inThread true this returns before the native stop finishes, but the session is dropped
	 * at once, so a start() that follows makes a new one. The handler is queued for cleanup(), not
	 * destroyed.
	 */
	public void stop(boolean inThread)
	{
		try
		{
			if (m_tuxcHandler != null)
			{
				if (inThread)
				{
					IMGlobal.println("Stop p2p in thread m_isForVideo="+m_isForVideo);
					
					final TuxcWrapper tmpTuxcHandler = m_tuxcHandler;
					m_tuxcHandler = null;
					m_tuxcMyId = null;
					m_tuxcPeerId = null;
					Thread t = new Thread( new Runnable()
					{
						@Override
						public void run()
						{
							tmpTuxcHandler.stop();
							
							m_tuxcCleanList.add(tmpTuxcHandler);
						}
					},"TuxcHandlerStopThread");
					
					// Lets cleanup() wait until this thread has added its handler to the list.
					m_stopThread = t;
					t.start();
				}
				else
				{
					IMGlobal.println("Stop p2p NOT in thread m_isForVideo"+m_isForVideo);
					
					m_tuxcHandler.stop();
 					{
 						TuxcWrapper tmpTuxcHandler = m_tuxcHandler;
 						m_tuxcHandler = null;
 						m_tuxcMyId = null;
 						m_tuxcPeerId = null;
 						
 						m_tuxcCleanList.add(tmpTuxcHandler);
					}
				}
			}
		}
		catch(Exception err)
		{
		}
	}

	/**
	 * Synchronized, so callbacks are handled one at a time for this manager. Bytes 0 and 1 choose
	 * the packet kind, and bytes 2–5 hold a length that must equal len - 6; a packet of 106 bytes
	 * therefore needs a length of 100.
	 */
	@Override
	synchronized public void tuxcCallback(byte[] buf, int len, boolean isOk)
	{
		try
		{
			IMGlobal.println("tuxcCallback len="+len+", ok="+isOk + " isVideo="+m_isForVideo);
			// Packets of 10 bytes or fewer, and any packet that arrives while no listener is set,
			// are ignored.
			if (m_p2pListener != null && len > 10) 
			{
				ByteBuffer bb = null;
				byte cmd = buf[0];
				byte subCmd = buf[1];
				if (cmd == (byte)119 && subCmd == (byte)49) 
				{// Video Data
					// Index 6 is the first payload byte. Encoder 2 maps to 0x06, encoder 3 maps to
					// 0x05, and any other value keeps 0x03.
					byte encoderId = buf[5 + 1];
					byte codecSubCmd = 0x03;
					if (encoderId == 0x02) 
						codecSubCmd = 0x06;
					else if (encoderId == 0x03) 
						codecSubCmd = 0x05;

					byte[] tempLinuxLenBuf = new byte[4];
					// The 4 length bytes are copied out and decoded with readIntInverse.
					System.arraycopy(buf, 1 + 1, tempLinuxLenBuf, 0, 4);
					ByteBuffer tempLinuxLenBB = new ByteBuffer(tempLinuxLenBuf, 0, 4);
					int tempLinuxLen = tempLinuxLenBB.readIntInverse();

					// The rebuilt buffer holds a type byte, the codec byte, the destination id,
					// the length and then the payload.
					if (tempLinuxLen == len - (1 + 1 + 4)) 
					{
						bb = new ByteBuffer(len + 1 + 1 + 4 + m_dstId.length() + 4 + 10);
						bb.append((byte) 0x05); // 0x05
						bb.append(codecSubCmd); // codecSubCmd
						bb.append(m_dstId); // dstId
						bb.append(tempLinuxLen);
						bb.append(buf, 1 + 1+ 4, tempLinuxLen);
					}

				}
				else if (cmd == (byte)119 && subCmd == (byte)97) 
				{// Audio Data
					// For audio, the codec byte is taken directly from the first payload byte,
					// without mapping.
					byte codecSubCmd = buf[5 + 1];
					byte[] tempLinuxLenBuf = new byte[4];
					System.arraycopy(buf, 1 + 1, tempLinuxLenBuf, 0, 4);
					ByteBuffer tempLinuxLenBB = new ByteBuffer(tempLinuxLenBuf, 0, 4);
					int tempLinuxLen = tempLinuxLenBB.readIntInverse();

					if (tempLinuxLen == len - (1 + 1 + 4)) 
					{
						bb = new ByteBuffer(len + 1 + 1 + 4 + m_dstId.length() + 4 + 38);
						bb.append((byte) 0x0b); // 0x0b
						bb.append(codecSubCmd); // codecSubCmd
						bb.append(m_dstId); // dstId
						bb.append(tempLinuxLen);
						bb.append(buf, 1 + 1 + 4, tempLinuxLen);

					}
				}
				else
				{
					// Every other packet kind is passed on unchanged as the first len bytes.
					bb = new ByteBuffer(buf, 0, len);	
				}

				// When a video or audio length check fails, bb is still null and the listener
				// receives null.
				m_p2pListener.p2pReceived(bb);
			}
		}
		catch(Exception err)
		{
		}
	}

	/**
	 * Destroys queued handlers one at a time on its own thread, pausing 500 ms after each, once
	 * the last threaded stop has queued its handler. remove(0) on an empty list throws, and that
	 * exception ends the loop, so the "loop - 3" log is skipped then.
	 */
	public void cleanup()
	{
		// Read once, so a stop that starts after this call is not waited for.
		final Thread stopThread = m_stopThread;
		Thread t = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					IMGlobal.println("P2PMgr::cleanup() loop - 0 isForVideo="+m_isForVideo);
					if (stopThread != null)
						stopThread.join();
					while (true)
					{
						TuxcWrapper tmp = m_tuxcCleanList.remove(0);
						if (tmp != null)
						{
							IMGlobal.println("P2PMgr::cleanup() - 1 isForVideo="+m_isForVideo);
							tmp.destroyTUXC();
							IMGlobal.println("P2PMgr::cleanup() - 2 isForVideo="+m_isForVideo);
							try
							{
								Thread.sleep(500);
							}
							catch(Exception err)
							{
							}
						}
						else
							break;
						
					}
					IMGlobal.println("P2PMgr::cleanup() loop - 3 isForVideo="+m_isForVideo);
				}
				catch(Exception err)
				{
				}
				catch(Throwable err)
				{
				}
			}
		},"TuxcHandlerStopThread");
		t.start();
	}
	
	/**
	 * Returns false after stop(), because the handler and ids are cleared; otherwise it returns
	 * the handler's result.
	 */
	public boolean send(byte[] data, int len)
	{
		boolean retVal = false;
		if (m_tuxcHandler != null && m_tuxcMyId != null && m_tuxcPeerId != null)
		{
			retVal = m_tuxcHandler.send(data, len);
		}
		
		return retVal;
	}
}
