/*
 * Runs a client session against a CXS hub server. signIn stores the credentials and calls login,
 * which builds a CXSConnection, follows redirect replies by changing the target host and ports and
 * retrying, and on success parses the reply properties into contact and device lists, P2P
 * endpoints, the premium flag and the global IP. After a successful sign-in, the caller starts the
 * refresh thread (run), which loops on "refresh_wait" and hands text and binary items to the
 * CommandListener, and the keep-alive thread, which pings every 35 seconds. Both loops end once
 * signOut clears m_isConnected; signOut waits up to 500 ms for each thread and then logs out. The
 * device info map is separate state keyed by source id.
 */
package com.renriza.im;

import android.util.Log;

import com.sysalor.cxs.net.CXC_CommandItem;
import com.sysalor.cxs.net.CXSConnection;
import com.sysalor.cxs.util.ByteBuffer;
import com.sysalor.cxs.util.CXSError;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ConnectionManager implements Runnable{

	/**
	 * Appended after host and port in setComm to form the hub URL.
	 */
	private static final String s_module = "/cxs/servlet/com.sysalor.cxs.server.CXSHubDIM";
	private CXSConnection	m_cxs = null;
	private String 			m_serverhost = "im-server.example";
	private String			m_serverport = "4104";
	private String			mServerSSLPort = "5104";
	private String 			mUsername = null;
	private String 			m_pwd;
	private String	 		m_devId;
	/**
	 * Volatile because signIn and signOut write it while the refresh and keep-alive threads read
	 * it as their loop condition.
	 */
	private volatile boolean	m_isConnected = false;
	private CommandListener m_cmdListener = null;
	/**
	 * Written by the keep-alive thread after each ping and reset to 0 by run; the shown code only
	 * logs it.
	 */
	private long			m_prevKeepSocketAliveTime = 0L;
	private String 			m_buddyListString = null;
	private String 			m_msgListString = null;
	private String 			m_mydevListString = null;
	
	// P2P host 1
	private String m_p2pHost = null;
	/**
	 * A port of -1 means no port was parsed for that host.
	 */
	private int m_p2pHostTcpPort = -1;
	private int m_p2pHostUdpPort = -1;

	// P2P host 2
	private String m_p2pHost2 = null;
	private int m_p2pHostTcpPort2 = -1;
	private int m_p2pHostUdpPort2 = -1;
	
	private int	m_videoRelay = 5;
	/**
	 * Incremented on each failed refresh and reset by login and by every ACK reply.
	 */
	private int m_naks = 0;
	private boolean m_isPremiumUser = false;
	private Thread m_refreshThread = null;
	private Thread mKeepAliveThread = null;
	private String m_loginFailMsg = "";
	private String m_globalIP = "";
	
	/**
	 * Keyed by source id; Hashtable synchronizes each single call.
	 */
	protected Hashtable<String, VideoDeviceInfo> mVideoDeviceInfoMap = new Hashtable<String, VideoDeviceInfo>();
	
	public void setCommandListener(CommandListener li) {
		m_cmdListener = li;
	}
	
	/**
	 * signIn with uname and pwd. 
	 * @param serverhost
	 * @param uname
	 * @param pwd
	 * @return true:success
	 * 			false:fail
	 */
	public boolean signIn(String serverhost, String uname, String pwd) {
		return signIn(serverhost, uname, pwd, null);
	}
	
	/**
	 * signIn with devId and pwd. 
	 * @param serverhost
	 * @param uname
	 * @param pwd
	 * @param devId
	 * @return true:success
	 * 			false:fail
	 */
	public boolean signIn(String serverhost, String uname, String pwd, String devId){
		// Stored before login because setComm and loginIm read these fields.
		m_serverhost = serverhost;
		mUsername = uname;
		m_pwd = pwd;
		m_devId = devId;
		
		boolean ret;
		// The connected flag is set only on success, so sendCmd and both thread loops stay
		// inactive after a failed sign-in.
		if(login()) {
			m_isConnected = true;
			ret = true;
		}
		else {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Start refresh thread which blocks and waits for responses from server. 
	 * Should be called only after server has accepted signin request.
	 */
	public void startRefreshWait() {
		// The earlier thread gets up to 500 ms to finish, and its reference is then dropped
		// whether it ended or not; the new thread runs this object's run().
		if(m_refreshThread != null) {
			try {
				m_refreshThread.join(500);
			} catch (InterruptedException ex) {
			}
			m_refreshThread = null;
		}
		m_refreshThread = new Thread(this, "ConnMgrRefreshThread");
		m_refreshThread.start();
	}

	/**
	 * Start keep alive thread which periodically sends keep alive packet to server.
	 */
	public void startKeepAliveThread() {
		if(mKeepAliveThread != null) {
			try {
				mKeepAliveThread.join(500);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			mKeepAliveThread = null;
		}
		mKeepAliveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop checks the flag only between 35-second sleeps, so after signOut's 500
				// ms join this thread can still be sleeping.
				while(m_isConnected) {
					long curTime = System.currentTimeMillis();
					Log.d("ConnectManager", "curent: "+curTime
							+"    time:"+m_prevKeepSocketAliveTime);
					sendKeepSocketAlive(1);
					Log.d("ConnectManager", "keepalive");

					m_prevKeepSocketAliveTime = curTime;
					try {
						Thread.sleep(35000);
					} catch (InterruptedException ex) {
						Log.d("ConnectionManager", "Thread got interruptted");
						ex.printStackTrace();
					}
				}
			}
		}, "KeepAliveThread");
		mKeepAliveThread.start();
	}
	
	/**
	 * Sign out of server. 
	 * @return
	 */
	public boolean signOut() {
		// Cleared first so that both loops see it and exit at their next check.
		m_isConnected = false;

		// Allow 500 ms for the keep alive thread to end
		if(mKeepAliveThread != null) {
			try {
				mKeepAliveThread.join(500);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			mKeepAliveThread = null;
		}
		
		if(m_refreshThread != null) {
			// Allow 500 ms for the refresh thread to end
			try {
				m_refreshThread.join(500);
			} catch (InterruptedException ex) {
			}
			m_refreshThread = null;
		}
		
		// Logout follows the joins; m_cxs is still null if login never reached setComm.
		if (m_cxs != null) {
			m_cxs.logout();
		}

		return true;
	}

	/**
	 * sendCmd
	 * @param cmd
	 * @param dstId
	 * @return true if cmd was sent, false otherwise.
	 */
	public boolean sendCmd(String cmd, String dstId) {
		boolean ret = false;
		// When not connected the command is dropped and false is returned; m_cxs is the connection
		// also used by the refresh thread.
		if(m_isConnected) {
			IMGlobal.println("CMD -> " + cmd+", "+dstId);
			m_cxs.sendCmd(cmd, dstId);
			ret = true;
		}
		return ret;
	}

	/**
	 * Requests server for video commands and data. 
	 * @return
	 */
	public Vector<CXC_CommandItem> sendVideoRefreshWait() {
		return (m_isConnected) ? m_cxs.sendCmd("refresh_video", null) : null;
	}

	public Vector<CXC_CommandItem> sendAudioRefreshWait() {
		return (m_isConnected) ? m_cxs.sendCmd("refresh_audio", null) : null;
	}

	/* Implementation of abstract method declared in class Runnable */
	@Override
	public void run() {
		Vector<CXC_CommandItem> vec;
		m_prevKeepSocketAliveTime = 0;
		// Each refresh_wait call waits for a server reply; an exception counts as a NAK and the
		// loop continues, so repeated failures keep looping until signOut.
		while (m_isConnected) {
			try {
				vec = m_cxs.sendCmd("refresh_wait", null);
				handleResponse(vec);
			} catch (Exception e) {
				incNak();
			} 
		}

		IMGlobal.println("ConnMgr::run() - ended");
	}

	private boolean setComm(boolean isSSL) {
		boolean ret = false;
		m_cxs = null;
		// Each call replaces any previous connection object.
		m_cxs = new CXSConnection(200);
		m_cxs.setClientAppName("pluto");
		String serverpath;
		if(isSSL) {
			m_cxs.setSecurity("CX_SECURITY_SSL");
			serverpath	= "https://"+m_serverhost+":"+mServerSSLPort+s_module;
		}
		else {
			serverpath	= "http://"+m_serverhost+":"+m_serverport+s_module;
		}
		m_cxs.setClientVersion("1.3.0");

		// A return code of 0 means success; any other value makes login stop with "Connection
		// cannot be established."
		int rc = m_cxs.setComm(serverpath, null, null);
		if (rc == 0) {
			ret = true;
		}

		return ret;
	}

	private boolean login() {
		boolean ret = false;
		// isSSL is never changed here, so every attempt uses https with mServerSSLPort.
		boolean isSSL = true;
		m_naks = 0;
		m_loginFailMsg = "";
		boolean continueLoginAttempt = true;

		// The loop repeats only after a redirect reply, retrying setComm and loginIm against the
		// new target; there is no limit on the number of redirects.
		while(continueLoginAttempt) {
			try {
				ret = setComm(isSSL);
				if (ret) {
					IMGlobal.println("setComm ok");
				}
				else {
					m_loginFailMsg = "Connection cannot be established.";
					IMGlobal.println("setComm failed ");
					continueLoginAttempt = false;
					break;
				}

				Properties prop;

				prop = m_cxs.loginIm(mUsername, m_pwd, 0, m_devId, null, null);
				IMGlobal.println(prop.toString());
				if(!prop.containsKey("NAK")) {
					// For example, property "1" = "hub2.example:4200" sets the host to
					// hub2.example and m_serverport to 4200; with fewer than two tokens the target
					// is unchanged and the same server is tried again.
					if(prop.containsKey("1")) {
						IMGlobal.println("-------------- Got Redirect -----------");
						String redirecthostport = prop.getProperty("1");
						StringTokenizer st = new StringTokenizer(redirecthostport, ":");
						if(st.countTokens() >= 2) {
							m_serverhost = st.nextToken();
							m_serverport = st.nextToken();
							IMGlobal.println("Redirecthostport = "+m_serverhost+":"+m_serverport);
						}
					}
					else if(prop.containsKey("SWITCH_DATACENTER")) {
						IMGlobal.println("-------------- Got Data Center Redirect -----------");
						m_serverhost = prop.getProperty("host");
						m_serverport = prop.getProperty("port");
						mServerSSLPort = prop.getProperty("sslPort");
					}
					else {
						IMGlobal.println("loginIm successful");
						ret = setAllSignInProps(prop);
						continueLoginAttempt = false;
					}
				} else {
					//------- Login failed. ---------------
					String errStr = prop.getProperty("NAK");         
					try{ 
						int errNo = Integer.parseInt(errStr);
						errStr = CXSError.getErrorString(errNo);
					}catch(Exception e){
					}         
					m_loginFailMsg = errStr;
					ret = false;
					IMGlobal.println("NAK loginIm");
					continueLoginAttempt =false;
				}
			} catch (Exception e) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * The first item must be the string "ACK", and the remaining items are dispatched in order; a
	 * null, empty or non-ACK reply counts as a NAK.
	 */
	private void handleResponse(Vector<CXC_CommandItem> v) {
		try {
			if (v == null) {
				incNak();
			} else {
				Enumeration<CXC_CommandItem> commands = v.elements();
				if (!commands.hasMoreElements()) {
					incNak();
				} else {
					CXC_CommandItem cmd = commands.nextElement();
					if (cmd != null && cmd.toString().equals("ACK")) {
						resetNak();
						while (commands.hasMoreElements()) {
							CXC_CommandItem cmdItem = commands.nextElement();
							// type 1: text command
							if (cmdItem.getType() == CXC_CommandItem.CXC_STRING_DATA) {
								String cmdstr = cmdItem.toString();
								// Text items are "cmd|sender|fields…": "msg|alice|hello" gives
								// c="msg" and srcUname="alice", and st is passed on holding
								// "hello"; items with fewer than two tokens are dropped.
								StringTokenizer st = new StringTokenizer(cmdstr, "|");
								if (st.hasMoreTokens()) {
									String c = st.nextToken();
									if (st.hasMoreTokens()) {
										String srcUname = st.nextToken().trim();
										// Skips the client's own echoes, compared
										// case-insensitively; after a device sign-in mUsername
										// holds the device id.
										if(!srcUname.equalsIgnoreCase(mUsername)) {
											if(m_cmdListener != null) {
												m_cmdListener.parseCmdData(c, srcUname, st, cmdstr);
											}
										}
									}
								}
							}
							// type 2: binary data
							else if (cmdItem.getType() == CXC_CommandItem.CXC_BINARY_DATA) {

								if(m_cmdListener != null) {
									byte [] b = cmdItem.getDataBuf();
									ByteBuffer bb = new ByteBuffer (b);
									m_cmdListener.parseBinaryData(bb);
								}
							}
						}
					} else {
						incNak();
					}
				}
			}
		} catch (Exception e) {}
	}

	public void setCommVideo(String newMid, String serverOpt) {
		try {
			if(m_isConnected) {
				// Tells the connection whether a video link already exists so it can reuse or
				// create one.
				boolean alreadyConn = m_cxs.hasVideoConnection();
				m_cxs.setCommVideo(alreadyConn, newMid, serverOpt);
			}
		} catch (Exception e) {	}
	}

	public void deleteCommVideo(boolean cxnetClose) {
		try {
			// No connected check; an exception, including from a null m_cxs, is swallowed.
			m_cxs.stopVideoConnection(cxnetClose);
		} catch (Exception e) {	}
	}

	public void setCommAudio(String newMid, String serverOpt) {
		try {
			if(m_isConnected) {
				boolean alreadyConn = m_cxs.hasAudioConnection();
				m_cxs.setCommAudio(alreadyConn, newMid, serverOpt);
			}
		} catch (Exception e) {	}
	}

	public void deleteCommAudio(boolean cxnetClose) {
		try {
			m_cxs.stopAudioConnection(cxnetClose);
		} catch (Exception e) {	}
	}

	public void sendKeepSocketAlive(int type) {
		try {
			m_cxs.sendKeepSocketAlive(type);
		} catch (Exception e) {	}
	}

	public String getBuddyListString() {
		return m_buddyListString;
	}

	public String getMsgListString() {
		return m_msgListString;
	}

	public String getMyDevListString() {
		return m_mydevListString;
	}
	
	public String getP2PHost(boolean isFirst) {
		// isFirst selects host 1, otherwise host 2.
		return (isFirst) ? m_p2pHost : m_p2pHost2;
	}
	
	public int getP2PHostPort(boolean isFirst, boolean isTcp) {
		// Returns -1 when that port was not supplied or failed to parse.
		return isFirst ? 
				(isTcp ? m_p2pHostTcpPort: m_p2pHostUdpPort)
				:
					(isTcp ? m_p2pHostTcpPort2 : m_p2pHostUdpPort2);
	}
	
	public int getVideoRelay() {
		return m_videoRelay;
	}
	
	public boolean isPremiumUser(){
		return m_isPremiumUser;
	}
	
	private void incNak() {
		m_naks++;
	}

	private void resetNak() {
		m_naks = 0;
	}

	/**
	 * "p2p-host" looks like "a.example:5000:5001,b.example:6000:6001", giving host a.example with
	 * TCP 5000 and UDP 5001, and host b.example with 6000 and 6001. A non-numeric TCP port sets -1
	 * and skips the UDP port. Fields not present in this reply keep their earlier values.
	 */
	private boolean setAllSignInProps(Properties prop) {
		boolean success = true;
		m_buddyListString = prop.getProperty("buddy-list");
		m_msgListString = prop.getProperty("msg-list");
		m_mydevListString = prop.getProperty("self-list");
		
		if(prop.containsKey("p2p-host")){
			String str = prop.getProperty("p2p-host");
			StringTokenizer st = new StringTokenizer(str, ",");
			if (st.hasMoreTokens()){
				// 1st p2p host
				String hostEntry = st.nextToken();
				StringTokenizer st2 = new StringTokenizer(hostEntry,":");
				if(st2.hasMoreTokens()) {
					m_p2pHost = st2.nextToken();
					if(st2.hasMoreTokens()) {
						try {
							m_p2pHostTcpPort = Integer.parseInt(st2.nextToken());
							if(st2.hasMoreTokens()) {
								try {
									m_p2pHostUdpPort  = Integer.parseInt(st2.nextToken());
								} catch(Exception e) {
									m_p2pHostUdpPort = -1;
								}
							}
						} catch(Exception e) {
							m_p2pHostTcpPort = -1;
						}
					}
				}
			}
			
			if (st.hasMoreTokens()){
				// 2nd p2p host
				String hostEntry = st.nextToken();
				StringTokenizer st2 = new StringTokenizer(hostEntry,":");
				if(st2.hasMoreTokens()) {
					m_p2pHost2 = st2.nextToken();
					if(st2.hasMoreTokens()) {
						try {
							m_p2pHostTcpPort2 = Integer.parseInt(st2.nextToken());
							if(st2.hasMoreTokens()) {
								try {
									m_p2pHostUdpPort2  = Integer.parseInt(st2.nextToken());
								} catch(Exception e) {
									m_p2pHostUdpPort2 = -1;
								}
							}
						} catch(Exception e) {
							m_p2pHostTcpPort2 = -1;
						}
					}
				}
			}

		}
		else if(prop.containsKey("udp-host")) {
			// Only the host part of "udp-host" is kept ("relay.example:7000" gives
			// "relay.example"), and both ports are set to -1.
			m_p2pHost = prop.getProperty("udp-host");
			if(m_p2pHost!=null && m_p2pHost.length()>0) {
				StringTokenizer st2 = new StringTokenizer(m_p2pHost,":");
				if(st2.hasMoreTokens()) {
					m_p2pHost = st2.nextToken();
				}
				m_p2pHostTcpPort = -1;
				m_p2pHostUdpPort = -1;
			}
		}

		// Premium only when user-type is exactly "1"; a missing key defaults to "0".
		m_isPremiumUser = prop.getProperty("user-type","0").equals("1");
		m_videoRelay = 5;

		// u_s values -1 and -2 fail the sign-in; a value that does not parse stays 1 and is
		// accepted.
		if (prop.containsKey("u_s")) {
			int us_status = 1;
			try {
				us_status = Integer.parseInt(prop.getProperty("u_s"));
			} catch(Exception e) {
			}
			
			// Server rejects this client version
			if (us_status == -1 || us_status == -2) {
				success = false;
				m_loginFailMsg = "Please upgrade your Camview client version.";
			}
		}
		
		if (prop.containsKey("global-ip")) {
			setGlobalIP(prop.getProperty("global-ip"));
		}
		
		// After a device sign-in, mUsername becomes the device id, so handleResponse filters
		// echoes of that id.
		if (success && m_devId != null) {
			mUsername = m_devId;
		}

		return success;
	}

	public String getLoginFailMsg() {
		return m_loginFailMsg;
	}

	public boolean sendVideoData(ByteBuffer bb, String dstId, String newMid) {
		// Sends bytes from 0 up to the buffer's write cursor.
		return m_cxs.sendVideoData(bb.getBuffer(), 0, bb.getWriteCursor(), dstId, newMid);
	}
	
	public boolean addAndroidCameraDevice(String uname, String devId, String mac, String disp, String desc, String hardwareId) {
		// A null display name falls back to uname and a null description to the display name;
		// other null arguments are concatenated as "null". The result is always true, whatever the
		// send does.
		String dispName = disp;
		if(disp==null) dispName = uname;
		
		String fullDesc = desc;
		if(fullDesc==null) fullDesc = dispName;
		
		String cmd = "device-add|";
		cmd += uname+"|";
		cmd += devId+"|";
		cmd += mac+"|";
		cmd += hardwareId+"|";
		cmd += dispName+"|";
		cmd += fullDesc+"|";
		
		m_cxs.sendCmd(cmd, null);
		
		return true;
	}

	public String getGlobalIP() {
		return m_globalIP;
	}

	public void setGlobalIP(String m_globalIP) {
		this.m_globalIP = m_globalIP;
	}
	
	public void handleDeviceInfo(String srcId, String devInfo, boolean isIPCam) {
		// Replaces any earlier entry for srcId.
		mVideoDeviceInfoMap.put(srcId, new VideoDeviceInfo(devInfo, isIPCam));
	}
	
	public void updateDeviceInfo(String srcId, VideoDeviceInfo vdi) {
		mVideoDeviceInfoMap.put(srcId, vdi);
	}
	
	public VideoDeviceInfo getDeviceInfo(String srcId) {
		// Returns null for an unknown id.
		if (mVideoDeviceInfoMap.containsKey(srcId)) {
			return mVideoDeviceInfoMap.get(srcId);
		}
		
		return null;
	}
}
