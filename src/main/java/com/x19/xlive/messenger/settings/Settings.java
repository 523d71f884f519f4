/*
 * Holds the messenger's settings as public static fields that start with built-in defaults and are
 * read and written across the app, and mirrors them in the default SharedPreferences under the
 * KEY_ names. loadSettings copies the stored values over the fields, then rebuilds the Background
 * drawable and loads the smile scheme from them. setBackground turns BACKGROUND_TYPE and
 * BACKGROUND_PATH into a drawable. The switch methods flip or cycle one field and commit it at
 * once. setDefaultSettings puts most fields back and wipes the stored ones. Mode values such as
 * display, sort, notify and background type are kept in preferences as decimal strings and parsed
 * back to ints.
 */
package com.x19.xlive.messenger.settings;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.x19.xlive.R;
import com.x19.xlive.messenger.services.mrim.MMPConfig;

public class Settings {
    /**
     * Keys in the default SharedPreferences; loadSettings reads most fields below under these
     * names.
     */
    public static final String KEY_DEFAULT_SETTIGNS="default_settings";
    public static final String KEY_DEBUG = "debug_mode";
    public static final String KEY_IS_SUPPORT_WIFI = "support_wifi";
    public static final String KEY_IS_LOCK_SLEEP = "lock_sleep";
    public static final String KEY_RECONNECT = "reconnect";
    public static final String KEY_ICQ_SERVER = "icq_server";
    public static final String KEY_ICQ_PORT = "icq_port";
    public static final String KEY_MRIM_SERVER = "mrim_server";
    public static final String KEY_MRIM_PORT = "mrim_port";
    public static final String KEY_COUNT_RECONNECT = "count_reconnect";
    public static final String KEY_DISPLAY_MODE_CONTACTS = "display_mode_contacts";
    public static final String KEY_NUM_COLUMNS = "num_columns";
    public static final String KEY_SORT_MODE = "sorted_mode";
    public static final String KEY_SHOW_OFFLINE_CONTACTS = "show_offline_contacts";
    public static final String KEY_SHOW_GROUPS = "show_groups";
    public static final String KEY_LOADING_AVATAR = "load_avatars";  
    public static final String KEY_COMPACT_MODE_CHAT="compact_mode_chat";
    public static final String KEY_SEND_BY_ENTER="send_by_enter";	
    public static final String KEY_SHOW_BUTTON_SEND="show_button_send";
    public static final String KEY_NUM_MESSAGES_FROM_HISTORY="num_messages_history";
    public static final String KEY_STATUS_ICON="status_icon";
    public static final String KEY_NOTIFY_MODE="notify_mode";
    public static final String KEY_NOTIFY="notify";
    public static final String KEY_SOUND_ON="sound_on";
    public static final String KEY_VIBRO="vibro_notify";
    public static final String KEY_VOLUME_SOUND="sound_volume";
    public static final String KEY_USE_CP1251="use_cp1251";
    
    public static final String KEY_BACKGROUND_TYPE="background_typex";
    public static final String KEY_BACKGROUND_PATH="background_path";
    public static final String KEY_USE_CUSTOM_SMILES="use_stnd_smiles";
    public static final String KEY_SMILE_PACK_PATH="smile_pack_path";
    public static final String KEY_SMILE_SIZE="smile_size";
    
    
    public static final String KEY_FONT_SIZE_GROUP="font_size_group";
    public static final String KEY_FONT_SIZE_NAME="font_size_name";
    public static final String KEY_FONT_SIZE_STATUS="font_size_status";
    public static final String KEY_FONT_SIZE_MESSAGE="font_size_message";
    public static final String KEY_FONT_SIZE_HEADER_MSG="font_size_header_msg";
      
    public static final String KEY_FONT_SIZE_MESSAGE_DATE="font_size_message_date";
    public static final String KEY_FONT_SIZE_MENU="font_size_menu";

    
    
    public static final String KEY_SEND_LOG="send_log";
    public static final String KEY_CLEAR_XLIVE="clear_xlive";
    
    /**
     * These three keys hold the sounds kept in Resource.SND_INC_MSG, SND_OUT_MSG and
     * SND_SERVICE_MSG, not fields of this class.
     */
    public static final String KEY_INC_MSG="inc_message";
    public static final String KEY_OUT_MSG="out_message";
    public static final String KEY_SERVICE_MSG="service_message";
    
    
    
    
  
        
    /**
     * Contact-list display modes, stored under KEY_DISPLAY_MODE_CONTACTS as their decimal string,
     * e.g. "1000" for LIST_TILE. Each group of constants sits in its own thousand range, so values
     * of different groups never coincide.
     */
    public static final int LIST_TILE=1000;
    public static final int LIST_STANDART=1001;
    public static final int LIST_COMPACT=1002;
    public static final int LIST_COLUMN=1003;
    
