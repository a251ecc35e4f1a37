/*
 * Shows the app's settings by putting a PreferenceList into the container inflated by the outer
 * fragment, once the activity exists. PreferenceList fills the account dialog from the stored
 * uname and pwd when it is created. It listens for preference changes only between onResume and
 * onPause. A change to account is copied back to uname and pwd, and a feedback value of 1 is reset
 * to 0 before the e-mail chooser opens.
 */
package com.eldero.android.androidswannsmart;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The settings list: hosts the preferences of R.xml.preferences, keeps the account dialog's
 * "uname:pwd" under the uname and pwd keys that the main screen reads, and sends the feedback
 * e-mail when the feedback item is clicked.
 */
public class SettingsListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_list_content, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This uses the activity's platform FragmentManager, because PreferenceFragment is not a
		// support fragment. A recreated activity gets its list restored, and the null check keeps
		// a second one from being added.
		if (getActivity().getFragmentManager().findFragmentById(R.id.settings_list_content) == null) {
			getActivity().getFragmentManager().beginTransaction().replace(R.id.settings_list_content, new PreferenceList()).commit();
		}
	}

	public static class PreferenceList extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
			((AndroidRenrizaAccountDlgPreference) findPreference("account")).setUnamePwd(prefs.getString("uname", ""), prefs.getString("pwd", ""));
		}

		@Override
		public void onResume() {
			super.onResume();
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if ("account".equals(key)) {
				AndroidRenrizaAccountDlgPreference account = (AndroidRenrizaAccountDlgPreference) findPreference(key);
				// This commit changes the uname and pwd keys, which calls this listener again.
				// Those keys match neither branch, so nothing loops.
				prefs.edit().putString("uname", account.getUname()).putString("pwd", account.getPwd()).commit();
			} else if ("feedback".equals(key) && prefs.getInt(key, 0) == 1) {
				// The item writes 1 on each click; 0 again lets the next click be seen as a change.
				prefs.edit().putInt(key, 0).commit();
				Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.settings_send_feedback_email_address)));
				email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_from_android_client_str));
				startActivity(Intent.createChooser(email, getString(R.string.feedback)));
			}
		}
	}
}
