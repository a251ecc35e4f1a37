/*
 * A preference whose only action is to store the integer 1 under its own key when clicked.
 */
package com.eldero.android.androidswannsmart;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;

public class AndroidRenrizaFeedbackPreference extends Preference
{
	public AndroidRenrizaFeedbackPreference(Context c)
	{
		super(c);
	}
	
	public AndroidRenrizaFeedbackPreference(Context c, AttributeSet a) 
	{
		super(c, a);
	}

	public AndroidRenrizaFeedbackPreference(Context c, AttributeSet a, int defStyle)
	{
		super(c, a, defStyle);
	}
	
	@Override
	protected void onClick()
	{
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), 1);
		// commit writes synchronously, so the value is saved before onClick returns.
		editor.commit();
	}
}
