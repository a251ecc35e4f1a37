/*
 * Handles C2DM push events for the app. On registration it reports the device token, with device
 * and account details, to a push server in one HTTP GET and shows a shortened token on each
 * home-screen widget of AndroidRenrizaWidgetProvider. On each message it writes the payload to
 * those widgets and then alerts the user. If MyStaticObject says the app is not in the foreground,
 * the alert is a status-bar notification that opens AndroidRenrizaActivity; otherwise the payload
 * goes through a Handler that shows a custom toast, optionally with an alarm sound. Errors are
 * only logged.
 */
package com.eldero.android.androidswannsmart;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.ListIterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class C2DMReceiver extends C2DMBaseReceiver {
    
    /**
     * The Handler is created with the receiver, so it binds to the Looper of the thread that
     * constructs this object, and toasts are shown on that thread.
     */
    private final C2DMToastHandler mToastHandler = new C2DMToastHandler();
    
	public C2DMReceiver() {
		super("143528453527");
	}
	
	@Override
	public void onRegistered(Context context, String registrationId) throws IOException
	{
		Log.e("C2DM", "Registration ID arrived: Fantastic!!!" );
		Log.e("C2DM", registrationId );
		
		// The server report runs first and blocks on the network request. Failures inside it are
		// caught and printed, so the widget update below still happens.
		sendC2DMinfoToRenrizaServer(registrationId);
		// A null message leaves the widget's message text unset, so only the token view is filled
		// here.
		updateAppWidget(null, registrationId);
	}	
		
	@Override	
	protected void onMessage(Context context, Intent intent)
	{		
		Log.e("C2DM", "Message: Fantastic!!!");
		
		Bundle extras = intent.getExtras();
		if(extras!=null)
		{			
			// Read once at the start; it chooses between the status-bar notification and the
			// in-app toast below.
			boolean isMyAppInForeground = MyStaticObject.isAppInForeground();
			
			// When a message is received, extract any arguments from the intent
			String payload = (String)extras.get("payload");
			String key1    = (String)extras.get("key1");
			String key2    = (String)extras.get("key2");

			Log.i("C2DM", "payload=" + payload );
			Log.i("C2DM", "key1=" + key1 );
			Log.i("C2DM", "key2=" + key2 );
			
			// Update widget
			updateAppWidget(payload, null);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			if(!isMyAppInForeground)
			{				
				Intent notificationIntent = new Intent(this, AndroidRenrizaActivity.class);
				// key1 is sent under the extra name payload and key2 under eventid.
				// FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take
				// these new extras instead of keeping the old ones.
				notificationIntent.putExtra("payload",key1);
				notificationIntent.putExtra("eventid",key2);
				PendingIntent contentIntent = PendingIntent.getActivity(this,0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setSmallIcon(R.drawable.ic_stat);
				builder.setTicker(getString(R.string.app_name));
				builder.setWhen(System.currentTimeMillis());
				builder.setContentTitle(getString(R.string.app_name));
				builder.setContentText(payload);
				builder.setContentIntent(contentIntent);
				Notification notification = builder.getNotification();
				
				// Vibration is on by default when the preference was never set. The pattern means
				// wait 0 ms, vibrate 100 ms, pause 200 ms, vibrate 300 ms.
				boolean isVibrate = prefs.getBoolean("motion_detected_vibrate", true);
				if(isVibrate)
				{			
					notification.defaults |= Notification.DEFAULT_VIBRATE;
					notification.vibrate = new long[]{0,100,200,300};
				}
				
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				// Opaque green LED, blinking 300 ms on and 1000 ms off.
				notification.ledARGB = 0xff00ff00;
				notification.ledOnMS = 300;
				notification.ledOffMS = 1000;
				
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				// Auto-cancel removes the notification once the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				//Display notification
				NotificationManager notificationManager;
				notificationManager  = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
				// Clearing all of this app's notifications and reusing id 1 keeps at most one push
				// alert in the status bar, always the newest.
				notificationManager.cancelAll();
				notificationManager.notify(1, notification); 
			}
			else
			{
				// The in-app sound is off unless the user turned it on.
				boolean inAppSoundAlert = prefs.getBoolean("motion_detected_inapp_sound_alert", false);
				
				Message msg = new Message();
				msg.obj = payload;		
				// The context has to be set before the message is queued, because handleMessage
				// reads it. The application context is used so the static handler does not hold on
				// to this receiver.
				this.mToastHandler.mAppContext = getApplicationContext();
				this.mToastHandler.sendMessage(msg);
				if(inAppSoundAlert)
				{		
					AsyncPlayer  inAppSoundPlayer = new AsyncPlayer("inAppSoundPlayer");
                    String alertString = "android.resource://"+getApplicationContext().getPackageName()+"/"+R.raw.security_alarm_sound;
				    Uri alertUri = Uri.parse(alertString);
                    inAppSoundPlayer.play(this, alertUri, false, AudioManager.STREAM_MUSIC);	
				}
			}
		}
	}
	
	@Override
	public void onError(Context context, String errorId) {
		Log.e("C2DM", "Error occured!!! " + errorId);
	}
	
	/**
	 * Walks the running processes and returns true at the first one whose name equals this package
	 * and whose importance is foreground; returns false when none match.
	 */
	private boolean checkIsMobileWatchRunning()
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		boolean isRunning = false;
		ListIterator<ActivityManager.RunningAppProcessInfo> li = procInfos.listIterator(); 
		while(li.hasNext()) 
		{			
            ActivityManager.RunningAppProcessInfo procInfo = li.next(); 
            if (procInfo.processName.equals(this.getApplicationContext().getPackageName()) && 
            	procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            	isRunning = true;
            	break;
            } 
		}
		
		return isRunning;
	}
	
	private void sendC2DMinfoToRenrizaServer(String registrationId)
	{
		// Nothing is sent unless both the registration ID and the stored uname preference are
		// non-empty.
		if ((registrationId != null) && (registrationId.length() != 0)) 	
		{	
			// Get renriza user name
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String renrizaUname = prefs.getString("uname", "");
			if ((renrizaUname != null) && (renrizaUname.length() != 0)) 	
			{		
				// Get AndroidId
				String androidID = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				
				// Register the device token with the push server
				String appname = this.getString(R.string.c2dm_app_name);
				
				// Fallback values, sent when the lookups below fail.
				String appvers="0.0.0";
				String devicemodel="unknowndevice"; 
				String deviceversion="2.2";	
				try 
				{
					PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
					appvers = packageInfo.versionName;
				}
				catch (PackageManager.NameNotFoundException e1) 
				{
					e1.printStackTrace();
				}		
				try 
				{
					// Model, release and user name strings may contain spaces, so they are URL-encoded.
					devicemodel=URLEncoder.encode(android.os.Build.MODEL,"UTF-8");
					deviceversion=URLEncoder.encode(android.os.Build.VERSION.RELEASE,"UTF-8");
					renrizaUname=URLEncoder.encode(renrizaUname,"UTF-8");
				} 
				catch (UnsupportedEncodingException e1) 
				{
					e1.printStackTrace();
				}
				
				// The query string is built by plain concatenation. Only model, release and user
				// name were URL-encoded above; the other values are appended as they are.
				String url = "https://www.pushserver.example/apn/php/apns.php?task=register";
				url+= "&appname="+appname;
				url+= "&appversion="+appvers;
				url+= "&deviceuid="+androidID;
				url+= "&devicetoken="+registrationId;
				url+= "&devicemodel="+devicemodel;
				url+= "&deviceversion="+deviceversion;
				url+= "&os=android";
				url+= "&renriza_user="+renrizaUname;
				url+= "&devicename=whatever"; //dummy
				url+= "&pushbadge=enabled";
				url+= "&pushalert=enabled";
				url+= "&pushsound=enabled";			
		
				try 
				{
					HttpClient httpClientGet  = new DefaultHttpClient(); 
					HttpGet 	httpGet 	  = new HttpGet(url);
					// Synchronous request on the calling thread. Any network or HTTP error is
					// caught below and only printed, and the response body is only logged.
					HttpResponse responseGet  = httpClientGet.execute(httpGet);
					HttpEntity resEntityGet   = responseGet.getEntity();
					if(resEntityGet != null)
					{
						MyStaticObject.println(EntityUtils.toString(resEntityGet));
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}		}	
		
	}
	
	private void updateAppWidget(String messageReceivedFromC2DM, String devicetoken)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, AndroidRenrizaWidgetProvider.class));
		// With no widgets placed, nothing is updated.
		if (appWidgetIds.length > 0) 
		{		
			for (int widgetId : appWidgetIds) 
			{
				// Each widget gets a fresh RemoteViews, which carries only the texts set below.
				RemoteViews remoteViews = new RemoteViews(
						this.getPackageName(), 
						R.layout.appwidgetlayout);
				
				if(messageReceivedFromC2DM!=null)
					remoteViews.setTextViewText(R.id.appwidget_textview2, messageReceivedFromC2DM);
				
				if(devicetoken!=null)
				{
					String tokenstr=devicetoken.trim();
					try
					{
						// Keeps the first 10 characters, a newline, then the last 9. A
						// 30-character token shows characters 0 to 9, then 21 to 29. Tokens
						// shorter than 10 make substring throw, and the catch leaves the trimmed
						// token whole.
						String shortToken = tokenstr.substring(0,10);
						shortToken += "\n";
						shortToken += tokenstr.substring(tokenstr.length()-10+1, tokenstr.length());
						tokenstr=shortToken;
					}
					catch(Exception ex)
					{						
						// Token too short to shorten: show it whole
					}
					
					remoteViews.setTextViewText(R.id.appwidget_textview3, tokenstr);
				}
				
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
		}
	}
	
    /**
     * Static and holding only the application context, which onMessage sets before it queues a
     * message, so queued messages do not keep the receiver alive.
     */
    private static class C2DMToastHandler extends Handler 
    {
    	Context mAppContext;
	    @Override
	    public void handleMessage(Message msg) 
	    {   
			// Inflates the toast layout with the application context set by onMessage, puts the
			// payload from msg.obj in its text view, and shows it full-width at the top for the
			// long duration.
			final LayoutInflater inflater = (LayoutInflater) mAppContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.push_notification_toast,null);
				
	    	TextView text = (TextView) layout.findViewById(R.id.Toast2TextView);
	    	Toast toast = new Toast(mAppContext);    	
	    	text.setText((String)msg.obj);		
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
	    	toast.show();
	    }
	};
}
