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
	// The edit dialogs store their text after onPreferenceTreeClick has run, so the new server
	// and port are taken here. A port that is not a number is not stored.
	Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			try {
				if(preference.getKey().equalsIgnoreCase("icq_server"))
					Settings.ICQ_SERVER = newValue.toString();
				else
					Settings.ICQ_PORT = Integer.parseInt(newValue.toString());
			} catch(NumberFormatException e) {
				return false;
			}
			return true;
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_connection);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		findPreference("icq_server").setOnPreferenceChangeListener(onPreferenceChangeListener);
		findPreference("icq_port").setOnPreferenceChangeListener(onPreferenceChangeListener);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Reads happen after a checkbox stored its value; the edit dialogs store theirs later (see the
		// listener). The current Settings field is the fallback when the key is absent.
		if(preference.getKey().equalsIgnoreCase("reconnect"))
			Settings.IS_RECONNECT = pref.getBoolean("reconnect", Settings.IS_RECONNECT);
		else if(preference.getKey().equalsIgnoreCase("icq_server"))
			Settings.ICQ_SERVER = pref.getString("icq_server", Settings.ICQ_SERVER);
		else if(preference.getKey().equalsIgnoreCase("icq_port"))
			Settings.ICQ_PORT = Integer.parseInt(pref.getString("icq_port", String.valueOf(Settings.ICQ_PORT)));
		// Always defer to super for default handling.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
