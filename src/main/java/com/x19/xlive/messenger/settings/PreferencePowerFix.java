/*
 * Shows the power-related settings screen and copies the Wi-Fi support and sleep-lock check boxes
 * into Settings when they are clicked.
 */
package com.x19.xlive.messenger.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.x19.xlive.R;

public class PreferencePowerFix extends PreferenceActivity {
	SharedPreferences pref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_power_fix);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);

	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The check box has already stored its toggled value, which is read back here. The current
		// static value is only the fallback when the key is missing.
		if(preference.getKey().equalsIgnoreCase("support_wifi"))
			Settings.IS_SUPPORT_WIFI = pref.getBoolean("support_wifi", Settings.IS_SUPPORT_WIFI);
		else if(preference.getKey().equalsIgnoreCase("lock_sleep"))
			Settings.IS_LOCK_SLEEP = pref.getBoolean("lock_sleep", Settings.IS_LOCK_SLEEP);
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
