/*
 * Runs a video session from both ends. As viewer, it asks a device for a stream, uses a direct P2P
 * link when the device's addresses allow one, and otherwise asks the server to relay with an
 * optional P2P mode. Incoming packets, including P2P packets queued for a render thread, pass
 * through parseData into frameReceived. frameReceived decodes MPEG-4, H.264 or MJPEG into reused
 * buffers for the ImageListener and, while recording, into an FFMpegWrapper writer guarded by
 * m_ffWriterLock. As sender, it accepts or denies viewers, starts capture and a send thread, and
 * sends MPEG-4 frames by P2P or the server. initVideoBitRateManager must run before a request or
 * incoming frames, because those paths use the manager without a null check.
 */
package com.renriza.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.sysalor.cxs.net.CXC_CommandItem;
import com.sysalor.cxs.util.ByteBuffer;
import com.sysalor.cxs.util.CXSUtil;
import com.eldero.android.androidswannsmart.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Adds video decoding, recording and sending to the shared media connection logic. It also
 * receives audio for the recording and bit-rate changes for the listener.
 */
public class VideoConnectionManager extends MediaConnectionManager implements
		AudioListener, VideoBitRateListener
		{
	/**
	 * Period of the silence check and also its threshold: 30*1000 = 30000 ms between checks, and a
	 * gap of at least that long is reported.
	 */
	private static long CHECK_CONN_EVERY_MS = 30*1000;
	
	/**
	 * The application's name pass in to create the video folder
	 * when save recording video.
	 */
	private String m_appName = null;
	
	/**
	 * RecordingListener handed to the writer when recording video.
	 */
	private RecordingListener m_RecordingListener = null;
	
	// decode video
	private FFMpegWrapper m_ffDecoder = null;

	/**
	 * Sender-side MPEG-4 encoder. It is created lazily in sendVideoStream2 from the first frame's
	 * width and height.
	 */
	private FFMpegWrapper m_ffEncoder = null;
	
	/**
	 * ARGB output of the MPEG-4 and MJPEG paths, one int per pixel. It is resized to width*height
	 * whenever the current size changes, for example 640x480 gives 307200 ints.
	 */
	private int[] m_decompIntBuffer = null;
	
	/**
	 * YUV420P output of the H.264 path, sized width*height*3/2 bytes. For example, 640x480 gives
	 * 460800 bytes.
	 */
	private byte[] m_decompByteBuffer = null;
	
	/**
	 * Encoder output, allocated once at inBufW*inBufH*3 bytes on the first frame and then reused
	 * for every frame.
	 */
	private byte[] m_compByteBuffer = null;
	
	// callback
	ImageListener m_imgListener = null;
	
	// stat
	private boolean m_isSending = false;

	// sending thread
	private VideoSendThread m_sendThread = new VideoSendThread(this);
	
	/**
	 * Reused for every outgoing packet. Its cursors are reset to zero before each frame is
	 * appended.
	 */
	private ByteBuffer m_sendbb = new ByteBuffer();
	
	/**
	 * Posted by startRelayTimer. It tells the listener when no P2P frame arrived before the relay
	 * period ran out, because p2pReceived cancels it on the first frame.
	 */
	private Runnable m_timeoutTask = new Runnable() {
		public void run() {
			if(m_imgListener != null)
				m_imgListener.timeout();
		}
	};
	
	/**
	 * new Handler() binds to the Looper of the thread that builds this object, so both timers run
	 * their tasks on that thread.
	 */
	private Handler m_timeoutHandler = new Handler();
	
	// has sent v-codec to server (once per connection)
	private boolean m_hasSentVCodecToServer = false;
	
	// start-stop recording video
	private boolean m_isRecording = false;
	
	// sync object
	private Object m_ffWriterLock = new Object();
	
	// receive pace checking
	private long m_previousRecvTimeMs = 0;
	
	// context for static image accessing
	private Context m_Context = null;
	
	// sender ID
	private String m_srcId = null;
	
	// bitmap for sharing audio only
	private Bitmap m_bmAudioOnly = null;
	
	// ffmpeg writer
	private FFMpegWrapper m_ffWriter = null;
	
	// frames received over p2p, waiting for the render thread
	private Vector<ByteBuffer> m_videoFrameBuf = new Vector<ByteBuffer>();
	/**
	 * Keeps the render thread looping. It is set on the first P2P frame and cleared when receiving
	 * stops, which ends the thread after its current pass.
	 */
	private boolean m_isRendering = false;
	
	// stat
	private boolean m_isH264 = false;
	
	// VBR(variable bit rate) manager
	private VideoBitRateManager mVideoBitRateManager = null;

	// constructor
	public VideoConnectionManager(ConnectionManager connMgr,
			ContactManager contactMgr) {
		// The third argument is fixed to true for video; what it selects lies in
		// MediaConnectionManager.
		super(connMgr, contactMgr, true);
	}
	
	/**
	 * Must be called before sendRequireAVSend and doRecording. Those read m_Context for the local
	 * IP, and the audio-only bitmap decoded here.
	 */
	public void setContext(Context ctx) {
		m_Context = ctx;
		m_bmAudioOnly = BitmapFactory.decodeResource(m_Context.
				getResources(), R.drawable.audio_256x256);
	}
	
	// set video image listener
	public void setImageListener(ImageListener li) {
		m_imgListener = li;
	}

	/**
	 * Viewer entry point. It either opens a direct P2P link to the device or sends a relay request
	 * to the server, and it resets the first-frame flag so the next P2P frame starts a new render
	 * thread.
	 */
	@Override
	public void sendRequireAVSend(String dstId,
					boolean isRequireMobileStream) {
		try {
			m_gotFirstFrame = false;
			m_dstId = dstId;
			m_directConn = false;
			VideoDeviceInfo vdi = m_connMgr.getDeviceInfo(dstId);
			if (vdi != null) {
				if (vdi.supportsDirectConnect()) {
					// get local ip and port, global ip and port, mac and AES key
					String pip = null;
					int pport = 0;
					String lip = vdi.getLocalIP();
					String uip = vdi.getUPnPIP();
					String gip = vdi.getGlobalIP();
					int lport = vdi.getLocalPort();
					int uport = vdi.getUPnPPort();
					String mac = vdi.getMac();
					String aesKey = vdi.getAESKey();
					String mlip = P2PManager.getLocalIpAddress(m_Context);
					String aip = null;
					// A local IP that is missing or has no dot is not the same network.
					boolean sameNetwork = (lip != null && mlip != null && lip.lastIndexOf('.') >= 0 && mlip.lastIndexOf('.') >= 0
							&& (lip.substring(0, lip.lastIndexOf('.')).equals(
							mlip.substring(0, mlip.lastIndexOf('.'))))
							&& m_connMgr.getGlobalIP().equals(gip));
					if (sameNetwork || (lip != null && lip.equals(gip))) {
						// VPN or same network
						aip = P2PManager.getLocalIpAddress(m_Context);
						pip = lip;
						pport = lport;
						m_directConn = true;
					} else if (uip != null && !uip.equals("0") && uport != 0 && uip.equals(gip) &&
							!gip.equals(m_connMgr.getGlobalIP())) {
						// UPnP
						aip = m_connMgr.getGlobalIP();
						// The UPnP route is used only when the device reports a UPnP IP other than
						// "0" and a nonzero port, that IP equals the device's global IP, and the
						// device is not behind our own global IP. Our global IP is then sent as
						// our address.
						pip = uip;
						pport = uport;
						m_directConn = true;
					}
					
					System.out.printf("p2pMode=%d, lip=%s, gip=%s, mlip=%s, m_myGip=%s\n", 
							m_thisrequestP2PMode, lip, gip, m_connMgr.getGlobalIP(),
							mlip);
					System.out.println("sameNetwork=" + sameNetwork);
					
					// start/attach p2p
					if (m_directConn) {
						// The result of start replaces the flag, so a failed P2P start falls back
						// to the server relay below.
						m_directConn = m_p2pMgr.start(false, dstId, m_myname, aip, pip, pport, mac, aesKey);
					}
				}
				mVideoBitRateManager.setIsDirectConnection(m_directConn);
				mVideoBitRateManager.checkInitialValues();
			}
			// The listener learns the size chosen by the bit rate manager before any frame
			// arrives, so it can prepare its view.
			m_imgListener.videoSizeUpdated(mVideoBitRateManager.getCurrentWidth(), mVideoBitRateManager.getCurrentHeight());
			
			if (!m_directConn) {
				String codecModeStr;
				if (isRequireMobileStream) {
					codecModeStr = "1";
				} else {
					codecModeStr = "0";
				}
				// Cleared so that the first relayed packet of this request sends vconn-mode and
				// v-codec again.
				m_hasSentVCodecToServer = false;
				
				m_thisrequestP2PMode = m_requestP2PMode;
				
				// public devices relay on server
				if (m_contactMgr.isPublic(dstId)) {
					// Public devices always use relay mode 0, whatever P2P mode was requested.
					m_thisrequestP2PMode = 0;
				}
				
				String p2pModeStr = Integer.toString(m_thisrequestP2PMode);
				// Builds "require-video-send|name|p2pMode|codecMode|". The codec mode is "1" when
				// a mobile stream is required and "0" otherwise.
				String cmd = "require-video-send|";
				cmd += m_myname + "|";
				cmd += p2pModeStr + "|";
				cmd += codecModeStr + "|";
				m_connMgr.sendCmd(cmd, dstId);
				
				// start p2p if needed
				if ((m_thisrequestP2PMode != 0) && (!m_p2pMgr.isStartedAlready(dstId, m_myname))) {
					// A mode of 1 passes true as the first argument, and other nonzero modes pass
					// false. The rendezvous hosts and ports come from the connection manager.
					m_p2pMgr.start(m_thisrequestP2PMode == 1, dstId, m_myname, m_connMgr.getP2PHost(true),
							m_connMgr.getP2PHost(false), m_connMgr.getP2PHostPort(true, true),
							m_connMgr.getP2PHostPort(false, true), m_connMgr.getP2PHostPort(true, false),
							m_connMgr.getP2PHostPort(false, false), m_Context);
				}
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Starts or stops viewing. A start arms both timers and sends start-video-receive. A stop
	 * tears down rendering, P2P and timers, and for a full stop also the refresh thread, relay
	 * socket and decoders.
	 */
	@Override
	public void sendStartAVReceive(boolean startIt, String sender,
			boolean isTempStop) {
		try {
			if (startIt) {
				m_dstId = sender;
				startRelayTimer(true);
				startCheckConnTimer(true);
			} else {
				// Clearing this first lets the render thread finish before P2P is detached and
				// m_dstId is cleared.
				m_isRendering = false;
				
				if (m_thisrequestP2PMode != 0)
					m_p2pMgr.detach();
				
				m_dstId = null;
				startRelayTimer(false);
				startCheckConnTimer(false);
				mVideoBitRateManager.stopBitRateCalculationTimer();

				// A direct link never registered with the server, so it is stopped locally and no
				// stop-video-receive command is sent.
				if (m_directConn) {
					m_p2pMgr.stop();
					IMGlobal.println("VideoConnMgr::stop refresh -1");
					IMGlobal.println("VideoConnMgr::stop refresh -2");
					return;
				}
			}
			
			String cmd;
			if (startIt)
				cmd = "start-video-receive|";
			else
				cmd = "stop-video-receive|";
			
			cmd += m_myname + "|";
			if (!startIt)
				cmd += "1|"; // stop video send flag
			m_connMgr.sendCmd(cmd, sender);
			
			if (!startIt) {
				// A temporary stop passes false to stop, and a full stop passes true.
				if (m_thisrequestP2PMode != 0)
					m_p2pMgr.stop(!isTempStop);
				
				// A temporary stop keeps the refresh thread, relay socket and decoders, so viewing
				// can resume without rebuilding them.
				if (!isTempStop) {
					IMGlobal.println("VideoConnMgr::stop refresh -1");
					stopAVRefreshThread();
					IMGlobal.println("VideoConnMgr::stop refresh -2");
					// Closed in every p2p mode: videomid opens the relay socket in all of them.
					m_connMgr.deleteCommVideo(true);
					IMGlobal.println("VideoConnMgr::stop refresh -3");
					destroyAVDecoders();
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * If the accept message carries no sender, the device from the pending request is used
	 * instead.
	 */
	@Override
	public void handleAcceptAVReceive(String sender) {
		try {
			sendStartAVReceive(true, sender == null ? m_dstId : sender, false);
		} catch (Exception e) {}
	}

	@Override
	public void handleAVMid(String newMid, String serverOpt) {
		try {
			m_connMgr.setCommVideo(newMid, serverOpt);
			m_mid = newMid;

			// The refresh thread is started only once. Later mid updates only change the relay
			// target.
			if (!m_running)
				startAVRefreshThread();
		} catch (Exception e) {}
	}

	@Override
	public void handleStopAVSend(String sender) {
		sendStartAVReceive(false, sender, false);
	}

	public void handleHasMic(String sender, boolean hasMic) {
		try {
			// The mic state is forwarded only when the Speex native library is available.
			if (m_imgListener != null && SpeexWrapper.ckNativeLib())
				m_imgListener.hasMicEnabled(sender, hasMic);
		} catch (Exception e) {}
	}

	/**
	 * Splits one packet into frames and hands each one to frameReceived. The header needs at least
	 * 6 bytes, and after the sender id at least 8 more. Each frame is prefixed by a 4-byte length
	 * read with readIntInverse.
	 */
	@Override
	protected void parseData(boolean isServerMode, ByteBuffer bb) {
		try {
			// The time is stamped before any validation, so even a malformed packet counts as
			// traffic for the silence check.
			m_previousRecvTimeMs = System.currentTimeMillis();
			if (bb.getRemainingSize() < 6)
				return;
			
			// The first byte is skipped, and the second selects the codec path: 3 for MPEG-4, 5
			// for H.264 and 6 for MJPEG.
			bb.readByte();
			byte subCmd = bb.readByte();
			String srcId = bb.readString();
			if (bb.getRemainingSize() < 8)
				return;
			
			// The 8 header bytes are an int (skipped), the codec, the size index and two skipped
			// bytes. The size index may change the decoder size before decoding.
			bb.readInt();
			byte codec = bb.readByte();
			byte sizeIndex = bb.readByte();
			bb.readByte();
			bb.readByte();
				
			// h264 codec forces the h264 sub command
			if (codec == 3 && subCmd != 5) {
				// A codec byte of 3 means H.264 here, so such packets are decoded on the H.264
				// path whatever sub command they carry.
				subCmd = 5;
			}
			
			if (!m_hasSentVCodecToServer)
				sendVCodecToServer(isServerMode, subCmd, srcId);
			
			mVideoBitRateManager.checkAndUpdateSizeForIndex(sizeIndex);
			
			// process frame(s)
			while (bb.getRemainingSize() >= 4) {
				int eachLen = bb.readIntInverse();
				
				// A non-positive length or one longer than the bytes left ends the packet, and the
				// rest is dropped. For example, 100 bytes left with a length of 120 stops the
				// loop.
				if (eachLen <= 0 || bb.getRemainingSize() < eachLen)
					break;

				// no need to copy, just use internal buffer
				byte[] bufPtr = bb.getBuffer();
				// Frames are passed as an offset into the packet's backing array. Moving the
				// cursor by hand afterwards is what steps to the next length prefix.
				int readCursor = bb.getReadCursor();
				
				frameReceived(isServerMode, subCmd, srcId, bufPtr, readCursor, eachLen);

				bb.setReadCursor(readCursor + eachLen);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Pulls one JPEG out of an MJPEG record. The record starts with the bytes 5 and 6, then a
	 * 4-byte length read by byte2rint, 8 more bytes and that many bytes. After that comes a 4-byte
	 * image length read by byte2int, then the image. Returns null on any mismatch.
	 */
	private Bitmap decodeMjpeg(byte[] buffer) {
		int len = 2; // next
		if (buffer == null || buffer.length < len + 4 + 8)
			return null;
		if (!(buffer[0] == 0x5 && buffer[1] == 0x6))
			return null;
		
		byte[] int_bytes = new byte[4];
		System.arraycopy(buffer, len, int_bytes, 0, 4);
		int spydonkLength = CXSUtil.byte2rint(int_bytes);
		if (spydonkLength < 0 || spydonkLength > buffer.length)
			return null;
		
		// For example, with spydonkLength 10, len becomes 2+12+10 = 24. The image length is read
		// at 24, and the image starts at 28.
		len += (4+8);
		len += spydonkLength;
		
		for (; len<buffer.length; ) {
			if (buffer.length - len < 4)
				return null;
			int_bytes = new byte[4];
			System.arraycopy(buffer, len, int_bytes, 0, 4);
			int imgDataLength = CXSUtil.byte2int(int_bytes);
			
			// The total length must equal imgDataLength+spydonkLength+18, where 18 = 2+4+8+4, or
			// the same plus 16. For example, 1000 and 10 accept only 1028 or 1044 bytes.
			if (buffer.length != (imgDataLength + spydonkLength + 18) && 
					buffer.length != (imgDataLength + spydonkLength + 34)) {
				return null;
			}
			
			len += 4;
			
			if (imgDataLength <= 0 || imgDataLength > buffer.length - len)
				return null;
			
			// Scans pairs of bytes for the JPEG start marker FF D8. The start is recorded, and the
			// image is decoded only if its last two bytes are the end marker FF D9. Otherwise the
			// scan stops at the first start marker without decoding.
			int imageStartIndex = 0;
			int i = len;
			int j = len + 1;
			
			// look for the JPEG start marker, then check the end marker
			while (j - len < imgDataLength) {
				int front = buffer[i] & 0xff;
				int end = buffer[j] & 0xff;
				if (front == 0xff && end == 0xd8) {
					if (imageStartIndex == 0) {
						imageStartIndex = i;
					}
					
					int lastByte = buffer[len + imgDataLength - 1] & 0xff;
					int secondLastByte = buffer[len + imgDataLength - 2] & 0xff;
					if (lastByte == 0xd9 && secondLastByte == 0xff) {  
			        	// The decoded length drops the bytes before the start marker. For example,
			        	// a marker 3 bytes into a 1000-byte image decodes 997 bytes.
			        	return BitmapFactory.decodeByteArray(buffer, imageStartIndex, imgDataLength - (imageStartIndex - len));
			        }
					break;
				} else {
					i++; j++;
				}
			}
			
			len += imgDataLength;
		}
		
		return null;
	}
	
	/**
	 * Runs under the object lock, so frames from the relay and render threads are decoded one at a
	 * time. It counts traffic for the bit rate manager, then decodes only frames from the current
	 * peer.
	 */
	@Override
	protected synchronized void frameReceived(boolean isServerMode, byte subCmd,
			String srcId, byte[] buffer, int offset, int len) {
		// size
		mVideoBitRateManager.setReceivedDataSize(mVideoBitRateManager.getReceivedDataSize() + len);
		mVideoBitRateManager.setReceivedFrameCount(mVideoBitRateManager.getReceivedFrameCount() + 1);
		
		// The first frame after the timer stops starts it again, but only for devices with
		// variable bit rate on.
		if (!mVideoBitRateManager.hasStartedBitRateCalculation()) {
			VideoDeviceInfo vdi = m_connMgr.getDeviceInfo(srcId);
			if (vdi != null) {
				if (vdi.getVariableBitRate() == VideoDeviceInfo.VariableBitRateType.VARIABLE_BIT_RATE_ON) {
					mVideoBitRateManager.startBitRateCalculationTimer();
				}
			}
		}
		
		int decompLen = 0;
		boolean bFrameNeedSkip = false;
		
		// Frames from any other sender are counted above but neither decoded nor recorded. The id
		// is compared ignoring case.
		if (srcId != null && m_dstId != null && srcId.equalsIgnoreCase(m_dstId)) {
			m_srcId = srcId;
			
			if (m_ffDecoder != null) {
				// Only the width is compared. A width change destroys the decoder, and the next
				// line rebuilds it at the new size.
				if (mVideoBitRateManager.getCurrentWidth() != m_ffDecoder.getWidth()) {
					m_ffDecoder.destroyCodec();
					m_ffDecoder = null;
				}
			}
			
			if (m_ffDecoder == null) {
				m_ffDecoder = new FFMpegWrapper(mVideoBitRateManager.getCurrentWidth(), mVideoBitRateManager.getCurrentHeight());
			}
			
			if (m_ffDecoder != null) {
				int decompSize = mVideoBitRateManager.getCurrentWidth() * mVideoBitRateManager.getCurrentHeight();
				if (m_decompIntBuffer != null && (m_decompIntBuffer.length != decompSize)) {
					m_decompIntBuffer = null;
				}
				if (m_decompIntBuffer == null) {
					m_decompIntBuffer = new int[decompSize];
				}

				if (subCmd == 3) {
					// mpeg4
					m_isH264 = false;
					decompLen = m_ffDecoder.decodeMpeg4(buffer, offset, len, m_decompIntBuffer);
				} else if (subCmd == 5) {
					// h264
					m_isH264 = true;
					
					int decompByteSize = mVideoBitRateManager.getCurrentWidth() * mVideoBitRateManager.getCurrentHeight() * 3 / 2;
					if (m_decompByteBuffer != null && (m_decompByteBuffer.length != decompByteSize)) {
						m_decompByteBuffer = null;
					}
					if (m_decompByteBuffer == null) {
						m_decompByteBuffer = new byte[decompByteSize];
					}
					
					// While recording above 640 pixels wide, H.264 frames whose fifth byte is not
					// 0x67 are neither decoded nor written.
					if (m_isRecording) {
						if (mVideoBitRateManager.getCurrentWidth() > 640) {
							if (buffer[offset + 4] != 0x67)
								bFrameNeedSkip = true;
						}
					}
					
					if (!bFrameNeedSkip)
						decompLen = m_ffDecoder.decodeH264OutYUV(buffer, offset, len, m_decompByteBuffer);
				} else if (subCmd == 6) {
					// mjpeg
					m_isH264 = false;
					
					Bitmap bm = decodeMjpeg(buffer);
					if (bm != null) {
						bm.getPixels(m_decompIntBuffer, 0, mVideoBitRateManager.getCurrentWidth(), 0, 0, 
								mVideoBitRateManager.getCurrentWidth(), mVideoBitRateManager.getCurrentHeight());
						// The length is set in bytes, four per ARGB pixel. For example, 320x240
						// gives 307200, which only marks the decode as successful.
						decompLen = decompSize * 4;
					}
				}
				
				// The listener receives the shared decode buffers, which the next frame
				// overwrites. H.264 is passed as YUV420P bytes, and other codecs as ARGB ints.
				if (m_imgListener != null && decompLen > 0) {
					if (m_isH264) {
						m_imgListener.imageUpdated(isServerMode, m_decompByteBuffer, null, 
								mVideoBitRateManager.getCurrentWidth(), mVideoBitRateManager.getCurrentHeight(),
								ImageListener.BUFFER_YUV420P, subCmd);
					} else {
						m_imgListener.imageUpdated(isServerMode, null, m_decompIntBuffer, 
								mVideoBitRateManager.getCurrentWidth(), mVideoBitRateManager.getCurrentHeight(),
								ImageListener.BUFFER_ARGB32, subCmd);
					}
				}
				
				synchronized (m_ffWriterLock) {
					if (m_isRecording && m_ffWriter != null) {
						if (m_ffWriter.hasWriter() && !m_ffWriter.hasWriterFailedBefore()) {
							if (decompLen > 0 && !bFrameNeedSkip) {
								// Timestamps are milliseconds since doRecording started the file.
								// H.264 passes a byte count, and other codecs pass a pixel count.
								long pts = System.currentTimeMillis() - m_startRecordingTime;
								if (m_isH264)
									m_ffWriter.addVideoWriter(m_decompByteBuffer, 0, decompLen, pts);
								else
									m_ffWriter.addVideoWriter(m_decompIntBuffer, 0, decompSize, pts);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The next frameReceived recreates the decoder and buffers from the current size.
	 */
	@Override
	protected void destroyAVDecoders() {
		if (m_ffDecoder != null)
			m_ffDecoder.destroyCodec();
		m_ffDecoder = null;
		m_decompIntBuffer = null;
		m_decompByteBuffer = null;
	}

	@Override
	protected Vector<CXC_CommandItem> sendAVRefreshWait() {
		return m_connMgr.sendVideoRefreshWait();
	}

	@Override
	protected void sendKeepSocketAlive() {
		m_connMgr.sendKeepSocketAlive(3);
	}

	@Override
	protected void deleteCommAV() {
		m_connMgr.deleteCommVideo(true);
	}

	/**
	 * Builds "set-ptz|name|type|value|" for the device.
	 */
	public void sendPTZ(int ptzType, int value, String devId) {
		String cmd = "set-ptz";
		cmd = cmd + "|";
		cmd = cmd + m_myname;
		cmd = cmd + "|";
		cmd = cmd + ptzType;
		cmd = cmd + "|";
		cmd = cmd + value;
		cmd = cmd + "|";
		m_connMgr.sendCmd(cmd, devId);
	}
	
	/**
	 * Builds "missile|name|type|" for the named device.
	 */
	public void sendMissileCmd(int type, String devname) {
		String cmd = "missile";
		cmd = cmd + "|";
		cmd = cmd + m_myname;
		cmd = cmd + "|";
		cmd = cmd + type;
		cmd = cmd + "|";
		m_connMgr.sendCmd(cmd, devname);
	}
	
	/**
	 * Does nothing for unknown devices or devices that are not bambino. Otherwise it sends
	 * "switch-bambino|name|index|irMode|" with the stored IR mode and then saves the new index
	 * locally.
	 */
	public void sendSwitchBambino(String devId, int index) {
		try {
			VideoDeviceInfo vdi = m_connMgr.getDeviceInfo(devId);
			if (vdi == null)
				return;
			if (!vdi.isBambino())
				return;
			
			int irMode = vdi.getIRMode();
			String cmd = "switch-bambino";
			cmd += "|";
			cmd += m_myname;
			cmd += "|";
			cmd += index;
			cmd += "|";
			cmd += irMode;
			cmd += "|";
			m_connMgr.sendCmd(cmd, devId);
			
			vdi.setIRMode(irMode); // unchanged
			vdi.setBambinoIndex(index);
			m_connMgr.updateDeviceInfo(devId, vdi);
		} catch (Exception e) {}
	}
	
	/**
	 * Removing before posting keeps at most one timeout pending. The delay is getVideoRelay()
	 * minutes, so 2 gives 2*60*1000 = 120000 ms.
	 */
	private void startRelayTimer(boolean flag) {
		try {
			if (flag) {
				m_timeoutHandler.removeCallbacks(m_timeoutTask);
				m_timeoutHandler.postDelayed(m_timeoutTask, m_connMgr.getVideoRelay() * 60 * 1000);
			} else {
				m_timeoutHandler.removeCallbacks(m_timeoutTask);
			}
		} catch (Exception e) {
		
		}
	}
	
	/**
	 * Called with each P2P packet. The first packet cancels the relay timeout and starts a fresh
	 * render thread, and every packet is queued for it.
	 */
	@Override
	public void p2pReceived(ByteBuffer bb) {
		if (!m_gotFirstFrame) {
			m_gotFirstFrame = true;
			startRelayTimer(false);
			
			// Clears packets left over from an earlier session before the new render thread
			// starts.
			m_videoFrameBuf.clear();
			m_isRendering = true;
			Thread thread = new Thread(m_renderRunnable);
			thread.start();
		}
		
		m_videoFrameBuf.add(bb);
	}
	
	/**
	 * Reports the transport and codec to the server once per request, with no device target. The
	 * transport is server-tcp for relayed data, p2p-udp for P2P mode 1 and p2p-tcp otherwise.
	 */
	private void sendVCodecToServer(boolean isServerMode, byte subCmd, String devId) {
		try {
			// The flag is set before sending, so a failed send is not retried on later packets.
			m_hasSentVCodecToServer = true;
			String modeStr;
			if (isServerMode) {
				modeStr = "server-tcp";
			} else {
				if (m_thisrequestP2PMode == 1) {
					modeStr = "p2p-udp";
				} else {
					modeStr = "p2p-tcp";
				}
			}
			String cmd = "vconn-mode|";
			cmd += m_myname + "|";
			cmd += devId + "|";
			cmd += modeStr + "|";
			m_connMgr.sendCmd(cmd, null);
			
			// Sub command 3 maps to mpeg4, 5 to h264, and anything else to mjpeg.
			if (subCmd == 3) {
				modeStr = "mpeg4";
			} else if (subCmd == 5) {
				modeStr = "h264";
			} else {
				modeStr = "mjpeg";
			}
			cmd = "v-codec|";
			cmd += m_myname + "|";
			cmd += devId + "|";
			cmd += modeStr + "|";
			m_connMgr.sendCmd(cmd, null);
		} catch (Exception e) {}
	}
	
	/**
	 * Zero point for all recorded timestamps, shared by the video, audio and static-image writers.
	 */
	private long m_startRecordingTime;
	/**
	 * Turning recording on creates the writer and opens a timestamped .mp4 file under the external
	 * storage root. Turning it off closes and drops the writer. The whole change runs under
	 * m_ffWriterLock, so writers never see a half-built file.
	 */
	public void doRecording(boolean on, boolean isAudioOnly) {
		synchronized (m_ffWriterLock) {
			m_isRecording = on;
			if (m_isRecording) {
				int videoWidth = mVideoBitRateManager.getCurrentWidth();
				int videoHeight = mVideoBitRateManager.getCurrentHeight();
				
				if (m_ffWriter == null) {
					m_ffWriter = new FFMpegWrapper(videoWidth, videoHeight);
				}
				
				// A writer that already failed is not retried, so recording stays idle until it is
				// turned off.
				if (m_ffWriter != null && !m_ffWriter.hasWriter() && !m_ffWriter.hasWriterFailedBefore()) {
			        String sdroot = Environment.getExternalStorageDirectory().getAbsolutePath();
			        String state = Environment.getExternalStorageState();
			        // Without mounted external storage, or when the folder cannot be created, no
			        // file is opened and frames are silently skipped.
			        if (state.equals(Environment.MEDIA_MOUNTED)) {
			        	String path = sdroot + "/" + (m_appName == null ? "Renriza" : m_appName);
			        	File dir = new File(path);
			        	if (dir.exists() || dir.mkdirs()) {
			        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
					        String dstr = sdf.format(new Date());
					        String filename = path + "/" + dstr + ".mp4";
					        
					        // Audio is written at 16000 Hz, or at 8000 Hz when the last decoded
					        // sender is an IP camera.
					        int sampleRate = 16000;
					        VideoDeviceInfo vdi = m_connMgr.getDeviceInfo(m_srcId);
					        if (vdi != null) {
					        	if (vdi.isIPCam())
					        		sampleRate = 8000;
					        }
					        m_startRecordingTime = System.currentTimeMillis();
					        
					        // Audio-only files use the bitmap's size. A thread feeds that image
					        // once a second while m_isRecording stays true.
					        if (isAudioOnly) {
					        	videoWidth = m_bmAudioOnly.getWidth();
					            videoHeight = m_bmAudioOnly.getHeight();
					            
					            // start a thread to write static audio image
					            Thread thread = new Thread(m_writeStaticImgRunnable, "WriteAudioOnlyImgThread");
					            thread.start();
					        }
					        
			        		// The pixel format follows the codec of the last decoded frame; the audio-only
			        		// image is written as BGRA.
			        		m_ffWriter.initWriter(videoWidth, videoHeight, filename, 
			        				sampleRate, 1, m_isH264 && !isAudioOnly ? FFMpegWrapper.FFWRITTER_INPUT_PIX_FMT_YUV420P : 
			        				FFMpegWrapper.FFWRITTER_INPUT_PIX_FMT_BGRA);
			        		m_ffWriter.setRecordingListener(m_RecordingListener);
			        	}
			        }
				}
		     } else {
				m_ffWriter.closeWriter();
				m_ffWriter = null;
			}
		}
	}
	
	public void setAppName(String appName) {
		m_appName = appName;
	}
	
	public void setRecordingListener(RecordingListener listener) {
		m_RecordingListener = listener;
	}
	
	/**
	 * Writes the byte buffer into the recording using the same time base as video. Audio is
	 * dropped unless a writer is open and has not failed.
	 */
	@Override
	public void audioUpdated(boolean isServerMode, short[] sbuffer, byte[] bbuffer, int len, boolean is8K) {
		synchronized (m_ffWriterLock) {
			if (m_isRecording && m_ffWriter != null) {
				if (m_ffWriter.hasWriter() && !m_ffWriter.hasWriterFailedBefore()) {
					long pts = System.currentTimeMillis() - m_startRecordingTime;
					m_ffWriter.addAudioWriter(bbuffer, 0, len, pts);
				}
			}
		}
	}
	
	/**
	 * Arms or cancels the silence check. It removes first, so repeated starts leave one chain of
	 * checks.
	 */
	private void startCheckConnTimer(boolean flag) {
		try {
			if (flag) {
				m_checkConnHandler.removeCallbacks(m_checkConnTask);
				m_checkConnHandler.postDelayed(m_checkConnTask, CHECK_CONN_EVERY_MS);
			} else {
				m_checkConnHandler.removeCallbacks(m_checkConnTask);
			}
		} catch (Exception e) {
		
		}
	}
	
	// sender sending part
	@Override
	public void sendStartAVSend(boolean startIt) {
		// Sender side. It tells the server that sending starts or stops, and a stop also halts the
		// send thread.
		String cmd = (startIt) ? "start-video-send|" : "stop-video-send|";
		cmd += m_myname + "|";
		m_connMgr.sendCmd(cmd, null);
		
		if (!startIt) {
			m_isSending = false;
			m_sendThread.startIt(false);
		}
	}

	/**
	 * Sends "accept-video-receive|name|" or "deny-video-receive|name|" to the viewer.
	 */
	public void sendAcceptOrDenyVideoReceive(boolean acceptIt, String viewerId) {
		String cmd = acceptIt ? "accept-video-receive|" : "deny-video-receive|";
		cmd += m_myname + "|";
		m_connMgr.sendCmd(cmd, viewerId);
	}

	/**
	 * Sends "spydonk-has-mic|name|1" or "...|0" to the viewer.
	 */
	private void sendSpydonkHasMic(String dstId, boolean flag) {
		String cmd = "spydonk-has-mic";
		cmd = cmd + "|";
		cmd = cmd + m_myname;
		cmd = cmd + "|";
		cmd = cmd + (flag ? "1" : "0");
		m_connMgr.sendCmd(cmd, dstId);
	}
	
	// callback for sending side
	public void handleRequireVideoSend(String srcId, int p2pMode, boolean sendingMjpg) {
		// A sender that is already streaming denies a second viewer. Otherwise it stores the
		// viewer and the requested codec and P2P mode, and notifies listeners.
		if (m_isSending) {
			sendAcceptOrDenyVideoReceive(false, srcId); //Cannot receive anymore
		} else {
			m_dstId = srcId;
			setRequestCodecAndP2PMode(sendingMjpg, p2pMode);
			fireSenderRequireSending(srcId);
		}
	}
	
	// callback for sending side
	public void handleStartVideoReceive(String srcId, boolean startIt) {
		if (startIt) {
			// A start from a viewer other than the stored one is ignored. With no stored viewer,
			// P2P start uses the null m_dstId.
			if ((m_dstId == null) || (m_dstId != null && m_dstId.equals(srcId))) {
				sendSpydonkHasMic(srcId, false);
				// start p2p if requested and not started yet
				if ((m_requestP2PMode != 0) && (!m_p2pMgr.isStartedAlready(m_dstId, m_myname))) {
					m_p2pMgr.start(m_requestP2PMode == 1, m_dstId, m_myname, m_connMgr.getP2PHost(true),
							m_connMgr.getP2PHost(false), m_connMgr.getP2PHostPort(true, true),
							m_connMgr.getP2PHostPort(false, true), m_connMgr.getP2PHostPort(true, false),
							m_connMgr.getP2PHostPort(false, false), m_Context);
				}
				
				fireSenderStartCapturing(true, false);
				
				// start thread	
				m_isSending = true;
				m_sendThread.startIt(true);
			}
		} else {
			// A stop is not checked against the viewer. It stops P2P, capture and the send thread
			// unconditionally.
			m_p2pMgr.stop(true);
			
			fireSenderStartCapturing(false, false);
			m_isSending = false;
			m_sendThread.startIt(false);
		}
	}

	/**
	 * Hands a raw frame to the send thread instead of encoding it on the caller's thread.
	 */
	public void enqueueVideoStream(byte[] data, int w, int h, int imageType) {
		m_sendThread.push(data, w, h, imageType);
	}


	// encodes a yuv420p frame as mpeg4 and sends it over p2p or the server
	public void sendVideoStream2(
			byte[] data, 
			int dataLen, 
			int inBufW, int inBufH, 
			int imageType) {
		// Only image type 3 is encoded. Other types are dropped, and a failed encode leaves 0 so
		// nothing is sent.
		int mpeg4Enc = 0;
		if (imageType == 3) {
			if (m_ffEncoder == null) {
				m_ffEncoder = new FFMpegWrapper(inBufW, inBufH);
			}
			
			if (m_compByteBuffer == null)
				m_compByteBuffer = new byte[inBufW * inBufH * 3];
			
			try {
				mpeg4Enc = m_ffEncoder.encodeMpeg4(data, 0, dataLen, inBufW, inBufH, m_compByteBuffer);
				IMGlobal.println("mpeg4Enc = " + mpeg4Enc + " imageType = " + imageType);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			// mpeg4
			byte subCmd = 3;
			
			if (mpeg4Enc > 0) {
				m_sendbb.setReadCursor(0);
				m_sendbb.setWriteCursor(0);
				m_sendbb.append((byte) 5);
				m_sendbb.append(subCmd);
				m_sendbb.append(m_myname);
				// The int is the byte count after it: 4 header bytes, a 4-byte length and the
				// data. For example, 1000 encoded bytes give 1008. The layout matches what
				// parseData reads.
				m_sendbb.append(mpeg4Enc + 4 + 4);
				
				// header bytes
				m_sendbb.append((byte) 100);
				m_sendbb.append((byte) 102);
				m_sendbb.append((byte) 5);
				m_sendbb.append((byte) 0);
				
				// content
				m_sendbb.appendInverse(mpeg4Enc);
				m_sendbb.append(m_compByteBuffer, 0, mpeg4Enc);
				
				// send to p2p manager or connection manager
				boolean sendSuccessP2P = false;
				// P2P is tried first when it is up for this viewer. The server path under m_mid is
				// used only if P2P is not started or its send fails.
				if (m_p2pMgr.isStartedAlready(m_dstId, m_myname)) {
					sendSuccessP2P = m_p2pMgr.send(m_sendbb.getBuffer(), m_sendbb.getWriteCursor());
				}
				
				if (!sendSuccessP2P) {
					// server mode send
					m_connMgr.sendVideoData(m_sendbb, m_dstId, m_mid);
					IMGlobal.println("VideoConnMgr::sendVideo to server " + m_mid);
				}
			}
		}
	}

	/**
	 * Marks the device's cloud service as running and sets default motion detection: enabled, no
	 * email, phone notify on, sensitivity 3.
	 */
	public void handleDvrTrialSuccess(String devId) {
		try {
			VideoDeviceInfo vdi = m_connMgr.getDeviceInfo(devId);
			if (vdi != null) {
				vdi.setCloudServiceType(VideoDeviceInfo.CloudServiceType.CLOUD_SERVICE_RUNNING);
				// default cloud motion detection settings
				vdi.setCloudMDEnabled(true);
				vdi.setCloudMDEmailNotify(false);
				vdi.setCloudMDPhoneNotify(true);
				vdi.setCloudMDSensitivity(3);
				m_connMgr.updateDeviceInfo(devId, vdi);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Send push-command message to SpyDonk
	 * destinationId: the device that will receive this message
	 * pushCommandString: the string inside the message.
	 * cloudServiceType: cloud service's type that device had register
	 * Example: RUNNING, EXPIRED, etc... 
	 */
	public void sendPushCommand(String destinationId, String pushCommandString, VideoDeviceInfo.CloudServiceType cloudServiceType) {
		// An empty command sends nothing. Devices whose cloud service never ran or is email-only
		// get an extra "1|" field after the name.
		if (pushCommandString.length() > 0) {
			String commandString = "push-command";
			commandString += "|" + destinationId + "|";
			commandString += pushCommandString + "|";
			switch(cloudServiceType) {
			case CLOUD_SERVICE_NEVER_RAN:
			case CLOUD_SERVICE_EMAIL_ONLY:
				commandString += m_myname + "|" + "1" + "|";
				break;
			default:
				commandString += m_myname + "|";
				break;
			}
			m_connMgr.sendCmd(commandString, destinationId);
		}
	}
	
	/**
	 * Send modify-device message to SpyDonk
	 * destinationId: the device that will receive this message
	 * modifyDeviceString: the string inside the message.
	 */
	public void sendModifyDeviceCommand(String destinationId, String modifyDeviceString) {
		// Builds "modify-device|name|payload|". An empty payload sends nothing.
		if (modifyDeviceString.length() > 0) {
			String commandString = "modify-device";
			commandString += "|" + m_myname + "|";
			commandString += modifyDeviceString + "|";
			m_connMgr.sendCmd(commandString, destinationId);
		}
	}
	
	/**
	 * Send switch-bambino message to SpyDonk
	 * destinationId: the device that will receive this message
	 * switchBambinoString: the string inside the message.
	 */
	public void sendSwitchBambinoCommand(String destinationId, String switchBambinoString) {
		// Builds "switch-bambino|name|payload|" from a prepared payload. An empty payload sends
		// nothing.
		if (switchBambinoString.length() > 0) {
			String commandString = "switch-bambino";
			commandString += "|" + m_myname + "|";
			commandString += switchBambinoString + "|";
			m_connMgr.sendCmd(commandString, destinationId);
		}
	}
	
	/**
	 * Indicate whether a direct P2P video connection exists
	 */
	public boolean isDirectP2PConnectionVideo(){
		// Reflects the last sendRequireAVSend: true only if a direct P2P start succeeded.
		return m_directConn;
	}
	
	/**
	 * Create the video bit rate manager and register this
	 * as its listener. The manager is not started here.
	 * @param vdi
	 * @param destinationId
	 */
	public void initVideoBitRateManager(VideoDeviceInfo vdi, String destinationId) {
		// Replaces any earlier manager. The listener on an earlier manager is not removed here.
		mVideoBitRateManager = new VideoBitRateManager(vdi, m_connMgr, m_myname, destinationId);
		mVideoBitRateManager.setVideoBitRateListener(this);
	}
	
	/**
	 * Detach the listener and drop the video bit rate manager.
	 */
	public void removeVideoBitRateManager() {
		// Clearing the listener first stops the dropped manager from calling back into this
		// object.
		if (mVideoBitRateManager != null) {
			mVideoBitRateManager.setVideoBitRateListener(null);
			mVideoBitRateManager = null;
		}
	}
	
	public VideoBitRateManager getVideoBitRateManager() {
		return mVideoBitRateManager;
	}
	
	public FFMpegWrapper getFFmpegDecoder() {
		return m_ffDecoder;
	}
	
	// callbacks from the bit rate manager
	@Override
	public void handleNewVideoFPS(double newFPS) {
		// These forwards use m_imgListener without a null check, so setImageListener must run
		// before the manager reports changes.
		m_imgListener.vbrFPSUpdated(newFPS);
	}

	@Override
	public void handleNewVideoQuality(int newQuality) {
		m_imgListener.vbrQualityUpdated(newQuality);
	}

	@Override
	public void handleNewVideoSize(String newSize) {
		m_imgListener.vbrVideoSizeUpdated(newSize);
	}
	
	/**
	 * Polls the P2P queue every 10 ms and parses each packet as non-server data. Decoding
	 * therefore runs here, not on the thread that received the packet.
	 */
	protected Runnable m_renderRunnable = new Runnable() {
		public void run() {
			System.out.println("video render thread start---");

			while (m_isRendering) {
				if (m_videoFrameBuf.size() == 0) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					continue;
				}
				
				// The queue is a Vector, so adds from p2pReceived and removes here are each
				// synchronized.
				ByteBuffer bb = m_videoFrameBuf.remove(0);
				parseData(false, bb);
			}

			System.out.println("video render thread exit---");
		}
	};
	
	// thread for writing static image into file when pure voice recording
	private Runnable m_writeStaticImgRunnable = new Runnable() {
		public void run() {
			int imageWidth = m_bmAudioOnly.getWidth();
			int imageHeigth = m_bmAudioOnly.getHeight();
			// Converts the audio-only bitmap to ARGB once, then writes the same pixels about once
			// a second with current timestamps.
			int[] pixels = new int[imageWidth * imageHeigth];
			m_bmAudioOnly.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeigth);
			
			// Reads m_isRecording without the lock, so the thread ends within about one sleep
			// after recording stops.
			while (m_isRecording) {
				synchronized (m_ffWriterLock) {
					if (m_ffWriter != null && m_ffWriter.hasWriter() && !m_ffWriter.hasWriterFailedBefore()) {
						long pts = System.currentTimeMillis() - m_startRecordingTime;
						m_ffWriter.addVideoWriter(pixels, 0, pixels.length, pts);
					}
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			Log.d("VideoConnectionManager", "writer static image thread exit");
		}
	};
	
	private Runnable m_checkConnTask = new Runnable() {
		@Override
		public void run() {
			long cur = System.currentTimeMillis();
			// Compares the time since the last packet with the period. For example, a last packet
			// at 0 and a check at 30000 gives 30000 ≥ 30000, so the listener is told.
			if (cur - m_previousRecvTimeMs >= CHECK_CONN_EVERY_MS) {
				if (m_imgListener != null) {
					// nothing received for CHECK_CONN_EVERY_MS or longer
					m_imgListener.notReceivingForTooLong(CHECK_CONN_EVERY_MS);
				}
			}
			// Reposts itself unconditionally, so checks continue every 30 s until
			// startCheckConnTimer(false) removes them.
			m_checkConnHandler.postDelayed(this, CHECK_CONN_EVERY_MS);
		}
	};
	
	/**
	 * Declared after the task that uses it. The task reads this field only when it runs, after
	 * construction has finished.
	 */
	private Handler m_checkConnHandler = new Handler();
}
