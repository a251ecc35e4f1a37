package com.sysalor.cxs.client;

import com.sysalor.cxs.util.Debug;
import com.sysalor.cxs.util.NoConnectException;
import com.sysalor.cxs.util.NotAllowedException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class is to create connection via SOCKSv5 (link to the server
 * transparently through/via SOCKS proxy)
 */
public class SOCKSv5Connection
{
    Debug d = new Debug();

    /** sockes ver numbers. */
    public static final byte VER5 = (byte)5;
    public static final byte VER4 = (byte)4;

    /**VER5 authentication methods.*/
    public static final byte NO_AUTH = 0;
    public static final byte PLAIN_AUTH = 2;
    public static final byte GSS_AUTH = 1;
    public static final byte NO_ACCEPTIBLE_METHOD = -127; // or 129

    /**VER5 command types.*/
    public static final byte CMD_CONNECT = 1;
    public static final byte CMD_BIND = 2;
    public static final byte CMD_UDP_ASSOCIATE = 3;
    public static final byte CMD_NOT_SUPPORTED = 7;

    /**VER5 address types.*/
    public static final byte IPV4_ADDR = 1;
    public static final byte DOMAIN_NAME = 3;
    public static final byte IPV6_ADDR = 4;
    public static final byte ADDRTYPE_NOT_SUPPORTED = 8;

    /**SOCKSServer reply codes.*/
    public static final byte SUCCESS = 0;
    public static final byte FAILURE = 1;
    public static final byte NOT_ALLOWED = 2;
    public static final byte NET_UNREACHABLE = 3;
    public static final byte HOST_UNREACHABLE = 4;
    public static final byte CONNECTION_REFUSED = 5;
    public static final byte TTL_EXPIRED = 6;

    public static final String[] ATYPS ={"n/a", "IPV4_ADDR", "n/a", "DOMAIN_NAME", "IPV6_ADDR"};
    public static final String[] AUTHS ={"NO_AUTH", "GSS_AUTH", "PLAIN_AUTH"};
    public static final String[] MESSAGES ={"succeeded", "general SOCKS server failure",
                        "connection not allowed by ruleset", "network unreachable",
                        "host unreachable", "connection refused",
                        "TTL expired", "command not supported",
                        "address type not supported"};

    /**
     * Check if we are connected. Declared <code>protected</code> to make it
     * visible for extensions, since the getXXXAddress() and getXXXPort()
     * methods refer to it.
     */
    protected boolean _isConnected = false;

    private Socket _sConn = null;
    private DataInputStream _ssin = null;
    private DataOutputStream _ssout = null;

    public SOCKSv5Connection(String socksProxyHost, int socksProxyPort,String dstHost,int dstPort)
    {
    }

    // +++++++++++++++++++ SEND CONNECTION REQUEST: SOCKSv5Connect ++++++++++++++++++++++
    public void SOCKSv5Connect() throws UnknownHostException, IOException,NotAllowedException
    {
        //returns nothing if socks connection has been built
    }



    /**
     * Disconnect gracefully.
     */
    public void SOCKSv5Close() throws NoConnectException
    {
        _isConnected = false;
        close();

    }

    public void setAuth()
    {
    }

    public void setAuth(String userId, String passwd)
    {
    }
    
    public void setAuth(String s)
    {
    }

    /**
     * Get the input stream.
     */
    public DataInputStream getDataInputStream() throws NoConnectException
    {
        if (!_isConnected)
        {
            throw new NoConnectException(
		"Error - SOCKSv5 connection doesn't exist");
        }
        else
        {
            return _ssin;
        }
    }

    /**
     * Get the output stream.
     */
    public DataOutputStream getDataOutputStream() throws NoConnectException
    {
        if (!_isConnected)
        {
            throw new NoConnectException(
		"Error - SOCKSv5 connection doesn't exist");
        }
        else
        {
            return _ssout;
        }
    }

    /**
     * Get the local address this socket is connected from.
     */
    public InetAddress getLocalAddress()
    {
        return _isConnected ? _sConn.getLocalAddress():null;
    }

    /**
     * Get the address the socket socket got addressed through SOCKS.
     */
    public InetAddress getIntSOCKSv5Address()
    {
        return (_isConnected) ? _sConn.getInetAddress() : null;
    }

    /**
        * Get the external address the socket got addressed through SOCKS.
        */
    public InetAddress getExtSOCKSv5Address()
    {
        return null;
    }

    /**
     * Get the local port this socket is connected from.
     */
    public int getLocalPort()
    {
        return _isConnected ? _sConn.getLocalPort() : -1;
    }

    /**
     * Get the port number the socket got addressed through SOCKS.
     */
    public int getIntSOCKSv5Port()
    {
        return _isConnected ? _sConn.getPort() : -1;
    }

    /**
     * Get the external port number the socket got addressed through SOCKS.
     */
    public int getExtSOCKSv5Port()
    {
        return -1;
    }

    /**
     * Get the connection status.
     */
    public boolean isConnected()
    {
        return _isConnected;
    }

    private void close()
    {
        try
        {
            if (_ssin != null) _ssin.close();
            if (_ssout != null) _ssout.close();
            if (_sConn != null) _sConn.close();
        }
        catch (IOException e)
        {
            System.out.println(e.getMessage());
        }
    }

}
