/*
 * Shows the notification settings screen and copies each change into the static fields of Settings
 * and Resource. Check boxes are read back from the default shared preferences when clicked, and
 * the notify mode comes through a change listener. The three sound rows each open a two-row
 * dialog: the first row clears the sound path to "", and the second row launches an audio picker.
 * The picked file's path comes back through onActivityResult, and onPause writes the three paths
 * to the preferences.
 */
package com.x19.xlive.messenger.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.AdapterView;

import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.gui.adapters.ListImageTextAdapter;
import com.x19.xlive.messenger.dialogs.SelectedDialog;

public class PreferenceNotification extends PreferenceActivity {
	/**
	 * Default shared preferences for this activity. onCreate assigns it, so onPreferenceTreeClick
	 * and onPause depend on onCreate having run first.
	 */
	SharedPreferences pref;
	
	/**
	 * Keeps Settings.NOTIFY_MODE in step with the list so other code sees the new mode without
	 * reloading the preferences.
	 */
	Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// ListPreference values arrive as strings, so an entry value of "2" becomes 2. An
			// entry value that is not an integer string makes Integer.valueOf throw
			// NumberFormatException.
			Settings.NOTIFY_MODE = Integer.valueOf(newValue.toString());
				
			// Returning true lets the ListPreference store the new value as well.
			return true;
		}
	};
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_notify);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The cast needs the "notify_mode" entry in preference_notify to be a ListPreference.
		ListPreference listPref = (ListPreference) findPreference("notify_mode");
		listPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
	}

	@Override
	protected void onPause() {
		// This runs on every pause, including when the audio chooser covers the screen. A path
		// picked afterwards is therefore saved on the next pause.
		super.onPause();
		// The chosen sounds are kept for Settings.loadSettings under their keys.
		pref.edit().putString(Settings.KEY_INC_MSG, Resource.SND_INC_MSG)
			.putString(Settings.KEY_OUT_MSG, Resource.SND_OUT_MSG)
			.putString(Settings.KEY_SERVICE_MSG, Resource.SND_SERVICE_MSG).commit();
	}
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// By the time this runs, a check box has already stored its toggled value, so each branch
		// reads it back. The current static value is only the fallback when the key is absent. A
		// sound row opens its picker dialog instead.
		if(preference.getKey().equalsIgnoreCase("status_icon"))
			Settings.IS_STATUS_ICON_ON = pref.getBoolean("status_icon", Settings.IS_STATUS_ICON_ON);
		else if(preference.getKey().equalsIgnoreCase("vibro_notify"))
			Settings.IS_VIBRO_ON = pref.getBoolean("vibro_notify", Settings.IS_VIBRO_ON);
		else if(preference.getKey().equalsIgnoreCase("sound_on"))
			Settings.IS_SOUND_ON = pref.getBoolean("sound_on", Settings.IS_SOUND_ON);
		else if(preference.getKey().equalsIgnoreCase("inc_message"))
			selectIncMessageSound();
		else if(preference.getKey().equalsIgnoreCase("out_message"))
			selectOutMessageSound();
		else if(preference.getKey().equalsIgnoreCase("service_message"))
			selectServiceMessageSound();
		
		
		// The click is still passed on so the base class handles nested screens and default
		// behaviour.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	/**
	 * An empty SND_INC_MSG means the standard sound. The filled marker (point) goes on row 0 when
	 * the path is empty and on row 1 otherwise.
	 */
	private void selectIncMessageSound(){

		ListImageTextAdapter adapter = new ListImageTextAdapter(this, ListImageTextAdapter.TypeAdapter.PARE_RESIMG_TEXT);
		//для загрузки стандартного голоса
		adapter.addImageText((Resource.SND_INC_MSG.equals("")) ?
				R.drawable.point : R.drawable.point_0, getString(R.string.select_standart_snd));
		//Для загрузки кастомного голоса
		adapter.addImageText((Resource.SND_INC_MSG.equals("")) ?
				R.drawable.point_0 : R.drawable.point, getString(R.string.select_custom_snd));
		
		final SelectedDialog privateDialog = new SelectedDialog(this, adapter, null);
		privateDialog.setTitle(getString(R.string.select_sound));
		privateDialog.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
           @Override
           public void onItemClick(AdapterView<?> parent, View view,
         	          int position, long id)
           {
        	   // Row 0 resets to the standard sound at once. Row 1 only starts the picker, and the
        	   // path is set later in onActivityResult under request code 2.
        	   switch(position){
        	   case 0:
        		   Resource.SND_INC_MSG = "";
        		   
        	   break;
        	   case 1:
        		   Intent intent = new Intent();
       		   	   intent.setType("audio/*");
       		   	   intent.setAction(Intent.ACTION_GET_CONTENT);    					
       		   	   startActivityForResult(Intent.createChooser(intent, "Select sound"), 2);
        	   break;
        	   }
        	   
        	   // Dismissed for either row, so the dialog is gone before the chooser returns.
        	   privateDialog.dismiss();
           }
        });
		
		privateDialog.show();

	}
	
	/**
	 * Same flow as selectIncMessageSound, but for SND_OUT_MSG with request code 3.
	 */
	private void selectOutMessageSound(){

		ListImageTextAdapter adapter = new ListImageTextAdapter(this, ListImageTextAdapter.TypeAdapter.PARE_RESIMG_TEXT);
		//для загрузки стандартного голоса
		adapter.addImageText((Resource.SND_OUT_MSG.equals("")) ?
				R.drawable.point : R.drawable.point_0, getString(R.string.select_standart_snd));
		//Для загрузки кастомного голоса
		adapter.addImageText((Resource.SND_OUT_MSG.equals("")) ?
				R.drawable.point_0 : R.drawable.point, getString(R.string.select_custom_snd));
		
		final SelectedDialog privateDialog = new SelectedDialog(this, adapter, null);
		privateDialog.setTitle(getString(R.string.select_sound));
		privateDialog.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
           @Override
           public void onItemClick(AdapterView<?> parent, View view,
         	          int position, long id)
           {
        	   switch(position){
        	   case 0:
        		   Resource.SND_OUT_MSG = "";
        		   
        	   break;
        	   case 1:
        		   Intent intent = new Intent();
       		   	   intent.setType("audio/*");
       		   	   intent.setAction(Intent.ACTION_GET_CONTENT);    					
       		   	   startActivityForResult(Intent.createChooser(intent, "Select sound"), 3);
        	   break;
        	   }
        	   
        	   privateDialog.dismiss();
           }
        });
		
		privateDialog.show();

	}
	
	/**
	 * Same flow as selectIncMessageSound, but for SND_SERVICE_MSG with request code 4.
	 */
	private void selectServiceMessageSound(){

		ListImageTextAdapter adapter = new ListImageTextAdapter(this, ListImageTextAdapter.TypeAdapter.PARE_RESIMG_TEXT);
		//для загрузки стандартного голоса
		adapter.addImageText((Resource.SND_SERVICE_MSG.equals("")) ?
				R.drawable.point : R.drawable.point_0, getString(R.string.select_standart_snd));
		//Для загрузки кастомного голоса
		adapter.addImageText((Resource.SND_SERVICE_MSG.equals("")) ?
				R.drawable.point_0 : R.drawable.point, getString(R.string.select_custom_snd));
		
		final SelectedDialog privateDialog = new SelectedDialog(this, adapter, null);
		privateDialog.setTitle(getString(R.string.select_sound));
		privateDialog.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
           @Override
           public void onItemClick(AdapterView<?> parent, View view,
         	          int position, long id)
           {
        	   switch(position){
        	   case 0:
        		   Resource.SND_SERVICE_MSG = "";
        		   
        	   break;
        	   case 1:
        		   Intent intent = new Intent();
       		   	   intent.setType("audio/*");
       		   	   intent.setAction(Intent.ACTION_GET_CONTENT);    					
       		   	   startActivityForResult(Intent.createChooser(intent, "Select sound"), 4);
        	   break;
        	   }
        	   
        	   privateDialog.dismiss();
           }
        });
		
		privateDialog.show();

	}
	
	/**
	 * If the result is cancelled or fails, all three paths stay as they were, so a cancelled pick
	 * keeps the earlier sound.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request codes: 2 incoming, 3 outgoing, 4 service message sound
        if (resultCode == RESULT_OK) {
        	if(requestCode == 2){
        		// The content URI from the chooser is turned into a path string by
        		// Utils.getRealPathFromURI, and that string replaces the stored sound.
        		Uri selFile = data.getData();
        		
        		Resource.SND_INC_MSG = Utils.getRealPathFromURI(this, selFile);
        	}
        	if(requestCode == 3){
        		Uri selFile = data.getData();
        		Resource.SND_OUT_MSG = Utils.getRealPathFromURI(this, selFile);
        	}
        	if(requestCode == 4){
        		Uri selFile = data.getData();
        		Resource.SND_SERVICE_MSG = Utils.getRealPathFromURI(this, selFile);
        	}

        }
        
	}



}
