/*
 * Runs the audio side of a media session. sendRequireAVSend first tries a direct peer link to the
 * device: its local address when both sides share a network, or its UPnP address when they do not.
 * If that fails, it sends a "require-audio-send" command through the connection manager and may
 * start the relayed P2P path. Incoming packets pass through parseData, which splits them into
 * length-prefixed frames, and each frame goes to frameReceived. frameReceived decodes or copies
 * the frame into one shared buffer and hands it to both listeners. m_directConn and
 * m_thisrequestP2PMode, set during the request, decide what a later stop in sendStartAVReceive
 * tears down.
 */
package com.renriza.im;

import android.content.Context;

import com.sysalor.cxs.net.CXC_CommandItem;
import com.sysalor.cxs.util.ByteBuffer;

import java.util.Vector;

public class AudioConnectionManager extends MediaConnectionManager
{
	/**
	 * Created lazily on the first frame and released in destroyAVDecoders.
	 */
	private SpeexWrapper m_decoder = null;
	private G711Wrapper m_g711 = null;
	
	/**
	 * Output array reused for every frame: 640 bytes for subCmd 0 and 8192 for subCmd 1 and 2.
	 * Listeners get this same array each time, so they must use or copy it before the next frame
	 * overwrites it.
	 */
	private byte[] m_decompBufferByte = null;

	/**
	 * This listener and m_audioRecorder receive identical calls for every delivered frame; either
	 * may be null.
	 */
	AudioListener m_audioListener = null;
	AudioListener m_audioRecorder = null;
	
	/**
	 * Millisecond clock value taken when a server request is sent, then echoed in start and stop
	 * commands; it is not set when the direct path succeeds.
	 */
	private String m_currentChatGroupId = null;
	
	/**
	 * Used for the local IP lookup and passed to the P2P manager, so setContext should be called
	 * before sendRequireAVSend.
	 */
	private Context m_Context = null;
	
	public AudioConnectionManager(ConnectionManager connMgr, ContactManager contactMgr)
	{
		super(connMgr, contactMgr, false);
	}
	
	public void setAudioListener(AudioListener li)
	{
		m_audioListener = li;
	}
	
	public void setAudioRecorder(AudioListener li)
	{
		m_audioRecorder = li;
	}
	
	@Override
	public void startAVRefreshThread()
	{
		super.startAVRefreshThread();
	}
	
	@Override
	public void stopAVRefreshThread()
	{
		super.stopAVRefreshThread();
	}
	
