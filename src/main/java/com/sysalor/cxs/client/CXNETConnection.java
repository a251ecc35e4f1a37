/*
 * Client connection that carries CxnetParser messages to a server over one of three transports
 * chosen by the constructor: a direct socket, a SOCKS v5 proxy, or HTTP requests to a servlet URL
 * through an optional HTTP proxy. Constructors fix _connectType, then the matching set...Auth
 * method and CXNETConnect prepare that transport, and the write, read and multi-read methods
 * branch on _connectType. HTTP traffic uses seven per-action URLs numbered 0 to 6, and the same
 * numbers index _strMethod, _httpInsReuse and the counters. Multi-reads keep one response stream
 * open in mReusedHttpIns between calls. Direct reads and writes reconnect and retry according to
 * settings loaded lazily from a properties file in the user's home directory.
 */
package com.sysalor.cxs.client;

import com.sysalor.cxs.util.AuthNotSetException;
import com.sysalor.cxs.util.CXSError;
import com.sysalor.cxs.util.ConResetByPeerException;
import com.sysalor.cxs.util.CxnetParser;
import com.sysalor.cxs.util.Debug;
import com.sysalor.cxs.util.NoConnectException;
import com.sysalor.cxs.util.NotAllowedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.Random;

public class CXNETConnection{ 
	
// options for HTTP tunneling
	final private static String PROPERTYFILE = ".creox2";
	/**
	 * Pause between attempts in connectAttempt and httpWriteReadTimed; every caller passes
	 * DEFAULT_MAX_ATTEMPT_TIME, which is 1, so each loop makes a single attempt and never reaches
	 * the pause.
	 */
	final private static int DEFAULT_INTERVAL_SLEEPTIME = 1000;
	final private static int DEFAULT_MAX_ATTEMPT_TIME = 1;
	/**
	 * Reflection cache for the IAIK setSSLContext method, shared by all instances and filled on
	 * first use in connPrepare.
	 */
	private static Method mSetContext = null;
	private static Class classHttps = null;
	private static Class classSSLContext = null;
	private static Class[] setContextParamTypes = new Class[1];
	private static Object[] setContextArgs = new Object[1];
	
