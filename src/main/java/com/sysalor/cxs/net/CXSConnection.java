/*
 * Connects a client to the server over one main channel and optional audio and video channels,
 * each a CXNETConnection reached by HTTP, a direct socket or a SOCKS proxy. Security and proxy
 * settings are stored first. setComm then builds the main channel and derives the media URLs. A
 * sign-in path fills the session fields such as _cx_sid and _cx_mid: preSignIn with handShake
 * followed by signIn, updateSignIn or scheduleSignIn, or initClient from given session properties.
 * getBlankCxnet stamps those fields, the service id and the crypto id into every later package, so
 * sign-in must come before the command and media methods. On HTTP a request and its reply travel
 * in one CXNETRead call, while the socket transports write and then read; replies become vectors
 * of CXC_CommandItem headed by ACK or NAK.
 */
package com.sysalor.cxs.net;

import com.sysalor.cxs.client.CXNETConnection;
import com.sysalor.cxs.client.CantReachServerException;
import com.sysalor.cxs.client.ProxyAuthFailedException;
import com.sysalor.cxs.util.CXSError;
import com.sysalor.cxs.util.CXSUtil;
import com.sysalor.cxs.util.CxnetParser;
import com.sysalor.cxs.util.Debug;
import com.sysalor.cxs.util.InvalidContentException;
import com.renriza.im.AESEncryption;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class serves as a connector to connect client
 * to cx server. Only after the client connects to cx server
 * by using this class, the client could get all the services
 * support by cx server.
 * 
 */
public class CXSConnection implements ICXC_Connection {

	// some variables to set actual connection type	
	static final String CONN_HTTP = "HTTP";
	/**
	 * mConntype only ever holds one of these three constants: its initializer is CONN_HTTP and the
	 * constructor may replace it. Some branches compare it with equals and others with ==, and
	 * both agree because the same constant objects are assigned.
	 */
	static final String CONN_DIRECT = "DIRECT";
	static final String CONN_SOCKS = "SOCKS";
	
	// cx command magic word to construct package
	static final String CMD_MAGIC = "pluto";
	private static final String SPC_VERSION = "3.0";
	// size of a type of content, default is 1 byte
	static final int CONTENT_TYPE_SIZE = 1;
	// size of an integer, default is 4 bytes
	static final int INT_SIZE = 4;


	// some available value of security ID
    public static final String CXC_SECURITY_ID_SSL = "CX_SECURITY_SSL";
    /**
     * _cx_security_id always holds one of these three values. The constructor starts it at NONE,
     * setSecurity maps any unrecognised input to NONE, and initClient switches to SSL when the
     * server URL starts with https.
     */
    public static final String CXC_SECURITY_ID_IDEA = "CX_SECURITY_IDEA";
    public static final String CXC_SECURITY_ID_NONE = "CX_SECURITY_NONE";	

    // some available value of access list set
    public static final String CXC_ACL_NONE = "NONE";
    
    // some available value of recording set
    public static final String CXC_RECORD_YES = "YES";
    /**
     * setRecording stores one of these two strings in _record.
     */
    public static final String CXC_RECORD_NO = "NO";
	
    // os name, e.g. Solaris, Windows
	private static final String CX_OS_NAME = System.getProperty("os.name");
	// os architecture
	private static final String CX_OS_ARCH = System.getProperty("os.arch");
	// os version
	private static final String CX_OS_VERSION = System.getProperty("os.version");
	// java runtime version
	private static final String CX_JRE_VERSION = System.getProperty("java.version");
    
	// idea object used to encrypt/decrypt datagram package
	private static Idea _idea = null;

    /**
     * <code>CXSConnection</code> constructor.
     * @param isApplet to tell whether the connection call is originated from
     * an applet context or an application context.
     * @param connType connection type to connect to the server
     * Value could be: 100 (HTTP), 200 (DIRECT), or 300 (SOCKS). 
     */
    public CXSConnection(boolean isApplet, int connType) {
	    // get the applet flag
	    this.mIsApplet = isApplet; 
	    this.mHasLogout = false;
	    
	    // "NULL" is the HTTP no-authentication marker that getCXNETConnection tests before
	    // building a channel. setProxyAuthentication later replaces it with the marker that
	    // matches the transport.
	    this._proxyAuth = "NULL";
	    
	    // set the default security
	    this._cx_security_id = CXSConnection.CXC_SECURITY_ID_NONE;
	    
	    // the idea object is only created outside an applet
	    if(! isApplet) {
	        // _idea is static, so each non-applet construction replaces the shared object for all
	        // instances. An instance that reports itself invalid is dropped, which leaves getIdea
	        // returning null.
	        Idea.initLib();
	        _idea = new Idea();
			if (! _idea.isValid()){ _idea = null; }
	    }

	    // access lists and recording flag
	    this._user_acl = CXSConnection.CXC_ACL_NONE;
	    this._group_acl = CXSConnection.CXC_ACL_NONE;	    
	    this._record = CXSConnection.CXC_RECORD_NO;
	    
	    // set the connection type
	    if(connType == 100) {
	        // A code other than 100, 200 or 300 matches no branch, so mConntype keeps its field
	        // initializer CONN_HTTP and the connection behaves as HTTP.
	        mConntype = CONN_HTTP;
	    }
	    else if(connType == 200) {
	        mConntype = CONN_DIRECT;
	    }
	    else if(connType == 300) {
	        mConntype = CONN_SOCKS;
	    }
	    
		// initialize the OS type
		// the os type is used by connecting to cxnet
		if (   "SunOS".equalsIgnoreCase(CX_OS_NAME)
		    || "Solaris".equalsIgnoreCase(CX_OS_NAME))
		{
			// Only Solaris-like system names are split by architecture: "x86" gives one tag and
			// any other architecture the other. The chosen tag is sent as os_name by handShake and
			// updateDownload.
			if (   ("x86".equalsIgnoreCase(CX_OS_ARCH)))
				mOSType = "is27";
			else
				mOSType = "ss25";
		}
		else if (   ("HP-UX".equalsIgnoreCase(CX_OS_NAME))
		         || ("HP_UX".equalsIgnoreCase(CX_OS_NAME)))
		{
			mOSType = "hp10";
		}
		else if (CX_OS_NAME.startsWith("Windows"))
		{
			mOSType = "mswin";
		}
		else if (CX_OS_NAME.startsWith("Linux"))
		{
			mOSType = "rh62";
		}
		else
		{
			// Unrecognised systems get a single space, not null. The tag is later passed to
			// Properties.put, which throws NullPointerException on a null value.
			mOSType = " ";	
		}
		
    }
 
    /**
     * <code>CXSConnection</code> constructor without an applet flag input,
     * the default is no an applet.
     * @param connType connection type to connect to the server
     * Value could be: 100 (HTTP), 200 (DIRECT), or 300 (SOCKS)
     */
    public CXSConnection(int connType) {
        // Delegates with isApplet false, so the static Idea object is set up as part of
        // construction.
        this(false,connType);
    }
    
    /**
     * Sets up communication property.
     * @param serverURL URL to CX server
     * @param proxyHost HTTP proxy server IP
     * @param proxyPort HTTP proxy server port
     * @return integer value indicating connection result
     * 	If the return code is
     *  100 Proxy authentication failed, please correct the username/password
     *      of the proxy authentication.
     *  200 Connection errors happen, maybe network is down or
     * 		the server is down.
     * 	400 Server URL can not be resolved to a valid IP address,
     * 		please check the input URL is valid.
     * 	900 Unknown errors happen.
     * 	0   Communication setting is ok.
     */
    @Override
    public int 
    setComm(String serverURL, String proxyHost, String proxyPort) {
    	// init the result
    	int ret = 0;
    	
    	// These flags and the saved copies are cleared on every call, even when a connection
    	// already exists and the rest of the method is skipped. Clearing mServerEnd lets a new
    	// session send again after the server ended the previous one.
    	mIsSocketTimedout = false;
    	mServerEnd = false;
    	mHasLogout = false;
    	mIsSlow = false;
    	
	    this._cx_sid_org = null;
	    this._cx_mid_org = null;
	    mRetPropOrg = null;
	    mConnOrg =null;
    	
	    // construct connection
	    if(! mHasSetConn) {
	    	// This block runs only while mHasSetConn is false. Success sets the flag, while logout
	    	// and null replies during sign-in clear it, so repeated setComm calls reuse mConn
	    	// until one of those happens.
	    	mProxyHost = proxyHost;
	    	mProxyPort = proxyPort;
			
		    try {
		        if(! mIsApplet) {
		            URL urlurl = new URL(serverURL);
		            mHost = urlurl.getHost();
		            mPort = urlurl.getPort();
		            mFile = urlurl.getFile();
		            serverURL = getServerURL(mHost,mPort,0, mFile, "");
		            mServerURLAudio = getServerURL(mHost,mPort,1, mFile, "Audio");
		            mServerURLVideo = getServerURL(mHost,mPort,2, mFile, "Video");
		        }
		        
		        // The last argument is passed to CXNETConnect as checkPort. It is true only when
		        // the client is neither web start nor virtual.
		        if ((! mIsWebStart) && (! mIsVirtual)) {
		        	mConn = getCXNETConnection(serverURL, proxyHost, proxyPort,true);
				} else {
					mConn = getCXNETConnection(serverURL, proxyHost, proxyPort,false);
				}
				// The previous poll package is dropped. The sign-in paths rebuild it through
				// getGetDataCP once the session ids are known.
				mGetDataCP = null;
		        mHasSetConn = true;
		    } catch(InterruptedException ie){
			    // Each failure maps to the codes in the method comment, and a failure leaves
			    // mHasSetConn false so the next call tries again.
			    ret = 200;
		    } catch(CantReachServerException e2) {
			    ret = 200;
		    } catch(ProxyAuthFailedException e) {
			    ret = 100;
		    } catch(MalformedURLException err) {
			    ret = 400;
		    } catch(Exception e) {
		    	// On a socket transport an unspecified failure also raises mIsSocketTimedout.
		    	// handShake and the sign-in methods later consume that flag and answer with a
		    	// "Socket timed out" NAK instead of sending anything.
		    	if (mConntype != CONN_HTTP) {
    	    		mIsSocketTimedout = true;
		    	}
			    ret = 900;
		    }
	    
	    }	// end of if (mHasSetConn)
	    	
	    // 0 is returned both after a fresh connect and when an existing connection was kept.
	    return ret;	    
    }
    
    /**
     * Opens or reuses the audio channel and sends an init package that carries the meeting id as
     * target and the user as options. With bCreate false any existing channel is discarded and a
     * new one is made; with bCreate true an existing one is kept. The method returns the same
     * codes as setComm. Any non-zero result closes and clears mConnAudio in the finally block, so
     * hasAudioConnection then reports false.
     */
    public int setCommAudio(boolean bCreate, String newMeetingID, String user)
	{
		int ret = 0;
		
		try
		{
			// init audio connection
			if (!bCreate) mConnAudio = null;
			if (mConnAudio == null){
				mConnAudio = getCXNETConnection(mServerURLAudio, mProxyHost, mProxyPort,false);
			}

			// init conneciont to make sure audio server URL is correct
			// if not, get another URL to make the audio server URL valid
			CxnetParser cxnetpInit = getBlankCxnet();
			// The audio init uses a fixed action id and a fixed service id. The service id
			// replaces the one getBlankCxnet took from setClientAppName, and the session ids and
			// crypto id stay as getBlankCxnet set them.
			cxnetpInit.setActionID(509);
			cxnetpInit.setServiceID(122);
			if (newMeetingID != null && newMeetingID.length() > 0) 
				cxnetpInit.setTo(newMeetingID);
			if (user != null && user.length() > 0) 
				cxnetpInit.setOptions(user);

			// HTTP sends the request and gets the reply in one call. On sockets a failed write is
			// turned into a local NAK with action 1 and WRITEERR, so the check below treats it
			// like a server refusal. With bCreate true no reply is read, so the check sees the
			// sent package itself and succeeds whenever the write succeeded.
			if (mConntype.equals(CONN_HTTP)){
				cxnetpInit = mConnAudio.CXNETRead(cxnetpInit);
			} else {
				boolean bRet = mConnAudio.CXNETWrite(cxnetpInit);
				if (!bRet) {
					try {
						cxnetpInit.setActionID(1);
						cxnetpInit.setOptions(CXSError.WRITEERR);

					} catch (Exception et) { }

				} else if (!bCreate) {
					cxnetpInit = mConnAudio.CXNETRead();
				}
			}

			// Action id 1 marks a NAK. Throwing here lands in the generic handler and gives 900. A
			// null HTTP reply also fails on this line with an exception and likewise ends as 900.
			// On success getGetDataCPAudio registers the poll package with the new channel.
			if (cxnetpInit.getActionID() == 1)
			{
				mConnAudio.CXNETClose();
				mConnAudio = null;
		    	Debug.println("xxx audio init failed ");
		    	throw new Exception();
			}
			else
			{
		    	Debug.println("--- audio init success ");
		    	getGetDataCPAudio();
			}
		}
		catch(InterruptedException ie){
		    ret = 200;
	    } catch(CantReachServerException e2) {
		    ret = 200;
	    } catch(ProxyAuthFailedException e) {
		    ret = 100;
	    } catch(MalformedURLException err) {
		    ret = 400;
	    } catch(Exception e) {
		    ret = 900;
	    }
		finally
		{
			// Only failures reach this cleanup. Close errors are ignored because the reference is
			// cleared regardless.
			if (ret != 0)
			{  
				if (mConnAudio != null)
				{
					try 
					{
						mConnAudio.CXNETClose();  
					}
					catch (Exception ex)
					{
						
					}
				}
				mConnAudio = null;
			}
			
		}
		

		return ret;
	}
    
    /**
     * Works like setCommAudio for the video channel, with its own init action id, mServerURLVideo
     * and getGetDataCPVideo. On a NAK it throws without closing first, which leaves the close to
     * the finally block below.
     */
    public int setCommVideo(boolean bCreate, String newMeetingID, String user)
	{
		int ret = 0;
		
		try
		{
			// init video connection
			if (!bCreate) mConnVideo = null;
			if (mConnVideo == null){
				mConnVideo = getCXNETConnection(mServerURLVideo, mProxyHost, mProxyPort,false);
			}

			
			// init conneciont to make sure video server URL is correct
			// if not, get another URL to make the video server URL valid
			CxnetParser cxnetpInit = getBlankCxnet();
			cxnetpInit.setActionID(508);
			cxnetpInit.setServiceID(122);
			
			if (newMeetingID != null && newMeetingID.length() > 0) 
				cxnetpInit.setTo(newMeetingID);
			if (user != null && user.length() > 0) 
				cxnetpInit.setOptions(user);

			if (mConntype.equals(CONN_HTTP)){
				cxnetpInit = mConnVideo.CXNETRead(cxnetpInit);
			} else {
				boolean bRet = mConnVideo.CXNETWrite(cxnetpInit);
				if (!bRet) {
					try {
						cxnetpInit.setActionID(1);
						cxnetpInit.setOptions(CXSError.WRITEERR);

					} catch (Exception et) { }

				} else if (!bCreate) {
					cxnetpInit = mConnVideo.CXNETRead();
				}
			}

			if (cxnetpInit.getActionID() == 1)
			{
		    	Debug.println("xxx video init failed ");
		    	throw new Exception();
			}
			else
			{
		    	Debug.println("--- video init success ");
		    	getGetDataCPVideo();
			}
		}
		catch(InterruptedException ie){
		    ret = 200;
	    } catch(CantReachServerException e2) {
		    ret = 200;
	    } catch(ProxyAuthFailedException e) {
		    ret = 100;
	    } catch(MalformedURLException err) {
		    ret = 400;
	    } catch(Exception e) {
		    ret = 900;
	    }
		finally
		{
			if (ret != 0)
			{
				if (mConnVideo != null) 
				{
					try
					{
						mConnVideo.CXNETClose(); 
					}
					catch (Exception ex)
					{
						
					}
				}
				mConnVideo = null;
			}
			
		}
		

		return ret;
	}
    
