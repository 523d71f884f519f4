/*
 * Loads the general preference screen and, on each click, checks the item's key against two names,
 * compared case-insensitively, before the base class handles the click as usual.
 */
package com.x19.xlive.messenger.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.x19.xlive.R;

/**
 * General settings screen: the debug toggle is copied into Settings.DEBUG, and "default settings"
 * resets Settings through Settings.setDefaultSettings.
 */
public class PreferenceGeneral extends PreferenceActivity {

	SharedPreferences pref;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_general);
		// The default shared preferences are the store the screen's checkbox writes to.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The checkbox has already stored its new state, so the value read here is the new one.
		if(preference.getKey().equalsIgnoreCase("debug_mode"))
			Settings.DEBUG = pref.getBoolean("debug_mode", Settings.DEBUG);
		else if(preference.getKey().equalsIgnoreCase("default_settings"))
			Settings.setDefaultSettings(this);
		// The base class still runs for every item, so nested screens and the usual click handling
		// keep working.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