	 /**
	  * Millisecond limits: RCV applies to multi-read actions 5 and 6, SEND to every other timed
	  * HTTP action, and NONSSL and SSL to the connect attempts in CXNETConnect.
	  */
	 private static int RCV_DEFAULT_INTERRUPT_TIMEOUT = 15000;
	 private static int SEND_DEFAULT_INTERRUPT_TIMEOUT = 5000;
	 private static int NONSSL_DEFAULT_INTERRUPT_TIMEOUT = 15000;
	 private static int SSL_DEFAULT_INTERRUPT_TIMEOUT = 7000;
	 private static int AUTH_DEFAULT_INTERRUPT_TIMEOUT = 5000;
	 /**
	  * Strings because setTimeoutHandle stores them as the JVM-wide sun.net.client default read
	  * and connect timeouts.
	  */
	 private static String SYS_READ_TIMEOUT = "15000";
	 private static String SYS_CONNECT_TIMEOUT = "10000";

	 
// general parameters for connection
private Properties m_properties = null;
/**
 * Compared by string in every public method; a value other than the three makes CXNETConnect do
 * nothing and CXNETWrite return false.
 */
protected String _connectType = "NULL"; // DIRECT/SOCKS/HTTP
protected boolean _isConnected = false; // true, established connection
protected String _authType = "NULL"; // (socks proxy) NO_AUTH/PLAIN_AUTH/GSS_AUTH
			// (http proxy) NULL/BASIC/DIGEST
protected boolean _isAuthSet = false; // true, successfully setup SOCKS/HTTP authentication
protected boolean _isAuth = false; // true, successfully set up CoX authentication
// for DIRECT connection
private InetAddress _directDstInet = null;
private String _directDstHost = null;
private int _directDstPort;
private Socket _dconn = null; // direct socket connection
private DataInputStream _dsin = null; // input stream of _dconn
private DataOutputStream _dsout = null; // output stream of _dconn
// parameters for HTTP tunneling
private int[] _countAction = new int[7]; // total attempts on each action
private int[] _countTimeout = new int[7]; // total timeout occurs on each action

/**
 * One URL per HTTP action, built from _strURL by the HTTP constructor and null for the other
 * transports.
 */
private URL[] _dstURL;
private URLConnection mURLConn4MultiWrite;
private CxnetParser mCxnetGetData;
private boolean isDirectSSL = false;

private String[] _strURL;
private String _dstURLString = null;

private final int NOT_REUSE = 0;
private final int REUSE_INIT = 1;
private final int REUSE_ON = 2;
/**
 * NOT_REUSE opens and closes a connection per call; REUSE_INIT (action 5) sends a request and
 * keeps the response stream in mReusedHttpIns; REUSE_ON (action 6) sends nothing and reads the
 * next message from that kept stream.
 */
private final int[] _httpInsReuse = {NOT_REUSE,NOT_REUSE,NOT_REUSE,NOT_REUSE,NOT_REUSE,REUSE_INIT,REUSE_ON};
private final String[] _strMethod = {"Write","WriteBin","Read","WriteVideo","WriteAudio","MutiReadInit","MultiReadOn"};
/**
 * Response stream kept by the last successful multi-read init; null means the next CXNETMultiRead
 * sends a new init request.
 */
private DataInputStream mReusedHttpIns;
/**
 * Session cookie, taken once from the first Set-Cookie header seen and then sent with every
 * request by connPrepare.
 */
private String _cookie = null;
private boolean _isHttpEncrypt = false;

private String _basicAuthString = null;
private String _basicAuth = null;

private Object _sslContext;
//	 for SOCKS proxy
private SOCKSv5Connection _sconn = null; // SOCKS proxy connection
private DataInputStream _ssin = null; // input stream of _sconn
private DataOutputStream _ssout = null; // output stream of _sconn
private String _socksEncryptType = "NULL";

private boolean _isApplet = false;
private String _dstURL4Read;
private boolean _isTimeoutHandle = false;
private boolean mPrintable = false;
private Random _cx_rnums = new Random(System.currentTimeMillis());
/**
 * Reconnect delay in ms and the maximum number of tries for direct reads and writes, from
 * direct.reconninterval and direct.reconntimes.
 */
private long mTryDelt;
private int mTryTimes;

/**
 * Set by CXNETClose so the direct read and write retry loops stop instead of reconnecting a socket
 * that was closed on purpose.
 */
private boolean mIsClosed = false;
private boolean mIsFirst = true;

private DataOutputStream mReusedHttpOuts = null;
private DataOutputStream mReusedHttpOutsBin = null;

public CXNETConnection(String dstURL) throws MalformedURLException
 {
	 if(dstURL.indexOf("https") != -1){
		 StringBuffer tmp = new StringBuffer("http");
		 tmp.append(dstURL.substring(5));
		 dstURL = tmp.toString();
		 isDirectSSL = true;
	 }
	 URL url = new URL(dstURL);
	 _directDstHost = url.getHost();
	 _directDstPort = url.getPort();
	 _connectType = "DIRECT";
	 
	 mIsClosed = false;
	 // With no settings file the defaults give 1000 ms between tries and 5 tries; a non-numeric
	 // value makes parsing throw NumberFormatException out of the constructor.
	 mTryDelt = Long.parseLong(getTrySettings("direct.reconninterval", "1000"));
	 mTryTimes = Integer.parseInt(getTrySettings("direct.reconntimes", "5"));

 }

/**
 * SOCKS constructor: only NO_AUTH, PLAIN_AUTH and GSS_AUTH are accepted, and the SOCKSv5Connection
 * built here is opened later by CXNETConnect.
 */
public CXNETConnection(String socksProxyHost,
 int socksProxyPort,
 String socksDstHost,
 int socksDstPort,
 String authType)
 throws NotAllowedException {
		 if(!authType.equals("NO_AUTH") && !authType.equals("PLAIN_AUTH") && !authType.equals("GSS_AUTH")){
			 throw new NotAllowedException("CXNETConnection: Error - invalid SOCKS proxy authentication mechanism....");
		 } else {
			 _sconn = new SOCKSv5Connection(socksProxyHost,socksProxyPort,socksDstHost,socksDstPort);
			 _authType = authType;
			 _connectType = "SOCKS";
		 }
 }

/**
 * HTTP constructor. SSL setup runs before authType is checked, so an invalid authType throws only
 * after the SSL handler property may already be set.
 */
public CXNETConnection(String httpProxyHost,
		String httpProxyPort,
		String dstURL,
		String authType,
        boolean isApplet,
        boolean isWebStart)
        throws NotAllowedException, MalformedURLException{

_isApplet = isApplet;

//		imports 3rd party library to support HTTPS connections
 if(_isApplet == false){
	 if(dstURL.indexOf("https")!=-1){
		 // Web Start runs CXSJsse; otherwise the IAIK handler package is registered and an
		 // SSLClientContext is created by reflection, and a non-null _sslContext later makes
		 // connPrepare set that context on each connection.
		 if(isWebStart){
			 new CXSJsse().run();
		 }else{
			 try{
				 System.getProperties().put("java.protocol.handler.pkgs", "iaik.protocol");
				 _sslContext = Class.forName("iaik.security.ssl.SSLClientContext").newInstance();
		 }catch (Exception e){
			 throw new NotAllowedException("Cannot load SSLContext module");
		 }
	 }
	}
}
 
 if(authType.equals("NULL") || 
authType.equals("BASIC") || authType.equals("DIGEST")){
 try{
	 // initialize communication pointers
	  _dstURLString = dstURL;
	 // The query selects the servlet action: ?W for Write, ?WB for binary, video and audio writes,
	 // ?R for reads. Each entry is also the per-action lock, and because run-time concatenation
	 // creates distinct String objects, actions 5 and 6 get separate locks despite equal text.
	 _strURL = new String[7];
	 _strURL[0] = dstURL + "?W" + "_NOCACHE" + "&1";
	 _strURL[1] = dstURL + "?WB"+ "_NOCACHE" + "&2";
	 _strURL[2] = dstURL + "?R" + "_NOCACHE" + "&3";
	 _strURL[3] = dstURL + "?WB"+ "_NOCACHE" + "&4";
	 _strURL[4] = dstURL + "?WB"+ "_NOCACHE" + "&5";
	 _strURL[5] = dstURL + "?R" + "_NOCACHE" + "&6";
	 _strURL[6] = dstURL + "?R" + "_NOCACHE" + "&6";
	 _dstURL = new URL[7];
	 for(int i=0;i<7;i++){
			 _dstURL[i] = new URL(_strURL[i]);
		 }

//		 set HTTP proxy here
		 if(_isApplet == false){
			 // Proxy settings are JVM-wide system properties and so affect every URLConnection in
			 // the process. Outside Web Start all earlier proxy entries are removed first, so a
			 // null host or port means no proxy, and only the https or http pair is set, according
			 // to dstURL.
			 Properties prop = System.getProperties();
			 if(!isWebStart){
			 prop.remove("proxySet");
			 prop.remove("http.proxyHost");
			 prop.remove("http.proxyPort");
			 prop.remove("https.proxyHost");
			 prop.remove("https.proxyPort");
			 	prop.remove("proxyHost");
			 	prop.remove("proxyPort");
			 	prop.remove("https.proxyUser");
			 	prop.remove("https.proxyPassword");
			 if(httpProxyHost != null && httpProxyPort != null){
			 prop.put("proxySet","true");
				 if(dstURL.indexOf("https") != -1){
					 prop.put("https.proxyHost",httpProxyHost);
					 prop.put("https.proxyPort",httpProxyPort);
				 }
				 else{
					 prop.put("http.proxyHost",httpProxyHost);
					 prop.put("http.proxyPort",httpProxyPort);
				 }
			}else{
			 prop.put("proxySet","false");
			}
		 }
			System.setProperties(prop);
		 }
	 _authType = authType;
	 _connectType = "HTTP";
 }catch(MalformedURLException e){
	 throw e;
 }
 }
 else{
	 throw new NotAllowedException("CXNETConnection: Error - invalid HTTP proxy authentication mechanism....");
 }
}

/**
 * Adopts an already connected socket as a DIRECT connection; buffered streams are wrapped around
 * it and it is marked connected without CXNETConnect.
 */
public CXNETConnection(Socket vsocket) throws Exception{
	_connectType = "DIRECT";
	 
	mIsClosed = false;
	mTryDelt = Long.parseLong(getTrySettings("direct.reconninterval", "1000"));
	mTryTimes = Integer.parseInt(getTrySettings("direct.reconntimes", "5"));

_dconn = vsocket;
try{
 _dsin = new DataInputStream(new BufferedInputStream
(_dconn.getInputStream()));
 _dsout = new DataOutputStream(new BufferedOutputStream
(_dconn.getOutputStream()));
}catch(Exception e){
	throw e;
}
_isConnected = true;
}

public CXNETConnection(String httpProxyHost, 
String httpProxyPort, 
String dstURL, 
String authType, 
boolean isApplet) 
throws NotAllowedException, MalformedURLException{
	 this(httpProxyHost,httpProxyPort,dstURL,authType,isApplet,false);
}

/**
 * "NULL" is the HTTP no-auth case and only marks auth as set; "NO_AUTH" is the SOCKS case and is
 * passed to SOCKSv5Connection; any other type throws.
 */
public void setNullAuth() throws AuthNotSetException{
	if (_authType.equals("NULL")){
		_isAuthSet = true;
	}else if(_authType.equals("NO_AUTH")){
		_sconn.setAuth();
	}else{
		 throw new AuthNotSetException("CXNETConnection: Error - NULL or NO_AUTH authentication setting mismatched....");
	 }
}
/**
 * Only an HTTP instance can hold "BASIC", so _dstURLString is set here. The header value is "Basic
 * " plus Base64 of "user:password" in the platform charset; for example, user "u" and password "p"
 * give "Basic dTpw".
 */
public void setBasicAuth(String basicUserId, String basicPasswd) throws AuthNotSetException, Exception{

if (!_authType.equals("BASIC")){
 throw new AuthNotSetException("CXNETConnection: Error - BASIC authentication setting mismatched....");
}else{
 _basicAuthString = basicUserId + ":" + basicPasswd;
 // Base64 encoder is loaded by reflection
 try{
	 Class classBase64 = Class.forName("sun.misc.BASE64Encoder");
	 Object base64Encoder = classBase64.newInstance();
	 Class[] classBytes = {byte[].class};
	 Method m = classBase64.getMethod("encode",classBytes);
	 byte[] input =_basicAuthString.getBytes();
	 Object[] args = {input};
	 String encodestr = (String)m.invoke(base64Encoder,args);
	 _basicAuth = "Basic " + encodestr;
 }catch(Exception e){
	 throw e;
 }
 _isAuthSet = true;

// For HTTPS targets the credentials also become JVM-wide https.proxyUser and https.proxyPassword
// properties.
if(_dstURLString.indexOf("https") != -1){
Properties prop = System.getProperties();
prop.put("https.proxyUser",basicUserId);
prop.put("https.proxyPassword",basicPasswd);
System.setProperties(prop);
}
}
}
/**
 * Only marks auth as set; connPrepare adds no header for DIGEST.
 */
public void setDigestAuth() throws AuthNotSetException{

if (!_authType.equals("DIGEST")){
 throw new AuthNotSetException("CXNETConnection: Error - DIGEST authentication setting mismatched....");
}else{
 _isAuthSet = true;
}
;
}
/**
 * Credentials go to SOCKSv5Connection, which uses them when CXNETConnect opens the proxy.
 */
public void setPlainAuth(String plainUserId, String plainPasswd) throws AuthNotSetException{
if (!_authType.equals("PLAIN_AUTH")){
throw new AuthNotSetException("CXNETConnection: Error - PLAIN authentication setting mismatched....");
}else{
	_sconn.setAuth(plainUserId, plainPasswd);
}
}
/**
 * Only checks the type; nothing is configured for GSS.
 */
public void setGssAuth() throws AuthNotSetException{
if (!_authType.equals("GSS_AUTH")){
throw new AuthNotSetException("CXNETConnection: Error - GSS-API authentication setting mismatched....");
}else{
}
}

/**
 * True routes HTTP calls through httpWriteReadTimed. False with debugging off sets JVM-wide URL
 * connect and read defaults of 10000 and 15000 ms, so calling setPrintable(true) first suppresses
 * those properties.
 */
public void setTimeoutHandle(boolean isTimeoutHandle){
	 _isTimeoutHandle = isTimeoutHandle;
	 if(!_isTimeoutHandle && !mPrintable){
		 Properties prop = System.getProperties();
		 prop.put("sun.net.client.defaultConnectTimeout", SYS_CONNECT_TIMEOUT);
		 prop.put("sun.net.client.defaultReadTimeout", SYS_READ_TIMEOUT);
		 System.setProperties(prop);

	}
 }


public void CXNETConnect() throws AuthNotSetException, Exception
{
	CXNETConnect(false);
}
/**
 * DIRECT opens the socket through connectAttempt. HTTP only probes the base URL when checkValid is
 * true and this is not an applet. SOCKS opens the proxy and takes its streams.
 */
public void CXNETConnect(boolean checkValid) throws AuthNotSetException, Exception
{
 // Only the HTTP-proxy constructor assigns _sslContext, so a direct connection always takes the
 // first branch, with 15000 ms.
 if (_connectType.equals("DIRECT")){
//	 attempt to establish socket connection
	 if(_sslContext == null)
		 connectAttempt(DEFAULT_MAX_ATTEMPT_TIME, NONSSL_DEFAULT_INTERRUPT_TIMEOUT, DEFAULT_INTERVAL_SLEEPTIME);
	 else connectAttempt(DEFAULT_MAX_ATTEMPT_TIME, SSL_DEFAULT_INTERRUPT_TIMEOUT, DEFAULT_INTERVAL_SLEEPTIME);
 }else if(_connectType.equals("HTTP")){
//actual connect attempt here
	 _isAuthSet = false;
	 // The probe gets 15000 ms when the URL contains "https" and 7000 ms otherwise.
	 if(_isApplet == false && checkValid ==true){
		 if(_dstURLString.indexOf("https") != -1)
			 connectAttempt(DEFAULT_MAX_ATTEMPT_TIME, NONSSL_DEFAULT_INTERRUPT_TIMEOUT, DEFAULT_INTERVAL_SLEEPTIME);
		 else connectAttempt(DEFAULT_MAX_ATTEMPT_TIME, SSL_DEFAULT_INTERRUPT_TIMEOUT, DEFAULT_INTERVAL_SLEEPTIME);
	 }
	 // Forgets any kept multi-read stream, so the next CXNETMultiRead sends a fresh init request
	 // as action 5.
	 mReusedHttpIns = null;

 }else if (_connectType.equals("SOCKS")){
 try{
	 _sconn.SOCKSv5Connect();
	 _ssin = _sconn.getDataInputStream();
	 _ssout = _sconn.getDataOutputStream();
	 _isConnected = true;
 }catch(Exception e){
	 throw e;
 }
 }

}

/**
 * For DIRECT, mIsClosed is set before the streams close, so a read or write retry loop failing on
 * the closed socket ends instead of reconnecting. HTTP closes only the kept multi-read stream,
 * because per-action streams are closed after each call. If SOCKSv5Close throws, _isConnected
 * stays true.
 */
public void CXNETClose() throws NoConnectException
{
 if (_connectType.equals("DIRECT")){
	try{
		mIsClosed = true;
		 if(_dsin != null) _dsin.close();
		 if(_dsout != null) _dsout.close();
		 if(_dconn != null) _dconn.close();
		 _dconn = null;
		 _isConnected = false;
		 }catch(IOException e){}
 }else if (_connectType.equals("HTTP")){
  _isConnected = false;
	 if(mReusedHttpIns != null){
		 try{
			 mReusedHttpIns.close();
			 mReusedHttpIns = null;
		 }catch(Exception e){}
	 }
 }else if (_connectType.equals("SOCKS")){
	 try{
		 _sconn.SOCKSv5Close();
		 _isConnected = false;
	 }catch(Exception e){}
 }
}


/**
 * HTTP Read action 2: cxnetMsg is sent and a new parser filled from the response is returned, or
 * null on failure.
 */
public CxnetParser CXNETRead(CxnetParser cxnetMsg){
	return _isTimeoutHandle? httpWriteReadTimed(cxnetMsg, new CxnetParser(), 2) :
	httpWriteRead(cxnetMsg, new CxnetParser(), 2);
}
/**
 * The public write variants differ only in the action index, which picks the servlet URL, lock and
 * log name.
 */
public boolean CXNETWrite(CxnetParser cxnetMsg){
	return CXNETWrite(cxnetMsg,0);
}

public boolean CXNETWriteBin(CxnetParser cxnetMsg){
	return CXNETWrite(cxnetMsg,1);
}
public boolean CXNETWriteVideo(CxnetParser cxnetMsg){
	return CXNETWrite(cxnetMsg,3);
}
public boolean CXNETWriteAudio(CxnetParser cxnetMsg){
	return CXNETWrite(cxnetMsg,4);
}
/**
 * setCxnetGetData must be called first, because each call clones that message and a null field
 * throws NullPointerException. Without a kept stream, action 5 sends the clone and keeps the
 * response stream. With one, action 6 just reads the next message from it. Any failure drops the
 * kept stream, so the next call starts over.
 */
public CxnetParser CXNETMultiRead(CxnetParser tcp){

	 return (mReusedHttpIns == null)?
	 	_isTimeoutHandle?
		 httpWriteReadTimed((CxnetParser)mCxnetGetData.clone(), tcp, 5):
		 httpWriteRead((CxnetParser)mCxnetGetData.clone(), tcp, 5) :
		_isTimeoutHandle?
		httpWriteReadTimed((CxnetParser)mCxnetGetData.clone(), tcp, 6):
		httpWriteRead((CxnetParser)mCxnetGetData.clone(), tcp, 6);
	 
}

/**
 * Closing here makes the next CXNETMultiRead send a new init request.
 */
public void CXNETMultiReadClose(){
	try{
		if(mReusedHttpIns != null) mReusedHttpIns.close();
	}catch(Exception e){}
	mReusedHttpIns = null;
	_isConnected = false;
	
}

/**
 * Reads the next message from the direct or SOCKS stream into a new parser; for HTTP that new
 * parser comes back unread.
 */
public CxnetParser CXNETRead(){

return CXNETReadSocket(new CxnetParser());
}


private String getTrySettings(String key, String def) {
    return getProperties().getProperty(key, def);
}

/**
 * Loads the file once; a missing file is ignored silently and other I/O errors are printed. The
 * result is cached even when empty, so defaults then apply and the file is never reread.
 */
protected Properties getProperties() {
    if (m_properties == null) {
        m_properties = new Properties();
        try {
            File f = new File(
                System.getProperty("user.home"),
                PROPERTYFILE);
            try (FileInputStream fis = new FileInputStream(f)) {
                m_properties.load(fis);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            System.err.println(e);
        } catch (Exception e) {
        }
    }
    return m_properties;
}

/**
 * A read is retried only after a ConResetByPeerException while the connection is still open. Each
 * retry closes the streams, sleeps mTryDelt ms, reconnects and reads again, up to mTryTimes times;
 * when the last try fails too, null is returned. Any other exception returns null. For HTTP
 * nothing is read and the argument is returned unchanged.
 */
public CxnetParser CXNETReadSocket(CxnetParser cxnetMsg) {
	 if (_connectType.equals("DIRECT")){
		 for(int i=0;i<mTryTimes;i++){
			 try{
			 	cxnetMsg.Read(_dsin);
				 break;
			 }catch(ConResetByPeerException e){
				 if(!mIsClosed){
					 if(mPrintable) Debug.println("CXNETRead: "+e+",try "+(1+i));
					 try{
						 _dsin.close();
						 _dsout.close();
						 _dconn.close();
						 // Failures while closing, sleeping or reconnecting are swallowed, so the
						 // loop simply moves on to its next read try.
						 Thread.sleep(mTryDelt);
				 	 	 CXNETConnect();
					 }catch(Exception e1){}
					 if(i==mTryTimes-1) cxnetMsg = null;
			 	 }else{
					 cxnetMsg = null;
					 break;
				 }
			 }catch(Exception e){
				 if(mPrintable) Debug.println("CXNETRead: "+e+",return null");
				 cxnetMsg = null;
				 break;
		 	}
		 }
 	}else if(_connectType.equals("SOCKS")){
 	 try{
		 cxnetMsg.Read(_ssin);
 	 } catch(Exception e){
		 if(mPrintable) Debug.println("CXNETRead: "+e+",return null");
		 cxnetMsg = null;
 	 }
	}
	 return cxnetMsg;
}



public boolean isConnected()
{
 return _isConnected;
}
public String getConnectType()
{
 return _connectType;
}

public void setCxnetGetData(CxnetParser cp){
	 mCxnetGetData = cp;
}

public Socket getDirectSocket(){
	 return _dconn;
}

public void setPrintable(boolean print){
	mPrintable = print;
}
/**
 * @param cxnetMsg
 * @param index 0=Write,1=WriteBin,3=WriteVideo,4=WriteAudio
 */

private boolean CXNETWrite(CxnetParser cxnetMsg,int index)
{
 // For HTTP the same parser is sent and then filled from the reply, so afterwards cxnetMsg holds
 // the server's answer; action ID 1 marks a server-side error whose code is read from
 // getIntOptions of that reply.
 boolean ret = true;
if (_connectType.equals("HTTP")){
 CxnetParser tmpcp;
 if(_isTimeoutHandle){
	 tmpcp = httpWriteReadTimed(cxnetMsg, cxnetMsg, index);
 }else{
	 // The untimed path takes the per-action lock here, and the timed path takes it inside
	 // httpWriteReadTimed, so calls for one action are serialized either way.
	 synchronized(_strURL[index]){
		 tmpcp = httpWriteRead(cxnetMsg, cxnetMsg, index);
	 }
 }
	if(tmpcp == null){
		 ret = false;
		}
	else {
		try{
			if(tmpcp.getActionID()==1){
			 ret = false;
			if(mPrintable) Debug.println(_strMethod[index]+": get error actionid from server");
			int errorid = cxnetMsg.getIntOptions();
			if(errorid != 0)
			if(mPrintable) Debug.println(_strMethod[index]+": "+CXSError.getErrorString(errorid));
			}
	 }catch(Exception e){
		 if(mPrintable) Debug.println(_strMethod[index]+": unknown error when extract actionid/errorid, "+e);
	 }
	}
 }else if(_connectType.equals("DIRECT")){
		 // An IOException closes the streams, waits and reconnects before the next of at most
		 // mTryTimes attempts; false is returned when none succeeds or the connection was closed.
		 // Other exceptions return false at once.
		 for(int i=0;i<mTryTimes;i++){
		 try{
			 // Locking the output stream keeps the bytes of two concurrent direct writes from
			 // interleaving.
			 synchronized(_dsout){
			 cxnetMsg.Write(_dsout);
			 }
			 ret = true;
		 	 break;
		 }catch(IOException e)
			 {
			 ret = false;
			 if(!mIsClosed){
				 if(mPrintable) Debug.println("DWrite error - "+e.getMessage()+" try "+(1+i));
				 try{
					 _dsin.close();
					 _dsout.close();
					 _dconn.close();
				 	 Thread.sleep(mTryDelt);
				 	 CXNETConnect();
				 }catch(Exception e1){}
			 }else break;
		 }catch(Exception e){
			 if(mPrintable) Debug.println("DWrite: Error - "+e.getMessage()+", return false");
			 ret = false;
			 break;
 			}
		}
 }else if(_connectType.equals("SOCKS")){
		 // SOCKS writes are tried once, without reconnecting.
		 try{
		 	cxnetMsg.Write(_ssout);
		 }catch(Exception e){
			 if(mPrintable) Debug.println("DWrite: Error - "+e.getMessage()+", return false");
			 ret = false;
 			}
	}
 else {if(mPrintable) Debug.println("CXNETWrite: Error - unknown connection type, return false");ret = false;}
	return ret;
}

/**
 * Sends outCp and fills inCp from the response, returning inCp or null on any failure, which is
 * only logged. Streams for reused actions are handed to or taken from mReusedHttpIns instead of
 * being closed.
 */
private CxnetParser httpWriteRead(CxnetParser outCp, CxnetParser inCp, int index){

CxnetParser retCp = null;
DataOutputStream urlOuts = null;
DataInputStream hsin = null;
URLConnection urlConn = null;

try{
if(_httpInsReuse[index] == REUSE_ON){// keep reading from the reused stream
hsin = mReusedHttpIns;
}else{
 // Each non-reused call opens a new connection; the request body is written and its stream closed
 // before the response stream is requested.
 urlConn = connPrepare(_dstURL[index]);
 urlOuts = new DataOutputStream(urlConn.getOutputStream());
outCp.Write(urlOuts);
urlOuts.close();
urlOuts = null;
// DRead part - for actual reading from servlet
// constructs input stream
 	hsin = new DataInputStream(urlConn.getInputStream());
}
try{
 inCp.Read(hsin);
// _isHttpEncrypt is disabled currently
	if(_isApplet == false && _cookie == null && urlConn != null){
		String setCookie = urlConn.getHeaderField("Set-Cookie");
		if(setCookie != null){
			// Only the name=value part before the first ';' is kept, so "SID=abc; Path=/" becomes
			// "SID=abc"; a header without ';' is kept whole.
			int end = setCookie.indexOf(";");
			_cookie = end >= 0 ? setCookie.substring(0, end) : setCookie;
		}
 	 }
 	// A successful init response becomes the kept stream, closing any earlier one, and it stays
 	// open because the final close is limited to NOT_REUSE actions.
 	if(_httpInsReuse[index] == REUSE_INIT){
// 		closing previous connections to reduce memory leak
		if(mReusedHttpIns != null){ try{mReusedHttpIns.close();}catch(Exception e){}}
		mReusedHttpIns = hsin;
	}
 	 retCp = inCp;

 }catch(Exception e){
	 if(mPrintable) Debug.println(_strMethod[index]+": warning"+e+", ignored");
//	 drop the reused stream after a failed read
	 if(mReusedHttpIns != null){
		 try{mReusedHttpIns.close();}
		 catch(Exception e1){}
	 	 finally{
			 mReusedHttpIns = null;
		 }
	 }
 }
 }catch(Exception e){
	 if(mPrintable) Debug.println("httpWriteRead()-"+_strMethod[index]+": " +e);
	 // A failure while opening, writing or starting the response also forgets the kept stream,
	 // here by dropping the reference.
	 mReusedHttpIns = null;
 }
 
if(urlOuts != null) { try{urlOuts.close();}catch(Exception e){}}
// After a failed multi-read, any kept stream still present is closed, so the next multi-read sends
// an init request.
if(retCp == null &&
	(_httpInsReuse[index] == REUSE_INIT || _httpInsReuse[index] == REUSE_ON)){
	if(mReusedHttpIns != null){
		try{mReusedHttpIns.close();}catch(Exception e){}
		mReusedHttpIns = null;
	}
}
try{
if(hsin != null && _httpInsReuse[index] == NOT_REUSE){
 hsin.close();
}
}catch(Exception e){}
return retCp;

}


private CxnetParser httpWriteReadTimed(CxnetParser outCp, CxnetParser inCp, int index){
	CxnetParser retCp = null;
	 // The per-action lock is held for the whole timed call, including the wait, so other calls of
	 // the same action block until this one returns.
	 synchronized(_strURL[index]){
	_countAction[index]++;
	final int maxAttemptTime = DEFAULT_MAX_ATTEMPT_TIME;
	int timeout = SEND_DEFAULT_INTERRUPT_TIMEOUT;
	if(index == 5 || index == 6) timeout = RCV_DEFAULT_INTERRUPT_TIMEOUT;
	final int sleepTime = DEFAULT_INTERVAL_SLEEPTIME;
	int attemptTime = 0;
	boolean success = false;
	InterruptedException timeoutEx = null;
	try{
		// Large messages get triple time; for example, a write with getDl() over 40000 waits 15000
		// ms instead of 5000.
		if(outCp.getDl()>40000) timeout *=3;
	}catch(Exception e){}
	while (!success && attemptTime < maxAttemptTime) {
			 attemptTime++;
       	try {
		 TimedWriteRead twr = new TimedWriteRead(outCp, inCp, index);
		 // The result is cast to CxnetParser, the type execute gets from httpWriteRead; an
		 // InterruptedException from start is treated as the timeout case, leaving retCp null.
		 retCp = (CxnetParser) twr.start(timeout);
		 success = true;
		}catch(InterruptedException ie){
			if(attemptTime<maxAttemptTime){
				try{
				Thread.sleep(sleepTime);}
				catch(Exception e){}
			}else timeoutEx = ie;
 		}catch(Exception e){
			if(mPrintable) Debug.println(_strMethod[index]+": "+e);
	 		 retCp = null;
			 break;
		}
		}
	if(timeoutEx != null){
	    if(mPrintable) Debug.println(_strMethod[index]+": "+timeoutEx+", can't be fullfilled in "+
			   timeout+"(ms), timeout!");
	    _countTimeout[index]++;
	   if(mPrintable) Debug.println(_strMethod[index]+": Probably there are already "+
				    _countTimeout[index]+" "+
				    "socket attempts running for "+_strMethod[index]);
	}
 }
	return retCp;
}

/**
 * Opens the connection for one action request: it adds the proxy authorization header for BASIC,
 * applies the IAIK SSL context and POST when _sslContext is set, then sets the common headers and
 * flags. The caller writes and reads.
 */
private URLConnection connPrepare(URL url) throws Exception{
	URLConnection urlConn;
		urlConn = url.openConnection();
		if(_authType.equals("BASIC")){
			// HTTPS targets use the Https-Proxy-Authorization header name and plain HTTP uses
			// Proxy-Authorization, both carrying the value built by setBasicAuth.
			if(_dstURLString.indexOf("https") != -1)
				urlConn.setRequestProperty("Https-Proxy-Authorization", _basicAuth);
			else urlConn.setRequestProperty("Proxy-Authorization", _basicAuth);
		}else if(_authType.equals("DIGEST")){
			// no DIGEST header is set
		}
		// The reflection cache is static and filled only once; each instance passes its own context.
		if(_sslContext != null) {
			if(classHttps == null || classSSLContext == null){
				try{
					classHttps = Class.forName("iaik.protocol.https.HttpsURLConnection");
					classSSLContext = Class.forName("iaik.security.ssl.SSLContext");
					setContextParamTypes[0] = classSSLContext;
					setContextArgs[0] = _sslContext;
					mSetContext = classHttps.getMethod("setSSLContext", setContextParamTypes);
				}catch(Exception e){
					throw new Exception("Cannot load HttpsURLConnection/SSLContext module");
				}
			}
			// The cached method is invoked with this instance's own _sslContext, not the value
			// stored in setContextArgs.
			mSetContext.invoke(urlConn,_sslContext);
	 		//IAIK JSSE default is HTTPS "GET" request
			//should changed to "POST" request for CoX
			((HttpURLConnection)urlConn).setRequestMethod("POST");
		}
		// The headers mark the body as raw bytes, ask caches not to store requests or replies, and
		// request a persistent connection; the cookie keeps requests in one server session.
		urlConn.setRequestProperty("Content-Type","application/octet-stream");
		urlConn.setRequestProperty("Pragma","no-cache");
		urlConn.setRequestProperty("Cache-Control","no-cache");
		urlConn.setRequestProperty("Connection", "Keep-Alive");
		if(_cookie != null)
		urlConn.setRequestProperty("Cookie",_cookie);
		urlConn.setDoOutput(true); // needs output
		urlConn.setDoInput(true);
		urlConn.setUseCaches(false);
		urlConn.setDefaultUseCaches(false);
		urlConn.setAllowUserInteraction(false);
	return urlConn;
}

/**
 * Every caller passes one attempt. DIRECT stores the socket and buffered streams and marks the
 * connection connected. HTTP only checks that the base URL can be opened in time and leaves
 * _isConnected unchanged. A timeout on the last attempt is logged and rethrown, and any other
 * exception is rethrown at once.
 */
private void connectAttempt(int maxAttemptTime, int timeout, int sleepTime) throws Exception
{
//	    ready to establish socket connection
		int attemptTime = 0;
		boolean success = false;
       	while (!success &&  attemptTime < maxAttemptTime) {
		TimedURLConnection tuc = null;
			attemptTime++;
		try {
		if(_connectType.equals("DIRECT")){
		 TimedSocket ts = new TimedSocket(_directDstHost,
				  		_directDstPort, isDirectSSL);
		 _dconn = (Socket) ts.start(timeout);
		 _dsin = new DataInputStream(new BufferedInputStream
					     (_dconn.getInputStream()));
		 _dsout = new DataOutputStream(new BufferedOutputStream
					       (_dconn.getOutputStream()));
			_isConnected = true;
		}else if(_connectType.equals("HTTP")){
			String rndStr = String.valueOf(_cx_rnums.nextInt());
			URL tmpUrl =
				new URL(_dstURLString);
			tuc = new TimedURLConnection(tmpUrl,_authType,
						     _basicAuth, _sslContext);
			URLConnection connection  =
				(URLConnection) tuc.start(timeout);
			// setIsReturned(true) runs on each path once start returns or fails, including both
			// catch blocks.
			tuc.setIsReturned(true);
		}else if(_connectType.equals("SOCKS")){
	   		// nothing to establish here for SOCKS
		}
			success = true;
		}catch(InterruptedException ie){
			if(tuc != null) {
				 tuc.setIsReturned(true);
			}
			if(attemptTime<maxAttemptTime){
			try{
				Thread.sleep(sleepTime);}
			catch(Exception e) {}
		}else{
			if(mPrintable) Debug.println("CXNETConnection: "+ie+
			       " application timeout interrupts underlying blocking URLConnection establishment");
				throw ie;
		}
	}catch(Exception e){
		if(tuc != null) {
			 tuc.setIsReturned(true);
		}
		 if(mPrintable) Debug.println("CXNETConnection: "+e+
		 	" as establishing socket/URLConnection connection");
		 throw e;
	 }

	}
}

/**
 * Adapts httpWriteRead to TimeoutHandler so httpWriteReadTimed can bound one write and read by a
 * timeout; as an inner class it acts on this connection's cookie and kept stream.
 */
private class TimedWriteRead extends TimeoutHandler
{
private CxnetParser m_outcp;
private CxnetParser m_incp;
private int m_index;

public TimedWriteRead(CxnetParser outcp, CxnetParser incp, int index)
{
			m_outcp = outcp;
			m_incp = incp;
			m_index = index;
		}

public Object execute() throws Exception
{
				return httpWriteRead(m_outcp, m_incp, m_index);
			}
}




}
