/*
 * Detects and talks to a camera that acts as a Wi-Fi access point. The phone's Wi-Fi gateway is
 * read from DHCP and compared with the configured camera gateway setting, and only on a match does
 * a public method send an HTTP GET to that gateway with the stored credentials and read the reply
 * as text. checkIsAPCam records the gateway as the camera address when the model reply matches,
 * getAPCamBrandName parses a name out of the reply, and clearAPCamSetupStatus sends a command and
 * ignores the answer. The credentials and the camera address are static fields shared by every
 * caller, so the setters affect all later requests.
 */
package com.eldero.android.androidswannsmart;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.StringTokenizer;

public class APCamHelper
{
	private static final String TAG = "APCam";

	private static String getWifiGateway(Context context)
	{
		ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		String ip = null;

		NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Returns null when Wi-Fi is not connected, and every caller treats null as meaning no
		// camera.
		if(wifi.isConnected())
		{
			// we are connected by wifi
		    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
			int gatewayInt = dhcpInfo.gateway;         //gtw address stored in integer  
			ip = intToIp(gatewayInt);
		}

		return ip;
	}
	
	/**
	 * DHCP stores the address with its first field in the lowest byte, so the bytes are read from
	 * low to high; 0x0A0B0C0D gives 13.12.11.10.
	 */
	private static String intToIp(int i)
	{
			return
				(i&0xFF)+"." +
				((i>>8)&0xFF)+"."+
				((i>>16)&0xFF)+"."+
				((i>>24)&0xFF);
	}

	/**
	 * Read by the authenticator installed on each request and by getAPCamAuth, and changed only
	 * through setAuthUsername and setAuthPassword.
	 */
	private static String m_auth_username = "admin";
	private static String m_auth_password = "admin";
	/**
	 * Returned by getAPCamIP, and replaced by the gateway once checkIsAPCam identifies a camera.
	 */
	private static String m_apcamIP = "192.168.1.22";
	/*
	 * e.g. http://10.68.68.22/goform/getSystemSettings?systemModel
	 */
	private static String getAPCamHttpResponse(Context context, String ip, String urlString)
	{
		if (ip == null){
			return null;
		}
		HttpURLConnection urlConnection = null;
		// urlString is a path and query starting with '/', appended directly after the host.
		urlString = "http://" + ip + urlString;
		// Disables keep-alive on versions before Froyo; this is a process-wide system property,
		// not a per-connection setting.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	        System.setProperty("http.keepAlive", "false");
	    }
		
		// setup http cache
		long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
		try {
			// Installs a 10 MiB response cache under the app cache directory through reflection,
			// so the code still runs where the class is absent; any failure is ignored and
			// requests simply go uncached.
			File httpCacheDir = new File(context.getCacheDir(), "http");
			Class.forName("android.net.http.HttpResponseCache")
			  .getMethod("install", File.class, long.class)
			  .invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception httpResponseCacheNotAvailable) {
		}

		// Replaces the process-wide default authenticator on every call; it reads the static
		// fields only when a server asks for credentials, so a setter call takes effect at the
		// next challenge.
		Authenticator.setDefault(new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication(m_auth_username, m_auth_password.toCharArray());
			}
		});
		
		try {
			urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			
			// The body is read line by line and rejoined with the platform separator, so every
			// non-empty reply ends with a separator; getAPCamBrandName splits on the newline.
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuffer sb = new StringBuffer("");
			String l = "";
			String nl = System.getProperty("line.separator");
			while ((l = in.readLine()) != null){
				sb.append(l + nl);
			}
			in.close();
			
			String s = sb.toString();
			Log.i(TAG,  s);
			
			return s;
	    } catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			urlConnection.disconnect();
		}

		// Reached after a malformed URL or an I/O failure, which includes the 10-second connect
		// and read timeouts; callers get null.
		return null;
	}

	/**
	 * The Wi-Fi gateway address of a camera in access-point mode: the setting
	 * settings_apcam_gateway, 10.68.68.22 unless it is set.
	 */
	private static String getAPCamGateway(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString("settings_apcam_gateway", "10.68.68.22");
	}

	/**
	 * ret true if the ap cam is connected
	 * 
	 */
	public static boolean checkIsAPCam(Context context)
	{
		boolean ret = false;
		
		String ip = getWifiGateway(context);
		// A camera is probed only when the Wi-Fi gateway equals the configured camera gateway, so
		// no request goes to any other network's gateway.
		if (ip != null && ip.equals(getAPCamGateway(context))){
			String u = "/goform/getSystemSettings?systemModel&systemVersion=";
			String s = getAPCamHttpResponse(context, ip, u);
			// The reply must contain the model marker exactly; any other reply leaves m_apcamIP
			// unchanged and returns false.
			if (s != null && s.contains("systemModel:Imogen-I")){
				m_apcamIP = ip;
				ret = true;
			}
		}
		
		return ret;
	}
	
	public static String getAPCamIP()
	{
		return m_apcamIP;
	}
	
	public static String getAPCamAuth()
	{
		// Returns "username:password", the same form AndroidRenrizaAccountDlgPreference persists.
		return m_auth_username + ":" + m_auth_password;
	}

	public static String getWiFiGatewayIP(Context context)
	{
		return getWifiGateway(context);
	}
	
	/**
	 * get the brand name of current connected ap camera
	 * 
	 * @return brand name if connected ap cam, the generic camera name if not an APCam
	 */
	public static String getAPCamBrandName(Context context)
	{
		String ret = context.getString(R.string.apcam_generic_camera);
		String ip = getWifiGateway(context);
		
		if (ip != null && ip.equals(getAPCamGateway(context))){
			String u = "/goform/getSystemSettings?brandName=";
			String s = getAPCamHttpResponse(context, ip, u);
			// The reply is expected as "brandName:<name>" plus a newline. "brandName:" and the
			// newline make 11 characters, so the length test needs at least one more. For
			// "brandName:X\n" the tokens are "brandName" and "X". In every other case the generic
			// camera name is kept.
			if (s != null && s.length() > 11){
				StringTokenizer st = new StringTokenizer(s, ":\n");
				if (st.nextToken().equals("brandName")){
					ret = st.nextToken();
				}
			}	
		}
		
		return ret;
	}
	
	public static void clearAPCamSetupStatus(Context context)
	{
		String ip = getWifiGateway(context);
		if (ip != null && ip.equals(getAPCamGateway(context))){
			String u = "/goform/clearSetupStatus";
			// The reply is discarded, and the command is sent only when the gateway matches.
			getAPCamHttpResponse(context, ip, u);
		}	
	}
	
	public static void setAuthUsername(String uname)
	{
		m_auth_username = uname;
	}
	
	public static void setAuthPassword(String pwd)
	{
		m_auth_password = pwd;
	}
}
