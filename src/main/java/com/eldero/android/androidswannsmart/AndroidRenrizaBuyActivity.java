/*
 * A screen that shows a web page for buying cameras and stays open only while the user is logged
 * in. onCreate loads one of two pages depending on the package name. onResume registers the
 * activity as a session listener with the shared contact manager and finishes it if that manager
 * is missing or logged out, and onPause unregisters it. While it is registered, a loggedOut
 * callback also closes the screen.
 */
package com.eldero.android.androidswannsmart;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import com.renriza.im.ContactManager;
import com.renriza.im.SessionListener;

public class AndroidRenrizaBuyActivity extends Activity implements SessionListener {

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Exceptions during setup are swallowed and the activity stays open.
		try
		{
			super.onCreate(savedInstanceState);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.buycamera);
			WebView wv = (WebView) findViewById(R.id.BuyCameraWebView);
			if( wv != null )
			{
				wv.getSettings().setJavaScriptEnabled(true);
				// A package whose name contains "isecurityplus" gets the second splash page, and
				// every other package gets the first.
				if( this.getPackageName().contains("isecurityplus") )
				{
					wv.loadUrl("http://www.camservice.example/camservice/splash2.html");
				}
				else
				{
					wv.loadUrl("http://www.camservice.example/camservice/splash.html");
				}
			}
			
			Log.i("S", "BuyCam onCreate----:"+ (savedInstanceState == null ? "null" : savedInstanceState.toString()));
		}
		catch(Exception ee){}
	}
	
	public void loggedIn() 
	{
	}

	/**
	 * Arrives only while the activity is registered, between onResume and onPause; the reason
	 * arguments are ignored.
	 */
	public void loggedOut(int disReason, String reasonToDisplay) 
	{
		try 
		{
			finish();
		} 
		catch (Exception ee) 
		{
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		MyStaticObject.println("BuyCam onStart -----");
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
		MyStaticObject.println("BuyCam onRestart -----");
	}

	@Override
	protected void onResume() 
	{
		// Reports false to setLifeCycle here and true in onPause, and registers for session
		// events; this registration is paired with the removal in onPause.
		ContactManager contactMgr = MyStaticObject.getInstance().getContactManager();
		if (contactMgr != null)
		{
			contactMgr.setLifeCycle(false, MyStaticObject.ACT_BUYCAM);
			contactMgr.addSessionListener(this);
		}
		MyStaticObject.setAppInForeground(true);
		super.onResume();
		MyStaticObject.println("BuyCam onResume -----");
		
		// A missing manager counts as logged out, so the screen closes instead of running without
		// a session.
		if (contactMgr == null || !contactMgr.isLoggedIn()) {
			MyStaticObject.println("BuyCam onResume Going to quit process due to !loggedIn");
			finish();
		}
	}
	
	@Override
	protected void onPause() 
	{
		ContactManager contactMgr = MyStaticObject.getInstance().getContactManager();
		if (contactMgr != null){
			contactMgr.setLifeCycle(true, MyStaticObject.ACT_BUYCAM);
			contactMgr.removeSessionListener(this);
		}
		super.onPause();
		MyStaticObject.setAppInForeground(false);
		MyStaticObject.println("BuyCam onPause -----");
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		MyStaticObject.println("BuyCam onStop -----");
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		MyStaticObject.println("BuyCam onDestroy -----");
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);
	}

	@Override
	protected void onRestoreInstanceState(Bundle in)
	{
		super.onRestoreInstanceState(in);
	}
}