	/**
	 * Any exception is swallowed, so fields set before the failure stay as they are.
	 */
	@Override
	public void sendRequireAVSend(String dstId, boolean isHQMode)
	{
		try
		{
			m_dstId = dstId;
			
			// direct connect first
			
			m_directConn = false;
			
			// A null device info, or one without direct-connect support, goes straight to the
			// server request below.
			VideoDeviceInfo vdi = m_connMgr.getDeviceInfo(dstId);
			
			if(vdi != null && vdi.supportsDirectConnect()){
			
				// pip and pport are the peer address to dial; aip is this side's address given to
				// the P2P manager.
				String pip = null, lip = vdi.getLocalIP(), uip = vdi.getUPnPIP(), gip = vdi.getGlobalIP(), aesKey = vdi.getAESKey(), mac = vdi.getMac();
				
				int pport = 0, lport = vdi.getLocalPort(), uport = vdi.getUPnPPort();
				
				String aip = null, mlip = P2PManager.getLocalIpAddress(m_Context);
	
				boolean sameNetwork = false;
				
				// Same network means equal text before the last dot of both local IPs and equal
				// global IPs. A local IP that is missing or has no dot is not the same network.
				if(lip != null && mlip != null && lip.lastIndexOf('.') >= 0 && mlip.lastIndexOf('.') >= 0
						&& lip.substring(0, lip.lastIndexOf('.')).equals(mlip.substring(0, mlip.lastIndexOf('.'))) && m_connMgr.getGlobalIP().equals(gip)){
					sameNetwork = true;
				}
				
				if(sameNetwork || (lip != null && lip.equals(gip))){
					//Local IP connect
					
					aip = P2PManager.getLocalIpAddress(m_Context);
					pip = lip;
					pport = lport;
					m_directConn = true;
				}
				else if(uip == null || uip.equals("0") || uport == 0 || !uip.equals(gip) || gip.equals(m_connMgr.getGlobalIP())){
					//Could not connect
				}
				else{
					//Global IP connect
					
					aip = m_connMgr.getGlobalIP();
					// Reached only when the peer's UPnP IP is present, not "0", equal to its
					// global IP, has a nonzero port, and its global IP differs from this side's.
					pip = uip;
					pport = uport;
					m_directConn = true;
				}
				
				System.out.printf("p2pMode=%d, lip=%s, gip=%s, mlip=%s, m_myGip=%s, mac=%s\n", 
						  Integer.valueOf(m_thisrequestP2PMode), lip, gip, m_connMgr.getGlobalIP(), mlip, mac);
				System.out.println("sameNetwork=" + sameNetwork);
							
				// The flag is replaced by the start result, so a failed direct start falls through
				// to the server request.
				if(m_directConn)
					m_directConn = m_p2pMgr.start(false, dstId, m_myname, aip, pip, pport, mac, aesKey);
			}
			
			if(!m_directConn)
			{
				m_thisrequestP2PMode = m_requestP2PMode;
				// Public contacts always use mode 0, which sends only the command and starts no
				// P2P manager; mode 1 passes true as the first start argument, and any other
				// nonzero mode passes false.
				if(m_contactMgr.isPublic(dstId))
					m_thisrequestP2PMode = 0;
				String p2pModeStr = Integer.toString(m_thisrequestP2PMode);
				this.m_currentChatGroupId = Long.toString(System.currentTimeMillis());
				// Builds "require-audio-send|<name>|<group id>|<mode>|".
				String cmd = "require-audio-send|";
				cmd += m_myname + "|";
				cmd += m_currentChatGroupId + "|";
				cmd += p2pModeStr + "|";
				m_connMgr.sendCmd(cmd, dstId);
				if(m_thisrequestP2PMode != 0)
				{
					m_p2pMgr.start(
							(m_thisrequestP2PMode == 1),
							dstId,
							m_myname,
							m_connMgr.getP2PHost(true),
							m_connMgr.getP2PHost(false),
							m_connMgr.getP2PHostPort(true, true),
							m_connMgr.getP2PHostPort(false, true),
							m_connMgr.getP2PHostPort(true, false),
							m_connMgr.getP2PHostPort(false, false),m_Context);
				}				
			}
			
		}
		catch(Exception ee)
		{
		}
	}
	
	@Override
	public void sendStartAVReceive(boolean startIt, String sender, boolean isTempStop)
	{		
		try
		{
			// Starting records the sender as the destination. A stop over a direct link only stops
			// the P2P manager and returns: no command is sent and nothing else is torn down.
			if(startIt)
			{
				m_dstId = sender;
			}
			else
			{
				m_dstId = null;
				if(m_directConn)
				{
					m_p2pMgr.stop();
				    IMGlobal.println("AudioConnMgr::stop refresh -1");
				    IMGlobal.println("AudioConnMgr::stop refresh -2");
				    return;
				}
			}
			// A temporary stop sends the stop command but keeps P2P, the refresh thread and the
			// decoders. A full stop detaches P2P before sending the command and stops it after.
			if(!startIt && !isTempStop)
			{
				if(m_thisrequestP2PMode != 0)
					m_p2pMgr.detach();
			}
			String cmd = "";
			if(startIt)
				cmd = "start-audio-receive|";
			else
				cmd = "stop-audio-receive|";
			cmd += m_myname + "|" + this.m_currentChatGroupId + "|";
			m_connMgr.sendCmd(cmd ,sender);
			
			if(!startIt && !isTempStop)
			{
				if(m_thisrequestP2PMode != 0)
					m_p2pMgr.stop();
				IMGlobal.println("AudioConnMgr::stop refresh -1");

				// Full teardown runs in this order: refresh thread, server-side audio, then
				// decoders.
				this.stopAVRefreshThread();
				IMGlobal.println("AudioConnMgr::stop refresh -2");
				m_connMgr.deleteCommAudio(true);
				
				IMGlobal.println("AudioConnMgr::stop refresh -3");
				destroyAVDecoders();
			}
		}
		catch(Exception ee)
		{
		}
	}
	
