/*
 * Dispatches text commands from the connection manager to the video, audio and contact managers,
 * choosing by command name and reading arguments from the tokenizer. Any exception, such as a
 * missing token, is swallowed, so that command is simply dropped. Binary data beginning 0x16 0x01
 * is handed to the contact manager as a motion image. The constructor registers this object as the
 * command listener. setLifeCycle records a pause flag for each of 12 indexes, and a "news" command
 * forces sign-out once all 12 are paused and 15 seconds have passed since the last pause.
 */
package com.renriza.im;

import com.sysalor.cxs.util.ByteBuffer;

import java.util.StringTokenizer;

public class CommandHandler implements CommandListener
{
	private ConnectionManager m_connMgr = null;
	private VideoConnectionManager m_videoConnMgr = null;
	private AudioConnectionManager m_audioConnMgr = null;
	private ContactManager m_contactMgr = null;
	
	/**
	 * All flags start true, so every index counts as paused until it reports a resume.
	 */
	private boolean[] m_pauses = null;
	/**
	 * Starts at 0, so if setLifeCycle is never called, the first "news" passes the 15-second check
	 * at once.
	 */
	private long m_lastPauseTime = 0;
	
	public CommandHandler(ConnectionManager connMgr, VideoConnectionManager videoConnMgr, AudioConnectionManager audioConnMgr, ContactManager contactMgr)
	{
		m_connMgr = connMgr;
		m_videoConnMgr = videoConnMgr;
		m_audioConnMgr = audioConnMgr;
		m_contactMgr = contactMgr;
		
		m_connMgr.setCommandListener(this);
		
		m_pauses = new boolean[12];
		for(int i = 0; i<12; i++)
			m_pauses[i] = true;
	}

	@Override
	public void parseCmdData(String cmd, String srcId, StringTokenizer st, String fullCmdString)
	{
		try
		{
			IMGlobal.println("CMD <- " + fullCmdString);
			
			if(cmd.equals("status"))
			{
				if(st.hasMoreTokens())
				{
					int status = 1;
					// A status token that is not an integer falls back to 1; unknown users are
					// ignored.
					try{ status = Integer.parseInt(st.nextToken().trim()); }catch(Exception ee){}
					
					IMUser u = m_contactMgr.getUser(srcId);
					if(u != null)
						u.setType(status);
				}
			}
			else if(cmd.equals("videomid"))
			{
				if(st.hasMoreTokens())
				{
					String newMid = st.nextToken().trim();
					
					if(st.hasMoreTokens())
					{
						String serverOpt = st.nextToken().trim();
						
						m_videoConnMgr.handleAVMid(newMid, serverOpt);
						
						// After the mid and server option are read, two or more remaining tokens
						// make a non-device client also accept the video receive, with a null
						// sender.
						if(st.countTokens() >= 2 && !m_contactMgr.isDevice())
						{
							m_videoConnMgr.handleAcceptAVReceive(null);
						}
					}
				}
			}
			else if(cmd.equals("chatmid"))
			{
				if(st.hasMoreTokens())
				{
					String newMid = st.nextToken().trim();
	
					if(st.hasMoreTokens())
					{
						String serverOpt = st.nextToken().trim();
						
						if(st.hasMoreTokens())
						{
							// The third token names the originating command; only one containing
							// "audio" reaches the audio manager.
							String oriCmd = st.nextToken().trim();
							
							if(oriCmd.contains("audio"))
							{
								m_audioConnMgr.handleAVMid(newMid, serverOpt);
							}
						}
					}
				}
			}
			else if(cmd.equals("accept-video-receive"))
			{
				// no action
			}			
			else if(cmd.equals("stop-video-send"))
			{
				m_videoConnMgr.handleStopAVSend(srcId);
			}
			else if(cmd.equals("accept-audio-receive"))
			{
				m_audioConnMgr.handleAcceptAVReceive(srcId);
			}			
			else if(cmd.equals("kick-out"))
			{
				String msg = st.nextToken();
				m_contactMgr.forceSignOut(1, msg);
			}
			else if(cmd.equals("spydonk-has-mic"))
			{
            	String strHasMic = st.nextToken().trim();
            	boolean hasMic = false;
            	// Only the exact token "1" counts as having a mic.
            	if(strHasMic.equals("1"))
            		hasMic = true;
        		m_videoConnMgr.handleHasMic(srcId, hasMic);
			}
			else if(cmd.equals("device-info") || cmd.equals("spydonk-device-info"))
			{
				String devInfo = st.nextToken().trim();
				// The flag is true for "device-info" and false for the spydonk variant.
				m_connMgr.handleDeviceInfo(srcId, devInfo, cmd.equals("device-info"));
			}
			else if(cmd.equals("news"))
			{
				boolean allTrue = true;
				for(int i = 0; i<m_pauses.length; i++)
					if(m_pauses[i] == false)
						allTrue = false;

				// Example: with all 12 flags paused and the last pause 10 seconds ago, nothing
				// happens; at 15 seconds or more, sign-out with reason 2 follows.
				if(allTrue && (System.currentTimeMillis() - m_lastPauseTime) >= 15000L)
					m_contactMgr.forceSignOut(2, "All activities are in background stack now");
			}
			else if(cmd.equals("get-latest-events-return") || cmd.equals("get-next-events-return") || cmd.equals("get-refresh-events-return"))
			{
				String history = st.nextToken();
				m_contactMgr.addMotion(srcId, history);
			}
			else if(cmd.equals("get-events-range-return"))
			{
				String oldeststr = st.nextToken();
				String neweststr = st.nextToken();
				m_contactMgr.addEventsRange(srcId, oldeststr, neweststr);
			}
			else if(cmd.equals("require-video-send"))
			{
				int p2pMode = 0;
				if(st.hasMoreTokens())
				{
					try
					{
						p2pMode = Integer.parseInt(st.nextToken().trim());
					}
					catch(Exception ee)
					{
					}
				}
				// Any other value, including one that fails to parse, falls back to 0.
				if(p2pMode != 0 && p2pMode != 1)
					p2pMode = 0;
				m_videoConnMgr.handleRequireVideoSend(srcId, p2pMode, false);
			}
			else if(cmd.equals("start-video-receive"))
			{
				m_videoConnMgr.handleStartVideoReceive(srcId, true);
			}
			else if(cmd.equals("stop-video-receive"))
			{
				m_videoConnMgr.handleStartVideoReceive(srcId, false);
			}
			else if(cmd.equals("share-list"))
			{
				String strShare = st.nextToken();
				m_contactMgr.addShareToList(strShare);
			}
			else if(cmd.equals("dvr-trial-success"))
			{ 
				m_videoConnMgr.handleDvrTrialSuccess(srcId);
			}
		}
		catch(Exception ee)
		{
		}
	}

	@Override
	public void parseBinaryData(ByteBuffer bb)
	{
		byte[] buffer = bb.getBuffer();
		
		// The check uses the backing array's length, not the buffer's content size.
		if(buffer.length > 2 && buffer[0] == 0x16 && buffer[1] == 0x01)
		{
			m_contactMgr.setMotionImageBuffer(bb);
		}
	}
	
	public void setLifeCycle(boolean isPause, int index)
	{
		// An out-of-range index is ignored. Only a pause updates the timestamp; a resume just
		// clears that flag.
		if(index >= 0 && index<m_pauses.length)
		{
			m_pauses[index] = isPause;
			if(isPause)
				m_lastPauseTime = System.currentTimeMillis();
		}
	}
}
