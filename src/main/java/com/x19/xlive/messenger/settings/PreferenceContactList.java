/*
 * Shows the contact list preferences and mirrors them into static Settings fields. List choices
 * and the column count go through change listeners attached in onCreate, while checkboxes are
 * handled by reading the stored value after a click. The display mode listener also enables the
 * column count entry only for the tile and column modes.
 */
package com.x19.xlive.messenger.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.x19.xlive.R;

public class PreferenceContactList extends PreferenceActivity {
	
	SharedPreferences pref;
	Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// newValue is the chosen list entry's value as text and is parsed as an integer, so a
			// non-numeric value would throw here.
			Settings.DISPLAY_MODE_CONTACTS = Integer.valueOf(newValue.toString());
			Preference pref = findPreference("num_columns");
			// The column count matters only for LIST_TILE and LIST_COLUMN, so every other mode
			// greys out num_columns.
			if(Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_TILE || Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_COLUMN)
				pref.setEnabled(true);
			else
				pref.setEnabled(false);
			// Returning true lets the list store the new value in the shared preferences.
			return true;
		}
	};
	
	Preference.OnPreferenceChangeListener onPreferenceSortListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Settings.SORT_MODE = Integer.valueOf(newValue.toString());
			return true;
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_contact_list);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The casts require these keys to be a ListPreference and a DialogPreference in the XML; a
		// missing key gives null from findPreference and fails on the next call.
		ListPreference listPref = (ListPreference) findPreference("display_mode_contacts");
		listPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
		ListPreference listSortMode = (ListPreference) findPreference("sorted_mode");
		listSortMode.setOnPreferenceChangeListener(onPreferenceSortListener);
		DialogPreference dialogPref = (DialogPreference) findPreference("num_columns");
		dialogPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Settings.NUM_COLUMNS = Integer.valueOf(newValue.toString());
				// Returning false keeps the framework from storing the value itself, so only
				// Settings.NUM_COLUMNS changes here.
				return false;
			}
		});
	}

	 @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	     // Only the three checkbox keys are read here; any other key goes straight to super.
	     if(preference.getKey().equalsIgnoreCase("show_offline_contacts"))
	         Settings.IS_SHOW_OFFLINE_CONTACTS = pref.getBoolean("show_offline_contacts", Settings.IS_SHOW_OFFLINE_CONTACTS);
	     else if(preference.getKey().equalsIgnoreCase("load_avatars"))
	        Settings.IS_LOADING_AVATAR = pref.getBoolean("load_avatars", Settings.IS_LOADING_AVATAR);
	     else if(preference.getKey().equalsIgnoreCase("show_groups"))
	        Settings.IS_SHOW_GROUPS = pref.getBoolean("show_groups", Settings.IS_SHOW_GROUPS);
	     
		        return super.onPreferenceTreeClick(preferenceScreen, preference);
		}


	
}
