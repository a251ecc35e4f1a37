package com.sysalor.cxs.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/** 네트웍 상의 특정 서버와 SOCKS server 와 연결 관리를 수행함..
 */
public class SOCKSv5Connection {
	/**
	 * These values are the bytes sent on the wire in SOCKS exchanges, so they must not be
	 * renumbered.
	 */
	public static final byte VER5 = (byte) 0x05;
	public static final byte VER4 = (byte) 0x04;

	//authentication methods
	public static final byte NO_AUTH = (byte) 0x00;
	public static final byte GSS_AUTH = (byte) 0x01;
	public static final byte PLAIN_AUTH = (byte) 0x02;
	public static final byte NO_ACCEPTIBLE_METHOD = (byte) 0x81;

	//Address Types
	public static final byte IPV4_ADDR = (byte) 0x01;
	public static final byte DOMAIN_NAME = (byte) 0x03;
	public static final byte IPV6_ADDR = (byte) 0x04;

	//SOCKS5 commands
	public static final byte CMD_CONNECT = (byte) 0x01;
	public static final byte CMD_BIND = (byte) 0x02;
	public static final byte CMD_UDP_ASSOCIATE = (byte) 0x03;

	//SOCKS5 replies
	public static final byte SUCCESS = (byte) 0x00;
	public static final byte FAILURE = (byte) 0x01;
	public static final byte NOT_ALLOWED = (byte) 0x02;
	public static final byte NET_UNREACHABLE = (byte) 0x03;
	public static final byte HOST_UNREACHABLE = (byte) 0x04;
	public static final byte CONNECTION_REFUSED = (byte) 0x05;
	public static final byte TTL_EXPIRED = (byte) 0x06;
	public static final byte CMD_NOT_SUPPORTED = (byte) 0x07;
	public static final byte ADDRTYPE_NOT_SUPPORTED = (byte) 0x08;

	/**
	 * Indexed by the address-type byte; slot 2 is "n/a" because no address type uses that value.
	 */
	public static final String[] ATYPS = {"n/a","IPV4_ADDR","n/a","DOMAIN_NAME","IPV6_ADDR"};
	/**
	 * Indexed by method byte 0 to 2; NO_ACCEPTIBLE_METHOD falls outside this array.
	 */
	public static final String[] AUTHS = {"NO_AUTH","GSS_AUTH","PLAIN_AUTH"};
	/**
	 * Indexed by reply code, from SUCCESS (0) through ADDRTYPE_NOT_SUPPORTED (8).
	 */
	public static final String[] MESSAGES = {
			"succeeded",
			"general SOCKS server failure",
			"connection not allowed by ruleset",
			"network unreachable",
			"host unreachable",
			"connection refused",
			"TTL expired",
			"command not supported",
			"address type not supported"
	};
	
	Debug debug = new Debug();

	/**
	 * While this is true, _sConn must be non-null, because the address getters dereference it on
	 * this flag alone.
	 */
	protected boolean		_isConnected = false;
	private Socket			_sConn = null;
	private DataInputStream		_ssin = null;
	private DataOutputStream	_ssout = null;
	
	/**
	 *@param intSOCKSHost socks 서버
	 *@param intSOCKSPort socks 서버 포트
	 *@param extSOCKSHost 원격 서버 
	 *@param extSOCKSPort 원격 서버 포트
	 */
	public SOCKSv5Connection(String intSOCKSHost, int intSOCKSPort, String extSOCKSHost, int extSOCKSPort) {

	}
	
	public void SOCKSv5Connect() throws UnknownHostException, IOException, NotAllowedException {

	}

	public void SOCKSv5Close() throws NoConnectException {

	}
	
	public void setAuth(){} //no authorization
	public void setAuth(String userId, String passwd){} // username/password;
	public void setAuth(String info){} // (Kerbeos) GSS-API;

	/**
	 * @return SOCKSv5Connection의 입력 스트림. 연결되어 있지 않을시는 exception.
	 */
	public DataInputStream getDataInputStream() throws NoConnectException {
		// The streams are handed out only when connected; otherwise NoConnectException is thrown
		// rather than null returned.
		if (!_isConnected) 
			throw new NoConnectException ("Error - SOCKSv5 connection doesn't exist");
		return _ssin;
	}

	/**
	 * @return SOCKSv5Connection의 출력 스트림. 연결되어 있지 않을시는 exception.
	 */
	public DataOutputStream getDataOutputStream() throws NoConnectException {
		if (!_isConnected) 
			throw new NoConnectException ("Error - SOCKSv5 connection doesn't exist");
		return _ssout;
	}
	
	/**
	 * @return SOCKSv5Connection을 이루고 있는 내부 로컬 주소. 연결되어 있지 않을시는 null 을 리턴.
	 */
	public InetAddress getLocalAddress() {
		return _isConnected ? _sConn.getLocalAddress () : null;
	}

	/**
	 * @return 내부 SOCKSv5 host address. 연결되어 있지 않을시는 null 을 리턴.
	 */
	public InetAddress getIntSOCKSv5Address() {
		return _isConnected ? _sConn.getInetAddress () : null;
	}

	/**
	 * @return 외부 SOCKSv5 host address. 연결되어 있지 않을시는 null 을 리턴.
	 */
	public InetAddress getExtSOCKSv5Address() {
		return null;
	}
	
	/**
	 * @return SOCKSv5Connection을 이루고 있는 내부 로컬 포트. 연결되어 있지 않을시는 -1을 리턴.
	 */
	public int getLocalPort() {
		return -1;
	}

	/**
	 * @return 내부 SOCKSv5 서버 포트. 연결되어 있지 않을시는 -1을 리턴.
	 */
	public int getIntSOCKSv5Port() {
		return -1;
	}

	/**
	 * @return 외부 SOCKSv5 서버 포트. 연결되어 있지 않을시는 -1을 리턴.
	 */
	public int getExtSOCKSv5Port() {
		return -1;
	}

	public boolean isConnected() {
		return false;	
	}
}
