/*
 * Walks the user through setting up an access-point camera using three stacked layouts: an intro
 * page, a web view that loads the camera's setup pages, and a completion page. onCreate starts a
 * background lookup of the camera's brand name to fill the page texts, and reads the url, language
 * id and credential extras; the continue button then calls showWebView. While the AP list page is
 * loaded, a handler starts a background connection check every 30 seconds and alerts the user
 * after two failures in a row. Pausing, or loading any other page, stops the polling. Reaching the
 * finish page stores the username and password from its query and shows the last page.
 */
package com.eldero.android.androidswannsmart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.StringTokenizer;

public class AndroidRenrizaSetupAPCamActivity extends Activity {
	private static final String TAG = "APCamweb";
	private String mAuthorizationString = null;
	private String mURLString = null;
	private String mLanguageId = null;
	private String mAPCamBrandName = null;
	
	/**
	 * Delay between connection checks in milliseconds: 30 * 1000 = 30 seconds.
	 */
	private long mAPConnectTimeout = 30 * 1000;
	/**
	 * Consecutive failed checks; set back to 0 by a successful check and whenever the AP list page
	 * starts loading.
	 */
	private int mAPConnectCheckCount;
	private Handler mAPConnectTimerHandler = new Handler();
	/** The connection check in flight, cancelled with the pending one so that its result re-posts nothing. */
	private AsyncTask<Context, Void, Boolean> mAPConnectCheck;
	/**
	 * Each run starts one background check, and its result decides whether this runnable is posted
	 * again. Example: a first failure gives count 1 and a re-post; a second failure gives count 2
	 * > 1, so the alert shows and nothing is re-posted, which ends the polling.
	 */
	private Runnable mAPConnectTimeoutTask = new Runnable() {
		public void run() {
			class CheckIsAPCamRequest extends AsyncTask<Context, Void, Boolean> {
				private Context mContext;
				
				protected Boolean doInBackground(Context... args) {
					// The context is kept so onPostExecute can build the alert dialog with it on
					// the UI thread.
					mContext = args[0];
					
			    	return APCamHelper.checkIsAPCam(mContext);
				}
		        
	            protected void onPostExecute(Boolean isAPCam) {
	    	    	 if (isAPCam) {
	    	    		 // AP cam connection good
	    	    		 mAPConnectCheckCount = 0;
	    	    		 mAPConnectTimerHandler.postDelayed(mAPConnectTimeoutTask, mAPConnectTimeout);
	    	    	 } else {
	    	    		 ++mAPConnectCheckCount;
	    	    		 
	    	    		 if (mAPConnectCheckCount > 1) {
		    	    		 // connection is lost, inform the user
		 					 AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
			 			     alertDialog.setTitle(getString(R.string.app_name));
			 			     alertDialog.setMessage(String.format(getString(R.string.apcam_connection_timeout), mAPCamBrandName, mAPCamBrandName));
			 			     alertDialog.setNeutralButton(getString(R.string.ok_button_title), null);
			 			     alertDialog.create().show();
	    	    		 } else 
	    	    			 mAPConnectTimerHandler.postDelayed(mAPConnectTimeoutTask, mAPConnectTimeout);
	    	    	 }
	            }
	   	 	} 	 		
	   	 	mAPConnectCheck = new CheckIsAPCamRequest().execute(AndroidRenrizaSetupAPCamActivity.this);
		}
	};

	/**
	 * mAPCamBrandName stays null until this task's onPostExecute runs on the UI thread and fills
	 * it.
	 */
	class GetAPCamBrandNameRequest extends AsyncTask<Context, Void, String> {
		protected String doInBackground(Context... args) {
	    	return APCamHelper.getAPCamBrandName(args[0]);
		}
	        