    /**
     * Notification modes; switchNotifyMode steps through them in this order and wraps from SILENT
     * back to SOUND_VIBRATION.
     */
    public static final int SOUND_VIBRATION=3000;
    public static final int VIBRATION=3001;
    public static final int SILENT=3002;
    
    public static final int SORT_BY_NAME=4000;
    public static final int SORT_BY_STATUS=4001;
    
    /**
     * Background types handled by setBackground, one case each.
     */
    public static final int BACKGROUND_SOLID_COLOR=2000;
    public static final int BACKGROUND_PICTURE=2001;
    public static final int BACKGROUND_SYSTEM_WALLPAPER=2002;    
    
    public static int AGE_USER = 0;
    public static int GENDER_USER = 0;
    
    /**
     * Style resource ids; CURRENT_THEME starts as the light one.
     */
    public static  int CURRENT_THEME=R.style.AndroidLight;
    public static int ANDROID_LIGHT_THEME = R.style.AndroidLight;
    public static int STANDART_THEME = R.style.Standart;
    public static int X19SOFT_THEME = R.style.X19soft;
    
    public static boolean IS_SUPPORT_WIFI = true;
    public static boolean IS_LOCK_SLEEP = true;
    
    
    public static boolean DEBUG = true;
    
    public static boolean IS_RECONNECT = true;
    public static String  ICQ_SERVER="kicq.ru";
    public static int  ICQ_PORT=5190;
    /**
     * The MRIM defaults come from MMPConfig; each of these two lines builds its own instance.
     */
    public static String  MRIM_SERVER=new MMPConfig().getServer();
    public static int  MRIM_PORT=new MMPConfig().getPort();
    public static int COUNT_RECONNECT = 3;
    
    /**
     * These initial values also act as fallbacks in loadSettings, which leaves a field as it is
     * when its key is absent.
     */
    public static int DISPLAY_MODE_CONTACTS=LIST_TILE;
    public static int NUM_COLUMNS=4;
    public static int SORT_MODE = SORT_BY_NAME;
    public static boolean IS_SHOW_OFFLINE_CONTACTS = true;
    public static boolean IS_SHOW_GROUPS = false;
    public static boolean IS_LOADING_AVATAR =true;
    
    public static boolean IS_COMPACT_MODE_CHAT=true;
    public static boolean IS_SEND_BY_ENTER=true;
    public static boolean IS_SHOW_BTN_SEND=true;
    
    public static boolean IS_USE_CP1251=true;
    
    /**
     * loadSettings falls back to the literal 3 for this one, not to the field's current value.
     */
    public static  int NUM_MSG_FROM_HISTORY=3;
    
    
    public static int NOTIFY_MODE=SOUND_VIBRATION;
    public static boolean IS_NOTIFY_ON = true;
    public static boolean IS_VIBRO_ON = true;
    public static boolean IS_SOUND_ON = true;
    public static  int VOLUME_SOUND=50;
    
      
    public static boolean USE_CUSTOM_SMILES=false;
    /**
     * Null until loaded; loadSettings sets it back to null whenever no path is stored.
     */
    public static String SMILE_PACK_PATH=null;
    public static int SMILE_SIZE=150;
    
    
    /**
     * Built by setBackground; it stays null for the wallpaper type below API level 7 or when a
     * picture file can't be decoded.
     */
    public static Drawable Background=null;
    public static int BACKGROUND_TYPE=BACKGROUND_SYSTEM_WALLPAPER;
    /**
     * Read by the picture case of setBackground; like SMILE_PACK_PATH it becomes null in
     * loadSettings when no path is stored.
     */
    public static  String BACKGROUND_PATH=null;
    
    public static boolean IS_STATUS_ICON_ON = true;
    
    public static int FONT_SIZE_GROUP=18;
    public static int FONT_SIZE_NAME=14;
    public static int FONT_SIZE_STATUS=12;
    public static int FONT_SIZE_HEADER_MSG=15;
    
    public static int FONT_SIZE_MESSAGE=16;
    public static int FONT_SIZE_MESSAGE_DATE=14;
    public static int FONT_SIZE_MENU=14;
    
    
    /**
     * Commits only what ColorScheme.saveSchemeFromPreference puts into the editor; none of this
     * class's own fields is written here. commit is synchronous and its result is ignored.
     */
    public static void saveSettings(Context context)
    {
        SharedPreferences  preference =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = preference.edit();     
        ColorScheme.saveSchemeFromPreference(ed);                       
        ed.commit();
    }
    
