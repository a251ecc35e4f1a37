/*
 * Abstract base for one audio or video media connection. Data from its P2PManager arrives through
 * p2pReceived, while a refresh thread polls sendAVRefreshWait and passes server responses to
 * handleAVResponse. Both paths end in parseData, which is flagged with whether the data came from
 * the frame server. Subclasses supply the sending, parsing and teardown steps.
 */
package com.renriza.im;

import com.sysalor.cxs.net.CXC_CommandItem;
import com.sysalor.cxs.util.ByteBuffer;

import java.util.Enumeration;
import java.util.Vector;

public abstract class MediaConnectionManager implements Runnable, P2PListener {

	protected ConnectionManager m_connMgr = null;
	protected ContactManager m_contactMgr = null;
	/**
	 * Volatile so that a stop made from another thread is seen by the refresh loop.
	 */
	protected volatile boolean m_running = false;
	protected String m_mid = null;
	protected String m_serverOpt = null;
	protected String m_myname = null;
	protected long m_prevKeepSocketAliveTime = 0;
	protected Thread m_refreshAVThread = null;
	protected boolean m_requestMobileStream = false; 
	protected int m_requestP2PMode = 0;
	protected int m_thisrequestP2PMode = 0;
	protected P2PManager m_p2pMgr = null;
	protected String m_dstId = null;
	protected boolean m_isForVideo = true;
	protected Vector<SenderListener> m_senderListeners = new Vector<SenderListener>();
	protected boolean m_directConn = false;
	protected boolean m_gotFirstFrame = false;
	
	
	
	public MediaConnectionManager(ConnectionManager connMgr, ContactManager contactMgr, boolean isForVideo) {
		m_connMgr =connMgr;
		m_contactMgr = contactMgr;
		m_isForVideo = isForVideo;
		m_p2pMgr = new P2PManager(isForVideo);
		m_p2pMgr.setP2PListener(this);
	}
	
	@Override
	public void p2pReceived(com.sysalor.cxs.util.ByteBuffer bb) {
		parseData(false, bb);
	}
	
	@Override
	public void run() {
		long currentTimeMs;
			
		// Starting from 0 makes the first iteration send a keep-alive at once.
		m_prevKeepSocketAliveTime = 0;
		
		IMGlobal.println("MediaConnMgr::run() - start");
		while (m_running)
		{
			// The loop has no sleep of its own, so its pace is set by how long sendAVRefreshWait
			// takes to return.
			handleAVResponse(sendAVRefreshWait());

			currentTimeMs = System.currentTimeMillis();
			// For example, with the previous send at 5000 ms, a time of 5800 sends nothing and
			// 6001 sends a keep-alive.
			if (currentTimeMs - m_prevKeepSocketAliveTime > 1000)
			{							
				m_prevKeepSocketAliveTime = currentTimeMs;
				sendKeepSocketAlive();
			}
			
		}
		IMGlobal.println("MediaConnMgr::run() - ended");
	}
	
	@Override
	protected void finalize()
	{
		try
		{
			m_p2pMgr = null;
		}
		catch (Throwable t)
		{
		}
	}
	
	public abstract void handleAVMid(String mid, String serverOpt);
	public abstract void handleAcceptAVReceive(String uid);
	public abstract void handleStopAVSend(String uid);
	
	private void handleAVResponse(Vector<CXC_CommandItem> r)
	{
		if (r == null) return;
		
		try
		{
			Enumeration<CXC_CommandItem> en = r.elements();
			// The first item must read ACK, or the whole response is ignored. After it, only video
			// and audio data items are parsed, and any exception drops the rest of the response.
			if (en.hasMoreElements())
			{
				CXC_CommandItem ci = en.nextElement();
						
				// check if it's a ACK
				if (ci==null || !ci.toString().equals("ACK"))
					return;
		
				while (en.hasMoreElements())
				{
					ci = en.nextElement();
					
					// video or audio data
					if (ci.getType() == CXC_CommandItem.CXC_VIDEO_DATA || ci.getType() == CXC_CommandItem.CXC_AUDIO_DATA)
					{				
						byte[] bb = ci.getDataBuf();
						ByteBuffer b = new ByteBuffer(bb);	
						parseData(true, b);
					}									
				}
			}					
		}
		catch (Exception e)
		{}
	}	
	protected  abstract void parseData(boolean fromFrameServer, ByteBuffer b);

	
	public void handleSignIn(String myname)
	{
		m_myname = myname;
	}
	
	public void handleSignOut()
	{
		// Stopping the poll thread first keeps it from polling during cleanup.
		stopAVRefreshThread();

		// send STOPC if connected
		if (m_dstId != null)
		{
			// STOPC..
			if (m_contactMgr.isDevice())
				sendStartAVReceive(false, m_dstId, false);
			else
				sendStartAVSend(false);
		}

		m_p2pMgr.cleanup();


		// clean up param
		deleteCommAV();
			
		destroyAVDecoders();
		
	}
	
	protected abstract void deleteCommAV();
	protected abstract void destroyAVDecoders();

	public void startAVRefreshThread()
	{
		// Only non-device clients poll, and a running refresh thread is kept. A previous thread gets
		// at most 500 ms to finish before it is replaced.
		if (! m_contactMgr.isDevice() && ! m_running)
		{	
			try
			{
				if (m_refreshAVThread != null)
				{
					// A previous thread gets at most 500 ms to finish and may still be running
					// after that.
					try { m_refreshAVThread.join(500); }
					catch (InterruptedException ex) {}	
					
					m_refreshAVThread = null;
				}
				m_refreshAVThread = new Thread(this, (m_isForVideo ? "Video" : "Audio") + "RefreshThread");
				if (!m_running)
				{
					m_running = true;
					m_refreshAVThread.start();
				}
			}
			catch(Exception e)
			{}
		}	
	}
	
	public void stopAVRefreshThread()
	{
		// Clearing the flag lets run() leave its loop once the current iteration ends.
		m_running = false;

		if (m_refreshAVThread != null)
		{
			try { m_refreshAVThread.join(500); }
			catch (InterruptedException ex) {}
		}
		m_refreshAVThread = null;
	}
	
	public void setRequestCodecAndP2PMode(boolean requestMobileStream, int requestP2PMode)
	{
		m_requestMobileStream = requestMobileStream;
		m_requestP2PMode = requestP2PMode;
	}

	
	protected abstract void frameReceived(boolean restart, byte codec, String deviceId, byte[] buffer, int off, int rlen);
	
	public String getCurrentDstId(){
		return m_dstId;
	}
	public void addSenderListener(SenderListener li){
		m_senderListeners.addElement(li);
	}
	public void fireSenderStartCapturing(boolean start, boolean isP2P){
		// Listeners are called in the order they were added, on the caller's thread.
		Enumeration<SenderListener> en = m_senderListeners.elements();
		while(en.hasMoreElements()){
			SenderListener li = en.nextElement();
			li.startCapturing(start, isP2P);
		}
	}
	public void fireSenderRequireSending(String uid){
		Enumeration<SenderListener> en = m_senderListeners.elements();
		while(en.hasMoreElements()){
			SenderListener li = en.nextElement();
			li.requireSending(uid);
		}
	}
	
	
	public abstract void sendRequireAVSend(String uid, boolean kf);
	public abstract void sendStartAVReceive(boolean startIt, String sender, boolean isTempStop);	
	public abstract void sendStartAVSend(boolean startIt);
	protected abstract void sendKeepSocketAlive();	
	protected  abstract Vector<CXC_CommandItem> sendAVRefreshWait();
	
	

	
	
}
