/*
 * Acts as the top-level settings screen. Clicking one of its entries opens the matching sub screen
 * (general, connection, contact list, chat, notification, design or power), each started for a
 * result with request code 0. Keys that match none of the entries open nothing and are only passed
 * on to super.
 */
package com.x19.xlive.messenger.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.x19.xlive.R;

public class PreferenceMenu extends PreferenceActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Keys are compared ignoring case and must match the keys in the preference XML.
		if(preference.getKey().equalsIgnoreCase("general_pref"))
		{
			Intent intent = new Intent(this, PreferenceGeneral.class);
			startActivityForResult(intent, 0);
		}
		else if(preference.getKey().equalsIgnoreCase("connection_pref"))
		{
			Intent intent = new Intent(this, PreferenceConnection.class);
			startActivityForResult(intent, 0);
		}
		else if(preference.getKey().equalsIgnoreCase("contact_list_pref"))
		{
			Intent intent = new Intent(this, PreferenceContactList.class);
			startActivityForResult(intent, 0);
		}
		else if(preference.getKey().equalsIgnoreCase("chat_pref"))
		{
			Intent intent = new Intent(this, PreferenceChat.class);
			startActivityForResult(intent, 0);
		}
		else if(preference.getKey().equalsIgnoreCase("notify_pref"))
		{
			Intent intent = new Intent(this, PreferenceNotification.class);
			startActivityForResult(intent, 0);
		}
		else if(preference.getKey().equalsIgnoreCase("design_pref"))
		{
			Intent intent = new Intent(this, PreferenceDesign.class);
			startActivityForResult(intent, 0);
		}
		else if(preference.getKey().equalsIgnoreCase("power_fix"))
		{
			Intent intent = new Intent(this, PreferencePowerFix.class);
			startActivityForResult(intent, 0);
		}
		// Super is called for every key, including those that opened a screen above.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
