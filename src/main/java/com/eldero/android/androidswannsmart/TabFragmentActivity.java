/*
 * Shows the tab layout and sets the MyStaticObject foreground flag true while this activity is
 * resumed and false once it pauses.
 */
package com.eldero.android.androidswannsmart;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class TabFragmentActivity extends FragmentActivity {
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_fragment_activity);
    }
    
	@Override
	public void onResume(){
		super.onResume();
		MyStaticObject.setAppInForeground(true);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MyStaticObject.setAppInForeground(false);
	}
}