    /**
     * Does the same as saveSettings: writes the colour scheme into the editor and commits it
     * synchronously.
     */
    public static void saveColorScheme(Context context)
    {
        SharedPreferences  preference =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = preference.edit();     
        ColorScheme.saveSchemeFromPreference(ed);                       
        ed.commit();
    }
    
    /**
     * Overwrites the fields from the default preferences, passing each field's current value as
     * the fallback so a missing key leaves it unchanged, then rebuilds Background and the smile
     * scheme. Any exception, such as NumberFormatException from a non-numeric port or mode string,
     * is logged and ends the load there: later fields keep their old values and setBackground and
     * the smile loading are skipped.
     */
    public static void loadSettings(Context context)
    {
        try
          {                        
            // Runs first, before the Resource.SND_* fields below are read with their current
            // values as fallbacks.
            Resource.load(context);
            
            SharedPreferences  preference =  PreferenceManager.getDefaultSharedPreferences(context);
            // The colour scheme is loaded before setBackground, whose solid-colour case takes
            // ColorScheme.COLOR_BACKGROUND.
            ColorScheme.loadSchemeFromPreference(preference);   
            DEBUG = preference.getBoolean(KEY_DEBUG,DEBUG);
            IS_SUPPORT_WIFI = preference.getBoolean(KEY_IS_SUPPORT_WIFI, IS_SUPPORT_WIFI);
            IS_LOCK_SLEEP = preference.getBoolean(KEY_IS_LOCK_SLEEP,IS_LOCK_SLEEP);
            IS_RECONNECT = preference.getBoolean(KEY_RECONNECT, IS_RECONNECT);
            ICQ_SERVER = preference.getString(KEY_ICQ_SERVER, ICQ_SERVER);
            // Ports and mode values are kept as strings, e.g. "5190", and parsed here; an empty or
            // non-numeric string throws into the outer catch.
            ICQ_PORT=Integer.parseInt(preference.getString(KEY_ICQ_PORT, String.valueOf(ICQ_PORT)));
            MRIM_SERVER = preference.getString(KEY_MRIM_SERVER, MRIM_SERVER);
            MRIM_PORT=Integer.parseInt(preference.getString(KEY_MRIM_PORT, String.valueOf(MRIM_PORT)));
            COUNT_RECONNECT = preference.getInt(KEY_COUNT_RECONNECT, COUNT_RECONNECT);
            DISPLAY_MODE_CONTACTS=Integer.parseInt(preference.getString(KEY_DISPLAY_MODE_CONTACTS, String.valueOf(DISPLAY_MODE_CONTACTS)));
            NUM_COLUMNS = preference.getInt(KEY_NUM_COLUMNS, NUM_COLUMNS);
            SORT_MODE=Integer.parseInt(preference.getString(KEY_SORT_MODE, String.valueOf(SORT_MODE)));
            IS_SHOW_GROUPS = preference.getBoolean(KEY_SHOW_GROUPS, IS_SHOW_GROUPS);
            IS_LOADING_AVATAR = preference.getBoolean(KEY_LOADING_AVATAR, IS_LOADING_AVATAR);
            IS_SHOW_OFFLINE_CONTACTS = preference.getBoolean(KEY_SHOW_OFFLINE_CONTACTS, IS_SHOW_OFFLINE_CONTACTS);                          
            IS_USE_CP1251 = preference.getBoolean(KEY_USE_CP1251, IS_USE_CP1251);
            IS_COMPACT_MODE_CHAT = preference.getBoolean(KEY_COMPACT_MODE_CHAT, IS_COMPACT_MODE_CHAT);
            IS_SEND_BY_ENTER = preference.getBoolean(KEY_SEND_BY_ENTER, IS_SEND_BY_ENTER);
            IS_SHOW_BTN_SEND = preference.getBoolean(KEY_SHOW_BUTTON_SEND, IS_SHOW_BTN_SEND);
            // With the key absent this always yields 3, even if the field was changed in memory.
            NUM_MSG_FROM_HISTORY= preference.getInt(KEY_NUM_MESSAGES_FROM_HISTORY, 3);
            NOTIFY_MODE = Integer.parseInt(preference.getString(KEY_NOTIFY_MODE, String.valueOf(NOTIFY_MODE)));
            IS_STATUS_ICON_ON = preference.getBoolean(KEY_STATUS_ICON, IS_STATUS_ICON_ON);        
            IS_NOTIFY_ON = preference.getBoolean(KEY_NOTIFY, IS_NOTIFY_ON); 
            IS_SOUND_ON = preference.getBoolean(KEY_SOUND_ON, IS_SOUND_ON); 
            Resource.SND_INC_MSG = preference.getString(KEY_INC_MSG, Resource.SND_INC_MSG);
            Resource.SND_OUT_MSG = preference.getString(KEY_OUT_MSG, Resource.SND_OUT_MSG);
            Resource.SND_SERVICE_MSG = preference.getString(KEY_SERVICE_MSG, Resource.SND_SERVICE_MSG);
            IS_VIBRO_ON = preference.getBoolean(KEY_VIBRO, IS_VIBRO_ON); 
            VOLUME_SOUND = preference.getInt(KEY_VOLUME_SOUND, VOLUME_SOUND); 
                                    
            
            
            
            BACKGROUND_TYPE = Integer.parseInt(preference.getString(KEY_BACKGROUND_TYPE, String.valueOf(BACKGROUND_TYPE)));
            USE_CUSTOM_SMILES = preference.getBoolean(KEY_USE_CUSTOM_SMILES, USE_CUSTOM_SMILES);
            // Both paths fall back to null, not to the field, so an absent key clears them.
            BACKGROUND_PATH = preference.getString(KEY_BACKGROUND_PATH, null);
            SMILE_PACK_PATH = preference.getString(KEY_SMILE_PACK_PATH, null);
            SMILE_SIZE = preference.getInt(KEY_SMILE_SIZE, SMILE_SIZE);
            
            FONT_SIZE_GROUP = preference.getInt(KEY_FONT_SIZE_GROUP, FONT_SIZE_GROUP);
            FONT_SIZE_NAME = preference.getInt(KEY_FONT_SIZE_NAME, FONT_SIZE_NAME);
            FONT_SIZE_STATUS = preference.getInt(KEY_FONT_SIZE_STATUS, FONT_SIZE_STATUS);
            FONT_SIZE_MESSAGE = preference.getInt(KEY_FONT_SIZE_MESSAGE, FONT_SIZE_MESSAGE);
            FONT_SIZE_MESSAGE_DATE = preference.getInt(KEY_FONT_SIZE_MESSAGE_DATE, FONT_SIZE_MESSAGE_DATE);
            FONT_SIZE_HEADER_MSG=preference.getInt(KEY_FONT_SIZE_HEADER_MSG,FONT_SIZE_HEADER_MSG);
            FONT_SIZE_MENU = preference.getInt(KEY_FONT_SIZE_MENU,FONT_SIZE_MENU);
                        
            
            // Runs after BACKGROUND_PATH is read, because the picture case builds the drawable
            // from it and also writes the path back to preferences.
            setBackground(context,BACKGROUND_TYPE);
            if (USE_CUSTOM_SMILES)
            {
              // Any exception from the custom pack falls back to the built-in smiles from
              // resources.
              try
              {
                SmileScheme.loadScheme(context,SMILE_PACK_PATH);
              }
              catch(Exception ex)
              {
                SmileScheme.loadSchemeFromResources(context);
              }
            }
            else            
               SmileScheme.loadSchemeFromResources(context);            
          }                
        catch (Exception ex)
        {          
          // Only logged; nothing is rethrown, so the caller cannot tell that the load stopped
          // partway.
          Log.e("Settings:loadSettings",ex.toString());
        }  
    }
    
