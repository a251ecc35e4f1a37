/*
 * Runs the sign-in screen and its hand-offs to other screens. onCreate registers for C2DM push
 * when the app version code changed or no registration id is stored, binds the shared
 * ContactManager, fills the fields from preferences and starts an APCam check; that check ends
 * either in an APCam setup offer or in checkAutoLogin. A login, started by button, keyboard, the
 * auto-login setting or a push payload, validates the fields, sends the push token on its own
 * thread, plays a layout animation and then runs SignInTask in the background. Success opens the
 * tab activity for a result. Returning from it, resuming, or a forced logout signs both contact
 * managers out. m_goingToOtherActivity marks a deliberate hand-off, and onStop ends the process
 * whenever it is false.
 */
package com.eldero.android.androidswannsmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysalor.cxs.util.Debug;
import com.google.android.c2dm.C2DMessaging;
import com.renriza.im.ContactManager;
import com.renriza.im.IMGlobal;
import com.renriza.im.SessionListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AndroidRenrizaActivity extends Activity implements SessionListener {
	
	/**
	 * Shared instance kept in MyStaticObject; this activity registers as its session listener, so
	 * loggedIn and loggedOut arrive here.
	 */
	private ContactManager m_contactMgr = null;
	/**
	 * Filled by loadPref from preferences or by doLogin from the text field, then trimmed and
	 * lower-cased in English locale so the same account always maps to one string.
	 */
	private String m_uname = "";
	private String m_pwd = "";
	/**
	 * Default host, overwritten by loadPref from "settings_server"; GetAPCamBrandNameRequest also
	 * reads it to build the camera preview URL.
	 */
	String m_server = "server.example";
	/**
	 * Parsed from the "settings_connection" string preference, falling back to 2, and handed to
	 * setRequestCodecAndP2PMode just before each sign-in.
	 */
	private int m_p2pMode = 0;
	
	/**
	 * Sign-in states; SignInTask returns one as its result and onPostExecute compares it with
	 * SIGNIN_SUCCESS.
	 */
	private static final int SIGNIN_NONE = 0;
	private static final int SIGNIN_SUCCESS = 1;
	private static final int SIGNIN_FAIL = 2;
	private int m_signInState = SIGNIN_NONE;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; SHOW_APCAM_ACTIVITY
	 * is package-visible because GetAPCamBrandNameRequest starts that activity.
	 */
	private static final int SHOW_TAB_ACTIVITY = 2;
	private static final int SHOW_SETTINGS_ACTIVITY = 3;
	private static final int SHOW_REGISTERACNT_ACTIVITY = 4;
	static final int SHOW_APCAM_ACTIVITY = 5;
	
	/**
	 * Set true before any child activity is started and cleared when it returns; while false,
	 * onStop finishes and kills the process, so every launch path must set it first.
	 */
	boolean m_goingToOtherActivity = false;
	/**
	 * True after onCreate and after a handled onNewIntent, cleared in onResume; onNewIntent only
	 * processes an intent while it is false, so a second intent before the next resume is ignored.
	 */
	private boolean m_goThruOnCreate = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Any exception here skips the rest of setup, including listeners and the APCam check.
    	try {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        // Tell the system to use the layout defined in our XML file
	        setContentView(R.layout.main);
	
	        MyStaticObject.s_debug = false;
	        // Propagates the one debug flag to both libraries so their logging matches the app's.
	        IMGlobal.IS_DEBUG = Debug.IS_DEBUG = MyStaticObject.s_debug;
	        m_goThruOnCreate = true;
	
	    	// Register for Android C2DM
	        final SharedPreferences prefs = getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
	        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        int appVersionCode = pInfo.versionCode;
	        int savedAppVersionCode = prefs.getInt("version_code", 0);
	        // Example: first run stores 0, so versionCode 5 registers and writes 5; later launches
	        // with 5 only register again if "dm_registration" is still empty.
	        if (appVersionCode != savedAppVersionCode) {
	        	MyStaticObject.println("Main onCreate going to register c2dm");
	        	C2DMessaging.register(this, "YOUR_C2DM_SENDER_ID");
	        	final SharedPreferences.Editor prefsEditor = prefs.edit();
		        prefsEditor.putInt("version_code", appVersionCode);
		        prefsEditor.commit();
	        }
	        else {
		        String registrationId = prefs.getString("dm_registration", "");
		        MyStaticObject.println("Main onCreate c2dm regId=" + registrationId);
		        if (registrationId == null || registrationId.length() < 1) {
		        	MyStaticObject.println("Main onCreate going to register c2dm");
		        	C2DMessaging.register(this, "YOUR_C2DM_SENDER_ID");
		        }
	        }
	    	
	        // The contact manager must exist before loadPref and any login, and loadPref writes
	        // into the EditTexts, so both must follow setContentView.
	        initContactManager();
	    	loadPref();
	        
	        // Wires the sign-in and register buttons and the password key handling; checkAPCam
	        // runs next and later drives checkAutoLogin.
	        createSignInBtn();
	        createKeyboardListener();
	        
	        // Check if the device is connected to an APCam
	        checkAPCam();

	    	Log.i("S", "Main onCreate----:" + (savedInstanceState == null ? "null" : savedInstanceState.toString()));
    	} catch (Exception ee) { ee.printStackTrace();}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
        MyStaticObject.println("Main onStart -----");
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
        MyStaticObject.println("Main onRestart -----");
    }

    @Override
    protected void onResume() {
    	try {
	    	// Re-arms onNewIntent so the next delivered intent is processed.
	    	m_goThruOnCreate = false;
	    	ContactManager contactMgr = MyStaticObject.getInstance().getContactManager();
	    	if (contactMgr != null) {
	    		// Passes false here and true in onPause, tagged with ACT_MAIN, so the contact
	    		// manager can track whether this screen is active.
	    		contactMgr.setLifeCycle(false, MyStaticObject.ACT_MAIN);
	    	}
	        super.onResume();
	        MyStaticObject.setAppInForeground(true);
	        LinearLayout tl = (LinearLayout)this.findViewById(R.id.MainTextFieldLayout);
	        // Re-shows the input fields that animationEnded hid during a sign-in attempt.
	        tl.setVisibility(View.VISIBLE);
	        MyStaticObject.println("Main onResume -----");
	        if (m_goingToOtherActivity) {
	        	m_goingToOtherActivity = false;
	        }
	        // Coming back to this screen always resets to signed out: fields are reloaded from
	        // preferences, both managers are signed out if logged in and the state returns to
	        // SIGNIN_NONE.
	        loadPref();
	        if (contactMgr.isLoggedIn()) {
	        	contactMgr.signOut();
	        }
	        m_signInState = SIGNIN_NONE;
	        if (MyStaticObject.getInstance().getContactManager2() != null && MyStaticObject.getInstance().getContactManager2().isLoggedIn()) {
	        	MyStaticObject.getInstance().getContactManager2().signOut();
	        }
    	} catch (Exception e) { e.printStackTrace();}
    }

    @Override
    protected void onPause() {
    	ContactManager contactMgr = MyStaticObject.getInstance().getContactManager();
    	if (contactMgr != null) {
    		contactMgr.setLifeCycle(true, MyStaticObject.ACT_MAIN);
    	}
        super.onPause();
        MyStaticObject.setAppInForeground(false);
        MyStaticObject.println("Main onPause -----");
    }

    @Override
    protected void onStop() {
        super.onStop();
    	// Leaving the screen without a pending child activity (home, back) finishes it and calls
    	// System.exit(0), ending the whole process.
    	if (!m_goingToOtherActivity) {
	        MyStaticObject.println("Main onStop Going to quit process");
	        finish();
	        System.exit(0);
    	}
        MyStaticObject.println("Main onStop -----");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyStaticObject.println("Main onDestroy -----");
    }

    // Returns true if payload found in extra data
    private boolean processExtraData() {
        Log.i("S", "Main::processExtraData - 1 clear all notifications");
    	// clear all notifications    	
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification of the app whether or not the intent carries a payload.
		notificationManager.cancelAll();

		boolean bFoundPayload = false;
		// process extra data
        final Bundle bundle = getIntent().getExtras();
        // A "payload" extra with its "eventid" is saved through addPayload and makes the method
        // return true, which makes checkAutoLogin log in even if auto-login is off.
        if (bundle != null) {
        	if (bundle.containsKey("payload")) {
        		String payload = bundle.getString("payload");
        		String eventid = bundle.getString("eventid");
        		Log.i("S", "Main::processExtraData() payload(devid)=" + payload + " eventid=" + eventid);
           		addPayload(payload, eventid);
           		bFoundPayload = true;
        	}
        }
        return bFoundPayload;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("S", "Main onNewIntent---");

        // The flag is set before handling, so only one intent is processed per resume.
        if (!m_goThruOnCreate) {
        	m_goThruOnCreate = true;
	    	// processExtraData reads getIntent(), so the new intent must replace the old one
	    	// first.
	    	setIntent(intent);
	    	checkAutoLogin();
        }
    }

    private void doLogin() {
		try {
	        EditText uname = (EditText)findViewById(R.id.UnameEditText);
	        m_uname = uname.getText().toString();
	        EditText pwd = (EditText)findViewById(R.id.PasswordEditText);
	        m_pwd = pwd.getText().toString();
	        // Any empty field re-enables the buttons and shows a prompt instead of signing in.
	        if (m_uname == null || m_server == null || m_pwd == null || m_uname.length() == 0 || m_server.length() == 0 || m_pwd.length() == 0) {
		        Button signInBtn = (Button)findViewById(R.id.SignInButton);
		        Button registerBtn = (Button)findViewById(R.id.RegisterButton);
		        if (signInBtn != null) {
		            signInBtn.setEnabled(true);
		        }
		        if (registerBtn != null) {
		            registerBtn.setEnabled(true);
		        }
	    		new AlertDialog.Builder(this)
	    			.setTitle(R.string.main_title)
	    			.setMessage(R.string.input_unamepwd)
	    			.setPositiveButton(R.string.close_button_title, null).show();
	        	return;
	        }
	
	        // Example: "  Bob " becomes "bob"; the password is only trimmed, keeping its case.
	        m_uname = m_uname.trim().toLowerCase(Locale.ENGLISH);
	        m_pwd = m_pwd.trim();
	        
			// Send the C2DM token to the push server
	        Thread thread = new Thread(new Runnable() {
	            public void run() { 
	                sendC2DMinfoToRenrizaServer();
	            }
	        });
	        // The push registration makes a blocking HTTP request, so it runs on a separate
	        // thread; it reads m_uname, so the thread starts only after normalisation.
	        thread.start();
	        
			// Sets the connection mode before sign-in; runAnimations then leads through
			// animationEnded to SignInTask, which does the actual sign-in.
			m_contactMgr.setRequestCodecAndP2PMode(true, m_p2pMode);
			runAnimations();
		} catch (Exception ee) {}
    }
    
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
		try {
	    	// Each case clears the hand-off flag; register and settings reload preferences so a
	    	// new account or server shows up.
	    	switch (requestCode) {
	    	case SHOW_REGISTERACNT_ACTIVITY:
		        m_goingToOtherActivity = false;
		        loadPref(); // this will show the new account created
		    	break;
	    	case SHOW_APCAM_ACTIVITY:
		        m_goingToOtherActivity = false;
				break;
	    	case SHOW_SETTINGS_ACTIVITY:
		        m_goingToOtherActivity = false;
		        loadPref();
	    		break;
	    	case SHOW_TAB_ACTIVITY:
				// Returning from the tab screen stops any current incoming video, then signs out
				// both managers and resets the state.
				String currentViewingDevId = m_contactMgr.getCurrentDstId(true);
		        m_goingToOtherActivity = false;
		        if (currentViewingDevId != null) {
		        	m_contactMgr.stopVideoReceiveFrom(currentViewingDevId, false);
		        }
	        	m_contactMgr.signOut();
	        	if (MyStaticObject.getInstance().getContactManager2() != null) {
	    	        MyStaticObject.getInstance().getContactManager2().signOut();
	        	}
	        	m_signInState = SIGNIN_NONE;
	    		break;
	    	}
	        MyStaticObject.println("Main onActivityResult=" + requestCode  + "," + resultCode);
		} catch (Exception ee) { }
    }
	
    private void initContactManager() {
        try {
	        // Reuses the instance stored in MyStaticObject if present, otherwise creates and
	        // stores one; both branches add this activity as listener and set m_contactMgr, which
	        // later code uses without a null check.
	        if (MyStaticObject.getInstance().getContactManager() == null) {
	        	m_contactMgr = new ContactManager(getApplicationContext());	
	        	m_contactMgr.addSessionListener(this);
	        	MyStaticObject.getInstance().setContactManager(m_contactMgr);
	        }
	        else {
	        	m_contactMgr = MyStaticObject.getInstance().getContactManager();
	        	m_contactMgr.addSessionListener(this);
	        }
        } catch (Exception ee) { }
	}
    
    public void loggedIn() {
    	m_signInState = SIGNIN_SUCCESS;
    	// Saves the normalised name and password from the successful attempt, so loadPref
    	// pre-fills them next time.
    	savePref();
    }
    
    public void loggedOut(final int reason, String errmsg) {
        try {
	    	m_signInState = SIGNIN_NONE;
	    	// Reason 1 stops current video and signs both managers out, then shows a toast; reason
	    	// 2 signs out silently; any other reason only resets the state.
	    	if (reason == 1) {
				String currentViewingDevId = m_contactMgr.getCurrentDstId(true);
		        if (currentViewingDevId != null) {
		        	m_contactMgr.stopVideoReceiveFrom(currentViewingDevId, false);
		        }
	        	m_contactMgr.signOut();
	        	if (MyStaticObject.getInstance().getContactManager2() != null) {
	    	        MyStaticObject.getInstance().getContactManager2().signOut();
	        	}
	        	m_signInState = SIGNIN_NONE;
	    		// Posted with runOnUiThread so the toast is shown on the main thread whichever
	    		// thread delivers the callback.
	    		runOnUiThread(new Runnable() {
	    			public void run() {
	    				Toast.makeText(getApplicationContext(), R.string.login_from_another_machine_str, Toast.LENGTH_SHORT).show();
	    	    	}
	    		});
	    	}
	    	else if (reason == 2) {
	        	m_contactMgr.signOut();
	        	m_signInState = SIGNIN_NONE;
	        	if (MyStaticObject.getInstance().getContactManager2() != null) {
	    	        MyStaticObject.getInstance().getContactManager2().signOut();
	        	}
	    	}
        } catch (Exception ee) {}
    }
        
    /**
     * Called from SignInTask.onPostExecute on the UI thread; stops and clears the frame animation
     * that animationEnded started before either branch.
     */
    private void updateUiAfterSignIn(boolean success) {
    	try {
	        TextView logTv = (TextView)findViewById(R.id.SplashConnectionText);
	        logTv.setVisibility(View.INVISIBLE);
	        
	        ImageView iv = (ImageView)findViewById(R.id.UploadAnimImageView);
	        AnimationDrawable frameAnimation = (AnimationDrawable)iv.getBackground();
	        frameAnimation.stop();
	        iv.setBackgroundResource(0);
	        iv.setVisibility(View.INVISIBLE);
	    	// Success sets the hand-off flag before starting the tab activity so onStop does not
	    	// exit; failure restores the fields and shows getLoginFailMsg.
	    	if (success) {
	           try {
	        	   MyStaticObject.println("Going to startActivity TAB");
	                m_goingToOtherActivity = true;
	                Intent myIntent = new Intent(this, TabFragmentActivity.class);
	                startActivityForResult(myIntent, SHOW_TAB_ACTIVITY);
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	            }
	    	} else {
		        LinearLayout tl = (LinearLayout)this.findViewById(R.id.MainTextFieldLayout);
		        tl.setVisibility(View.VISIBLE);
	    		m_signInState = SIGNIN_NONE;
	    		new AlertDialog.Builder(this)
			      .setTitle(R.string.main_title)
			      .setMessage(m_contactMgr.getLoginFailMsg())
			      .setPositiveButton(R.string.close_button_title, null)
			      .show();
	    	}
		} catch (Exception ee) {}
    	
        // Outside the try block so the buttons are re-enabled even if an earlier UI step throws.
        Button signInBtn = (Button)findViewById(R.id.SignInButton);
        Button registerBtn = (Button)findViewById(R.id.RegisterButton);
        if (signInBtn != null) {
            signInBtn.setEnabled(true);
        }
        if (registerBtn != null) {
            registerBtn.setEnabled(true);
        }
    }
    
    /**
     * Example: "settings_connection" of "abc" fails to parse and gives mode 2; a missing value
     * also defaults to "2".
     */
    private void loadPref() {
    	try {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        m_server = prefs.getString("settings_server", "server.example");
	        m_uname = prefs.getString("uname", "");
	        m_pwd = prefs.getString("pwd", "");
	        try {
		        m_p2pMode = Integer.parseInt(prefs.getString("settings_connection", "2"));
	        } catch (NumberFormatException nfe) {
	        	m_p2pMode = 2;
	        }
	        if (m_server != null) {
		        m_server = m_server.trim().toLowerCase(Locale.ENGLISH);
	        }
	        if (m_uname != null) {
		        m_uname = m_uname.trim().toLowerCase(Locale.ENGLISH);
	        }
	        if (m_pwd != null) {
		        m_pwd = m_pwd.trim();
	        }
	        EditText edit = (EditText)findViewById(R.id.UnameEditText);
	        edit.setText(m_uname);
	        edit = (EditText)findViewById(R.id.PasswordEditText);
	        edit.setText(m_pwd);
    	} catch (Exception ee) {}
    }

    /**
     * Stores name and password as they are in the fields, already normalised by doLogin.
     */
    private void savePref() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("uname", m_uname);
        prefsEditor.putString("pwd", m_pwd);
        prefsEditor.commit();
    }

    /**
     * Writes the push payload and event id plus a "mdevents_just_written" flag in one commit.
     */
    private void addPayload(String payload, String eventid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("mdevents", payload);
        prefsEditor.putString("eventid", eventid);
        prefsEditor.putBoolean("mdevents_just_written", true);
        prefsEditor.commit();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.main_menu, menu);
    	return true;
    }
    
    /**
     * Exit ends the process directly; settings sets the hand-off flag first; other items return
     * false so the system handles them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
    	switch (item.getItemId()) {
    	case R.id.main_menu_exit:
	        finish();
	        System.exit(0);
    		break;
    	case R.id.main_menu_config:
    		m_goingToOtherActivity = true;
    		MyStaticObject.println("Going to startActivity SETTINGS");
            Intent myIntent = new Intent(this, SettingsListFragmentActivity.class);
            startActivityForResult(myIntent, SHOW_SETTINGS_ACTIVITY);
    		break;
    	default:
    		ret = false;
    		break;
    	}
    	return ret;
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
    	MyStaticObject.println("Main onConfigurationChanged - " + newConfig.orientation);
    	super.onConfigurationChanged(newConfig);
    }
    
    private void createSignInBtn() {
		Button signInBtn = (Button)findViewById(R.id.SignInButton);
		signInBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doLogin();
			}
		});
		Button registerBtn = (Button)findViewById(R.id.RegisterButton);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startRegisterAct();
			}
		});

	}
    
	/**
	 * Enter or D-pad centre on the password field, and the Done, Go or Next editor actions, hide
	 * the keyboard and log in.
	 */
	private void createKeyboardListener() {
        final EditText pwdEdit = (EditText)findViewById(R.id.PasswordEditText);
        final LinearLayout mainLayout = (LinearLayout)findViewById(R.id.MainVerLayout);
        pwdEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                // Only ACTION_DOWN is handled, so one key press triggers a single login and the up
                // event is not consumed.
                switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    switch (keyCode)
                    {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    	imm.hideSoftInputFromWindow(pwdEdit.getWindowToken(), 0);
                        doLogin();
                    	ret = true;
                        break;
                    }
                    break;
                }
                return ret;
            }
        });
        pwdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean ret = false;
                switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_NEXT:
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pwdEdit.getWindowToken(), 0);
                    doLogin();
                    ret = true;
                    break;
                }
                return ret;
            }
        });
        
        // Tapping the layout hides the keyboard; with no focused view getCurrentFocus returns null
        // and the exception is swallowed; returning false leaves the touch unconsumed.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	try {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            	} catch (Exception ee) {}
                return false;
            }
        });
    }
    
	private void startRegisterAct() {
		try {
	        // Set before starting the activity so onStop does not end the process during the
	        // hand-off.
	        m_goingToOtherActivity = true;
            Intent myIntent = new Intent(this, AndroidRenrizaRegisterAccountActivity.class);
            startActivityForResult(myIntent, SHOW_REGISTERACNT_ACTIVITY);
		} catch (Exception ee) {}
	}

    
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }
    
    private void sendC2DMinfoToRenrizaServer() {
    	final SharedPreferences prefs = getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
        String registrationId = prefs.getString("dm_registration", "");
        // Nothing is sent without a C2DM token or a username.
        if (registrationId == null || registrationId.length() == 0)
        	return;
        
        if (m_uname == null || m_uname.length() == 0)
        	return;

		String androidID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String appname = getString(R.string.c2dm_app_name);
		// Fallback values used if the package lookup or URL encoding fails.
		String appvers = "0.0.0";
		String devicemodel = "unknowndevice";
		String deviceversion = "2.2";
		String user = m_uname;
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appvers = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			// Only model, OS release and username are URL-encoded; the other values are appended
			// as they are.
			devicemodel = URLEncoder.encode(Build.MODEL, "UTF-8");
			deviceversion = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
			user = URLEncoder.encode(m_uname, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String url = "https://push.example/apn/php/apns.php?task=register";
		url = url + "&appname=" + appname;
		url = url + "&appversion=" + appvers;
		url = url + "&deviceuid=" + androidID;
		url = url + "&devicetoken=" + registrationId;	// C2DM Token
		url = url + "&devicemodel=" + devicemodel;
		url = url + "&deviceversion=" + deviceversion;
		url = url + "&os=android";
		url = url + "&renriza_user=" + user;
		url = url + "&devicename=whatever";
		url = url + "&pushbadge=enabled";
		url = url + "&pushalert=enabled";
		url = url + "&pushsound=enabled";

		// The token is sent as a GET query; the response body is only logged and errors are
		// printed.
		try {
			HttpClient httpclientGet = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse responseGet = httpclientGet.execute(get);
	
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) {
				MyStaticObject.println(EntityUtils.toString(resEntityGet));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void runAnimations() {
		Animation t = AnimationUtils.loadAnimation(this, R.anim.slide_none);
		
		// reset plus clearAnimation let a repeated login restart the animation cleanly; its end
		// triggers animationEnded.
		t.reset();
		t.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation a) {
				animationEnded();
			}

			@Override
			public void onAnimationRepeat(Animation a) {
				
			}

			@Override
			public void onAnimationStart(Animation a) {
				
			}
			
		});
		LinearLayout tf = (LinearLayout)this.findViewById(R.id.MainTextFieldLayout);
		tf.clearAnimation();
		tf.startAnimation(t);
	}
	
	private void animationEnded() {
		// Hide Input Fields
        LinearLayout tl = (LinearLayout)this.findViewById(R.id.MainTextFieldLayout);
        tl.setVisibility(View.INVISIBLE);

        // Show Upload Animation
        ImageView iv = (ImageView)findViewById(R.id.UploadAnimImageView);
        iv.setBackgroundResource(R.drawable.upload_anim);
        iv.setVisibility(View.VISIBLE);
        
        // Show "Connecting" Text
        TextView tv = (TextView)this.findViewById(R.id.SplashConnectionText);
        tv.setVisibility(View.VISIBLE);
        
        // getBackground must follow setBackgroundResource so it returns the new frame animation;
        // SignInTask starts once the connecting UI is visible.
        AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
	    frameAnimation.start();
	    new SignInTask().execute();

	}

    /**
     * signIn blocks, so it runs off the UI thread; onPostExecute runs on the UI thread and updates
     * the screen.
     */
    private class SignInTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... arg0) {
        	MyStaticObject.println("signin uname:" + m_uname);
        	boolean ret = m_contactMgr.signIn(m_server, m_uname, m_pwd);
        	m_signInState = ret ? SIGNIN_SUCCESS : SIGNIN_FAIL; 
            return m_signInState;
        }

        @Override
        protected void onPostExecute(Integer result) {
        	if (result == SIGNIN_SUCCESS) {	// do contactmgr.signIn and callback to loggedIn()
        		updateUiAfterSignIn(true);
        	}
        	else {	// do contactmgr.signIn and callback to loggedOut()
        		updateUiAfterSignIn(false);
        	}
        }
    }
    
    /**
     * Language id string resource, passed by GetAPCamBrandNameRequest to the APCam setup activity.
     */
    final String getCurrentLocale() {
		return getString(R.string.ap_language_id);
	}
    
    /**
     * Starts an APCam check with a 1 s timer. If the check finishes first, its onPostExecute
     * removes the timer. Otherwise the timer cancels it, sets admin/admin credentials, starts a
     * fresh check and re-arms itself. Example: check A at 0 s, no answer by 1 s, so A is cancelled
     * and B starts; B answers at 1.4 s and clears the timer.
     */
    private void checkAPCam() {
		CheckIsAPCamRequest initialCheckRequest = new CheckIsAPCamRequest(this);
		final Handler apAuthenticationTimerHandler = new Handler();
		
		// Create a timer so the APCam check is repeated with default credentials if the server doesn't respond.
		class APAuthenticationTimeoutTask implements Runnable {
			private CheckIsAPCamRequest mCurrentCheckRequest = null;
	
			public APAuthenticationTimeoutTask(CheckIsAPCamRequest checkRequest) {
				mCurrentCheckRequest = checkRequest;
			}
			
			public void run() {
				// Cancel the pending request
				if (mCurrentCheckRequest != null) {
					// cancel(false) lets the running check finish but suppresses its
					// onPostExecute, so only the newest request acts on the result.
					mCurrentCheckRequest.cancel(false);
				}
				APCamHelper.setAuthUsername("admin");
				APCamHelper.setAuthPassword("admin");
				
				// Create a new request so the timer can be reset
				CheckIsAPCamRequest alternateCheckRequest = new CheckIsAPCamRequest(AndroidRenrizaActivity.this);
				mCurrentCheckRequest = alternateCheckRequest;
				alternateCheckRequest.setTimerHandler(apAuthenticationTimerHandler);
				alternateCheckRequest.setTimeoutTask(this);
				alternateCheckRequest.execute(AndroidRenrizaActivity.this);
				
				// Re-start the timer
				apAuthenticationTimerHandler.postDelayed(this, 1000);
			}
		}
		APAuthenticationTimeoutTask apAuthenticationTimeoutTask = new APAuthenticationTimeoutTask(initialCheckRequest); 
		
		initialCheckRequest.setTimerHandler(apAuthenticationTimerHandler);
		initialCheckRequest.setTimeoutTask(apAuthenticationTimeoutTask);
		initialCheckRequest.execute(this);
		
		apAuthenticationTimerHandler.postDelayed(apAuthenticationTimeoutTask, 1000);
	}

    /**
     * Called when no APCam is found or the user declines setup. Both values are read before the
     * test, so notifications are cleared and any payload is saved even when auto-login is on.
     */
    final void checkAutoLogin() {
		Log.i("S", "Main onCreate--- just before calling processExtraData");

    	// process extra data, this is to support receiving md event from the server
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean b_auto_login = prefs.getBoolean("settings_auto_login", false);
    	boolean bFoundPayload = this.processExtraData();
    	
    	if (b_auto_login || bFoundPayload) {
    		this.doLogin();
    	}
    }
    
    
}
