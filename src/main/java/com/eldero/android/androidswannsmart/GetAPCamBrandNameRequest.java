/*
 * Fetches the connected APCam's brand name in the background, then asks the user whether to set
 * the camera up. Yes opens the setup activity with a preview URL built from the camera IP, the
 * activity's server and the default time zone id, plus the language id and any auth string. No
 * continues with checkAutoLogin.
 */
package com.eldero.android.androidswannsmart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.TimeZone;

class GetAPCamBrandNameRequest extends AsyncTask<Void, Void, String> {
	final CheckIsAPCamRequest checkRequest; 
	
	GetAPCamBrandNameRequest(CheckIsAPCamRequest request) {
		super();
		checkRequest = request;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		// Runs in the background with the context captured by the check request.
		return APCamHelper.getAPCamBrandName(checkRequest.mContext);
	}

	@Override
	protected void onPostExecute(String apCamBrandName) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(checkRequest.mContext);
		
		String appName = checkRequest.activity.getString(R.string.app_name);
		alertDialog.setTitle(appName);
		// The resource string is formatted with the app name first and the brand name second.
		alertDialog.setMessage(String.format(checkRequest.activity.getString(R.string.apcam_detected), appName, apCamBrandName));
		
		alertDialog.setPositiveButton(checkRequest.activity.getString(R.string.yes_button_title), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 					
				String apcamIP = APCamHelper.getAPCamIP();
				String auth = APCamHelper.getAPCamAuth();
				String timezone = TimeZone.getDefault().getID();
				Intent intent = new Intent(checkRequest.mContext, AndroidRenrizaSetupAPCamActivity.class);
				
		        // The URL ends with an empty "LanguageId=" parameter; the language id travels as
		        // its own extra.
		        String urlpath = "http://" + apcamIP + "/apcam/for-android/CamPreview.asp?"
		        		+ "RenrizaServerIp=" + checkRequest.activity.m_server
		        		+ "&TZ=" + timezone + "&LanguageId=";

		        String languageId = checkRequest.activity.getCurrentLocale();
		        
		        intent.putExtra("url", urlpath);
				intent.putExtra("languageId", languageId);
		        
		        // The auth extra is only added when the helper returns a non-empty string.
		        if (auth != null && auth.length() > 0) {
		        	intent.putExtra("auth", auth);
		        }
		        
		        // Set before starting the activity so the main screen's onStop does not end the
		        // process.
		        checkRequest.activity.m_goingToOtherActivity = true;
				checkRequest.activity.startActivityForResult(intent, AndroidRenrizaActivity.SHOW_APCAM_ACTIVITY);
	        } 
		});

		alertDialog.setNegativeButton(checkRequest.activity.getString(R.string.no_button_title), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
				checkRequest.activity.checkAutoLogin();
	        } 
	    }); 

		alertDialog.create().show();
	}
}