    /**
     * Resets only the in-memory fields listed below. NUM_COLUMNS, NOTIFY_MODE, the font sizes and
     * the smile settings keep their values. The stored settings are cleared before the colour
     * scheme defaults are committed, so a later loadSettings finds none of the old values.
     */
    public static void setDefaultSettings(Context context)
    {
      DEBUG = true;
      IS_SUPPORT_WIFI = true;
      IS_LOCK_SLEEP = true;    
      IS_RECONNECT = true;
      ICQ_SERVER="kicq.ru";
      ICQ_PORT=5190;
      COUNT_RECONNECT = 3;
      DISPLAY_MODE_CONTACTS=LIST_TILE;
      SORT_MODE = SORT_BY_NAME;
      IS_SHOW_OFFLINE_CONTACTS = true;
      IS_SHOW_GROUPS = false;
      IS_LOADING_AVATAR = true; 
      IS_COMPACT_MODE_CHAT = true;
      IS_SEND_BY_ENTER = true;
      IS_SHOW_BTN_SEND = true;
      IS_USE_CP1251 = true;
      NUM_MSG_FROM_HISTORY =3;
      
         
      IS_STATUS_ICON_ON = true;     
           
      
      IS_NOTIFY_ON = true;
      IS_VIBRO_ON = true;
      IS_SOUND_ON = true;
      VOLUME_SOUND=50;
                  
      
     
      // Background is rebuilt from the wallpaper here, before the preferences are cleared; this
      // case writes nothing to them.
      BACKGROUND_TYPE=BACKGROUND_SYSTEM_WALLPAPER;
      setBackground(context,BACKGROUND_TYPE);
      
      SharedPreferences  preference =  PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor ed = preference.edit();     
      // The stored values go, so the screens and the next loadSettings take the defaults.
      ed.clear();
      // After the clear, this is the only field of this class written back, next to whatever
      // ColorScheme.defaultScheme adds.
      ed.putBoolean(KEY_COMPACT_MODE_CHAT, IS_COMPACT_MODE_CHAT);
      ColorScheme.defaultScheme(ed);                       
      ed.commit();                       
    }               
    