    String getServerURL(
        String shost, int sport, int sportinc, String sfile, String tail)
    {
        String serverURL = null;
        if (_cx_security_id.equals(CXSConnection.CXC_SECURITY_ID_SSL))
        {
            if(mConntype == CONN_HTTP)
                serverURL = "https://" + shost+ sfile +tail;
        	else
        	    serverURL = "https://" + shost
        	        + ":" + Integer.toString(sport+sportinc)+ sfile+tail;
        }
        else
        {
            if(mConntype == CONN_HTTP) {
        		if (sport > 0) {
        			serverURL = "http://" + shost + ":" + Integer.toString(sport) + sfile +tail;
        		} else {
        			serverURL = "http://" + shost + sfile +tail;
        		}
        	}
        	else
        	    serverURL = "http://" + shost
        	        + ":" + Integer.toString(sport+sportinc)+ sfile +tail;
        }
        
        return serverURL;
    }
    
    /**
     * Creates and connects a channel for the current transport. HTTP goes through the proxy host
     * and port with "NULL" or "BASIC" authentication chosen by _proxyAuth, and the channel also
     * gets the timeout-handling flag. DIRECT uses the URL alone. Every exception from construction
     * or connect propagates to the caller, which maps it to a return code.
     */
    CXNETConnection getCXNETConnection(
        String serverURL, String proxyHost, String proxyPort, boolean checkPort)
        throws Exception
    {
        CXNETConnection conn = null;
        if (mConntype == CONN_HTTP)
        {
			if (this._proxyAuth.equals("NULL")) {
	            conn = new CXNETConnection(
	                proxyHost,
	                proxyPort,
	                serverURL,
	                "NULL", mIsApplet, mIsWebStart);
	            conn.setNullAuth();
			} else {
	            conn = new CXNETConnection(
	                proxyHost,
	                proxyPort,
	                serverURL,
	                "BASIC", mIsApplet, mIsWebStart);
	            conn.setBasicAuth(this.mProxyUsername, this.mProxyPassword);
			}
	        conn.CXNETConnect(checkPort);
	        conn.setTimeoutHandle(mTimeoutHandle);
        }
        else if (mConntype == CONN_DIRECT)
        {
            conn = new CXNETConnection(serverURL);
	        conn.setNullAuth();
	        conn.CXNETConnect(checkPort);
        }
        else if (mConntype == CONN_SOCKS)
        {
        	// SOCKS needs host and port separately, so they are parsed from the URL. The proxy
        	// port is converted with Integer.parseInt, so a null or non-numeric proxyPort throws
        	// NumberFormatException, which setComm reports as 900.
        	URL urlURL = new URL(serverURL);
	        String host = urlURL.getHost();
	        int port = urlURL.getPort();

            conn = new CXNETConnection(
                proxyHost,
                Integer.parseInt(proxyPort),
                host,
                port,
                _proxyAuth);
	        // For SOCKS the "NO_AUTH" marker matches none of these branches, so no authentication
	        // setter is called. A null marker selects null authentication.
	        if (_proxyAuth == null)
	            conn.setNullAuth();
	        else if (_proxyAuth.equals("PLAIN_AUTH"))
	            conn.setPlainAuth(mProxyUsername,mProxyPassword);
	        else if (_proxyAuth.equals("GSS_AUTH"))
	            conn.setGssAuth();
	        conn.CXNETConnect(checkPort);
        }
        
        return conn;
    }
    
    /**
     * Sets the recording flag.
     * @param isRecord whether the meeting is recorded
     */    
    @Override
    public void setRecording(boolean isRecord) {
        if(isRecord)
            this._record = CXSConnection.CXC_RECORD_YES;
        else
            this._record = CXSConnection.CXC_RECORD_NO;
    }

    /**
     * Sets security mechanism for this connection. This must be called
     * prior to any connecting calls.
     * @param type the security type to be set for this connection.
     * Valid values can be either <code>CXC_SECURITY_ID_SSL</code> for
     * using SSL, or <code>CXC_SECURITY_ID_IDEA</code> for using IDEA
     * @return whether the setting is successful or not. Successful
     * return does not mean the setting has been done with the server.
     */
    @Override
    public boolean setSecurity(String type)
    {
        // Any value other than the two recognised ids falls back to NONE, and a null type throws
        // from equals. The setting must be made before setComm, because getServerURL reads it when
        // the channel URLs are built, and getBlankCxnet reads it to choose the crypto id.
        if (type.equals(CXSConnection.CXC_SECURITY_ID_SSL))
        {
	        this._cx_security_id = CXSConnection.CXC_SECURITY_ID_SSL;
        }
	    else if (type.equals(CXSConnection.CXC_SECURITY_ID_IDEA))
	    {
	        this._cx_security_id = CXSConnection.CXC_SECURITY_ID_IDEA;
	    }
	    else
	    {
	    	this._cx_security_id = CXC_SECURITY_ID_NONE;
	    }
	    
	    return true;
    }
    
    /**
     * Check whether this program is supported with IDEA.
     */
    @Override
    public boolean hasIDEA() {
        // The answer is true regardless of whether the static _idea object could be created.
        return true;
    }

    /**
     * <code>setProxyAuthentication</code> sets user name and password
     * required to get authentication with the proxy server. This must
     * be called prior to any connecting calls.
     *
     * @param username user name at proxy server
     * @param passwd password of the user at server
     * @return whether the setting is successful or not. Successful
     * return does not mean the setting has been done with the server.
     */
    @Override
    public boolean setProxyAuthentication(String username, String passwd) {
    	// Both username and password must be non-null to turn on proxy authentication. _proxyAuth
    	// then becomes the marker getCXNETConnection expects: BASIC for HTTP, PLAIN_AUTH for SOCKS
    	// and null for DIRECT. Otherwise the no-authentication markers are stored and false is
    	// returned. The marker is read only when a channel is created, so this must come before
    	// setComm or setCommAudio/setCommVideo.
    	boolean ret = true;
    	
    	if(username != null && passwd != null) {
    		mProxyUsername = username;
    		mProxyPassword = passwd;
    		if(mConntype == CONN_HTTP)
		        _proxyAuth = "BASIC";
    		else if(mConntype == CONN_DIRECT) {
    			_proxyAuth = null;
    		}
    		else if(mConntype == CONN_SOCKS) {
	        	_proxyAuth = "PLAIN_AUTH";
    		}
    	}
    	else {	// no proxy authentication
    		ret = false;
    		if(mConntype == CONN_HTTP)
		        _proxyAuth = "NULL";
    		else if(mConntype == CONN_DIRECT) {
    			_proxyAuth = null;
    		}
    		else if(mConntype == CONN_SOCKS) {
	        	_proxyAuth = "NO_AUTH";
    		}
    	}
    	
    	return ret;
    }
    
    @Override
    public void setUserAccessList(String users) {
        // A null list keeps the previous value, which starts as NONE. The lists are sent with host
        // and scheduled sign-ins.
        if(users != null)
            _user_acl = users;
    }
    
    @Override
    public void setScreenName(String scrname) {
    	// A null or empty name keeps the previous value. preSignIn resets it to null, so it takes
    	// effect only when set after preSignIn. When set, it is joined to the user name as
    	// uname:screen in _id and the host master id.
    	if (scrname != null && scrname.length() > 0) {
            mScreenName = scrname;
    	}
    }
    
    @Override
    public void setTimeoutHandle(boolean isTimeoutHandle) {
        // getCXNETConnection passes this flag only to HTTP channels, and only when it creates
        // them.
        mTimeoutHandle = isTimeoutHandle;
    }
    
    @Override
    public void setGroupAccessList(String groups) {
        if(groups != null)
            _group_acl = groups;
    }

    @Override
    public void setWebStart(boolean isWeb)
    {
        // The flag decides checkPort in setComm and the CX_WEBACC value in host sign-in and peer
        // join, and getCXNETConnection passes it to HTTP channels.
        mIsWebStart = isWeb;
    }
    
    @Override
    public void setVideoIP(String ip)
    {
        // The text "null" in any letter case counts as a missing ip. The URL reuses mPort and
        // mFile, which setComm or initClient must have set first.
        if (ip != null && ! ip.equalsIgnoreCase("null"))
        {
	        mServerURLVideo = getServerURL(
		        ip,
		        mPort,
		        2,
		        mFile,
		        "Video");
        }
    }
    
    @Override
    public void setAudioIP(String ip)
    {
        if (ip != null && ! ip.equalsIgnoreCase("null"))
        {
	        mServerURLAudio = getServerURL(
			        ip,
			        mPort,
			        1,
			        mFile,
			        "Audio");
        }
    }
    
    @Override
    public void setUserName(String uname) {
    	// The stored credentials are read by scheduleSignIn, which takes no credentials of its
    	// own.
    	mUname = uname;
    }
    
    @Override
    public void setPassword(String pwd) {
    	mPassword = pwd;
    }

    @Override
    public void setServerId(String id) {
    	// While mServerID is null, getBlankCxnet stamps "**" as the server id.
    	mServerID = id;
    }
	
    @Override
    public void setClientId(String cid) {
		// _cx_sid is stamped as the sender of every package built by getBlankCxnet.
		this._cx_sid = cid;
    }

    @Override
    public void setPilotOpt(String opt) {
		this.mPilotOpt = opt;
    }
    
    @Override
    public void setMeetingId(String mid) {
    	// A non-empty _cx_mid becomes the target of every package built by getBlankCxnet.
    	this._cx_mid = mid;
    }
    
    @Override
    public void setVirtual(boolean isVirtual) {
    	// Virtual mode changes the handshake and host sign-in action ids and lets host sign-in run
    	// without a password. It also keeps a preset meeting id through preSignIn, and setComm
    	// then connects with checkPort false.
    	mIsVirtual = isVirtual;
    }
    
