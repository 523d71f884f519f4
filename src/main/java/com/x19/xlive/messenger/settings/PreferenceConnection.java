package com.x19.xlive.messenger.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.x19.xlive.R;

/**
 * Connection settings screen. Clicked values are copied into static Settings fields.
 */
public class PreferenceConnection extends PreferenceActivity {

	SharedPreferences pref;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_connection);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Reads happen after the preference stored its value. The current Settings field is the
		// fallback when the key is absent.
		if(preference.getKey().equalsIgnoreCase("reconnect"))
			Settings.IS_RECONNECT = pref.getBoolean("reconnect", Settings.IS_RECONNECT);
		else if(preference.getKey().equalsIgnoreCase("icq_server"))
			Settings.ICQ_SERVER = pref.getString("icq_server", Settings.ICQ_SERVER);
		else if(preference.getKey().equalsIgnoreCase("icq_port"))
			Settings.ICQ_PORT = pref.getInt("icq_port", Settings.ICQ_PORT);
		// Always defer to super for default handling.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