    /**
     * Stores the new type in BACKGROUND_TYPE and rebuilds Background for it. A type outside the
     * three constants matches no case: BACKGROUND_TYPE takes the new value but Background keeps
     * its previous drawable.
     */
    public static void setBackground(Context context,int backgroundType)
    {      
      BACKGROUND_TYPE=backgroundType;
      switch (backgroundType)
      {
        case BACKGROUND_SOLID_COLOR:
                      Background = null;    
                      Background=new ColorDrawable(ColorScheme.COLOR_BACKGROUND);                                                                    
                     break;
        case BACKGROUND_PICTURE:                      
                     // Without a path the picture case falls back to the solid colour. With one,
                     // Drawable.createFromPath returns null when the file can't be decoded,
                     // leaving Background null.
                     if (BACKGROUND_PATH != null)
                     {
                       Background = null;    
                       Background = BitmapDrawable.createFromPath(BACKGROUND_PATH);
                       //save settings
                       SharedPreferences  preference =  PreferenceManager.getDefaultSharedPreferences(context);
                       SharedPreferences.Editor ed = preference.edit();     
                       // Stored so that the next loadSettings, which reads KEY_BACKGROUND_PATH,
                       // finds the same picture.
                       ed.putString(KEY_BACKGROUND_PATH, BACKGROUND_PATH);
                       ed.commit();
                     }
                     else
                       Background=new ColorDrawable(ColorScheme.COLOR_BACKGROUND);
                     break;
        case BACKGROUND_SYSTEM_WALLPAPER:                                                 
                    Background = null;
                    // Build.VERSION.SDK is the API level as a string; below 7 Background stays
                    // null.
                    if (Integer.parseInt(Build.VERSION.SDK)>=7)
                    {                      
                      WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);                                           
                      Background = wallpaperManager.getDrawable();                                                 
                    }
                    break;
      }                  
    }
    
    /**
     * Flips the flag and commits it at once, so the next loadSettings reads the new value.
     */
    public static void switchSoundMode(Context context)
    {
    	IS_SOUND_ON=!IS_SOUND_ON;
        SharedPreferences  preference =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = preference.edit();     
        ed.putBoolean(KEY_SOUND_ON, IS_SOUND_ON);
        ed.commit();
    }
    
    /**
     * Same pattern as switchSoundMode, for the offline-contacts flag.
     */
    public static void switchShowOfflineContacts(Context context)
    {
      IS_SHOW_OFFLINE_CONTACTS=!IS_SHOW_OFFLINE_CONTACTS;
      SharedPreferences  preference =  PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor ed = preference.edit();     
      ed.putBoolean(KEY_SHOW_OFFLINE_CONTACTS, IS_SHOW_OFFLINE_CONTACTS);
      ed.commit();
    }
    
    /**
     * Moves NOTIFY_MODE one step along SOUND_VIBRATION, VIBRATION, SILENT and back. A value
     * outside the three is left as it is but is still written.
     */
    public static void switchNotifyMode(Context context)
    {
    	switch(NOTIFY_MODE)
    	{
    	  case Settings.SOUND_VIBRATION: NOTIFY_MODE=Settings.VIBRATION; break;
    	  case Settings.VIBRATION: NOTIFY_MODE=Settings.SILENT; break;
    	  case Settings.SILENT: NOTIFY_MODE=Settings.SOUND_VIBRATION; break;
    	}       	
    	SharedPreferences  preference =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = preference.edit();     
        // Written as a string, e.g. "3001", because loadSettings reads this key with getString and
        // parses it.
        ed.putString(KEY_NOTIFY_MODE, String.valueOf(NOTIFY_MODE));
        ed.commit();
    }
}