        protected void onPostExecute(String apCamBrandName) {
        	String appName = getString(R.string.app_name);
        	TextView apcamSetup1 = (TextView)findViewById(R.id.apcam_setup1_text);
        	TextView apcamComplete = (TextView)findViewById(R.id.apcam_setup_complete_text);
        	mAPCamBrandName = apCamBrandName;
        	
        	// Both format strings take the brand name as the first argument and the app name as
        	// the second.
        	apcamSetup1.setText(String.format(getString(R.string.apcam_setup1), mAPCamBrandName, appName));        	
        	apcamComplete.setText(String.format(getString(R.string.apcam_setup_complete), mAPCamBrandName, appName));
        }
	} 	 		
	

	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
	    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.apcamsetup);			

			// first retrieve the brand name of the AP camera
	    	new GetAPCamBrandNameRequest().execute(this);
			
			// If there are no extras, mURLString stays null and mLanguageId keeps its null field
			// value.
			mURLString = null;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// "url" is the setup page base; showWebView appends the language id to it, as in
				// mURLString + mLanguageId.
				mURLString = extras.getString("url");	
				mLanguageId = extras.getString("languageId");	
				try {
					// Expected as "user:password"; onReceivedHttpAuthRequest splits it on the
					// colon.
					mAuthorizationString = extras.getString("auth");
				} catch (Exception notfound) {					
				}
			}
			
			Button backBtn = (Button)this.findViewById(R.id.apcam_setup_back_btn);
			backBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		        	finish();
				}
			});
			Button continueBtn = (Button)this.findViewById(R.id.apcam_setup_continue_btn);	
			continueBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showWebView();
				}
			});
			Button finishBtn = (Button)this.findViewById(R.id.apcam_setup_finish_btn);
			finishBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			
			// Keeps the screen on for as long as this activity's window is shown.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	    } catch (Exception e) {
	    }
	}
	
	/**
	 * Every resume returns to the intro layout and hides the web and last layouts, so a user who
	 * leaves mid-setup starts again from the first page.
	 */
	public void onResume() {
		super.onResume();
		MyStaticObject.setAppInForeground(true);
		
		ViewGroup pageF = (ViewGroup)this.findViewById(R.id.apcam_first_layout);
		pageF.setVisibility(View.VISIBLE);
		ViewGroup pageW = (ViewGroup)this.findViewById(R.id.apcam_webview_layout);
		pageW.setVisibility(View.INVISIBLE);
		ViewGroup pageL = (ViewGroup)this.findViewById(R.id.apcam_last_layout);
		pageL.setVisibility(View.INVISIBLE);
	}
	
    public void onPause() {
    	class ClearAPCamSetupStatusRequest extends AsyncTask<Context, Void, Void> {
    		protected Void doInBackground(Context... args) {
    	    	APCamHelper.clearAPCamSetupStatus(args[0]);
    	    	
    	    	return null;
    		}
            
    	} 	 		
    	// Setup status is cleared on every pause, and the pending and running connection checks are
    	// stopped so no alert fires while paused.
    	new ClearAPCamSetupStatusRequest().execute(this);
    	
    	stopAPConnectCheck();
		super.onPause();
		MyStaticObject.setAppInForeground(false);
	}
    
    /**
     * Object exposed to page scripts; checkLanguage receives the value read by the script that
     * onPageFinished injects.
     */
    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        public void callback(String toast){
            
        }
        
        @JavascriptInterface
        public void checkLanguage(String jsResult) {
        	// An empty, null or "undefined" result means the page has no entry for the requested
        	// language id. The page is then reloaded with id "0"; for example, a missing id 7
        	// turns into a load of mURLString + "0".
        	if (jsResult == null || jsResult.length() == 0 || jsResult.equalsIgnoreCase("undefined")) {
        		// this runs on the bridge's thread, and the web view is used on the UI thread only
        		runOnUiThread(new Runnable() { public void run() {
    			WebView wv = (WebView)findViewById(R.id.apcam_webview);
    			if (wv != null) {
    				mLanguageId = "0";
    				wv.loadUrl(mURLString + mLanguageId);
    			}
        		}});
    		}
        }
    }    
	
    @SuppressLint("SetJavaScriptEnabled")
	private void showWebView() {
    	try {
    		ViewGroup pageF = (ViewGroup)this.findViewById(R.id.apcam_first_layout);
    		pageF.setVisibility(View.INVISIBLE);
    		ViewGroup pageW = (ViewGroup)this.findViewById(R.id.apcam_webview_layout);
    		pageW.setVisibility(View.VISIBLE);
    		WebView wv = (WebView)this.findViewById(R.id.apcam_webview);
    		final ProgressBar pBar = (ProgressBar)findViewById(R.id.apcam_pbar);
    		final TextView tPercentage = (TextView)findViewById(R.id.apcam_percentage);
    		pBar.setVisibility(View.INVISIBLE);
    		tPercentage.setVisibility(View.INVISIBLE);
    		if (wv != null) {
    			wv.getSettings().setJavaScriptEnabled(true);
    			wv.setVerticalScrollbarOverlay(true);
    			// The name "RenrizaAndroid" must match window.RenrizaAndroid in the script
    			// injected by onPageFinished.
    			wv.addJavascriptInterface(new JavaScriptInterface(this), "RenrizaAndroid");
    			// With true, cached files on disk are also removed, so the setup pages are fetched
    			// from the camera again.
    			wv.clearCache(true);
                final Activity activity = this;
                wv.setWebChromeClient(new WebChromeClient() {
                	 @Override
                	 public void onProgressChanged(WebView view, int progress) {
                	 }
            	 
                	 // Page console output goes to the log; returning true marks the message as
                	 // handled.
                	 public boolean onConsoleMessage(ConsoleMessage cm) {
                	     Log.i(TAG, "JSErr:"+cm.message());
                	     return true;
                	 }
            	});
                
    			wv.setWebViewClient(new WebViewClient() {
    				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    						// Load errors are shown to the user as a dialog with the error
    						// description.
    						new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(description).setPositiveButton(R.string.close_button_title, null).show();						
    				}
    				
    				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    		        	Log.i(TAG, "**** need http auth ***** ");
    		        					        		     
    		        	// Credentials are offered only when an auth string is present and the
    		        	// requesting host matches the host of the setup URL; otherwise the handler
    		        	// is left untouched.
    		        	if (mAuthorizationString != null && mAuthorizationString.length() > 0 && isSetupHost(host)) {
    						// do http authorisation in the set autorisation string							
							try {
								// Example: "admin:1234" gives uname "admin" and pwd "1234", and
								// "admin" alone gives an empty pwd. StringTokenizer skips empty
								// tokens, so ":1234" gives uname "1234".
								StringTokenizer st = new StringTokenizer(mAuthorizationString, ":");
								String uname = "";
								String pwd = "";
								if (st.hasMoreTokens()) uname = st.nextToken().trim();
								if (st.hasMoreTokens()) pwd = st.nextToken().trim();
								 
	    						handler.proceed(uname, pwd);
							} catch (Exception e) {								
							}
    					}
    		        }
    				
    				public void onPageStarted(WebView view, String url, Bitmap icon) {
    					// the query may carry the camera credentials, so it is not logged
    					int queryStart = url.indexOf('?');
    					Log.i(TAG, "----- onPageStarted " + (queryStart >= 0 ? url.substring(0, queryStart) : url));
    					// Loading the AP list page starts connection polling afresh, with a fresh count.
    					// Any other page cancels it.
    					if (url.contains("aplist.asp")) {
    						// Stopping before posting means a reload of the AP list page cannot
    						// leave two polling chains queued.
    						mAPConnectCheckCount = 0;
    						stopAPConnectCheck();
    						mAPConnectTimerHandler.postDelayed(mAPConnectTimeoutTask, mAPConnectTimeout);
    					} else stopAPConnectCheck();
    					
    					if (url.contains("finish.asp")) {
    						// Splitting on ?, = and & turns ".../finish.asp?username=u&password=p"
    						// into the path, "username", "u", "password", "p", and the path is
    						// skipped. Order matters: password is read only after a username pair,
    						// so a query that starts with password stores nothing.
    						StringTokenizer st = new StringTokenizer(url, "?=&");
    						if (st.hasMoreTokens()) st.nextToken();
    						if (st.hasMoreTokens() && st.nextToken().trim().equals("username")) {
    							if (st.hasMoreTokens()) {
    								String usernameVal = st.nextToken().trim();
    								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    								SharedPreferences.Editor prefsEditor = prefs.edit();
    								prefsEditor.putString("uname", usernameVal);
    								// commit writes synchronously to the default shared
    								// preferences under "uname", and below under "pwd".
    								prefsEditor.commit();
    							}
    						}
    						if (st.hasMoreTokens() && st.nextToken().trim().equals("password")) {
    							if (st.hasMoreTokens()) {
    								String passwordVal = st.nextToken().trim();
    								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    								SharedPreferences.Editor prefsEditor = prefs.edit();
    								prefsEditor.putString("pwd", passwordVal);
    								prefsEditor.commit();
    							}
    						}

    						// The last page is shown on any finish.asp load, whether or not values
    						// were found.
    						showLastPage();
    					}
    				}
    				
    				public void onPageFinished(WebView view, String url) {
    					// Runs only for pages whose URL contains the setup base URL. The script
    					// reads language1[1][languageid] from the page and passes it to
    					// checkLanguage through the RenrizaAndroid bridge.
    					if (url.contains(mURLString)) {
        					view.loadUrl("javascript:( function() { var result = language1[1][languageid]; window.RenrizaAndroid.checkLanguage(result); } ) ()");
        				}
        			}
    				
    			});
    			wv.loadUrl(mURLString + mLanguageId);
    		}
    	} catch (Exception e) {    
    	}
    }

    /**
     * Compares the host of mURLString with the requesting host, ignoring case; returns false if
     * either is null or the URL has no host.
     */
    private boolean isSetupHost(String host) {
    	if (host == null || mURLString == null) return false;
    	String setupHost = Uri.parse(mURLString).getHost();
    	return setupHost != null && setupHost.equalsIgnoreCase(host);
    }

    /**
     * removeCallbacks drops a pending check. cancel(false) does not interrupt a check that is
     * already running, but a cancelled AsyncTask skips onPostExecute, so that check can neither
     * re-post nor alert.
     */
    private void stopAPConnectCheck() {
    	mAPConnectTimerHandler.removeCallbacks (mAPConnectTimeoutTask);
    	if (mAPConnectCheck != null) mAPConnectCheck.cancel(false);
    }

    private void showLastPage() {
    	// hide the web view
    	ViewGroup pageW = (ViewGroup)this.findViewById(R.id.apcam_webview_layout);
		pageW.setVisibility(View.INVISIBLE);
		// show the last page
		ViewGroup pageL = (ViewGroup)this.findViewById(R.id.apcam_last_layout);
		pageL.setVisibility(View.VISIBLE);
    }
}
