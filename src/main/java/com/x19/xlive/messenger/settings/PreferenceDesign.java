/*
 * Runs the design preference screen. Change listeners copy the background type, font sizes and
 * smile size into static Settings fields. Tree clicks open the color scheme and smile editors,
 * start a picture chooser for the background, or list entries from the "XLive" folder to load as a
 * smile pack. The picked picture comes back through onActivityResult with request code 1 and
 * becomes Settings.Background. A chosen smile pack's path is stored in Settings and shared
 * preferences, and a failure while loading falls back to the built-in smiles.
 */
package com.x19.xlive.messenger.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.gui.adapters.ListImageTextAdapter;
import com.x19.xlive.messenger.dialogs.SelectedDialog;

import java.io.File;

public class PreferenceDesign extends PreferenceActivity {

	SharedPreferences pref;
	SelectedDialog dialog;
	Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Only the background type whose value is "2001" enables picking a picture; every
			// other type disables select_background.
			Preference pref = findPreference("select_background");
			if(newValue.toString().equalsIgnoreCase("2001"))
				pref.setEnabled(true);
			else
				pref.setEnabled(false);
			// Applies the new background type at once, and returns true so the list keeps the
			// choice.
			Settings.setBackground(PreferenceDesign.this, Integer.valueOf(newValue.toString()));
			return true;
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_design);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		ListPreference listPref = (ListPreference) findPreference("background_typex");
		listPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
		// Each size dialog below parses its value into the matching Settings field and returns
		// false, so the framework does not store the value in the preferences itself.
		DialogPreference fontSizeNamePref = (DialogPreference) findPreference("font_size_name");
		fontSizeNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Settings.FONT_SIZE_NAME = Integer.valueOf(newValue.toString());
				return false;
			}
		});

		DialogPreference fontSizeGroupPref = (DialogPreference) findPreference("font_size_group");
		fontSizeGroupPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Settings.FONT_SIZE_GROUP = Integer.valueOf(newValue.toString());
				return false;
			}
		});
		
		DialogPreference fontSizeStatusPref = (DialogPreference) findPreference("font_size_status");
		fontSizeStatusPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Settings.FONT_SIZE_STATUS = Integer.valueOf(newValue.toString());
				return false;
			}
		});
		

		DialogPreference fontSizeHeaderMsgPref = (DialogPreference) findPreference("font_size_header_msg");
		fontSizeHeaderMsgPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Settings.FONT_SIZE_HEADER_MSG = Integer.valueOf(newValue.toString());
				return false;
			}
		});
		
		
		DialogPreference fontSizeMessagePref = (DialogPreference) findPreference("font_size_message");
		fontSizeMessagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Settings.FONT_SIZE_MESSAGE = Integer.valueOf(newValue.toString());
				return false;
			}
		});
		

		
		DialogPreference fontSizeMenuPref = (DialogPreference) findPreference("font_size_menu");
		fontSizeMenuPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Settings.FONT_SIZE_MENU = Integer.valueOf(newValue.toString());
				return false;
			}
		});
		
		DialogPreference smileSizePref = (DialogPreference) findPreference("smile_size");
		smileSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Settings.SMILE_SIZE = Integer.valueOf(newValue.toString());
				return false;
			}
		});

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// There are two separate chains here: the first covers the color editor and smile pack
		// keys, the second the smile editor and background picture, and a key matches at most one
		// branch in total.
		if(preference.getKey().equalsIgnoreCase("color_scheme_editor")){
			Intent intent = new Intent(this, ColorSchemeEditorActivity.class);
			startActivity(intent);
		} else if(preference.getKey().equalsIgnoreCase("use_stnd_smiles")){
			// The checkbox has already stored its state, so true loads a custom pack through the
			// folder dialog and false reloads the built-in smiles from resources.
			Settings.USE_CUSTOM_SMILES= pref.getBoolean("use_stnd_smiles", Settings.USE_CUSTOM_SMILES);
			if(Settings.USE_CUSTOM_SMILES)
				loadScheme(this);
			else
				SmileScheme.loadSchemeFromResources(getBaseContext());
		} else if(preference.getKey().equalsIgnoreCase("load_smiles")){
			loadScheme(this);
		}

		if(preference.getKey().equalsIgnoreCase("smile_editor")){
			Intent intent = new Intent(this, SmileEditorActivity.class);
			startActivity(intent);
		} else if(preference.getKey().equalsIgnoreCase("select_background")){
			Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 1 is what onActivityResult checks to know that the result is the chosen
            // picture.
            startActivityForResult(Intent.createChooser(intent,
                                    "Select Picture"), 1);	
		}
		
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	public void loadScheme(final Context context){
		// With no result list, no dialog is shown and the current smiles stay as they are.
		final File[] files = Utils.loadListFolder("XLive");
		if(files != null) {
		ListImageTextAdapter adapter = new ListImageTextAdapter(context, ListImageTextAdapter.TypeAdapter.TEXT);
		for(int i = 0; i < files.length; i++)
			adapter.addText(files[i].getName());	
		dialog = new SelectedDialog(context, adapter, new  android.widget.AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(
					android.widget.AdapterView<?> adapterview, View view,
					int i, long l) {
				try {
					// The path is set in Settings before loading, and is written to
					// smile_pack_path only if loading did not throw.
					Settings.SMILE_PACK_PATH = files[i].getPath();
					SmileScheme.loadScheme(PreferenceDesign.this, Settings.SMILE_PACK_PATH);
					SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor ed  = preference.edit();
					ed.putString("smile_pack_path", Settings.SMILE_PACK_PATH);
					ed.commit();
				} catch(Exception e){
					// Any exception while loading or saving falls back to the built-in smiles from
					// resources.
					SmileScheme.loadSchemeFromResources(getApplicationContext());
				}
				// The dialog is dismissed on success and on failure alike.
				dialog.dismiss();
			}
		});
		dialog.setTitle(context.getResources().getString(R.string.select_color_scheme));
		dialog.show();
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return for request code 1 is handled, so a cancelled chooser leaves
        // the background as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                    // The content URI is turned into a file path because the drawable below is
                    // loaded from a path.
                    String realpath = Utils.getRealPathFromURI(this, data.getData());  
                    Settings.Background = null;
                    Settings.Background = BitmapDrawable.createFromPath(realpath);
                    Settings.BACKGROUND_PATH = realpath;
                    // Re-applies the current background type so the new picture is used straight
                    // away.
                    Settings.setBackground(this, Settings.BACKGROUND_TYPE);
            }
        }
    }
            



}
