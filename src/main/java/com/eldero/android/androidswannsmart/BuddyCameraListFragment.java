/*
 * Shows the buddy camera list, filtered by an All or OnlineOnly radio choice, and opens the video
 * activity when an online video device is tapped. The shared ContactManager comes from
 * MyStaticObject. Its session and user listeners are registered in onResume and removed in
 * onPause, and the host activity is finished when the user is logged out or was never logged in.
 * startCapturing passes its request as a message to SenderHandler, which starts the camera preview
 * activity. When the preview returns, onActivityResult restarts video sending through the second
 * contact manager.
 */
package com.eldero.android.androidswannsmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renriza.im.ContactManager;
import com.renriza.im.IMUser;
import com.renriza.im.SenderListener;
import com.renriza.im.SessionListener;

import java.lang.ref.WeakReference;

public class BuddyCameraListFragment extends ListFragment implements SessionListener, CompoundButton.OnCheckedChangeListener, SenderListener {
	final private static int SHOW_VIDEO_ACTIVITY = 1;
	final private static int SHOW_CAMERAPREVIEW_ACTIVITY = 2;
	
	final private SenderHandler mSenderHandler = new SenderHandler(this);
	
	/**
	 * Static, with only a weak reference to the fragment, so queued messages do not keep a
	 * discarded fragment alive; once the fragment is collected, messages are dropped.
	 */
	private static class SenderHandler extends Handler {
	    WeakReference<BuddyCameraListFragment> mBuddyCameraListFragment;

	    SenderHandler(BuddyCameraListFragment buddyCameraListFragment) {
	    	mBuddyCameraListFragment = new WeakReference<BuddyCameraListFragment>(buddyCameraListFragment);
   	   	}
		
	    @Override
        public void handleMessage(Message msg) {
	    	BuddyCameraListFragment fragment = mBuddyCameraListFragment.get();
	    	if (fragment == null) return;
            switch (msg.what) {
            	case SHOW_CAMERAPREVIEW_ACTIVITY:
					boolean requestMjpeg = false;
					
					// Starts the preview with REQUEST_MJPEG false and the viewer id last given to
					// setViewerId.
					Intent myIntent = new Intent(fragment.getActivity(), AndroidRenrizaCameraActivity.class);
					myIntent.putExtra("REQUEST_MJPEG", requestMjpeg); 
					myIntent.putExtra("VIEWERID", fragment.getViewerId());
					fragment.startActivityForResult(myIntent, SHOW_CAMERAPREVIEW_ACTIVITY);
            		
                	break;
            }
		}
    };	
    
    private CameraListAdapter mBuddyCameraListAdapter;
	/**
	 * Index 0 holds the "All" button and index 1 the "OnlineOnly" button; onCheckedChanged and
	 * onResume rely on this order.
	 */
	private RadioButton mRadioGroupButtons[];
	/**
	 * Kept in memory across pauses; loadPreferences does not touch it, and onResume uses it to
	 * restore the radio selection.
	 */
	private boolean mShowOnlineOnly = false;
	private String mViewerId = null;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout buddyListView = (LinearLayout)inflater.inflate(R.layout.buddy_listview, container, false);
		if (buddyListView != null) {
			// Both buttons are found by the tags "All" and "OnlineOnly" set in the layout.
			final RadioGroup radiogroup = (RadioGroup)buddyListView.findViewById(R.id.ListTopRadioGroup);
			RadioButton allButton = (RadioButton)radiogroup.findViewWithTag("All");
			RadioButton onlineOnlyButton = (RadioButton)radiogroup.findViewWithTag("OnlineOnly");
					
			mBuddyCameraListAdapter = new CameraListAdapter(getActivity(), false);
					
			mRadioGroupButtons = new RadioButton[2];
			setListAdapter(mBuddyCameraListAdapter);
			
			mRadioGroupButtons[0] = allButton;
			mRadioGroupButtons[1] = onlineOnlyButton;
			mRadioGroupButtons[0].setOnCheckedChangeListener(this);
			mRadioGroupButtons[1].setOnCheckedChangeListener(this);
		    
		    loadPreferences();
		   
		    // Checking "All" fires onCheckedChanged, which sets the adapter to show every user.
		    mRadioGroupButtons[0].setChecked(true);
		}

		MyStaticObject.println("List onCreate------:" + (savedInstanceState == null ? "null" : savedInstanceState.toString()));
		
