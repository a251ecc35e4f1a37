/*
 * A full-screen camera preview that keeps the screen on while a remote viewer watches. onCreate
 * places a preview view in the layout, titles the screen with the viewer id from the intent and
 * registers the activity as a sender listener on the second contact manager. The sender side ends
 * the screen by calling startCapturing with false. onResume and onPause report lifecycle changes
 * to both contact managers, and onResume closes the screen when the first manager is missing or
 * logged out.
 */
package com.eldero.android.androidswannsmart;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renriza.im.ContactManager;
import com.renriza.im.SenderListener;

public class AndroidRenrizaCameraActivity extends Activity implements SenderListener
{
	private AndroidRenrizaPreview m_preview;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Read from the "VIEWERID" extra; if the extra is absent the title begins with the text
		// "null".
		String viewerId = getIntent().getStringExtra("VIEWERID");
		setContentView(R.layout.camera);
		m_preview = new AndroidRenrizaPreview(this);
        LinearLayout innerLayout = (LinearLayout)findViewById(R.id.InnerLayout);
        // The preview view is built in code and added to the layout's InnerLayout container.
        innerLayout.addView(m_preview);
		
        TextView viewerTitle = (TextView) findViewById(R.id.CameraPreviewTitleTextView);
        if( viewerTitle != null )
        {
        	viewerTitle.setText(viewerId + " is viewing");
        }
		
		ContactManager mgr2 = MyStaticObject.getInstance().getContactManager2();
		if (mgr2 != null)
		{
			// Registers this activity so that startCapturing and requireSending calls reach it.
			mgr2.addSenderListener(this, true);
		}
		
		//Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onResume()
	{
		ContactManager contactMgr = MyStaticObject.getInstance().getContactManager();
		ContactManager contactMgr2 = MyStaticObject.getInstance().getContactManager2();
		// Neither manager is told of the lifecycle change unless both exist; the login check below
		// uses only the first manager.
		if (contactMgr != null && contactMgr2 != null)
		{
			contactMgr.setLifeCycle(false, MyStaticObject.ACT_CAMERA);
			contactMgr2.setLifeCycle(false, MyStaticObject.ACT_CAMERA);
		}
		
		super.onResume();
        MyStaticObject.setAppInForeground(true);
		MyStaticObject.println("Camera onResume -----");
		
		if (contactMgr == null || !contactMgr.isLoggedIn())
		{
			MyStaticObject.println("Camera onResume Going to quit process due to !loggedIn");
			finish();
		}
	}
	
	@Override
	protected void onPause()
	{
		ContactManager contactMgr = MyStaticObject.getInstance().getContactManager();
		ContactManager contactMgr2 = MyStaticObject.getInstance().getContactManager2();
		if (contactMgr != null && contactMgr2 != null)
		{
			contactMgr.setLifeCycle(true, MyStaticObject.ACT_CAMERA);
			contactMgr2.setLifeCycle(true, MyStaticObject.ACT_CAMERA);
		}
		
		super.onPause();
        MyStaticObject.setAppInForeground(false);
		MyStaticObject.println("Camera onPause -----");
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
	}
	
	/**
	 * No action; this screen ignores sending requests.
	 */
	@Override
	public void requireSending(String friendId) { }
	
	@Override
	public void startCapturing(boolean on, boolean isMJPGSesion)
	{
		// Only a stop request has an effect, and it closes the screen; a start request is ignored.
		if( !on )
		{
			finish();
		}
	}
}
