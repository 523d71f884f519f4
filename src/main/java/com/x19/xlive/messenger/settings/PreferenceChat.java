/*
 * Shows the chat preference screen and copies each clicked checkbox's stored value into the
 * matching static Settings field, so changes take effect without re-reading the preferences.
 */
package com.x19.xlive.messenger.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.x19.xlive.R;

public class PreferenceChat extends PreferenceActivity {
	
	SharedPreferences pref;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_chat);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
	}


	     @Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			// By the time a tree click arrives, the checkbox has stored its new state, so reading
			// pref here yields the new value; the current Settings field serves only as the
			// default when the key is absent.
			if(preference.getKey().equalsIgnoreCase("compact_mode_chat"))
				Settings.IS_COMPACT_MODE_CHAT = pref.getBoolean("compact_mode_chat", Settings.IS_COMPACT_MODE_CHAT);
			if(preference.getKey().equalsIgnoreCase("send_by_enter"))
				Settings.IS_SEND_BY_ENTER = pref.getBoolean("send_by_enter", Settings.IS_SEND_BY_ENTER);
			else if(preference.getKey().equalsIgnoreCase("show_button_send"))
				Settings.IS_SHOW_BTN_SEND= pref.getBoolean("show_button_send", Settings.IS_SHOW_BTN_SEND);
			else if(preference.getKey().equalsIgnoreCase("use_cp1251"))
				Settings.IS_USE_CP1251= pref.getBoolean("use_cp1251", Settings.IS_USE_CP1251);
			// Calling super keeps the framework's normal handling of the click, such as opening
			// nested screens.
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}


}