		return buddyListView;
    }
    
	/**
	 * Any video currently being received is stopped and the selected id is cleared before the
	 * tapped user is handled. Only video devices that are not disabled are opened; any other user
	 * gets the offline dialog.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (position >= 0) {
			Activity activity = getActivity();
			IMUser user = (IMUser)mBuddyCameraListAdapter.getItem(position);
			if (user != null) {
				ContactManager contactManager = MyStaticObject.getInstance().getContactManager();
				if (contactManager != null) {
					String currentViewingDeviceId = contactManager.getCurrentDstId(true);
					if (currentViewingDeviceId != null) {
						contactManager.stopVideoReceiveFrom(currentViewingDeviceId, false);
					}
					MyStaticObject.getInstance().setCurrentSelectedId(null);
					
					if (user.isVideo() && !user.isDisabledDevice()) {
						// The selected id tells the video activity which device to show;
						// onActivityResult clears it when that activity returns.
						MyStaticObject.getInstance().setCurrentSelectedId(user.getUname());
						MyStaticObject.println("List going to start Video act");
						
						Intent myIntent = new Intent(activity, AndroidRenrizaVideoActivity.class);
				        startActivityForResult(myIntent, SHOW_VIDEO_ACTIVITY);      
						
					} else {				
						new AlertDialog.Builder(activity).setTitle(R.string.main_title).setMessage(R.string.remote_device_is_offline_str).setPositiveButton(R.string.close_button_title, null).show();
					}
				}
			}			
		}
    }
	
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
	    	case SHOW_VIDEO_ACTIVITY:
	    		MyStaticObject.getInstance().setCurrentSelectedId(null);
	    		break;
	    	
	    	case SHOW_CAMERAPREVIEW_ACTIVITY:
	            // Uses getContactManager2 rather than getContactManager; calling
	            // startVideoSend(false) and then true restarts sending after the preview closes.
	            ContactManager contactManager = MyStaticObject.getInstance().getContactManager2();
	            if (contactManager != null) {
	            	contactManager.startVideoSend(false);
	            	
					// to send video
					contactManager.startVideoSend(true);					
				}      		    		

	    		break;
	    }
	    
	    MyStaticObject.println("List onActivityResult=" + requestCode + "," + resultCode);
    }    
    
	/**
	 * Listeners are registered before super.onResume. Without a manager or a login, the host
	 * activity is finished, yet the rest of this method still runs.
	 */
	public void onResume() {
		ContactManager contactManager = MyStaticObject.getInstance().getContactManager();    	
        if (contactManager != null) {
        	contactManager.setLifeCycle(false, MyStaticObject.ACT_LIST);
        	contactManager.addSessionListener(this);    		
        	if (mBuddyCameraListAdapter != null)
        		contactManager.addUserListener(mBuddyCameraListAdapter);    	
        }
	    super.onResume();
	    if (contactManager == null || !contactManager.isLoggedIn()) {
		    MyStaticObject.println("List onResume Going to quit process due to !loggedIn");
		    getActivity().finish();
		}
	    
	    MyStaticObject.println("List onResume -----");

	    loadPreferences();	    
        if (mShowOnlineOnly) mRadioGroupButtons[1].setChecked(true);
		else mRadioGroupButtons[0].setChecked(true);
	}
	
	/**
	 * Undoes what onResume registered, and passes true to setLifeCycle where onResume passes
	 * false.
	 */
	public void onPause() {		
		ContactManager contactManager = MyStaticObject.getInstance().getContactManager();
        if (contactManager != null) {
        	contactManager.setLifeCycle(true, MyStaticObject.ACT_LIST);
        	contactManager.removeSessionListener(this);
        	if (mBuddyCameraListAdapter != null)
        		contactManager.removeUserListener(mBuddyCameraListAdapter);    	
        }
		super.onPause();
		MyStaticObject.println("List onPause -----");
	}
	
	private void displayBuddyIntro() {
		new AndroidRenrizaBuddyIntroDialog(getActivity());				
	}
	
	/**
	 * "settings_connection" is stored as a string with default "2". For example, "1" gives 1,
	 * while "abc" fails to parse and keeps 2. The mode is then passed to the contact manager, if
	 * there is one.
	 */
	private void loadPreferences() {
        // Get saved values
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    
	    int p2pMode = 2;
	    try {
            p2pMode = Integer.parseInt(prefs.getString("settings_connection", "2"));
	    } catch (NumberFormatException e) {
	    }
	    
	    ContactManager contactManager = MyStaticObject.getInstance().getContactManager();	    
	    if (contactManager != null) {	    	
	    	contactManager.setRequestCodecAndP2PMode(true, p2pMode);
	    }
	}
	public void loggedIn() {			
	}

	/**
	 * State 1 shows the logged-in-elsewhere toast and then finishes the activity, state 2 finishes
	 * silently, and any other state does nothing. Both cases post the work to the UI thread.
	 */
	public void loggedOut(int state, String message) {
		final Activity activity = getActivity();
		
		if (state == 1) {
			activity.runOnUiThread(new Runnable() {
		    	public void run() {
					Toast.makeText(activity.getApplicationContext(), activity.getText(R.string.login_from_another_machine_str), Toast.LENGTH_SHORT).show();
					activity.finish();
				}
			});
		} else if (state == 2) {
			activity.runOnUiThread(new Runnable() {
	        	public void run() {
					activity.finish();
				}
			});
		}
	}
    
	/**
	 * Only the newly checked button acts, so one switch updates the adapter once rather than once
	 * for each button.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	if (isChecked) {    		
    		if (buttonView == mRadioGroupButtons[0]) mShowOnlineOnly = false;
    		else if (buttonView == mRadioGroupButtons[1]) mShowOnlineOnly = true;
    		
    		mBuddyCameraListAdapter.setShowOnlineOnly(mShowOnlineOnly);
    		mBuddyCameraListAdapter.notifyDataSetChanged();
    	}
    }
    
    public void requireSending(String viewerId) {
    }

    public void startCapturing(boolean on, boolean requestMjpg) {
    	if (on) {
			// show the camera preview
			Message msg = new Message();
			msg.what = SHOW_CAMERAPREVIEW_ACTIVITY;
			// The requested flag is attached to the message as its obj.
			msg.obj = requestMjpg;
			mSenderHandler.sendMessage(msg);
		} else { 
			Message msg = new Message();
			msg.what = 3;
			mSenderHandler.sendMessage(msg);
		}
    }
    
    public void setViewerId(String viewerId) {
    	// Stored so SenderHandler can pass it to the preview activity as "VIEWERID".
    	mViewerId = viewerId;
    }
    
    public String getViewerId() {
    	return mViewerId;
    }
    
}