	/**
	 * Runs the handshake and returns its reply properties, with a NAK key on any failure. On
	 * success it records the server id and client id, and whether the server flagged the client
	 * version as unsupported, which updateSignIn checks. It also rebuilds the media URLs from any
	 * audio or video ip, then clears the meeting fields so the following sign-in starts empty.
	 * Null credentials return CXC_ERROR_PROPERTY without contacting the server.
	 */
	@Override
	public Properties preSignIn(String uname, String pwd, boolean isHost) {
		Properties ret = null;
		
		if(uname != null && pwd != null) {
			mUname = uname;
			mPassword = pwd;
			mIsHost = isHost;
		
			// init the public variables
			_cx_sid = null;
			// In virtual mode a meeting id set earlier through setMeetingId is kept here, and kept
			// again after a successful reply.
			if (!mIsVirtual) {
				_cx_mid = null;
			}
			mScreenName = null;
			
			try {
				ret = handShake();
				// handShake returns null when no reply arrived. That case becomes the text of
				// ERRNULLMSG.
				if (ret == null) {
					ret = new Properties();
					ret.put("NAK", CXSError.getErrorString(CXSError.ERRNULLMSG));
				}
				
				if (ret.get("NAK") == null) {
				    // The version starts at 2.1 and becomes 2.3 when the reply has no
				    // CX_SERVER_VERSION. sendCmd reads it to choose the action id for
				    // network-test.
				    _cx_version = "2.1";
			        try {

						mServerID = ret.getProperty("serverid");				    
				        _cx_sid = ret.getProperty("cx_sid");
				        // The mere presence of the key sets the flag, whatever its value.
				        mMustUpdate = ret.getProperty("unsupport_version") == null ? false:true;
				        
				        // An ip is used only when it is non-null, not the text "null" and
				        // non-empty. The media URLs use the main port and path with increments 1
				        // and 2.
				        if (ret.getProperty("audio-ip") != null && ! ret.getProperty("audio-ip").equalsIgnoreCase("null") && ret.getProperty("audio-ip").length() > 0) {
					        mServerURLAudio = getServerURL(ret.getProperty("audio-ip"), mPort, 1, mFile, "Audio");
				        }
				        if (ret.getProperty("video-ip") != null && ! ret.getProperty("video-ip").equalsIgnoreCase("null") && ret.getProperty("video-ip").length() > 0) {
					        mServerURLVideo = getServerURL(ret.getProperty("video-ip"), mPort, 2, mFile, "Video");
				        }
				        
				        _cx_version = ret.getProperty("CX_SERVER_VERSION","2.3");	// correct the version number
				    } catch (Exception e) {
				        ret = new Properties();
				        ret.put("NAK","CXC_ERROR_RETURN");
				    }
					
		        	if (!mIsVirtual) {
			        	_cx_mid = null;
					}
			        _cx_uname = null;
			        _cx_uid = null;
			        _cx_msubject = null;
			        _cx_hmid = null;
			        _cx_imagepath = null;
			        _cx_userlist = null;
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				ret = new Properties();
				ret.put("NAK","CXC_ERROR_RETURN");
			}
        }
        else {
        	ret = new Properties();
        	ret.put("NAK","CXC_ERROR_PROPERTY");
        }
        	
    	return ret;
	}
	
	/**
	 * Builds the first package of a session, exchanges it, and returns the reply options with
	 * serverid and cx_sid added from the package header. It returns null when the HTTP reply is
	 * missing or the socket read yields nothing. Other failures come back as properties holding a
	 * NAK entry.
	 */
	private Properties handShake() {
		Properties handRet = null;
		CxnetParser recvPkg;

		try {
			recvPkg = getBlankCxnet();
		} catch (Exception e) {
		   	Debug.println("Failed to build blank package ...");
		   	handRet = new Properties();
		   	if (e.getMessage() == null) {
		   		handRet.put("NAK","Unexpected error happened");
		   	} else {
		   		handRet.put("NAK",e.getMessage());
		   	}
		   	return handRet;
		}
		
		try {
		    
			// With no security configured, this overrides the crypto id 0 that getBlankCxnet set,
			// replacing it with 1.
			if (this._cx_security_id.equals(CXC_SECURITY_ID_NONE)) {
				recvPkg.setCryptoID(1);
			}
			
			// A host sends one of two action ids depending on virtual mode. A joiner sends a third
			// id and adds its user name and status 4 as data.
			if (mIsHost)
			{
				if (mIsVirtual) {
				    recvPkg.setActionID(512);
				} else {
					recvPkg.setActionID(504);
				}
			}
			else
			{
				recvPkg.setActionID(505);
				// add join revelent information here
				Properties data = new Properties();
				data.put("CX_UNAME", mUname);
				data.put("CX_STATUS", Integer.toString(4));
				recvPkg.setData(data);
			}

			/* Add user credentials and client environment. */
			Properties options = new Properties();
			options.put("CX_UNAME", mUname);
			options.put("CX_PASSWD", mPassword);
			
			options.put("os_name", mOSType);
	        options.put("os_name2", CX_OS_NAME);
	        options.put("os_arch", CX_OS_ARCH);
	        options.put("os_version", CX_OS_VERSION);
	        options.put("jre_version", CX_JRE_VERSION);
	        options.put("current_version", mClientVersion);

			recvPkg.setOptions(options);

		} catch (Exception e) {
			handRet = new Properties();
			handRet.put("NAK","Unexpected error happened");
			return handRet;
		}

		// A missing HTTP reply clears mHasSetConn, so the next setComm builds a fresh mConn.
		if (mConntype.equals(CONN_HTTP))	// for http connection
		{
			recvPkg = mConn.CXNETRead(recvPkg);
			if(recvPkg == null) {
				mHasSetConn = false;
				return handRet;					// so return
			}
		}
		else if(mConntype.equals(CONN_DIRECT) || mConntype.equals(CONN_SOCKS))	// for direct connection
		{
		    // The timeout flag left by a failed setComm is consumed here. It is reset and
		    // mHasSetConn cleared so the next setComm reconnects, and the caller gets a retry NAK
		    // without anything being sent.
		    if(mIsSocketTimedout) {
	    		mIsSocketTimedout = false;
		        mHasSetConn = false;	// try best to set it to be null
				handRet = new Properties();
				handRet
					.put("NAK","Socket timed out, please try again...");
				return handRet;		// so return ;
		    }

		    // A failed write becomes a local NAK carrying WRITEERR, so the reply handling below
		    // reports it like a server refusal.
		    boolean bRet = mConn.CXNETWrite(recvPkg);
			if (!bRet) {
				try {
					recvPkg.setActionID(1);
					recvPkg.setOptions(CXSError.WRITEERR);				
	
				} catch (Exception et) { }

			} else {
				recvPkg = mConn.CXNETRead();
			}

		    // When the read yields nothing, the socket is closed and reconnected so the channel is
		    // usable for a retry. Errors from that reconnect are ignored and null is returned.
		    if(recvPkg == null) {	// for direct connection
		        // so doing nothing here, but close connection, and reset connection
		        try {
		            mConn.CXNETClose();
		            mConn.CXNETConnect();
		        }
		        catch (Exception e) { ; }
				return handRet;		// so return ;
		    }
		}
		
		// The version is reset here and corrected by preSignIn from the reply.
		_cx_version = "2.1";
		try {
			// Action id 1 is a NAK. A positive error code becomes its text through CXSError,
			// otherwise the generic CXC_ERROR_RETURN. Any other reply returns its options with the
			// header fields added.
			if(recvPkg.getActionID() == 1) {	// server NAK
				Debug.println(" actionID is set to ERROR");
				handRet = new Properties();
				if(recvPkg.getIntOptions() > 0)
					handRet.put("NAK",
						CXSError.getErrorString(recvPkg.getIntOptions()));
				else
					handRet.put("NAK","CXC_ERROR_RETURN");
			}
			else {
				try {
					handRet = recvPkg.getPropOptions();
					handRet.put("serverid",recvPkg.getServerID());
					handRet.put("cx_sid",recvPkg.getStgFrom());
				} catch (Exception e) {
					handRet = new Properties();
					handRet.put("NAK","CXC_ERROR_RETURN");
				}
			}
		}
		catch(Exception e) {
			handRet = new Properties();
			handRet.put("NAK","CXC_ERROR_RETURN");
		}
		
		return handRet;
	}
	
	/**
	 * Signs in to cx server ,which includes username and password.
	 * @param uname cx username
	 * @param pwd cx password
	 * @param subject meeting subject for a host, meeting id for a peer
	 * (null to log in only)
	 * @param isHost whether this client initiates a meeting (true) or
	 * joins a meeting (false)
	 */
	@Override
	public String signIn(String uname, String pwd, String subject, boolean isHost) {
		// Dispatches on role. A host creates a meeting with the subject, a peer with a null
		// subject logs in and gets the meeting list, and a peer with a subject joins that meeting
		// id. The result is the meeting id for host and join, the meeting list for a plain peer
		// login, or an error string that is either a CXC_ERROR_ code or text starting with NAK.
		String ret = null;
		
		mIsHost = isHost;
		mUname = uname;
		mPassword = pwd;
		if(isHost) {
			ret = hostSignin(uname,pwd,subject);
		}
		else {
			if(subject == null) {	// peer/attendee login, no meeting id parameter
				ret = peerLogin(uname,pwd);
			}
			else {	// peer join a meeting, and the param contains the meeting ID
				ret = peerJoin(subject);
			}
		}
		
		return ret;
	}

	/**
	 * Signs in to cx server ,which includes username and password,
	 * unless the server requires the client to be upgraded.
	 * @param uname cx username
	 * @param pwd cx password
	 * @param meetingid meeting subject for a host, meeting id for a peer
	 * @param isHost whether this client initiates a meeting (true) or
	 * joins a meeting (false)
	 */
	@Override
	public String updateSignIn(String uname, String pwd, String meetingid, boolean isHost) {
		String ret = null;
		
		// The server's unsupported-version flag recorded by preSignIn blocks sign-in with a NAK
		// message. Otherwise the dispatch is the same as signIn.
		if (mMustUpdate) {
			ret = "NAKYou have to download to upgrade. \nThis version won't be supported any more.";
		} else {
			mUname = uname;
			mPassword = pwd;
			mIsHost = isHost;
			if(isHost) {
				ret = hostSignin(uname,pwd,meetingid);
			}
			else {
				if(meetingid == null) {	// peer/attendee login, no meeting id parameter
					ret = peerLogin(uname,pwd);
				}
				else {	// peer join a meeting, and the param contains the meeting ID
					ret = peerJoin(meetingid);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Sends the create-meeting request, then fills the session fields from the reply. These are
	 * client id, meeting id, user id, subject, image path, host master id, user list, pilot option
	 * and meeting password. The new meeting id is returned, or an error string when the reply is
	 * missing, refused, of an unexpected kind or lacks a required field.
	 */
	private String hostSignin(String uname, String pwd, String mid)
	{
		String ret = null;
		
		// Virtual hosts may sign in with a null password, while user name and subject are always
		// required.
		if (!mIsVirtual) {
			if(uname == null || pwd == null || mid == null) {
				return "CXC_ERROR_PROPERTY";
			}
		} else {
			if(uname == null || mid == null) {
				return "CXC_ERROR_PROPERTY";
			}
			
		}
		
		mUname = uname;
		mPassword = pwd;
		mSubject = mid;
		// mid is non-null here, so only the empty subject needs the default.
		if (mSubject != null && mSubject.length() == 0) {
			mSubject = "No Subject";
		}
		
		// init the public variables
		if (!mIsVirtual) {
			_cx_mid = null;
		}
		
		CxnetParser recvPkg;
		
		// generate message
		try {
			recvPkg = getBlankCxnet();
		} catch (Exception e) {
		   	Debug.println("Failed to build blank package ...");
		   	if (e.getMessage() == null) {
		   		return "NAKUnexpected error happened";
		   	} else {
		   		return "NAK" + e.getMessage();
		   	}
		}
		
		try {
		    
			if (this._cx_security_id.equals(CXC_SECURITY_ID_NONE)) {
				recvPkg.setCryptoID(1);
			}
			
			// The action id depends on virtual mode. The reply check below accepts either id
			// echoed back.
			if (!mIsVirtual) {
				recvPkg.setActionID(401);
			} else {
				recvPkg.setActionID(510);				
			}
			
			/* Add cx_uname and pword. */
			Properties options = new Properties();
			options.put("CX_UNAME", mUname);
			options.put("CX_PASSWD", mPassword);
			recvPkg.setOptions(options);
			
			// add create-meeting details here
			Properties data = new Properties();
			data.put("CX_UNAME", mUname);
			data.put("CX_MSUBJECT", mSubject);
			data.put("CX_USER_ACL", this._user_acl);
			data.put("CX_GROUP_ACL", this._group_acl);
			// A direct host sign-in sends HOSTINNUM 1, while scheduleSignIn sends 2.
			data.put("CX_HOSTINNUM", "1");
			data.put("CX_WEBACC", mIsWebStart ? "true" : "false");
			
			recvPkg.setData(data);

		} catch (Exception e) {
			return "NAKUnexpected error happened";
		}

		boolean bRet = true;
		if (mConntype.equals(CONN_HTTP)) {
			recvPkg = mConn.CXNETRead(recvPkg);
		} else if(mConntype.equals(CONN_DIRECT) || mConntype.equals(CONN_SOCKS)) {
		    // On sockets a timeout flag left by setComm skips the send, and the null package is
		    // handled below.
		    if(mIsSocketTimedout) {
				recvPkg = null;
		    } else {
			    bRet = mConn.CXNETWrite(recvPkg);
				if (!bRet) {
					try {
						recvPkg.setActionID(1);
						recvPkg.setOptions(CXSError.WRITEERR);				
		
					} catch (Exception et) { }
	
				} else {
					recvPkg = mConn.CXNETRead();
				}
		    }
		}
		
		// handle the returned package
		try {
			// For a missing reply, HTTP clears mHasSetConn so setComm reconnects. Only DIRECT
			// turns the timeout flag into the retry message and resets it; on SOCKS the flag stays
			// set and the result is CXC_ERROR_NULLMSG.
			if (recvPkg == null) {	// server NAK or error
				Debug.println(" return parser is null");
				if (mConntype.equals(CONN_HTTP)) {
					mHasSetConn = false;
				}
				if (mConntype.equals(CONN_DIRECT) && (mIsSocketTimedout)) {
	        		mHasSetConn = false;    // try best to set it to be null
	        		mIsSocketTimedout = false;
					ret = "NAKSocket timed out, please try again...";
				}
				else {
					ret = "CXC_ERROR_NULLMSG";
				}
				return ret;
			}
			if (recvPkg.getActionID() == 1) {	// server NAK
				if (recvPkg.getIntOptions() > 0) {
					ret = "NAK" + CXSError.getErrorString(recvPkg.getIntOptions());
				} else {
					ret = "CXC_ERROR_RETURN";
				}
				return ret;
			} else if (recvPkg.getActionID() == 409) {
				_cx_sid = recvPkg.getStgFrom();
				if (recvPkg.getDl() == 0){
					ret = "CXC_ERROR_RETURN";
				}else{
					ret = recvPkg.getStgData();
				}
				return ret;
    		} else if (   recvPkg.getActionID() == 401
		    		   || recvPkg.getActionID() == 504
		    		   || recvPkg.getActionID() == 510
	    		   || recvPkg.getActionID() == 512){

		    	// A reply echoing one of the four sign-in action ids is the success case. The
		    	// server id is taken unless mTryOldVersion is set, and the old fields are cleared.
		    	// ret is preset to the error so it is still returned if extraction below throws.
		    	// Any other action id is an error.
		    	if (!mTryOldVersion)
		    	{
		    		mServerID = recvPkg.getServerID();
		    	}
				_cx_sid = null;
				_cx_mid = null;
				_cx_uname = null;
				_cx_uid = null;
				_cx_msubject = null;
				_cx_hmid = null;
				_cx_imagepath = null;
				_cx_userlist = null;
	    		ret = "CXC_ERROR_RETURN";
	    	} else {
				return "CXC_ERROR_RETURN";
	    	}
		} catch (Exception e) {
			return "CXC_ERROR_RETURN";
		}

		try {
			// Sender and target of the reply become this client's id and the new meeting id.
			_cx_sid = recvPkg.getStgFrom();
			_cx_mid = recvPkg.getStgTo();
			_cx_uname = mUname;

			Properties replyData = recvPkg.getPropData();
			_cx_uid = replyData.getProperty("CX_UID");
			_cx_msubject = replyData.getProperty("CX_MSUBJECT", mSubject);
			_cx_imagepath = replyData.getProperty("CX_IMAGEPATH");
			// Example: meeting m1, user u, user id 7 and screen name s give "pluto|m1|u:s|7|".
			// Without a screen name it is "pluto|m1|u|7|".
			if (mScreenName == null) {
	        	_cx_hmid = "pluto|" + _cx_mid + "|" + _cx_uname + "|"
	        		+ _cx_uid + "|";
			} else {
				_cx_hmid = "pluto|" + _cx_mid + "|" + _cx_uname + ":" + mScreenName + "|"
					+ _cx_uid + "|";
			}            
	        _cx_userlist = replyData.getProperty("USERLIST");
	        
	        mPilotOpt = replyData.getProperty("CX_PILOTOPTION");
	        mPowerWord = replyData.getProperty("CX_PASSWD");
	        
			// The user list is not required for a host, unlike peerJoin.
			if(_cx_sid == null || _cx_mid == null || _cx_uname == null
			   || _cx_uid == null || _cx_msubject == null || _cx_hmid == null
			   || _cx_imagepath == null)
			{
				return "CXC_ERROR_RETURN";
			}
			
	    	// set the value of id now
	    	if (mScreenName != null) {
	    		_id = "pluto|" + _cx_mid + "|" + _cx_uname + ":" + mScreenName + "|"
	    			+ _cx_uid + "|";
	    	} else {
	    		_id = "pluto|" + _cx_mid + "|" + _cx_uname + "|"
	  				+ _cx_uid + "|";
	    	}
			// The poll package is built only now, after _cx_sid and _cx_mid are set, so
			// getBlankCxnet stamps the new ids into it before it is handed to mConn.
			mGetDataCP = getGetDataCP();
			ret = _cx_mid;
		} catch (Exception e) { }

		return ret;
	}
	
	/**
	 * Logs in a peer without joining a meeting. On success it stores the client id, the server id
	 * and the pilot option, and returns the CX_MEETINGLIST value of the reply data, which may be
	 * null. Errors come back as NAK-prefixed text, a bare "NAK" or CXC_ERROR_ codes.
	 */
	private String peerLogin(String uname, String pwd) {
		String ret = null;
		
		if(uname == null || pwd == null) {
			return "CXC_ERROR_PROPERTY";
		}
		
		mUname = uname;
		mPassword = pwd;
		
		// init the public variables
		_cx_mid = null;
		
		CxnetParser retPkg;
		try {
			retPkg = getBlankCxnet();
		} catch (Exception e) {
		   	Debug.println("Failed to build blank package ...");
		   	if(e.getMessage() == null)
		   		return "NAKUnexpected error happened";
		   	else
		   		return "NAK" + e.getMessage();
		}
		
		try {
	        // The same crypto override as in handShake applies when no security is configured.
	        if (this._cx_security_id.equals(CXC_SECURITY_ID_NONE)) {
	        	retPkg.setCryptoID(1);
	        }
	        retPkg.setActionID(402);
			
			Properties options = new Properties();
			options.put("CX_UNAME", mUname);
			options.put("CX_PASSWD", mPassword);
			retPkg.setOptions(options);
			
			/*
			 * add peer revelent information here 
			 */
			Properties data = new Properties();
			data.put("CX_UNAME", mUname);
			data.put("CX_STATUS", Integer.toString(4));
			retPkg.setData(data);
			
		} catch (Exception e) {
			return "NAKUnexpected error happened";
		}

		boolean bRet = true;
		if (mConntype.equals(CONN_HTTP)) {
			retPkg = mConn.CXNETRead(retPkg);
		} else if(mConntype.equals(CONN_DIRECT) || mConntype.equals(CONN_SOCKS)) {
		    if(mIsSocketTimedout) {
				retPkg = null;
		    } else {
			    bRet = mConn.CXNETWrite(retPkg);
				if (!bRet) {
					try {
						retPkg.setActionID(1);
						retPkg.setOptions(CXSError.WRITEERR);
		
					} catch (Exception et) { }
	
				} else {
					retPkg = mConn.CXNETRead();
				}
		    }
		}
		
		// The preset error is what remains when an exception interrupts the checks below.
		ret = "CXC_ERROR_RETURN";
		try {
			if(retPkg == null) {	// server NAK or error
				Debug.println(" return parser is null");
				if(mConntype.equals(CONN_HTTP)) {
					mHasSetConn = false;
				}
				// As in hostSignin, only DIRECT consumes the timeout flag and returns the retry
				// message.
				if(mConntype.equals(CONN_DIRECT) && mIsSocketTimedout) {
					mIsSocketTimedout = false;
	        		mHasSetConn = false;	// try best to set it to be null
					ret = "NAKSocket timed out, please try again...";
				}
				else {
					ret = "CXC_ERROR_NULLMSG";
				}
				return ret;
			}
			else if(retPkg.getActionID() == 1) {	// server NAK
				if(retPkg.getIntOptions() > 0)
					ret = "NAK" + CXSError.getErrorString(retPkg.getIntOptions());
				else
					ret = "NAK";
			}
			else {
				if (!mTryOldVersion)
				{
					mServerID = retPkg.getServerID();
				}
				_cx_sid = retPkg.getStgFrom();
				if (retPkg.getDl() == 0){
					ret = "CXC_ERROR_RETURN";
				}else{
					Properties data = retPkg.getPropData();
					mPilotOpt = data.getProperty("CX_PILOTOPTION");
					ret = data.getProperty("CX_MEETINGLIST");
				}
			}
		}
		catch(Exception e) {	// hack it as error return
			ret = "CXC_ERROR_RETURN";
		}
		
		return ret;
	}

	/**
	 * Joins the meeting given by id, sending the user name, optional screen name, status 4, pilot
	 * option and web-access flag. On success it keeps the converted reply in mJoinVec, minus its
	 * properties item, for the first refresh_wait. It fills the session fields from that
	 * properties item and returns the meeting id.
	 */
	private String peerJoin(String mid) {
		String ret = null;

		if(mid == null) {
			return "CXC_ERROR_PROPERTY";
		}
		
		CxnetParser retPkg;
		try {
			retPkg = getBlankCxnet();
			// The explicit target replaces the one getBlankCxnet took from _cx_mid.
			retPkg.setTo(mid);
		} catch (Exception e) {
		   	Debug.println("Failed to build blank package ...");
		   	if(e.getMessage() == null)
		   		return "NAKUnexpected error happened";
		   	else
		   		return "NAK" + e.getMessage();
		}
		
		try {
	        retPkg.setActionID(406);
			
			Properties data = new Properties();
			data.put("CX_UNAME", mUname);
			if(mScreenName != null)
				data.put("CX_SCREEN_NAME", mScreenName);
			data.put("CX_STATUS", Integer.toString(4));
			// A null pilot option makes Properties.put throw, which is reported as "NAKUnexpected
			// error happened".
			data.put("CX_PILOTOPTION", mPilotOpt);
			data.put("CX_WEBACC", mIsWebStart ? "true" : "false");

			retPkg.setData(data);
		} catch (Exception e) {
			return "NAKUnexpected error happened";
		}

		boolean bRet = true;
		if (mConntype.equals(CONN_HTTP)) {
			retPkg = mConn.CXNETRead(retPkg);
		} else if(mConntype.equals(CONN_DIRECT) || mConntype.equals(CONN_SOCKS)) {
		    bRet = mConn.CXNETWrite(retPkg);
			if (!bRet) {
				try {
					retPkg.setActionID(1);
					retPkg.setOptions(CXSError.WRITEERR);				

				} catch (Exception et) { }

			} else {
				retPkg = mConn.CXNETRead();
			}
		}
		
		// A missing reply never clears mHasSetConn here, unlike the other sign-in paths.
		if(retPkg == null) {	// server NAK or error
    		ret = "CXC_ERROR_NULLMSG";
			return ret;
		}

		ret = "CXC_ERROR_RETURN";
		try {
			if(retPkg.getActionID() == 1) {	// server NAK
				if(retPkg.getIntOptions() > 0)
					ret = "NAK" + CXSError.getErrorString(retPkg.getIntOptions());
				else
					ret = "CXC_ERROR_RETURN";
				return ret;
			}
		}
		catch(Exception e) {
			return ret;
		}
		
		// reset the variables
		_cx_mid = null;
		_cx_uname = null;
		_cx_uid = null;
		_cx_msubject = null;
		_cx_hmid = null;
		_cx_imagepath = null;
		_cx_userlist = null;
		
		// The meeting fields were cleared just above, so an exception in this block returns
		// CXC_ERROR_RETURN with them left null.
		try {
			_cx_mid = retPkg.getStgTo();
			_cx_uname = mUname;
			
			// buildVector yields ACK followed by the reply items, and index 1 is expected to hold
			// the join properties. That item is parsed as a Properties stream and removed, so
			// mJoinVec keeps ACK plus any later items for refresh_wait. Without a second item
			// elementAt throws and the method returns CXC_ERROR_RETURN.
			mJoinVec = buildVector(retPkg);
			CXC_CommandItem item = mJoinVec.elementAt(1);
			Properties propData;
			if (item.getLength() <= 0)
			{
				throw new Exception("get null data ....");
			}
			else
			{
				try
				{
					ByteArrayInputStream bin = new ByteArrayInputStream(item.getDataBuf(),item.getOffset(),item.getLength());
					propData = new Properties();
					propData.load(bin);
					mJoinVec.removeElementAt(1);
				}
				catch (Exception ex)
				{
					throw new Exception("Error in getting Properties ....");
				}
			}

			_cx_uid = propData.getProperty("CX_UID");
			// The subject falls back to mSubject, which only the host paths set.
			_cx_msubject = propData.getProperty("CX_MSUBJECT", mSubject);
			_cx_imagepath = propData.getProperty("CX_IMAGEPATH");
			_cx_hmid = propData.getProperty("HOSTMASTERID");
	        _cx_userlist = propData.getProperty("USERLIST");
            	
            // A joining peer must also receive the user list, which hostSignin does not require.
            if(_cx_mid == null || _cx_uname == null
			   || _cx_uid == null || _cx_msubject == null || _cx_hmid == null
			   || _cx_userlist == null || _cx_imagepath == null) {
				return "CXC_ERROR_RETURN";
			}
			
	    	// set the value of id now
	    	if (mScreenName != null) {
	    		_id = "pluto|" + _cx_mid + "|" + _cx_uname + ":" +  mScreenName + "|"
	    			+ _cx_uid + "|";
	    	} else {
	    		_id = "pluto|" + _cx_mid + "|" + _cx_uname + "|"
	  				+ _cx_uid + "|";
	    	}
	    	mGetDataCP = getGetDataCP();
			ret = _cx_mid;
		} catch (Exception e) {
			return ret;
		}
		
		return ret;
	}

	
    /**
     * Creates a scheduled meeting with the stored user name and password, using the optional id as
     * target and HOSTINNUM 2. Unlike hostSignin it applies no crypto override and no timeout
     * check, and accepts any non-NAK reply before extracting the same session fields. It returns
     * the meeting id or an error string. A null stored user name or password makes Properties.put
     * throw and gives "NAKUnexpected error happened".
     */
    @Override
    public String scheduleSignIn(String mid, String subject) {
    	mSubject = subject;
		if (mSubject != null && mSubject.length() == 0) {
			mSubject = "No Subject";
		}
		
		CxnetParser recvPkg;
		
		try {
			// generate message
			recvPkg = getBlankCxnet();
			if(mid != null)
				recvPkg.setTo(mid);

			if (recvPkg == null) {
				return "NAKUnexpected error happened";
			}
			
		} catch (Exception e) {
			if (e.getMessage() == null)
		   		return "NAKUnexpected error happened";
			else
				return "NAK" + e.getMessage();
		}
		
		try {
			recvPkg.setActionID(401);
			
			/* Add cx_uname and mPassword. */
			Properties options = new Properties();
			options.put("CX_UNAME", mUname);
			options.put("CX_PASSWD", mPassword);
			recvPkg.setOptions(options);
			
			// add create-meeting details here
			Properties data = new Properties();
			data.put("CX_UNAME", mUname);
			data.put("CX_MSUBJECT", mSubject);
			data.put("CX_USER_ACL", this._user_acl);
			data.put("CX_GROUP_ACL", this._group_acl);
			// HOSTINNUM 2 here differs from the 1 sent by hostSignin.
			data.put("CX_HOSTINNUM", "2");

			recvPkg.setData(data);

		} catch (Exception e) {
			return "NAKUnexpected error happened";
		}

		if (mConntype.equals(CONN_HTTP)) {
			recvPkg = mConn.CXNETRead(recvPkg);
		} else if(mConntype.equals(CONN_DIRECT) || mConntype.equals(CONN_SOCKS)) {
		    boolean bRet = mConn.CXNETWrite(recvPkg);
			if (!bRet) {
				try {
					recvPkg.setActionID(1);
					recvPkg.setOptions(CXSError.WRITEERR);				
	
				} catch (Exception et) { }

			} else {
				recvPkg = mConn.CXNETRead();
			}
		}
		
		String ret = null;
		// handle the returned package
		if (recvPkg == null) {	// server NAK or error
			ret = "CXC_ERROR_NULLMSG";
		} else {
			ret = "CXC_ERROR_RETURN";
			try {
				if (recvPkg.getActionID() == 1) {	// server NAK
					if (recvPkg.getIntOptions() > 0)
						ret = "NAK" + CXSError.getErrorString(recvPkg.getIntOptions());
					else
						ret = "CXC_ERROR_RETURN";
					return ret;
				}
			} catch (Exception e) {
				return ret;
			}
			
			// Fields are cleared before extraction so any failure leaves them null, and ret stays
			// CXC_ERROR_RETURN.
			_cx_sid = null;
			_cx_mid = null;
			_cx_uname = null;
			_cx_uid = null;
			_cx_msubject = null;
			_cx_hmid = null;
			_cx_imagepath = null;
			_cx_userlist = null;
			
	    	try {
				_cx_sid = recvPkg.getStgFrom();
				_cx_mid = recvPkg.getStgTo();
				_cx_uname = mUname;

				Properties replyData = recvPkg.getPropData();
				_cx_uid = replyData.getProperty("CX_UID");
				_cx_msubject = replyData.getProperty("CX_MSUBJECT", mSubject);
				_cx_imagepath = replyData.getProperty("CX_IMAGEPATH");
				mPilotOpt = replyData.getProperty("CX_PILOTOPTION");
				mPowerWord = replyData.getProperty("CX_PASSWD");
				
				if (!mTryOldVersion) {
					mServerID = recvPkg.getServerID();
				}
				
				if (mScreenName == null) {
		        	_cx_hmid = "pluto|" + _cx_mid + "|" + _cx_uname + "|"
		        		+ _cx_uid + "|";
				} else {
					_cx_hmid = "pluto|" + _cx_mid + "|" + _cx_uname + ":" + mScreenName + "|"
						+ _cx_uid + "|";
				}

				if(_cx_sid == null || _cx_mid == null || _cx_uname == null
				   || _cx_uid == null || _cx_msubject == null || _cx_hmid == null
				   || _cx_imagepath == null)
				{
					ret = "CXC_ERROR_RETURN";
				}
				else {
			    	// set the value of id now
			    	if (mScreenName != null) {
			    		_id = "pluto|" + _cx_mid + "|" + _cx_uname + ":" + mScreenName + "|"
			    			+ _cx_uid + "|";
			    	} else {
			    		_id = "pluto|" + _cx_mid + "|" + _cx_uname + "|"
			  				+ _cx_uid + "|";
			    	}
			    	mGetDataCP = getGetDataCP();	
			    	ret = _cx_mid;
				}
			} catch (Exception e) { }
		}
		
		return ret;
    }
    
	/**
	 * Sends one video payload on the video channel, with optional destination user and meeting in
	 * the options. It returns false after logout or server end, on a failed write, or on any
	 * exception. That includes a null mConnVideo when setCommVideo has not succeeded.
	 */
	@Override
	public boolean sendVideoData(
		byte[] buf, int offset, int len, String dstUsr, String dstMid) {
		
		boolean ret = false;
	    
	    if(mHasLogout)
	    	return ret;
	    if (mServerEnd) {
	    	return ret;
	    }
			
	    try {
         	CxnetParser retPkg = getBlankCxnet();
         	retPkg.setActionID(413);
			retPkg.setData(buf,offset,len);
			
			if(dstUsr != null || dstMid != null) {
	    		Properties options = new Properties();
	    		if(dstUsr != null) {
	    			options.put("CX_DSTID", dstUsr);
	    		}
	    		if(dstMid != null) {
	    			options.put("CX_MID", dstMid);
	    		}
	    	   retPkg.setOptions(options);
	    	}
	    
	    	boolean bRet = false;
			// HTTP uses the channel's video-specific write, and sockets use the generic write.
			if (mConntype == CONN_HTTP) {
				bRet = mConnVideo.CXNETWriteVideo(retPkg);
			} else {
				bRet = mConnVideo.CXNETWrite(retPkg);
			}
	    	if (bRet) {
	    		ret = true;
	    	}
	    } catch (Exception e) { }

	    return ret;
	}
    
	/**
	 * Works like sendVideoData on the audio channel, with only a destination user. It returns
	 * false after logout or server end, when no audio channel exists, or when the write fails.
	 */
	@Override
	public boolean sendAudioData(
		byte[] buf,int offset, int len, String dstUsr) {

		boolean ret = false;
	    
	    if(mHasLogout)
	    	return ret;
	    if (mServerEnd) {
	    	return ret;
	    }
			    
	    try {
         	CxnetParser retPkg = getBlankCxnet();
         	retPkg.setActionID(414);
			retPkg.setData(buf,offset,len);
			
			if(dstUsr != null) {
	    		Properties options = new Properties();
				options.put("CX_DSTID", dstUsr);
				retPkg.setOptions(options);
	    	}
	    
	    	boolean bRet = false;
			if (mConntype.equals(CONN_HTTP)) {
				bRet = mConnAudio.CXNETWriteAudio(retPkg);
			} else {
		    	bRet = mConnAudio.CXNETWrite(retPkg);
			}
	    	if (bRet) {
				ret = true;
			}
	    } catch (Exception e) { }
	    
        return ret;
    }

    /**
     * Sends binary data on the main channel with an optional destination user. HTTP uses the
     * binary-specific write, and failures are logged and returned as false.
     */
    @Override
    public boolean sendBinData(
        byte[] buf, int offset, int len, String dstUsr) {
        
		boolean ret = false;
	    
	    if(mHasLogout)
	    	return ret;
	    if (mServerEnd) {
	    	return ret;
	    }
			    
        try {
         	CxnetParser retPkg = getBlankCxnet();
         	retPkg.setActionID(410);
			retPkg.setData(buf,offset,len);

			if(dstUsr != null) {
	    		Properties options = new Properties();
				options.put("CX_DSTID", dstUsr);
				retPkg.setOptions(options);
	    	}
	    	    	
		    boolean bRet = false;
			if (mConntype == CONN_HTTP) {
				bRet = mConn.CXNETWriteBin(retPkg);
			} else {
				bRet = mConn.CXNETWrite(retPkg);
			}
	    	if (bRet) {
	    		ret = true;
	    	}
	    } catch (Exception e) {
	    	Debug.println("send binary failed");
	    }
        
        return ret;
    }

	/**
	 * The single entry point for command traffic, dispatching on the prefix of cmdmsg.
	 * refresh_wait, refresh_video and refresh_audio poll their channel for the next incoming
	 * package, and reload-meetinglist is a request with a reply. acl-append and any other text are
	 * written and answered locally with ACK. The first item of every result is ACK or NAK; after
	 * logout, after server end or with a null command the result is a lone NAK.
	 */
	@Override
	public Vector<CXC_CommandItem> sendCmd(
		String cmdmsg, String dstid) {
		
		Vector<CXC_CommandItem> retVec = null;
		CxnetParser retPkg = null;

	    if(mHasLogout)
	    	return buildVector("NAK");

	    if (mServerEnd) {
	    	return buildVector("NAK");
	    }
	    
	    if (cmdmsg == null){
			return buildVector("NAK");
	    }
	    
	    try {
	    	// here need to do strenuous job to process some special commands
	    	if (cmdmsg.startsWith("refresh_wait"))
	    	{
	    		// refresh_wait drains local state before reading. The join reply queued by
	    		// peerJoin comes first, then a synthetic pilot-option line, and only then real
	    		// reads. Each local item is returned once. For meeting m1 the synthetic line is
	    		// "pilot-option|pluto|m1|system|-1|1|".
	    		if (mJoinVec != null)
	    		{
	    			retVec = mJoinVec;
	    			mJoinVec = null;
	    		}
	    		else if (mPilotOpt != null)
	    		{
	    			retVec = buildVector(
	    				"pilot-option|pluto|"
	    				+ _cx_mid
	    				+ "|system|-1|1|");
	    			mPilotOpt = null;
	    		}
	    		else
	    		{
					// An HTTP multi-read reply with action 400 closes the multi-read and gives
					// ACK, and 257 gives ACK. A missing reply closes the multi-read and gives NAK,
					// and anything else is converted by buildVector.
					if (mConntype.equals(CONN_HTTP)) {
						retPkg = getBlankCxnet();
						retPkg = mConn.CXNETMultiRead(retPkg);
						if(retPkg != null) {
							if (retPkg.getActionID() == 400)
							{
								mConn.CXNETMultiReadClose();
								retVec = buildVector("ACK");
				    		} else if (retPkg.getActionID() == 257) {
				    			retVec = buildVector("ACK");
				    		} else {
				    			retVec = buildVector(retPkg);
				    		}
						} else {
							mConn.CXNETMultiReadClose();
							retVec = buildVector("NAK");
						}
					}
					else {
						// On sockets a 515 reply is parked in mAddressQueryResult for searchUser,
						// which polls that field, and the caller here only sees ACK.
						retPkg = mConn.CXNETRead();
						if(retPkg != null) {
							if (retPkg.getActionID() == 257) {
			    				retVec = buildVector("ACK");
							} else if (retPkg.getActionID() == 515) {
								// keep the address query result for searchUser
								mAddressQueryResult = retPkg;
			    				retVec = buildVector("ACK");
							} else {
								retVec = buildVector(retPkg);
							}
						}
						else
							retVec = buildVector("NAK");
					}
					
	    		}
				
	    	}
	    	else if (cmdmsg.startsWith("refresh_video")) {
				if (mConntype.equals(CONN_HTTP)) {
					// The video poll follows the same rules as refresh_wait on HTTP, except that a
					// missing reply yields a NAK with a message.
					retPkg = mConnVideo.CXNETMultiRead(getBlankCxnet());
					if(retPkg != null) {
						if (retPkg.getActionID() == 400)
						{
							mConnVideo.CXNETMultiReadClose();
							retVec = buildVector("ACK");
			    		} else if (retPkg.getActionID() == 257) {
			    			retVec = buildVector("ACK");
			    		} else {
			    			retVec = buildVector(retPkg);
			    		}
					} else {
						mConnVideo.CXNETMultiReadClose();
						retVec = buildNAKVector("Error when closing connection");	// should only return it
					}
				} else {
					retPkg = mConnVideo.CXNETRead();
					if(retPkg != null) {
						if (retPkg.getActionID() == 257) {
		    				retVec = buildVector("ACK");
						} else {
							retVec = buildVector(retPkg);
						}
					}
					else
						retVec = buildVector("NAK");
				}
	    	}
	    	else if (cmdmsg.startsWith("refresh_audio")) {
				if (mConntype.equals(CONN_HTTP)) {
					retPkg = mConnAudio.CXNETMultiRead(new CxnetParser());
					if(retPkg != null) {
						if (retPkg.getActionID() == 400)
						{
							mConnAudio.CXNETMultiReadClose();
							retVec = buildVector("ACK");
			    		} else if (retPkg.getActionID() == 257) {
			    			retVec = buildVector("ACK");
			    		} else {
			    			retVec = buildVector(retPkg);
			    		}
					} else {
						mConnAudio.CXNETMultiReadClose();
						retVec = buildNAKVector("Error when closing connection");	// should only return it
					}
				} else {
					retPkg = mConnAudio.CXNETRead();
					if(retPkg != null) {
						if (retPkg.getActionID() == 257) {
		    				retVec = buildVector("ACK");
						} else {
							retVec = buildVector(retPkg);
						}
					}
					else
						retVec = buildVector("NAK");
				}
	    	}	    	
	    	else if (cmdmsg.startsWith("reload-meetinglist")) {
	    		// get a blank one, and make the package right
				retPkg = getBlankCxnet();
				// The user name is the data, and a host additionally sets the integer option 1.
				retPkg.setActionID(409);
				retPkg.setData(mUname);
				if (mIsHost) {
					retPkg.setOptions(1);
				}
				
	    		// On HTTP a 257 reply gives ACK. Every other reply, including a missing one, goes
	    		// through buildVector, which turns null into a NAK carrying the NULLRES text.
	    		if (mConntype.equals(CONN_HTTP)) {
					retPkg = mConn.CXNETRead(retPkg);
					if(retPkg != null && retPkg.getActionID() == 257) {
						retVec = buildVector("ACK");
					} else {
		    			retVec = buildVector(retPkg);
		    		}
				}
				else if(mConntype.equals(CONN_DIRECT) || mConntype.equals(CONN_SOCKS)) {
				    boolean bRet = mConn.CXNETWrite(retPkg);
					if (!bRet) {
	    				retVec = buildNAKVector(CXSError.getErrorString(CXSError.WRITEERR));
					} else {
						retPkg = mConn.CXNETRead();
	    				retVec = buildVector(retPkg);
					}
				}
    		} else if (cmdmsg.startsWith("acl-append")){
				retPkg = getBlankCxnet();
				retPkg.setActionID(507);
				
				// The second-last field is the user list and the last is the temporary-user count.
				// Example: "acl-append|u1,u2|3" has three tokens, so index 1 gives "u1,u2" and
				// index 2 gives "3". The package is written on mConn on every transport and the
				// reply is not awaited.
				StringTokenizer st = new StringTokenizer(cmdmsg,"|");
				int totall = st.countTokens();
				String acl_append = "";
				String numoftemp = "0";
				int i = 0;
				while (st.hasMoreTokens())
				{
					String tmpstr = st.nextToken();
					if (i == totall - 2) acl_append = tmpstr;	// second last one is the user names
					if (i == totall - 1) 
					{
						numoftemp = tmpstr;	// last one is the number of temp users
					}
					i++;
				}
				
				Properties options = new Properties();
				options.put("CX_USER_ACL", acl_append);
				options.put("CX_NUM_OF_TEMP", numoftemp);
				options.put("CX_UNAME", mUname);
				retPkg.setOptions(options);
				
			    boolean bRet = mConn.CXNETWrite(retPkg);
				if (!bRet) {
    				retVec = buildNAKVector(CXSError.getErrorString(CXSError.WRITEERR));
				} else {
    				retVec = buildVector("ACK");
				}
    		} else {
    			// mSendCmdMutex serialises these writes with the type 1 keep-alive in
    			// sendKeepSocketAlive. Other writes on mConn do not take it.
    			synchronized(mSendCmdMutex) {
	    			// get a blank one, and make the package right
	    			retPkg = getBlankCxnet();
	    			retPkg.setActionID(411);
	    			
	    			// network-test switches to another action id unless the server version starts
	    			// with "2" or equals "3.0". For example "2.3" keeps the default id, while the
	    			// "5.3.6" set by initClient switches.
	    			if (cmdmsg.startsWith("network-test") && ! (_cx_version.startsWith("2")) && ! (_cx_version.equals("3.0")))
	    			{
	    				retPkg.setActionID(513);
	    			}
	    	
	    			if(dstid != null) {
	    		    	Properties options = new Properties();
	    				options.put("CX_DSTID", dstid);
	    		    	retPkg.setOptions(options);
	    			}
	    			retPkg.setData(cmdmsg);				
	    			
	    			boolean bRet = mConn.CXNETWrite(retPkg);
					if (!bRet) {
	    				retVec = buildNAKVector(CXSError.getErrorString(CXSError.WRITEERR));
					} else {
	    				retVec = buildVector("ACK");
					}
    			}
    		}
	    } catch (Exception e) {
	    	// An exception without a message gives a lone NAK, because buildNAKVector skips a null
	    	// text.
	    	retVec = buildNAKVector(e.getMessage());
	    	Debug.println("sendcmd() error: " + e.getMessage());
	    }

	    return retVec;
	}
	
	/**
	 * Sends the client environment and returns the converted reply. A NAK with an error code
	 * becomes a NAK vector with its text, a NAK without a code becomes a lone NAK, and a missing
	 * reply gives NAK plus CXC_ERROR_NULLMSG. A reply that keeps the request's action id is
	 * converted by buildVector into ACK plus one binary item.
	 */
	@Override
	public Vector<CXC_CommandItem> updateDownload() {
		Vector<CXC_CommandItem> retMsg = null;
		CxnetParser retPkg = null;
		
		try {
			// get a blank one, and make the package right
			retPkg = getBlankCxnet();
		} catch (Exception e) {
			return e.getMessage() == null ? 
					buildNAKVector("Unexpected error happened") : buildNAKVector(e.getMessage());	// should only return it
		}
	    
		if(retPkg == null) {
			return buildNAKVector("Unexpected error happened");	// should only return it
		}

		try {
			retPkg.setActionID(503);
		    retPkg.setData();
			
			Properties options = new Properties();
			options.put("os_name", mOSType);
			options.put("os_name2", CX_OS_NAME);
			options.put("os_arch", CX_OS_ARCH);
			options.put("os_version", CX_OS_VERSION);
			options.put("jre_version", CX_JRE_VERSION);
			options.put("current_version", mClientVersion);
	    	retPkg.setOptions(options);

		} catch (Exception e) {
			return buildNAKVector("Unexpected error happened");	// should only return it
		}

		if (mConntype.equals(CONN_HTTP)) {
			retPkg = mConn.CXNETRead(retPkg);
		}
		else if(mConntype.equals(CONN_DIRECT) || mConntype.equals(CONN_SOCKS)) {
		    boolean bRet = mConn.CXNETWrite(retPkg);
			if (!bRet) {
				try {
					retPkg.setActionID(1);
					retPkg.setOptions(CXSError.WRITEERR);
				} catch (Exception et) { }

			} else {
				retPkg = mConn.CXNETRead();
			}
		}
		
		try {
			if(retPkg == null)
				retMsg = buildNAKVector("CXC_ERROR_NULLMSG");
			else if(retPkg.getActionID() == 1) {	// server NAK
				if(retPkg.getIntOptions() > 0)
					retMsg = buildNAKVector(CXSError.getErrorString(retPkg.getIntOptions()));
				else
					retMsg = buildVector("NAK");
    		} else {
    			retMsg = buildVector(retPkg);
	    	}
		} catch (Exception e) {
			retMsg = buildNAKVector("CXC_ERROR_RETURN");
		}
		
		return retMsg;
	}
	
	/**
	 * Fetches a file under the image path received at sign-in. On HTTP it sends a request tagged
	 * with a fresh serial number from getNextInt and returns the reply data. On sockets it sends
	 * nothing and returns the data of the next package read from mConn. Any failure, including a
	 * missing reply, yields null.
	 */
	@Override
	public byte[] getImage(String imagename) {
		byte[] retImg = null;
	    if(mHasLogout)
	    	return retImg;
	    if (mServerEnd) {
	    	return retImg;
	    }
			    
		// The path is built even when _cx_imagepath is null, in which case it starts with the text
		// "null".
		String szFullPath = _cx_imagepath + "/" + imagename;
		try {
			if(mConntype.equals(CONN_HTTP)) {
				CxnetParser retPkg = getBlankCxnet();
				retPkg.setActionID(502);
				retPkg.setOptions(getNextInt());
				retPkg.setData(szFullPath);
				retImg = mConn.CXNETRead(retPkg).getData();
			}
			else {
				CxnetParser retPkg = mConn.CXNETRead();
				retImg = retPkg.getData();
			}
		} catch (Exception e) {
			;
		}
		
		return retImg;
	}

	@Override
	public boolean logout() {
		return logout(0);
	}

	/**
	 * Ends the session by sending a final package on each open channel, clearing the session
	 * fields, and closing and dropping every channel. It returns true at once after server end and
	 * false if any step throws. mHasLogout is set before anything else, so the send methods,
	 * sendCmd and getImage refuse further traffic even when this fails.
	 */
	@Override
	public boolean logout(int optint) {
		boolean ret = true;
		
		if (mServerEnd) {
			return ret;
		}
		
		mHasLogout = true;	// make sure only has the first one logout command to server
		mHasSetConn = false;
		try {
            CxnetParser[] retPkgs = new CxnetParser[3];
            retPkgs[0] = getBlankCxnet();
            retPkgs[1] = getBlankCxnet();
            retPkgs[2] = getBlankCxnet();
            
			// An applet sends one action id with the user id as data, and an application sends
			// another without data. Only the main channel's package carries optint.
			if (mIsApplet) {
				retPkgs[0].setActionID(407);
				retPkgs[0].setData(_cx_uid);
				Debug.println("++++ options = " + optint);
	            retPkgs[0].setOptions(optint);

				retPkgs[1].setActionID(407);
				retPkgs[1].setData(_cx_uid);

				retPkgs[2].setActionID(407);
				retPkgs[2].setData(_cx_uid);
			} else {
				retPkgs[0].setActionID(408);
	            retPkgs[0].setOptions(optint);

				retPkgs[1].setActionID(408);
				retPkgs[2].setActionID(408);
			}
			// Timeout handling is switched on for each channel before its final write. The write
			// results are ignored.
			mConn.setTimeoutHandle(true);
			mConn.CXNETWrite(retPkgs[0]);
			if(mConnVideo != null) {
			    mConnVideo.setTimeoutHandle(true);
				mConnVideo.CXNETWrite(retPkgs[1]);
			}
			if(mConnAudio != null) {
			    mConnAudio.setTimeoutHandle(true);
				mConnAudio.CXNETWrite(retPkgs[2]);
			}
			// initVars runs before the channels close, so the session ids are already gone even if
			// a close throws.
			mClientid = null;
			initVars();
			
			mConn.CXNETClose();
			if(mConnVideo != null)
				mConnVideo.CXNETClose();
			if(mConnAudio != null)
				mConnAudio.CXNETClose();
			
			mConnVideo = null;
			mConnAudio = null;
		} catch (Exception e) {
			Debug.println("=== logout return false");
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

    /**
     * The result is null in an applet and when the Idea object reported itself invalid.
     */
    public static Idea getIdea() {
        return _idea;
    }
    
    /**
     * get content of security
     */
    @Override
    public String getSecurity() {
        return _cx_security_id;
    }
    
    @Override
    public String getUserAccessList() {
        return this._user_acl;
    }
    
    @Override
    public String getGroupAccessList() {
        return this._group_acl;
    }
 
    @Override
    public String getId() {
        return _id;
    }
    
	@Override
	public String getHostMasterId() {
		return _cx_hmid;
	}

	@Override
	public String getUserList() {
		return _cx_userlist;
	}
	
	public String getCid() {
		return _cx_sid;
	}
	
	public String getUid() {
		return _cx_uid;
	}
	
	@Override
	public String getMid() {
		return _cx_mid;
	}
	
	@Override
	public String getSubject() {
		return _cx_msubject;
	}
	
	@Override
	public String getPowerWord() {
		return mPowerWord;
	}

    public Properties getAppMeetings() {
        return mAppMeetings;
    }
    
    @Override
    public String getServerVersion() {
    	// Example: version "2.3" on HTTP gives "2.3 - HTTP".
    	return mConntype.equals(CONN_HTTP) ? _cx_version + " - HTTP" :
    		mConntype.equals(CONN_DIRECT) ? _cx_version + " - DIRECT" :
    			mConntype.equals(CONN_SOCKS) ? _cx_version + " - SOCKS" :
    				_cx_version;
    }

    public CXC_CommandItem getBinary() {
        return mBinary;
    }
    
    @Override
    public boolean isVPStarter() {
    	return mIsVPStarter;
    }
    
    /**
     * Sets up a session from the given properties instead of signing in. It copies the ids and
     * paths, derives the security mode and channel URLs from CX_URL, opens the main channel
     * through setComm and builds the poll package. It returns the meeting id, CXC_ERROR_PROPERTY
     * when a required property is missing, or CXC_ERROR_CXURL when the URL cannot be parsed or the
     * connection fails.
     */
    @Override
    public String initClient(Properties sessionProps) {
    	// reset all the variables
    	initVars();

    	// get the values from argument
    	mServerID = sessionProps.getProperty("CW_AID");
    	_cx_sid = sessionProps.getProperty("CW_SID");
    	_cx_mid = sessionProps.getProperty("CX_MID");
    	_cx_url = sessionProps.getProperty("CX_URL");
    	_cx_uname = sessionProps.getProperty("CX_UNAME");
    	_cx_uid = sessionProps.getProperty("CX_UID");
    	_cx_msubject = sessionProps.getProperty("CX_MSUBJECT");
    	_cx_hmid = sessionProps.getProperty("CX_HOSTMASTERID");
    	_cx_codebase = sessionProps.getProperty("CX_CODEBASE");
    	_cx_imagepath = sessionProps.getProperty("CX_IMAGEPATH");
    	_cx_userlist = sessionProps.getProperty("CX_USERLIST");
    	// The flag ends true only when CX_JOINID parses to 511. A missing or non-numeric value
    	// makes parseInt throw and gives false.
    	mIsVPStarter = true;
    	try {
	    	if (Integer.parseInt(sessionProps.getProperty("CX_JOINID")) == 511)
	    	{
	    		mIsVPStarter = true;
	    	} else {
	    		mIsVPStarter = false;
	    	}
    	} catch (Exception e) {
    		Debug.println("===== no CX_JOINID set....... ");
    		mIsVPStarter = false;
    	}
    	   	
    	// A version fixed here makes sendCmd pick the newer action id for network-test.
    	_cx_version = "5.3.6";
    	
    	// CX_USERLIST is optional, while every other copied value must be present.
    	if(mServerID == null || _cx_sid == null || _cx_mid == null
    	   || _cx_url == null || _cx_uname == null || _cx_uid == null
    	   || _cx_msubject == null || _cx_hmid == null
    	   || _cx_codebase == null || _cx_imagepath == null) {
    		return "CXC_ERROR_PROPERTY";
    	}
    	
    	// According to the url, set some values
    	String pHost = null;
    	String pPort = null;
    	
    	// An https URL switches to SSL before any channel URL is built; otherwise the earlier
    	// security setting stays.
    	if(_cx_url.startsWith("https")) {
    		_cx_security_id = CXC_SECURITY_ID_SSL;
    	}
    	
    	try {
    		URL urlURL = new URL(_cx_url);
		mHost = urlURL.getHost();
		mPort = urlURL.getPort();
		String fileAll = urlURL.getFile();
		String sessionid = null;
		// A session suffix after ';' is split off the path and appended to each media tail.
		// Example: path "/cx/srv;sid" gives mFile "/cx/srv" and the audio tail "Audio;sid". A ';'
		// at index 0 is not treated as a suffix.
		int at = fileAll.indexOf(';');	// find the index where the session id starts
		if (at > 0) {	// it means there is a session id attached
			mFile = fileAll.substring(0,at);
			sessionid = fileAll.substring(at);
		} else {
			mFile = fileAll;
		}
    			    	
	    	// also fill all the other audio server URL
	    	if (sessionProps.getProperty("CX_AUDIOIP") != null && ! sessionProps.getProperty("CX_AUDIOIP").equalsIgnoreCase("null") && sessionProps.getProperty("CX_AUDIOIP").length() > 0) {	// has audio server configed
	    		if (sessionid == null) {
	    			mServerURLAudio = getServerURL(
	    			        sessionProps.getProperty("CX_AUDIOIP"),
	    			        mPort,
	    			        1,
	    			        mFile,
	    			        "Audio");
	    		} else {
	    			mServerURLAudio = getServerURL(
	    			        sessionProps.getProperty("CX_AUDIOIP"),
	    			        mPort,
	    			        1,
	    			        mFile,
	    			        "Audio" + sessionid);
	    		}
	    	} else {
	    		if (sessionid == null) {
	    			mServerURLAudio = getServerURL(
	    			        mHost,
	    			        mPort,
	    			        1,
	    			        mFile,
	    			        "Audio");
	    		} else {
	    			mServerURLAudio = getServerURL(
	    			        mHost,
	    			        mPort,
	    			        1,
	    			        mFile,
	    			        "Audio" + sessionid);
	    		}
	    	}
	    		    	
	    	if (sessionProps.getProperty("CX_VIDEOIP") != null && ! sessionProps.getProperty("CX_VIDEOIP").equalsIgnoreCase("null") && sessionProps.getProperty("CX_VIDEOIP").length() > 0) {	// has video server configed
	    		if (sessionid == null) {
	    			mServerURLVideo = getServerURL(
	    			        sessionProps.getProperty("CX_VIDEOIP"),
	    			        mPort,
	    			        2,
	    			        mFile,
	    			        "Video");
	    		} else {
	    			mServerURLVideo = getServerURL(
	    			        sessionProps.getProperty("CX_VIDEOIP"),
	    			        mPort,
	    			        2,
	    			        mFile,
	    			        "Video" + sessionid);
	    		}
	    	} else {
	    		if (sessionid == null) {
	    			mServerURLVideo = getServerURL(
	    			        mHost,
	    			        mPort,
	    			        2,
	    			        mFile,
	    			        "Video");
	    		} else {
	    			mServerURLVideo = getServerURL(
	    			        mHost,
	    			        mPort,
	    			        2,
	    			        mFile,
	    			        "Video" + sessionid);
	    		}
	    	}
	    	
            Debug.println("---- Audio url = " + mServerURLAudio);
            Debug.println("---- Video url = " + mServerURLVideo);
    	} catch (Exception e) {
    		return "CXC_ERROR_CXURL";
    	}

    	// The connection is built without a proxy, because both proxy values are null. setComm
    	// builds the audio and video URLs from the main host, so the ones just built are kept.
    	String audioURL = mServerURLAudio, videoURL = mServerURLVideo;
    	// Any non-zero code from setComm, including 100 or 200, is reported as CXC_ERROR_CXURL. If
    	// a connection already exists, setComm keeps it and returns 0.
    	if (setComm(_cx_url,pHost,pPort) != 0) {	// failed to set the connection
    		return "CXC_ERROR_CXURL";
    	}
    	mServerURLAudio = audioURL;
    	mServerURLVideo = videoURL;
    	
    	// set the value of id now
    	_id = "pluto|" + _cx_mid + "|" + _cx_uname + "|" + _cx_uid + "|";
    	mGetDataCP = getGetDataCP();
    	
    	return _cx_mid;
    }
    
	@Override
	public void setClientVersion(String version) {
		this.mClientVersion = version;
	}

	/**
	 * Clears the sign-in fields, including the stored credentials. mServerID, mScreenName,
	 * mPilotOpt and the channels are left as they are.
	 */
	private void initVars() {
		_cx_aid = null;
    	_cx_sid = null;
    	_cx_mid = null;
    	_cx_url = null;
    	_cx_uname = null;
    	_cx_uid = null;
    	_cx_msubject = null;
    	_cx_hmid = null;
    	_cx_codebase = null;
    	_cx_imagepath = null;
    	_cx_userlist = null;
    	mSubject = null;
    	mUname = null;
    	mPassword = null;
    	_id = null;
	}

	/**
	 * Serial numbers run from 1 upward and wrap back to 1 after Integer.MAX_VALUE. The first call
	 * returns 1 because mSeriesNum starts at 0. It is synchronized, so concurrent callers get
	 * distinct values.
	 */
	private synchronized int getNextInt() {
		if(mSeriesNum >= Integer.MAX_VALUE)
			mSeriesNum = 1;
		else
			mSeriesNum++;
		
		return mSeriesNum;
	}
	
	/**
	 * Creates the base package every request starts from. It sets a fixed name and protocol
	 * version 1 or 3 according to mTryOldVersion, the service id from setClientAppName, and the
	 * server id, or "**" while it is unknown. The crypto id comes from the security mode: IDEA 1,
	 * SSL 2, none 0. Action 100 is only a placeholder, the direction is 0, sender and target come
	 * from _cx_sid and _cx_mid when known, and options and data start empty.
	 */
	private CxnetParser getBlankCxnet() throws Exception {
		try {
			CxnetParser retPkg = new CxnetParser();
			retPkg.setName(65);
			if (mTryOldVersion)
			{
				retPkg.setVersion(1);
			}
			else
			{
				retPkg.setVersion(3);
			}
			retPkg.setServiceID(mServiceId);
			if (mServerID == null)	// need not manually set the server id
				retPkg.setServerID("**");
			else
				retPkg.setServerID(mServerID);
			
			// set crypro id here
			if(this._cx_security_id.equals(CXC_SECURITY_ID_IDEA)) {
				retPkg.setCryptoID(1);
			}
			else if(this._cx_security_id.equals(CXC_SECURITY_ID_SSL)) {
				retPkg.setCryptoID(2);
			} else {
				retPkg.setCryptoID(0);
			}

			retPkg.setActionID(100);
			retPkg.setDir(0);
			
			if (_cx_sid == null)
			{
				retPkg.setFrom();
			}
			else
			{
				retPkg.setFrom(_cx_sid);
			}
			if (_cx_mid == null || _cx_mid.length() == 0)
			{
				retPkg.setTo();
			}
			else
			{
				retPkg.setTo(_cx_mid);
			}
			
			retPkg.setOptions();
			retPkg.setData();
			
			return retPkg;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * The result is NAK followed by the message, and the message item is left out when res is
	 * null.
	 */
	private Vector<CXC_CommandItem> buildNAKVector(String res)
	{
		Vector<CXC_CommandItem> cmdVector = new Vector<CXC_CommandItem>();

		cmdVector.addElement(new CXC_CommandItem("NAK".getBytes(), 0, 3, CXC_CommandItem.CXC_STRING_DATA));

		if (res != null)
		{
			cmdVector.addElement(new CXC_CommandItem(res.getBytes(), 0, res.length(), CXC_CommandItem.CXC_STRING_DATA));			
		}
		
		return cmdVector;
	}
	
	/**
	 * Exactly "ACK" or "NAK" gives a single item. Any other text is wrapped as ACK plus that text,
	 * so "hello" gives [ACK, hello]. A null res throws NullPointerException.
	 */
	private Vector<CXC_CommandItem> buildVector(String res)
	{
		Vector<CXC_CommandItem> cmdVector = new Vector<CXC_CommandItem>();

		if (   res.equals("ACK")
			|| res.equals("NAK"))
		{
			cmdVector.addElement(new CXC_CommandItem(res.getBytes(), 0, 3, CXC_CommandItem.CXC_STRING_DATA));
		}
		else
		{
			cmdVector.addElement(new CXC_CommandItem("ACK".getBytes(), 0, 3, CXC_CommandItem.CXC_STRING_DATA));
			cmdVector.addElement(new CXC_CommandItem(res.getBytes(), 0, res.length(), CXC_CommandItem.CXC_STRING_DATA));
		}
		
		return cmdVector;
	}

	/**
	 * Gives ACK followed by both texts. Neither text may be null.
	 */
	private Vector<CXC_CommandItem> buildVector(String res, String res2)
	{
		Vector<CXC_CommandItem> cmdVector = new Vector<CXC_CommandItem>();

		cmdVector.addElement(new CXC_CommandItem("ACK".getBytes(), 0, 3, CXC_CommandItem.CXC_STRING_DATA));
		cmdVector.addElement(new CXC_CommandItem(res.getBytes(), 0, res.length(), CXC_CommandItem.CXC_STRING_DATA));
		cmdVector.addElement(new CXC_CommandItem(res2.getBytes(), 0, res2.length(), CXC_CommandItem.CXC_STRING_DATA));
		
		return cmdVector;
	}
	
	/**
	 * Converts a reply package into an ACK or NAK vector. Media and binary action ids carry their
	 * data as one typed item, and the whiteboard id is split into entries. Some ids become
	 * synthetic pipe-separated text lines, while 310 and 1 become NAKs, and any other id gives ACK
	 * plus its data as text. A null package gives NAK with the NULLRES text.
	 */
	private Vector<CXC_CommandItem> buildVector(CxnetParser cap) {
		
		Vector<CXC_CommandItem> cmdVector = null;
		
		if(cap == null) {
			cmdVector = buildNAKVector(CXSError.getErrorString(CXSError.NULLRES));
		}
		else {
			int actionId;
			byte[] lenBuf = new byte[INT_SIZE];
			int len,type;
			
			cmdVector = new Vector<CXC_CommandItem>();
			try {
				actionId = cap.getActionID();
				// Video and audio replies keep the whole data buffer as one item typed for the
				// matching media.
				if(actionId == 413) {	// special process for video package
					cmdVector.addElement(
						new CXC_CommandItem("ACK".getBytes(),
							0,
							3,
							CXC_CommandItem.CXC_STRING_DATA));
					type = CXC_CommandItem.CXC_VIDEO_DATA;
					byte[] tmpData = cap.getData();
					cmdVector.addElement(
						new CXC_CommandItem(
							tmpData,
							0,
							tmpData.length,
							type));
				}
				else if(actionId == 414) {	// special process for audio package
					cmdVector.addElement(
						new CXC_CommandItem("ACK".getBytes(),
										0,
										3,
										CXC_CommandItem.CXC_STRING_DATA));
					type = CXC_CommandItem.CXC_AUDIO_DATA;
					byte[] tmpData = cap.getData();
					cmdVector.addElement(
						new CXC_CommandItem(
							tmpData,
							0,
							tmpData.length,
							type));
				}
				else if (   actionId == 410
					     || actionId == 503
					     || actionId == 2003
					     || actionId == 506) {
					// special process for binary package
					cmdVector.addElement(
						new CXC_CommandItem("ACK".getBytes(),
										0,
										3,
										CXC_CommandItem.CXC_STRING_DATA));
					// These four action ids are all delivered as one binary item holding the whole
					// data buffer.
					type = CXC_CommandItem.CXC_BINARY_DATA;
					byte[] tmpData = cap.getData();
					cmdVector.addElement(
						new CXC_CommandItem(
							tmpData,
							0,
							tmpData.length,
							type));
				}
				else if(actionId == 501) {
					// special process for white board package:
					// entries of one type byte, a 4 byte length and the data
					cmdVector.addElement(
						new CXC_CommandItem("ACK".getBytes(),
										0,
										3,
										CXC_CommandItem.CXC_STRING_DATA));

					byte[] buf = cap.getData();
					// Each entry is one type byte, a four-byte length read by CXSUtil.byte2int and
					// that many data bytes. Example: a type 0 byte followed by a length that
					// decodes to 3 gives a string item at offset 5 of length 3, and the next entry
					// starts at offset 8. Empty entries are skipped but still advanced over. An
					// unknown type byte throws and ends in the NAK below.
					for(int ptr = 0;ptr < buf.length;) {
						type = buf[ptr++]; 
						if(0==type) {	// whiteboard
							type = CXC_CommandItem.CXC_STRING_DATA;
						}
						else if(1==type) {	// binary
							type = CXC_CommandItem.CXC_BINARY_DATA;
						}
						else {	// unknown received type
							throw new Exception("Unknown type");
						}
						
						System.arraycopy(buf,ptr,lenBuf,0,INT_SIZE);
						len = CXSUtil.byte2int(lenBuf);
						ptr += INT_SIZE;
						if (len > 0) {
							cmdVector.addElement(
								new CXC_CommandItem(
									buf,
									ptr,
									len,
									type));
						}
						ptr += len;
					}
				}
				else if(actionId == 310) {
					cmdVector.addElement(
						new CXC_CommandItem("NAK".getBytes(),
							0,
							3,
							CXC_CommandItem.CXC_STRING_DATA));
						String tmp = "Server is temporarily down. Please try again later";
					cmdVector.addElement(
						new CXC_CommandItem(
							tmp.getBytes(),
							0, tmp.length(),CXC_CommandItem.CXC_STRING_DATA));
					
					// Once set, mServerEnd makes the send methods, sendCmd, getImage, searchUser
					// and logout return early until the next setComm clears it.
					mServerEnd = true;
				}
				else if (actionId == 1) {
					cmdVector.addElement(
						new CXC_CommandItem("NAK".getBytes(),
											0,
											3,
											CXC_CommandItem.CXC_STRING_DATA));

					// A NAK without a positive error code carries no message item.
					if (cap.getIntOptions() > 0) {
						String errmsg = CXSError.getErrorString(cap.getIntOptions());
						cmdVector.addElement(
							new CXC_CommandItem(
								errmsg.getBytes(),
								0, errmsg.length(),CXC_CommandItem.CXC_STRING_DATA));
					}
				}
	    		else if(actionId == 507) {
					cmdVector.addElement(
						new CXC_CommandItem("ACK".getBytes(),
												0,
												3,
												CXC_CommandItem.CXC_STRING_DATA));
	    			
	    			// With options present the reply adds a line such as
	    			// "acl-append-ret|pluto|m1|system|-1|<new list>|" for meeting m1. The new
	    			// access list comes from the options.
	    			if (cap.getOl() > 0)
	    			{
	    				String tempinfo = "acl-append-ret|pluto|"
	    					+ _cx_mid
	    					+ "|system|-1|"
	    					+ cap.getStgOptions()	// get new ACL string
	    					+ "|";
	    				
						cmdVector.addElement(
							new CXC_CommandItem(tempinfo.getBytes(),
                                                0,
                                                tempinfo.length(),
												CXC_CommandItem.CXC_STRING_DATA));
	    			}
	    		}
				else if(actionId == 436 || actionId == 437 || actionId == 438) {
					cmdVector.addElement(
						new CXC_CommandItem("ACK".getBytes(),
							0,
							3,
							CXC_CommandItem.CXC_STRING_DATA));
					
					String tempinfo = null;
					// Each of the three ids becomes a system line built from the reply's target,
					// its options for two of them, and its data, each field followed by '|'.
					if(actionId == 436) {
						tempinfo = "chatmid|system(-1)|"
							+ cap.getStgTo()
							+ "|"
							+ cap.getStgOptions()
							+ "|"
							+ cap.getStgData()
							+ "|";
					}
					else if(actionId == 437){
						tempinfo = "binmid|system(-1)|"
							+ cap.getStgTo()
							+ "|"
							+ cap.getStgData()
							+ "|";
					}
					else {	// 438
					    tempinfo = "videomid|system(-1)|"
							+ cap.getStgTo()
							+ "|"
							+ cap.getStgOptions()
							+ "|"
							+ cap.getStgData()
							+ "|";
					}
					
					cmdVector.addElement(
							new CXC_CommandItem(tempinfo.getBytes(),
                                                0,
                                                tempinfo.length(),
												CXC_CommandItem.CXC_STRING_DATA));
					
				} else {
					// default cmd output
					cmdVector.addElement(
							new CXC_CommandItem("ACK".getBytes(),
												0,
												3,
												CXC_CommandItem.CXC_STRING_DATA));
					type = CXC_CommandItem.CXC_STRING_DATA;
					
					// A reply without data gives a lone ACK.
					if (cap.getDl() != 0){
						byte[] tmpCmd = cap.getData();
						cmdVector.addElement(
							new CXC_CommandItem(
									tmpCmd, 0,tmpCmd.length,type));
					}
				}
				
			} catch (Exception e) {
				cmdVector.addElement(
						new CXC_CommandItem(
							"NAK".getBytes(),
							0,
							3,
							CXC_CommandItem.CXC_STRING_DATA));
			}
		}
		
		return cmdVector;
	}
	
	/**
	 * Builds the poll package with action 299 from the current session fields and registers it
	 * with mConn. If building or registering throws, null is returned.
	 */
	private CxnetParser getGetDataCP() {
		CxnetParser retPkg = new CxnetParser();
		try {
			retPkg = getBlankCxnet();
			retPkg.setActionID(299);
			mConn.setCxnetGetData(retPkg);
		} catch (Exception e) {
			retPkg = null;
		}
		
		return retPkg;
	}
	
	/**
	 * Same as getGetDataCP for the video channel, called by setCommVideo after a successful init.
	 */
	private CxnetParser getGetDataCPVideo() {
		CxnetParser retPkg = new CxnetParser();
		try {
			retPkg = getBlankCxnet();
			retPkg.setActionID(299);
			mConnVideo.setCxnetGetData(retPkg);
		} catch (Exception e) {
			retPkg = null;
		}
		
		return retPkg;
	}
	
	/**
	 * Same as getGetDataCP for the audio channel, called by setCommAudio after a successful init.
	 */
	private CxnetParser getGetDataCPAudio() {
		CxnetParser retPkg = new CxnetParser();
		try {
			retPkg = getBlankCxnet();
			retPkg.setActionID(299);
			mConnAudio.setCxnetGetData(retPkg);
		} catch (Exception e) {
			retPkg = null;
		}
		
		return retPkg;
	}

	public boolean sendGifBuf(byte[] buf, String fileName) {
	
		return true;
	}
	
	/**
	 * An applet always uses 121. Otherwise the name is matched ignoring case and unknown names
	 * also give 121, while a null name outside an applet throws. getBlankCxnet reads mServiceId,
	 * so this must come before packages are built.
	 */
	@Override
	public void setClientAppName(String appname)
	{
		if (mIsApplet) {
			mServiceId = 121;
		} else if (appname.equalsIgnoreCase("spacecruiser")) {
			mServiceId = 121;
		} else if (appname.equalsIgnoreCase("siliconview")) {
			mServiceId = 110;
		} else if (appname.equalsIgnoreCase("gdsview")) {
			mServiceId = 111;
		} else if (appname.equalsIgnoreCase("dwgview")) {
			mServiceId = 112;
		} else {
			mServiceId = 121;
		}
	}
	
	public boolean addUser(String user) {
		return true;
	}

	/**
	 * Writes the address book on the main channel without waiting for a reply. It returns true
	 * only when the write succeeded. Logout, server end or a null argument returns false.
	 */
	@Override
	public boolean uploadAddressBook(String abstr) {
		boolean ret = false;
		
	    if (!mHasLogout && !mServerEnd && abstr != null)
	    {
		    CxnetParser retPkg = null;
		    
			try {
				// get a blank one, and make the package right
				retPkg = getBlankCxnet();
			} catch (Exception e) {
		   		Debug.println("UAB: Failed to build blank package ...");
				return ret;
			}
		    
			try {
				retPkg.setActionID(516);
				Properties data = new Properties();
				data.put("CX_UNAME", mUname);
				data.put("CX_CONTENT", abstr);
				retPkg.setData(data);

			    boolean bRet = mConn.CXNETWrite(retPkg);
				if (!bRet) {
					Debug.println("UAB: Failed to upload address book ...");
				} else {
					ret = true;
				}
			} catch (Exception e) {
			}
	    }
	    else {
	    	Debug.println("UAB: logout already or parameter is null");
	    }
	    
		return ret;
	}
	
	/**
	 * Sends a user query and returns the reply data under ACK, or a NAK entry. On HTTP the reply
	 * comes back directly. On sockets it writes and then checks mAddressQueryResult five times,
	 * 500 ms apart, about 2.5 s in all, for a 515 reply parked there by a concurrent
	 * sendCmd("refresh_wait") call.
	 */
	@Override
	public Properties searchUser(Properties query) {
		Properties ret = null;
		
		if(mHasLogout)
	    {
	    	Debug.println("Query: logout already or parameter is null");
	    	ret = new Properties();
	    	ret.put("NAK","CXC_ERROR_NULLMSG");
	    	return ret;
	    }	    
	    if (mServerEnd) {
	    	Debug.println("Query: logout already or parameter is null");
	    	ret = new Properties();
	    	ret.put("NAK","CXC_ERROR_NULLMSG");
	    	return ret;
	    }
	    
	    if (query != null)
	    {
		    CxnetParser retPkg = null;
		    
			try {
				// get a blank one, and make the package right
				retPkg = getBlankCxnet();
			} catch (Exception e) {
		   		Debug.println("Query: Failed to build blank package ..." + e);
				ret = new Properties();
				ret.put("NAK","Unexpected error happened");
				return ret;
			}
		    
			try {
				retPkg.setActionID(515);
				retPkg.setData(query);

			} catch (Exception e) {
		   		Debug.println("Query: Failed to set package ..." + e);
				ret = new Properties();
				ret.put("NAK","Unexpected error happened");
				return ret;
			}

		    boolean bRet = false;
		    
		    if (mConntype.equals(CONN_HTTP)){
		    	// process HTTP
				retPkg = mConn.CXNETRead(retPkg);
			} else if (mConntype.equals(CONN_DIRECT) || mConntype.equals(CONN_SOCKS)){
				// process Socket: the result arrives through sendCmd("refresh_wait")
				bRet = mConn.CXNETWrite(retPkg);
				if (bRet) {
					for (int i = 0; i < 5; i ++){
						try {
							Thread.sleep(500);
						} catch (Exception e){ }
						if (mAddressQueryResult != null){
							retPkg = mAddressQueryResult;
							mAddressQueryResult = null;
							break;
						}
					}
				} else {
					try {
						retPkg.setActionID(1);
						retPkg.setOptions(CXSError.WRITEERR);
					} catch (Exception et) { }
				}
			}
			
			if(retPkg == null) {
				Debug.println("Query: return parser is null");
				ret = new Properties();
				ret.put("NAK","CXC_ERROR_NULLMSG");
				return ret;
			}
			
			try {
				// A NAK without a positive error code leaves ret null, and the fallback below
				// turns it into CXC_ERROR_RETURN.
				if(retPkg.getActionID() == 1) {	// server NAK
					Debug.println("Query: actionID is set to ERROR");
					if(retPkg.getIntOptions() > 0) {
						ret = new Properties();
						ret.put("NAK",
							CXSError.getErrorString(retPkg.getIntOptions()));
					}
				} else {
					try {
						ret = new Properties();
						ret.put("ACK",retPkg.getStgData());
					} catch (Exception e) {
						Debug.println("Query: error in extracting data " + e);
					}
				}
			}
			catch(Exception e) {
				Debug.println("Query: error in extracting pkg " + e);
			}

		}
		else {
			Debug.println("Query: logout already or parameter is null");
			ret = new Properties();
			ret.put("NAK","CXC_ERROR_NULLMSG");
			return ret;
		}

		if (ret == null) {
			ret = new Properties();
			ret.put("NAK","CXC_ERROR_RETURN");
		}
		
		return ret;
	}

	/**
	 * Logs in for messaging. The credentials and environment are sent only as the string form of
	 * AESEncryption.doCipher's result under JABBA, with a JIBBA marker, in both data and options.
	 * A device is identified by mobileId when given, otherwise by both MAC values when both are
	 * present. On a 519 reply the session ids and media URLs are taken from the reply.
	 */
	public Properties loginIm(String uname, String pwd, int category, String mobileId,
			String mobileMac, String cameraMac) {
		Properties ret = new Properties();
		if(uname == null || pwd == null) {
			ret.put("NAK","CXC_ERROR_PROPERTY");
			return ret;
		}
		
		mUname = uname;
		mPassword = pwd;
		
		CxnetParser retPkg = null;
		// If getBlankCxnet throws, retPkg stays null and the first setActionID below throws, which
		// gives "Unexpected error occurs".
		try {
			retPkg = getBlankCxnet();
		} catch (Exception e) {
			// a missing package is reported below as an unexpected error
		}
		
		try {
			retPkg.setActionID(519);
			Properties data = new Properties();
			data.put("JIBBA", "1");
			String jabba = "";

			try {
				StringBuffer stringbuffer = new StringBuffer("CX_UNAME=");
				stringbuffer.append(mUname).append("\n");
				stringbuffer.append("CX_PASSWD").append("=");
				stringbuffer.append(mPassword).append("\n");
				stringbuffer.append("mode=0\n");
				stringbuffer.append("client_type=android\n");
				// If this first cipher throws, the data carries an empty JABBA value.
				jabba = String.valueOf(AESEncryption.doCipher(stringbuffer.toString()));
			} catch (Exception ee) {
			}
			data.put("JABBA", jabba);

			if (mobileId != null && mobileId.length() > 0) {
				data.put("dev-id", mobileId);
			} else if (mobileMac != null && mobileMac.length() > 0 && cameraMac != null && cameraMac.length() > 0) {
				data.put("dev-mac", mobileMac);
				data.put("devcam-id", cameraMac);
			}

			retPkg.setData(data);

			Properties options = new Properties();
			options.put("JIBBA", "1");
			StringBuffer stringbuffer = new StringBuffer("CX_UNAME=");
			stringbuffer.append(mUname).append("\n");
			stringbuffer.append("CX_PASSWD").append("=");
			stringbuffer.append(mPassword).append("\n");
			stringbuffer.append("os_name2").append("=");
			stringbuffer.append(CX_OS_NAME).append("\n");
			stringbuffer.append("os_arch").append("=");
			stringbuffer.append(CX_OS_ARCH).append("\n");
			stringbuffer.append("os_version").append("=");
			stringbuffer.append(CX_OS_VERSION).append("\n");
		    stringbuffer.append("current_version").append("=");
		    stringbuffer.append(mClientVersion).append("\n");
			jabba = String.valueOf(AESEncryption.doCipher(stringbuffer.toString()));
			options.put("JABBA", jabba);

			retPkg.setOptions(options);

		} catch (Exception e) {
			ret.put("NAK", "Unexpected error occurs");
			return ret;
		}
		
		if(mConntype.equals(CONN_HTTP)){
			retPkg = mConn.CXNETRead(retPkg);
		}
		else if(mConntype.equals(CONN_DIRECT) || mConntype.equals(CONN_SOCKS)) {
			boolean bRet = mConn.CXNETWrite(retPkg);
			if (!bRet) {
				try {
					retPkg.setActionID(1);
					retPkg.setOptions(CXSError.WRITEERR);
				} catch (InvalidContentException et) {
				}
			} else {
				retPkg = mConn.CXNETRead();
			}
			// On sockets a missing reply is replaced by a local WRITEERR NAK, so the checks below
			// never see null.
			if (retPkg == null) {
				try {
					retPkg = new CxnetParser();
					retPkg.setActionID(1);
					retPkg.setOptions(CXSError.WRITEERR);
				} catch (InvalidContentException et) {
				}
			}
		}
		
		try {
			if(retPkg.getActionID() == 1) {	// server NAK
				int errorid = retPkg.getIntOptions();
				Debug.println(" actionID is set to ERROR errorId = " + errorid);
				if(errorid > 0)
				{
					// The invalid-device error deliberately gives an empty NAK text rather than
					// its message.
					if (errorid == CXSError.INVLDDEVICE )
					{
						ret.put("NAK","");
					}
					else
					{
						ret.put("NAK", CXSError.getErrorString(errorid));
					}
				}
				else
					ret.put("NAK","CXC_ERROR_RETURN");
			}
			else if(retPkg.getActionID() == 519) {	// action id 519
				_cx_sid = retPkg.getStgFrom();
				_cx_mid = retPkg.getStgTo();
				// The reply data replaces ret only when present. The audio-host and video-host
				// lists then rebuild the media URLs, and a missing list leaves a URL as it was.
				if (retPkg.getDl() > 0) ret = retPkg.getPropData();
				Debug.println(ret.toString());
				constructAVServerURL(ret.getProperty("audio-host"),true);
				
				constructAVServerURL(ret.getProperty("video-host"),false);
			}
			else if(retPkg.getActionID() == 411){	// action id 411
				_cx_sid = retPkg.getStgFrom();
				_cx_mid = retPkg.getStgTo();
				_cx_version = ret.getProperty("CX_SERVER_VERSION","2.3");	// correct the version number
				// The reply text is returned under the NAK key.
				ret.put("NAK", retPkg.getStgData());
			}
		}
		catch(Exception e) {
			ret.put("NAK","Unexpected error occurs");
		}
		
		return ret;
	}
	
	// each line of server_list is "conntype,host,port[,sslport[,udpport]]"
	private void constructAVServerURL(String server_list, boolean audio) {
		// Picks the first line whose first field matches the transport, http or socket, and that
		// has at least three fields, then builds the URL with increment 0. A fifth field sets the
		// UDP port only when the channel's UDP flag is on and the transport is not HTTP; otherwise
		// -1 is stored. A non-numeric port throws to the caller. A null or empty list changes
		// nothing.
		boolean isSSL = _cx_security_id.equals(CXC_SECURITY_ID_SSL);
		boolean isHTTP = mConntype.equals(CONN_HTTP);
		String current_conntype;
		if (isHTTP) {
			current_conntype = "http";
		} else {
			current_conntype = "socket";
		}
		boolean valid_conntype = false;
		if (server_list != null && server_list.length() > 0) {
			StringTokenizer st = new StringTokenizer(server_list,"\n");
			String server_host = null;
			int server_port = -1;
			int ssl_server_port = -1;
			while (st.hasMoreTokens()) {
				String option = st.nextToken();
				StringTokenizer st2 = new StringTokenizer(option,",");
				if (st2.countTokens() >= 3) {
					String conntype = st2.nextToken();
					if (conntype.equals(current_conntype)) {
						server_host = st2.nextToken();
						server_port = Integer.parseInt(st2.nextToken());
						
						if (st2.hasMoreTokens()) {
							ssl_server_port = Integer.parseInt(st2.nextToken());
						}
						
						if (st2.hasMoreTokens()) {
							if (audio) {
								mUdpPortAudio = mIsUdpAudio ? (isHTTP ? -1 : Integer.parseInt(st2.nextToken())) : -1;
							} else{
								mUdpPortVideo = mIsUdpVideo ? (isHTTP ? -1 : Integer.parseInt(st2.nextToken())) : -1;
							}
						}
						
						valid_conntype = true;
						break;
					}
				}
			}
			if (valid_conntype) {
				if (!isHTTP && isSSL) {
					if (ssl_server_port != -1) {
						server_port = ssl_server_port;
					} else {
						server_port = 5101;
					}
				}
				if (audio) {
					mServerURLAudio = getServerURL(
					        server_host,
					        server_port,
					        0,
					        mFile,
					        "Audio");
				} else {
					mServerURLVideo = getServerURL(
					        server_host,
					        server_port,
					        0,
					        mFile,
					        "Video");
				}
			} else {
				// Without a matching line the main host is used, with mPort on HTTP or 4101/5101
				// on sockets plus the usual increment. Example: sockets without SSL give audio on
				// port 4102.
				if (audio) {
					if (isHTTP) {
						server_port = mPort;
					} else {
						if (isSSL) {
							server_port = 5101;
						} else {
							server_port = 4101;
						}
					}
					mServerURLAudio = getServerURL(
					        mHost,
					        server_port,
					        1,
					        mFile,
					        "Audio");
				} else {
					if (isHTTP) {
						server_port = mPort;
					} else {
						if (isSSL) {
							server_port = 5101;
						} else {
							server_port = 4101;
						}
					}
					mServerURLVideo = getServerURL(
					        mHost,
					        server_port,
					        2,
					        mFile,
					        "Video");
				}
			}
		}
	}
	
	/**
	 * With bSend false the channel is dropped without being closed.
	 */
	public void stopVideoConnection(boolean bSend) {
		try {
			if(mConnVideo != null && bSend) mConnVideo.CXNETClose();
			mConnVideo = null;			
		} catch (Exception e) { }
	}
	public void stopAudioConnection(boolean bSend) {
		try {
			if(mConnAudio != null && bSend) mConnAudio.CXNETClose();
			mConnAudio = null;			
		} catch (Exception e) { }
	}
	
	/**
	 * True only while a video channel exists. setCommVideo failures, logout and
	 * stopVideoConnection clear it.
	 */
	public boolean hasVideoConnection() {
		if(mConnVideo != null) {
			return true;
		}
		else {
			return false;
		}
	}
	public boolean hasAudioConnection() {
		if(mConnAudio != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Keep-alives are sent only on DIRECT connections. Type 1 targets the main channel under
	 * mSendCmdMutex, type 2 the audio channel and type 3 the video channel. Any other type or an
	 * absent channel sends nothing, and errors are swallowed.
	 */
	public void sendKeepSocketAlive(int type)
	{
		if (mHasLogout)
	    	return;
	    if (mServerEnd)
	    {
	    	return;
	    }
	    
	   	if (!mConntype.equals(CONN_DIRECT)) return;
	   	    
		try {
			// get a blank one, and make the package right
			CxnetParser cxnetP = getBlankCxnet();
			cxnetP.setActionID(526);
			
			if (type == 1 && mConn != null)
			{
				synchronized(mSendCmdMutex) {
					mConn.CXNETWrite(cxnetP);
				}
			}
			else if (type == 2 && mConnAudio != null) 
			{
				mConnAudio.CXNETWrite(cxnetP);
			}
			else if (type == 3 && mConnVideo != null)
			{
				mConnVideo.CXNETWrite(cxnetP);
			}
		
		} catch (Exception e) {
			
		}
	}
    
	// setting variables

	/* get agent id */
    private String _cx_aid;

    
	/* self client id */
	private String _cx_sid;
	
	/* opened meeting id */
	private String _cx_mid;
	
	/* cx server URL */
	private String _cx_url;
	
	/* cx client username */
	private String _cx_uname;
	
	/* cx client user id */
	private String _cx_uid;
	
	/* cx opened meeting subject */
	private String _cx_msubject;
	
	/* cx opened meeting host master id */
	private String _cx_hmid;
	
	/* cx client code base */
	private String _cx_codebase;
	
	/* cx client image path */
	private String _cx_imagepath;
		
	/* user list */
	private String _cx_userlist;
	
    /* user access control list */
    private String _user_acl;                   
    
    /* group access control list */
    private String _group_acl;                   
    
    /* recording flag */
    private String _record;
    
    /* security identifer */
    private String _cx_security_id;                   

	/* proxy authentication setting */
	private String _proxyAuth;
	
    /* user name */
    private String mUname;
    
    /* user password */
    private String mPassword;
    
    /* meeting subject */
    private String mSubject;
    
    /* user name at proxy server */
    private String mProxyUsername;
    
    /* user password at proxy server */
    private String mProxyPassword;
    
    /**
     * Path, host and port of the server URL, set by setComm or initClient and reused for every
     * media URL.
     */
    private String mFile;
    private String mHost;
    private int mPort;
    /**
     * UDP ports filled from the server lists in constructAVServerURL, -1 when not applicable.
     */
    private int mUdpPortAudio;
    private int mUdpPortVideo;

    /* value is built as pluto|mid|uname[:screenname]|uid| */
    private String _id;
    
    /* variable associated with cxc connection */
    private CXNETConnection mConn;						// for low level connection
    /**
     * The media channels stay null until setCommAudio or setCommVideo succeeds, and logout or the
     * stop methods clear them again.
     */
    private CXNETConnection mConnVideo;						// for low level connection
    private CXNETConnection mConnAudio;						// for low level connection
    /**
     * Media URLs from setComm, later replaced by server-supplied hosts in preSignIn,
     * setAudioIP/setVideoIP, initClient or loginIm.
     */
    private String mServerURLAudio;
    private String mServerURLVideo;
    
    private boolean mIsUdpAudio;
    private boolean mIsUdpVideo;
    
    /* client id */
    private String mClientid;
    
    private final String DEFAULT_PROXY_PORT = "8080";
    
    private String mProxyPort;
    
    private String mProxyHost;
    
    /**
     * The service id stamped by getBlankCxnet. setClientAppName may change it, and 121 is the
     * default.
     */
    private int mServiceId = 121;
    
    private CXC_CommandItem mBinary;
    
    private String mScreenName;			// used when user joins meeting
    
    /**
     * The converted join reply held by peerJoin and handed out once by the next refresh_wait.
     */
    private Vector<CXC_CommandItem> mJoinVec;
    private volatile boolean mIsSlow; 
    
    private long mDecrease;
    private long mTransRate;
    
    private boolean mIsHost;
    private String mPilotOpt;
    
    // application status setting
    private boolean mIsApplet;	// is applet
    /**
     * True while mConn is usable. setComm skips rebuilding while it is set.
     */
    private boolean mHasSetConn;	// has set connection
    /**
     * Set by a failed setComm on socket transports and consumed by handShake, hostSignin and
     * peerLogin.
     */
    private boolean mIsSocketTimedout;
    private boolean mIsWebStart;
    private boolean mIsVirtual;
    private boolean mIsVPStarter;

    /**
     * Set at the start of logout. The send and query methods then return at once.
     */
    private volatile boolean mHasLogout;		// state whether client has logouted from server
    /**
     * Set when a reply with action 310 is converted and cleared by setComm.
     */
    private boolean mServerEnd;		// state whether server ends communication with the client due to e.g. server closed
    
    /**
     * Sent as current_version in handShake, updateDownload and loginIm.
     */
    private String mClientVersion = "3.1";	// client version used in cxnet
    
    private Properties mAppMeetings;	// application-meetings properties
	
	// just some variables for tool class usage
	private int mSeriesNum;	// number series
    /**
     * Tag chosen in the constructor from the system name and architecture.
     */
    private String mOSType; 	// os_name, e.g. mswin
    /**
     * Starts as HTTP and may be replaced only by the constructor.
     */
    private String mConntype = CONN_HTTP;	// type of the connection

    /**
     * Server version reported by getServerVersion. preSignIn, handShake, initClient and loginIm
     * overwrite it.
     */
    private String _cx_version = "2.0";
	private CxnetParser mGetDataCP;
	private boolean mMustUpdate;
	private String mReadRate;
	/**
	 * When true, getBlankCxnet marks packages version 1 and sign-ins keep the existing server id.
	 */
	private boolean mTryOldVersion;
	/**
	 * Server id stamped into packages, "**" while null.
	 */
	private String mServerID;
	private String mPowerWord;
	private boolean mTimeoutHandle;

	/**
	 * These saved copies are only cleared, by setComm.
	 */
	private String _cx_sid_org;
	private String _cx_mid_org;
	private Properties mRetPropOrg;
	private CXNETConnection mConnOrg;
	/**
	 * Handoff slot written by sendCmd("refresh_wait") and read and cleared by searchUser. volatile
	 * makes the write visible to the polling thread.
	 */
	private volatile CxnetParser mAddressQueryResult;
	/**
	 * Lock shared by sendCmd's default branch and the type 1 keep-alive write on mConn.
	 */
	private Object mSendCmdMutex = new Object();
}
