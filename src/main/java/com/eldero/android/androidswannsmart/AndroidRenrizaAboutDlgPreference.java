/*
 * A dialog preference that shows the app's name and version above an HTML page taken from the
 * app's assets. The version text is built once in the constructor and applied each time the dialog
 * view is bound.
 */
package com.eldero.android.androidswannsmart;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class AndroidRenrizaAboutDlgPreference extends DialogPreference
{
	private String mAppVersion; 
	private String mHTMLFile;
	
	public AndroidRenrizaAboutDlgPreference(Context c, AttributeSet a)
	{
		super(c, a);
		
		// Used as the version if the package lookup throws.
		String appVersion = "0.0.0"; 
		try 
		{
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			appVersion = pi.versionName; 
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}

		// The format resource receives the app name and then the version.
		mAppVersion = String.format(c.getResources().getString(R.string.about_app_version), c.getString(R.string.app_name), appVersion);
		mHTMLFile = c.getString(R.string.about_page_html_filename);
	}
	
	protected void onBindDialogView(View v)
	{
		TextView appVersionTextView = (TextView) v.findViewById(R.id.about_app_version_text_view);
		WebView wv = (WebView) v.findViewById(R.id.about_web_view);
		
		// The null checks let the dialog layout leave out either view.
		if( appVersionTextView != null )
		{
			appVersionTextView.setText(mAppVersion);
		}
		if( wv != null )
		{
			wv.loadUrl("file:///android_asset/"+mHTMLFile);
		}
	}
}
