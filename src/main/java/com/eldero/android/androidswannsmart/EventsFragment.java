/*
 * Shows an events web page in a WebView and lets that page save or share images through a
 * JavaScript bridge. onCreateView builds the page URL from the stored user name and password. It
 * adds a device id and event id when both are waiting in preferences, and clears them so each is
 * used once. saveToGallery downloads an image into the device gallery and can then offer it to a
 * share chooser. onResume and onPause add and remove this fragment as a session listener, and the
 * activity is finished when no session is logged in on resume or when a logout is reported.
 */
package com.eldero.android.androidswannsmart;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renriza.im.ContactManager;
import com.renriza.im.SessionListener;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EventsFragment extends Fragment implements SessionListener{
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		FrameLayout fr = (FrameLayout)inflater.inflate(R.layout.clouddvr, container, false);
        
        if (fr!=null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String goDirectlyToDevId=null,goDirectlyToEventId=null;
           // A jump to one event needs both keys. Each value must also be longer than one
           // character, so an empty or one-character value means no jump.
           if (prefs.contains("mdevents")&&prefs.contains("eventid"))
            {
            	String payload=prefs.getString("mdevents", "");
            	String eventid=prefs.getString("eventid", "");
            	
            	if (payload!=null&&payload.length()>1&&eventid!=null&&eventid.length()>1)
            	{
            		// Both keys are blanked and committed before they are used, so the jump
            		// happens only once. On the next creation the values are empty and fail the
            		// length check.
            		final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        			prefsEditor.putString("mdevents", "");
        			prefsEditor.putString("eventid", "");
        			prefsEditor.commit();  
        			
        			goDirectlyToDevId=payload;
        			goDirectlyToEventId=eventid;
            	}
            }
            
            String un=prefs.getString("uname", "");
            String pass=prefs.getString("pwd", "");
            
            String urlString="https://cloud.renriza.com/stouchvideo/dvr/index.html?";
            
            // Uri.encode percent-encodes the credentials, so a character such as & or = in them
            // cannot split the query string.
            urlString=urlString+"login="+Uri.encode(un);
            urlString=urlString+"&passwd="+Uri.encode(pass);
            
            if (goDirectlyToDevId!=null&&goDirectlyToEventId!=null)
            {
            	// Example: devid A1 and eventid 77 add "&devid=A1&eventid=77" to the end of the
            	// query.
            	urlString=urlString+"&devid="+goDirectlyToDevId;
                urlString=urlString+"&eventid="+goDirectlyToEventId;
            }
            
            // the password is masked so it never reaches the log
            MyStaticObject.println("urlString="+urlString.replace("&passwd="+Uri.encode(pass), "&passwd=***"));
            
            WebView wv = (WebView)fr.findViewById(R.id.WebView);
            final ProgressBar progressBar = (ProgressBar)fr.findViewById(R.id.ProgressBar);
            final TextView percentage = (TextView)fr.findViewById(R.id.Percentage);
            
            if (wv!=null)
            {
            	WebSettings webSettings = wv.getSettings();
            	webSettings.setJavaScriptEnabled(true);
	            
	        	wv.setVerticalScrollbarOverlay(true);
	        	
	        	// Page scripts reach saveImage and emailImage through this object, under the name
	        	// given as the second argument.
	        	wv.addJavascriptInterface(new JavaScriptInterface(getActivity()), "RenrizaAndroid");
	        	
	        	wv.getSettings().setDomStorageEnabled(true);
	        	
	        	// The app cache is capped at 1024*1024*2 = 2097152 bytes and stored in the app's
	        	// cache directory.
	        	wv.getSettings().setAppCacheMaxSize(1024*1024*2);
	        	String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
	        	wv.getSettings().setAppCachePath(appCachePath);
	        	wv.getSettings().setAllowFileAccess(true);
	        	wv.getSettings().setAppCacheEnabled(true);
	        	wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	   
	            wv.setWebChromeClient(new WebChromeClient()
	            { 
	            	@Override
	                public void onProgressChanged(WebView view, int progress) {
	                    percentage.setText(progress + "%");
	                    // The percentage text changes on every call, but the bar and text are
	                    // shown or hidden only when their visibility must change. Example:
	                    // progress 40 with the bar hidden shows both, and 100 with the bar visible
	                    // hides both.
	                    if (progress < 100 && progressBar.getVisibility() == View.INVISIBLE) {
	                    	progressBar.setVisibility(View.VISIBLE);
	                    	percentage.setVisibility(View.VISIBLE);
	                    }
	                    else if (progress == 100 && progressBar.getVisibility() == View.VISIBLE){
	                    	progressBar.setVisibility(View.INVISIBLE);
	                    	percentage.setVisibility(View.INVISIBLE);
	                    }
	                }
	            	@Override
	            	public boolean onConsoleMessage(ConsoleMessage cmsg)
	            	{
	            		// Page console output goes to the app's log, and returning true marks the
	            		// message as handled.
	            		MyStaticObject.println(cmsg.message());
	            		return true;
	            	}
	            });
	            
	        	wv.setWebViewClient(new WebViewClient() {
	
	        		@Override
	        		public void onReceivedError(WebView view, int errorCode,
	        				String description, String failingUrl) {
	
	        		}

	        		@Override
		        	 public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        		 // only the events site's pages load here, as they can call the bridge: others open in the browser
		        		 if ("cloud.renriza.com".equals(Uri.parse(url).getHost())) view.loadUrl(url);
		        		 else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		                  
		                 // Returning true stops the WebView's own load, because one of the two
		                 // branches above has already handled the URL.
		                 return true; 
		        	 } 
		        });
	        	
	        	wv.loadUrl(urlString);
            }

        }
        
        Log.i("S", "EventsFragment onCreate----:"+(savedInstanceState==null?"null":savedInstanceState.toString()));
        
        return fr;
	}

	public class JavaScriptInterface {
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    JavaScriptInterface(Context c) {
	        mContext = c;
	    }

	    @JavascriptInterface
	    public void saveImage(String url) {
	    	saveToGallery(url,false);
	    }
	    
	    @JavascriptInterface
	    public void emailImage(String url) {
	    	saveToGallery(url,true);
	    }
	     
	    /**
	     * Downloads url and streams it into a new gallery image entry. It returns true only when
	     * the whole copy completes. Any exception while connecting, inserting or copying is caught
	     * and leaves ret false. Cleanup then disconnects and closes input and output, each step
	     * ignoring its own failure.
	     */
	    private boolean saveToGallery(String url,boolean emailToo) {
	    	InputStream in = null;
	        OutputStream out = null;
	        HttpURLConnection urlConnection=null;
	        Uri galContentUri=null;
	        boolean ret=false;
	        try {

	            URL imgurl = new URL(url);
	             urlConnection = (HttpURLConnection) imgurl.openConnection();
	            in = new BufferedInputStream(urlConnection.getInputStream());

	            String filename="Renriza CloudDVR";
	            int UNIQUE_BUCKET_ID = 111; 
	            	
	            // Seven values are stored. Every saved image gets the same display name and title,
	            // so separate snapshots differ only by DATE_TAKEN.
	            ContentValues image = new ContentValues(7);  
	            image.put(MediaStore.Images.Media.DISPLAY_NAME, filename);  
	            image.put(MediaStore.Images.Media.TITLE, filename);  
	            image.put(MediaStore.Images.Media.DESCRIPTION,"renriza snapshot -" + filename);  
	            image.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "renriza snapshot");  
	            image.put(MediaStore.Images.Media.BUCKET_ID, UNIQUE_BUCKET_ID);  
	            image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());  
	            image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");  
		        
	            //Persist the file to disk.  
	            galContentUri = mContext.getContentResolver().insert(  
	                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);  
	            out = mContext.getContentResolver()  
	                    .openOutputStream(galContentUri);  

	            byte[] buf = new byte[8192];
	            int len;
	            // read returns -1 at end of stream. A zero-length read writes nothing and the loop
	            // continues.
	            while ((len = in.read(buf)) >= 0)
	            {
	                out.write(buf, 0, len);
	            }

	            // ret is set only after the last byte is written, so the toast and the later share
	            // step depend on a completed copy.
	            ret=true;
	            Toast.makeText(mContext, "Save to your gallery",Toast.LENGTH_LONG).show();
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        
	        if (urlConnection!=null)
	        {
	        	try {
	        		urlConnection.disconnect();
		        } catch (Exception e) {
		        }
	        }
	        
	        if (in != null)
	        {
	            try {
	                in.close();
	            } catch (Exception e) {
	            }
	        }
	        if (out != null)
	        {
	            try {
	                out.close();
	            } catch (Exception e) {
	            }
	        }
	        
	        // a failed download leaves no broken entry in the gallery, and nothing is mailed
	        if (!ret && galContentUri != null)
	        	mContext.getContentResolver().delete(galContentUri, null, null);
	        // The share intent streams the gallery content URI, so it runs only when that entry
	        // was written and kept.
	        if (emailToo && ret)
	        {
	        	try {
	        		Intent picMessageIntent = new Intent(android.content.Intent.ACTION_SEND);  
		            picMessageIntent.setType("image/jpeg");  
		            picMessageIntent.putExtra(android.content.Intent.EXTRA_STREAM, galContentUri);  
		            picMessageIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Renriza CloudDVR");  
		            // Any failure to open the chooser is ignored, and the method still returns
		            // true because the image was saved.
		            startActivity(Intent.createChooser(picMessageIntent, getString(R.string.send_mail_str)));
	        	} catch (Exception e) {
	        	}
	            
	        }
	        
	        return ret;
	    }

	    
	}
	
	/**
	 * Passes false with ACT_CLOUDDVR and registers this fragment as a session listener before
	 * checking login. The activity is finished when there is no contact manager or it reports no
	 * login.
	 */
	@Override
	public void onResume() {
		ContactManager lContactManager=MyStaticObject.getInstance().getContactManager();
		if (lContactManager!=null) {
			lContactManager.setLifeCycle(false,MyStaticObject.ACT_CLOUDDVR);
			lContactManager.addSessionListener(this);
		}
		
		super.onResume();
		MyStaticObject.println("EventsFragment onResume -----");
		
		if (lContactManager==null||!lContactManager.isLoggedIn())
		{
			MyStaticObject.println("EventsFragment onResume Going to quit process due to !loggedIn");
			getActivity().finish();
		}
	}
	/**
	 * Mirrors onResume with true and removes the listener, so this fragment receives session
	 * events only while it is resumed.
	 */
	@Override
	public void onPause() {
		ContactManager lContactManager=MyStaticObject.getInstance().getContactManager();
		if (lContactManager!=null) {
			lContactManager.setLifeCycle(true,MyStaticObject.ACT_CLOUDDVR);
			lContactManager.removeSessionListener(this);
		}
		
		super.onPause();
		MyStaticObject.println("EventsFragment onPause -----");
	}
	
	/**
	 * No action is taken on login, because the page has already loaded with the stored
	 * credentials.
	 */
	@Override
	public void loggedIn() {
		
	}
	/**
	 * Any logout closes the hosting activity. The catch also covers getActivity() returning null
	 * after the fragment is detached.
	 */
	@Override
	public void loggedOut(int why,String msg) {
		
		try {
			getActivity().finish();
			
		} catch (Exception e) {
		}
		
	}


}