	@Override
	public void handleAcceptAVReceive(String sender)
	{
		this.sendStartAVReceive(true, sender, false);
	}
	
	@Override
	public void handleAVMid(String newMid, String serverOpt)
	{
		try
		{
			m_connMgr.setCommAudio(newMid, serverOpt);
			
			// The running check keeps repeated mid notices from starting a second refresh thread.
			if(!m_running)
			{
				startAVRefreshThread();
			}
		}
		catch(Exception ee)
		{
		}
	}
	
	@Override
	public void handleStopAVSend(String sender)
	{
		this.sendStartAVReceive(false, sender, false);
	}
	
	@Override
	protected void parseData(boolean isServerMode, ByteBuffer bb)
	{
		try
		{
			// Layout: cmd byte, subCmd byte, source id, then a 4-byte counter, channel, format,
			// rate and bit bytes, a skipped 4-byte value, and then [4-byte length][payload]
			// repeated. Only cmd 11 with subCmd 0 to 2 is handled.
			if(bb.getRemainingSize() >= 6)
			{
				byte cmd = bb.readByte();
				
				byte subCmd = bb.readByte();
				String srcId = bb.readString();
				
				if(bb.getRemainingSize() >= 8)
				{
					//skip counter
					bb.readInt();
				
					//read channel, skip format
					byte channel = bb.readByte();
					bb.readByte();
					//skip sampleRate
					bb.readByte();
					//skip sampleBit
					bb.readByte();
					
					if(cmd == 11 && (subCmd == 0 || subCmd == 1 || subCmd == 2))
					{
						// A channel byte of 1 or 2 overrides subCmd with that value.
						if (channel == 1 && subCmd != 1) {
							subCmd = 1;
						}
						if (channel == 2 && subCmd != 2) {
							subCmd = 2;
						}
						bb.readIntInverse();
						while(bb.getRemainingSize() >= 4)
						{
							int eachLen = bb.readIntInverse();

							// A zero length with at least 4096 bytes left is taken as one frame
							// covering the rest.
							if (eachLen == 0 && bb.getRemainingSize() >= 4096) {
								eachLen = bb.getRemainingSize(); 
							}

							// A bad length stops parsing; frames already handed on stay delivered.
							if(eachLen < 0 || bb.getRemainingSize() < eachLen)
							{
								return;
							}
							
							// The frame is passed in place as offset and length into the backing
							// array, so the cursor must be advanced by hand afterwards.
							byte[] bufPtr = bb.getBuffer();
							int readCursor = bb.getReadCursor();

							frameReceived(isServerMode, subCmd, srcId, bufPtr, readCursor, eachLen);
							
							bb.setReadCursor(readCursor + eachLen);
						}
					}
				}
				
			}
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
	}
	
	@Override
	protected void frameReceived(boolean isServerMode, byte subCmd, String srcId, byte[] buffer, int offset, int len)
	{
		try
		{
			// A buffer of the wrong size for this subCmd is dropped and reallocated below.
			if(m_decompBufferByte != null)
			{
				if(subCmd == 0 && m_decompBufferByte.length != 640)
					m_decompBufferByte = null;
				
				if(subCmd == 1 && m_decompBufferByte.length != 8192)
					m_decompBufferByte = null;
				
				if(subCmd == 2 && m_decompBufferByte.length != 8192)
					m_decompBufferByte = null;
			}
			
			if(m_decompBufferByte == null)
			{
				m_decompBufferByte = new byte[subCmd == 0 ? 640 : 8192];
			}
			
			if(m_decoder == null)
			{
				m_decoder = new SpeexWrapper();
			}
			
			if(m_g711 == null)
			{
				m_g711 = new G711Wrapper();
			}
			
			if(m_decoder != null && m_g711 != null)
			{
				if(subCmd == 0)
				{
					try
					{
						// Listeners are called only when decoding yields bytes, and with isRaw
						// false.
						m_decoder.putSpeex(buffer, offset, len);
						int decLen = m_decoder.getRaw(m_decompBufferByte);
						
						if(m_audioListener != null && decLen > 0)
							m_audioListener.audioUpdated(isServerMode, null, m_decompBufferByte, decLen, false);
						
						if(m_audioRecorder != null && decLen > 0)
							m_audioRecorder.audioUpdated(isServerMode, null, m_decompBufferByte, decLen, false);
					}
					catch(Exception ee)
					{
						ee.printStackTrace();
					}
				}
				else if(subCmd == 1)
				{
					// 160*4*1+4 is 644. Example: len 644 copies 640 bytes after the header and
					// reports 640; len 0 also divides evenly but returns at the next check.
					if(len % (160*4*1+4) == 0)
					{
						if(len < 4 || len - 4 > m_decompBufferByte.length)
							return;
						
						// skip the 4-byte frame header
						System.arraycopy(buffer, offset+4, m_decompBufferByte, 0, len-4);

						if(m_audioListener != null)
							m_audioListener.audioUpdated(isServerMode, null, m_decompBufferByte, 640, false);
						
						if(m_audioRecorder != null)
							m_audioRecorder.audioUpdated(isServerMode, null, m_decompBufferByte, 640, false);
					}
					else
					{
						// Other lengths are copied as is and reported as len.
						if(len < 0 || len > m_decompBufferByte.length)
							return;
						
						System.arraycopy(buffer, offset, m_decompBufferByte, 0, len);
						
						if(m_audioListener != null)
							m_audioListener.audioUpdated(isServerMode, null, m_decompBufferByte, len, true);
						
						if(m_audioRecorder != null)
							m_audioRecorder.audioUpdated(isServerMode, null, m_decompBufferByte, len, true);						
					}					
				}
				else if(subCmd == 2)
				{
					// Frames shorter than 4096 bytes are dropped. Only the first 4096 bytes are
					// decoded, and the result is reported as 8192 bytes.
					if(len >= 4096)
					{
						IMGlobal.println("subCmd = 2 ******* g711 len=" + len + " offset=" + offset + ", buf len=" + buffer.length);
						m_g711.decode(buffer, offset, 4096, m_decompBufferByte);
						
						if(m_audioListener != null)
							m_audioListener.audioUpdated(isServerMode, null, m_decompBufferByte, 8192, true);
						
						if(m_audioRecorder != null)
							m_audioRecorder.audioUpdated(isServerMode, null, m_decompBufferByte, 8192, true);
					}
				}				
			}
		}
		catch(Exception ee)
		{
		}
	}

	@Override
	protected void destroyAVDecoders()
	{
		if(m_decoder != null)
			m_decoder.destroyDecoder();
		
		// Nulling all three makes the next frameReceived create them again.
		m_decoder = null;
		
		m_g711 = null;
		
		m_decompBufferByte = null;
	}	
	
	@Override
	protected Vector<CXC_CommandItem> sendAVRefreshWait()
	{
		return m_connMgr.sendAudioRefreshWait();
	}
	
	@Override
	protected void sendKeepSocketAlive()
	{
		m_connMgr.sendKeepSocketAlive(2);
	}
	
	@Override
	protected void deleteCommAV()
	{
		m_connMgr.deleteCommAudio(true);
	}
	
	@Override
	public void sendStartAVSend(boolean startIt)
	{
		
	}

	/**
	 * True only if the last request's direct start succeeded, until a later request clears it.
	 */
	public boolean isDirectP2PConnectionAudio() {
		return m_directConn;
	}
	
	public void setContext(Context ctx)
	{
		m_Context = ctx;
	}
}
