package com.sysalor.cxs.client;

import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * This class implements a thread-based timeout watchdog for a method that
 * returns a URLconnection. If the method will not have completed within "timeout"
 * milliseconds, an InterruptedException is thrown.<p>
 * TimedURLConnection tries to open the specified URL within a certain time frame,
 * else a timeout error will be thrown instead. If the current
 * thread is interrupted, we stop the current open connection and propagate the
 * interrupt exception.
 */
public class TimedURLConnection extends TimeoutHandler
{
    private boolean _isReturned= false;
    private Method mSetContext;

    private static Class classHttps = null;
    private static Class classSSLContext = null;
    private Class [] setContextParamTypes = new Class[1];
    private Object [] setContextArgs = new Object[1];

    private String mAuthType;
    private String mBasicAuth;
    private URL mUrl;
    private Object _sslContext;

    /**
     * Create the TimedURLConnection.
     */
    public TimedURLConnection(URL url,String authtype,String basicauth,Object sslContext)
    {
        mUrl = url;
        mAuthType = authtype;
        mBasicAuth = basicauth;
        _sslContext=sslContext;

    }
    public TimedURLConnection(URL url)
    {
        mUrl = url;
    }

    /**
     * This method is called from the thread that is executing the open call to
     * the server. When this method finishes, the thread dies
     */
    @Override
    public Object execute() throws Exception
    {

        URL tmpUrl = mUrl;
        if ((_sslContext == null) && !tmpUrl.getProtocol().equals("https"))
        {
            tmpUrl = new URL("http://"+tmpUrl.getHost()+ ":"
            + Integer.toString(tmpUrl.getPort()) +    "/index.html");
        }
        else
        {
            tmpUrl = new URL("https://"+tmpUrl.getHost()+ ":"
            + Integer.toString(tmpUrl.getPort()) +    "/index.html");
        }
        URLConnection connection = tmpUrl.openConnection();

        if( mBasicAuth != null && _sslContext == null)
        {
           if( tmpUrl.getProtocol().equals( "https"))
           {
              connection.setRequestProperty( "Https-Proxy-Authorization",
                mBasicAuth);
           }
           else
           {
              connection.setRequestProperty("Proxy-Authorization", mBasicAuth);
           }
        }

        if (_sslContext != null)
        {
			// now its time to set the SSL context
			try
			{
				Class classSecureRandom = Class.forName(
											  "com.sysalor.cxs.client.CXSSecureRandom");
				Object oSecureRandom = classSecureRandom.newInstance();
				Class [] paramTypes = new Class[1];

				Class cParent = Class.forName("java.util.Random");
                paramTypes[0] = long.class;
				Method mSetSeed  = cParent.getMethod("setSeed",paramTypes);
				Object [] args = {new Long(System.currentTimeMillis())};
				mSetSeed.invoke(oSecureRandom,args);
				Class classSSLContext = Class.forName("iaik.security.ssl.SSLContext");
                paramTypes[0] = Class.forName("java.security.SecureRandom");
				Method mSetRandomGenerator = classSSLContext.getMethod("setRandomGenerator",paramTypes);
				args[0] = oSecureRandom;
				mSetRandomGenerator.invoke(_sslContext,args);
				classHttps = Class.forName("iaik.protocol.https.HttpsURLConnection");
				classSSLContext = Class.forName("iaik.security.ssl.SSLContext");
				setContextParamTypes[0] = classSSLContext;
				setContextArgs[0] = _sslContext;
				mSetContext = classHttps.getMethod("setSSLContext",setContextParamTypes);
			}
			catch (Exception e)
			{
				throw (new Exception("Cannot load SSLContext module"));
			}
			mSetContext.invoke(connection,setContextArgs);
		}

		connection.setRequestProperty("Pragma", "no-cache");
		connection.setRequestProperty("Connection","Close");
		try
		{
			// this will connect and do proxy authentication
			// (proxy-authenticate/proxy-authenticate-basic)
			connection.connect();

			int statusCode = ((HttpURLConnection) connection).getResponseCode();

			if (statusCode == 407)   // if proxy auth failed
				throw new ProxyAuthFailedException("wrong user or password");
		}
		catch( InterruptedIOException ie)
		{
			// thrown in case of timeout
			throw ie;
		}
		catch( Exception e)
		{
			if(e.getMessage() != null && e.getMessage().indexOf("response code: 407")!=-1)
			throw new ProxyAuthFailedException("wrong user or password");

			Properties prop;
			prop = System.getProperties();

			// proxy not present
			if( ! "true".equals( (String)prop.get("proxySet")) )
				throw new CantReachServerException();

			if ( _sslContext == null )
			{
				if (_isReturned)
					System.out.println("TimedURLConnection: "+e+" thrown as JAVA's socket timeout, connection can't be established. It is given up and resource should be released.");
				throw e;
			}

			if(e.getMessage() != null && e.getMessage().indexOf("Proxy responded") != -1)
				throw new CantReachServerException();
			if(e.getMessage() != null && e.getMessage().indexOf("Proxy authentication failed") != -1)
				throw new ProxyAuthFailedException("wrong user or password");
			if (_isReturned)
				System.out.println("TimedURLConnection: "+e+" thrown as JAVA's socket timeout, connection can't be established. It is given up and resource should be released.");


			throw e;
		}
  		finally
        {
            try
            {
                ((HttpURLConnection)connection).disconnect();
            }
            catch(Exception e)
            {
            }
        }

	return connection;
    }

    public void setIsReturned(boolean isReturned)
    {
        _isReturned = isReturned;
    }

    public static void main(String argv[])
    {
        try
        {
            TimedURLConnection con;
    	    Properties prop;

            prop = System.getProperties();
            prop.put("proxySet","true");
            // A proxy given on the command line (-Dhttp.proxyHost=...) takes the place of the default.
            prop.put("http.proxyHost",prop.getProperty("http.proxyHost","203.0.113.200"));
            prop.put("http.proxyPort",prop.getProperty("http.proxyPort","8080"));
            System.setProperties(prop);
            // Format: java TimedURLConnection url
            URL url = new URL(argv[0]);
            con = new TimedURLConnection(url,"NULL",null,null);
            URLConnection connection = (URLConnection) con.start(5 * 1000);
            System.out.println("succesfully connected to server "+argv[0]);

        }
        catch (InterruptedException e)
        {
            System.out.println("timeout");
        }

        catch (Exception e)
        {
            System.out.println(e);
        }
    }
}
