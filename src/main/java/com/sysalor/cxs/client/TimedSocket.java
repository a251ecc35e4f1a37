package com.sysalor.cxs.client;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class implements a thread-based timeout watchdog for a method that
 * returns a Socket. If the method will not have completed within "timeout"
 * milliseconds, an InterruptedException is thrown.<p>
 * TimedSocket tries to open a socket to the specified host within a certain
 * time frame, else a timeout error will be thrown instead. If the current
 * thread is interrupted, we stop the current open connection and propagate the
 * interrupt exception.
 */
public class TimedSocket extends TimeoutHandler {

    private boolean isSSL = false;
    
    private String m_host;
    private int m_port;
    private InetAddress m_inet;

    /**
     * Create the TimedSocket.
     */
    public TimedSocket(String host, int port, boolean isssl) {
	m_host = host;
	m_port = port;
	isSSL = isssl;	
    }

    /**
     * Create the TimedSocket.
     */
    public TimedSocket(InetAddress inetAddr, int port) {
	m_inet = inetAddr;
	m_port = port;
    }
    
    /**
     * This method is called from the thread that is executing the open
     * call to the server. When this method finishes, the thread dies
     */
    @Override
    public Object execute() throws Exception {
	return (isSSL)?executeSSL():((m_host!=null)?new Socket(m_host, m_port):new Socket(m_inet, m_port));
    }

    /**
     * A TLS socket of the default context (its trust store), which checks that the certificate
     * names the host.
     */
    public Object executeSSL() throws Exception {
	SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket(m_host, m_port);
	SSLParameters p = s.getSSLParameters();
	p.setEndpointIdentificationAlgorithm("HTTPS");
	s.setSSLParameters(p);
	return s;
    }

    public static void main(String argv[]) {
	try {
	    TimedSocket con;

	    con = new TimedSocket("server.example", 4101, false);
	    Socket s = (Socket) con.start(5 * 1000);
	    System.out.println("succesfully connected to server");
	    s.close();

	} catch (InterruptedException e) {
	    System.out.println("timeout");
	} catch (Exception e) {
	    System.out.println(e);
	}
    }
}
