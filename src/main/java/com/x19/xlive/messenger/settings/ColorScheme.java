/*
 * Keeps the app's current color scheme in static state. This state is sixteen public int color
 * fields, a scheme name, and listColor, which mirrors the same sixteen colors as named
 * ColorElement entries in a fixed order. Colors can be loaded from SharedPreferences or from a
 * JSON file, saved back to either, or reset to built-in values. setColorAt keeps one list entry
 * and its field in step, and the loaders set the fields first and then build the list from them.
 */
package com.x19.xlive.messenger.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import com.x19.xlive.R;
import com.x19.xlive.Utils;

import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ColorScheme 
{	
	private static final String TAG = "ColorScheme";
	
	/**
	 * Only loadScheme sets this and only saveScheme writes it; the preference methods neither
	 * store it nor reset it.
	 */
	public static String NAME = "Default";
	
	/**
	 * These starting values match the ones defaultScheme restores, so a change to one set must be
	 * made to both.
	 */
	public static int COLOR_BACKGROUND = 0xB41E90B4;
	public static int COLOR_BUTTON = 0xB41E90B4;
	public static int COLOR_TEXT_BUTTON = 0xFFFFFFFF;
	public static int BACKGROUND_GROUP = 0x4E1BB2D5;
	public static int COLOR_GROUP_NAME = 0xFFFFFFFF;
	public static int BACKGROUND_CONTACT_ONLINE = 0xB41E90B4;
	public static int BACKGROUND_CONTACT_MESSAGE = 0xB4FFFF00;
	public static int BACKGROUND_CONTACT_OFFLINE = 0xB4FF0000;
	public static int COLOR_NAME_CONTACT = 0xFFFFFFFF;
	public static int COLOR_STATUS_CONTACT = 0xFFFFFFFF;
	
	public static int BACKGROUND_HEADER_OUT_MESSAGE = 0x5016725C;
	public static int BACKGROUND_HEADER_INC_MESSAGE = 0x500A4255;
	public static int BACKGROUND_OUT_MESSAGE = 0x4808DDA7;
	public static int BACKGROUND_INC_MESSAGE = 0x44178CB3;
	
	public static int COLOR_HEADER_MESSAGE = 0xFFFFFFFF;
	public static int COLOR_MESSAGE = 0xFFFFFFFF;	

	
	
	/**
	 * Position matters here. setColorAt maps indexes 0–15 in the order the loaders add entries: 5
	 * is background_contact_online, 6 is background_contact_offline and 7 is
	 * background_contact_message. This order differs from the order the fields are declared above.
	 */
	public static Vector<ColorElement> listColor = new Vector<ColorElement>();
	
	/**
	 * Does a case-insensitive linear search by key, so "COLOR_BUTTON" finds the color_button
	 * entry. The first match wins, and it returns null when nothing matches, including for a null
	 * name.
	 */
	public static ColorElement getColorElement(String name) 
	{
		for (int i = 0; i < listColor.size(); i++) 
		{
			if(listColor.get(i).name.equalsIgnoreCase(name))
			{
				return listColor.get(i);
			}
		}
		return null;
	}

	/**
	 * Vector.get throws ArrayIndexOutOfBoundsException when pos is outside 0..getNumColor()-1.
	 */
	public static ColorElement getColorElement(int pos) 
	{
		return listColor.get(pos);
	}

	public static void addColorElement(String name, int color, int resName)
	{
		listColor.add(new ColorElement(name, color, resName));
	}

	/**
	 * Empties only the list; the static color fields keep their values.
	 */
	public static void clear()
	{
		listColor.clear();
	}

	/**
	 * The list entry is updated first, so a pos beyond the list throws before any field changes.
	 */
	public static void setColorAt(int pos, int color) 
	{
		listColor.get(pos).color = color;
		
		// For example, setColorAt(6, c) stores c in entry 6 and in BACKGROUND_CONTACT_OFFLINE,
		// while setColorAt(7, c) goes to BACKGROUND_CONTACT_MESSAGE. An index above 15 that the
		// list still holds changes only the list entry.
		switch (pos) {
		case 0:
			ColorScheme.COLOR_BACKGROUND = color;
			break;
		case 1:
			ColorScheme.COLOR_BUTTON = color;
			break;
		case 2:
			ColorScheme.COLOR_TEXT_BUTTON = color;
			break;
		case 3:
			ColorScheme.BACKGROUND_GROUP = color;
			break;
		case 4:
			ColorScheme.COLOR_GROUP_NAME = color;
			break;
		case 5:
			ColorScheme.BACKGROUND_CONTACT_ONLINE = color;
			break;
		case 6:
			ColorScheme.BACKGROUND_CONTACT_OFFLINE = color;
			break;
		case 7:
			ColorScheme.BACKGROUND_CONTACT_MESSAGE = color;
			break;
		case 8:
			ColorScheme.COLOR_NAME_CONTACT = color;
			break;
		case 9:
			ColorScheme.COLOR_STATUS_CONTACT = color;
			break;
		case 10:
			ColorScheme.BACKGROUND_HEADER_OUT_MESSAGE = color;
			break;
		case 11:
			ColorScheme.BACKGROUND_HEADER_INC_MESSAGE = color;
			break;
		case 12:
			ColorScheme.BACKGROUND_OUT_MESSAGE = color;
			break;
		case 13:
			ColorScheme.BACKGROUND_INC_MESSAGE = color;
			break;
		case 14:
			ColorScheme.COLOR_HEADER_MESSAGE = color;
			break;
		case 15:
			ColorScheme.COLOR_MESSAGE = color;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns 0 before any load and 16 after one load or loadScheme.
	 */
	public static int getNumColor()
	{
		return listColor.size();
	}
	
	/**
	 * Only queues the sixteen values in the editor, under keys spelled like the field names; the
	 * caller must commit or apply it. loadSchemeFromPreference reads the same keys.
	 */
	public static void saveSchemeFromPreference(SharedPreferences.Editor ed)
	{		
		ed.putInt("COLOR_BACKGROUND", COLOR_BACKGROUND);
		ed.putInt("COLOR_BUTTON", COLOR_BUTTON);
		ed.putInt("COLOR_TEXT_BUTTON", COLOR_TEXT_BUTTON);
		ed.putInt("BACKGROUND_GROUP", BACKGROUND_GROUP);
		ed.putInt("COLOR_GROUP_NAME", COLOR_GROUP_NAME);
		ed.putInt("BACKGROUND_CONTACT_ONLINE", BACKGROUND_CONTACT_ONLINE);
		ed.putInt("BACKGROUND_CONTACT_OFFLINE", BACKGROUND_CONTACT_OFFLINE);
		ed.putInt("BACKGROUND_CONTACT_MESSAGE", BACKGROUND_CONTACT_MESSAGE);
		ed.putInt("COLOR_NAME_CONTACT", COLOR_NAME_CONTACT);
		ed.putInt("COLOR_STATUS_CONTACT", COLOR_STATUS_CONTACT);
		ed.putInt("BACKGROUND_HEADER_OUT_MESSAGE", BACKGROUND_HEADER_OUT_MESSAGE);
		ed.putInt("BACKGROUND_HEADER_INC_MESSAGE", BACKGROUND_HEADER_INC_MESSAGE);
		ed.putInt("BACKGROUND_OUT_MESSAGE", BACKGROUND_OUT_MESSAGE);
		ed.putInt("BACKGROUND_INC_MESSAGE", BACKGROUND_INC_MESSAGE);
		ed.putInt("COLOR_HEADER_MESSAGE", COLOR_HEADER_MESSAGE);
		ed.putInt("COLOR_MESSAGE", COLOR_MESSAGE);
	}
		
	/**
	 * Resets every field to the built-in values, then queues them through
	 * saveSchemeFromPreference, so the editor still needs committing. listColor is not touched, so
	 * its entries keep the colors they had before the reset.
	 */
	public static void defaultScheme(SharedPreferences.Editor ed)
	{	
		COLOR_BACKGROUND = 0xB41E90B4;
		COLOR_BUTTON = 0xB41E90B4;
		COLOR_TEXT_BUTTON = 0xFFFFFFFF;
		BACKGROUND_GROUP = 0x4E1BB2D5;
		COLOR_GROUP_NAME = 0xFFFFFFFF;
		BACKGROUND_CONTACT_ONLINE = 0xB41E90B4;
		BACKGROUND_CONTACT_MESSAGE = 0xB4FFFF00;
		BACKGROUND_CONTACT_OFFLINE = 0xB4FF0000;
		COLOR_NAME_CONTACT = 0xFFFFFFFF;
		COLOR_STATUS_CONTACT = 0xFFFFFFFF;
		
		BACKGROUND_HEADER_OUT_MESSAGE = 0x5016725C;
		BACKGROUND_HEADER_INC_MESSAGE = 0x500A4255;
		BACKGROUND_OUT_MESSAGE = 0x4808DDA7;
		BACKGROUND_INC_MESSAGE = 0x44178CB3;
		
		COLOR_HEADER_MESSAGE = 0xFFFFFFFF;
		COLOR_MESSAGE = 0xFFFFFFFF;
		saveSchemeFromPreference(ed);		
	}
	
	/**
	 * Each key's fallback is the field's current value, so a key never saved keeps the declared
	 * default. For example, if only COLOR_BUTTON is stored, the other fifteen fields stay as they
	 * were.
	 */
	public static void loadSchemeFromPreference(SharedPreferences preference)
	{
		COLOR_BACKGROUND = preference.getInt("COLOR_BACKGROUND", COLOR_BACKGROUND);
		COLOR_BUTTON = preference.getInt("COLOR_BUTTON", COLOR_BUTTON);
		COLOR_TEXT_BUTTON = preference.getInt("COLOR_TEXT_BUTTON", COLOR_TEXT_BUTTON);
		BACKGROUND_GROUP = preference.getInt("BACKGROUND_GROUP", BACKGROUND_GROUP);
		COLOR_GROUP_NAME = preference.getInt("COLOR_GROUP_NAME", COLOR_GROUP_NAME);
		BACKGROUND_CONTACT_ONLINE = preference.getInt("BACKGROUND_CONTACT_ONLINE", BACKGROUND_CONTACT_ONLINE);
		BACKGROUND_CONTACT_OFFLINE = preference.getInt("BACKGROUND_CONTACT_OFFLINE", BACKGROUND_CONTACT_OFFLINE);
		BACKGROUND_CONTACT_MESSAGE = preference.getInt("BACKGROUND_CONTACT_MESSAGE", BACKGROUND_CONTACT_MESSAGE);
		COLOR_NAME_CONTACT = preference.getInt("COLOR_NAME_CONTACT", COLOR_NAME_CONTACT);
		COLOR_STATUS_CONTACT = preference.getInt("COLOR_STATUS_CONTACT", COLOR_STATUS_CONTACT);
		BACKGROUND_HEADER_OUT_MESSAGE = preference.getInt("BACKGROUND_HEADER_OUT_MESSAGE", BACKGROUND_HEADER_OUT_MESSAGE);
		BACKGROUND_HEADER_INC_MESSAGE = preference.getInt("BACKGROUND_HEADER_INC_MESSAGE", BACKGROUND_HEADER_INC_MESSAGE);
		BACKGROUND_OUT_MESSAGE = preference.getInt("BACKGROUND_OUT_MESSAGE", BACKGROUND_OUT_MESSAGE);
		BACKGROUND_INC_MESSAGE = preference.getInt("BACKGROUND_INC_MESSAGE", BACKGROUND_INC_MESSAGE);
		COLOR_HEADER_MESSAGE = preference.getInt("COLOR_HEADER_MESSAGE", COLOR_HEADER_MESSAGE);
		COLOR_MESSAGE = preference.getInt("COLOR_MESSAGE", COLOR_MESSAGE);
		
		// These calls append without clearing, so positions match setColorAt only if the list was
		// empty before. A second call without clear() leaves 32 entries, and name lookups still
		// find the first 16.
		addColorElement("color_background", COLOR_BACKGROUND, R.string.color_background);
		addColorElement("color_button", COLOR_BUTTON, R.string.color_button);
		addColorElement("color_text_button", COLOR_TEXT_BUTTON, R.string.color_text_button);
		addColorElement("background_group", BACKGROUND_GROUP, R.string.background_group);
		addColorElement("color_group_name", COLOR_GROUP_NAME, R.string.color_group_name);
		addColorElement("background_contact_online", BACKGROUND_CONTACT_ONLINE, R.string.background_contact_online);
		addColorElement("background_contact_offline", BACKGROUND_CONTACT_OFFLINE, R.string.background_contact_offline);
		addColorElement("background_contact_message", BACKGROUND_CONTACT_MESSAGE, R.string.background_contact_message);
		addColorElement("color_name_contact", COLOR_NAME_CONTACT, R.string.color_name_contact);
		addColorElement("color_status_contact", COLOR_STATUS_CONTACT, R.string.color_status_contact);
		addColorElement("background_header_out_message", BACKGROUND_HEADER_OUT_MESSAGE, R.string.background_header_out_message);
		addColorElement("background_header_inc_message", BACKGROUND_HEADER_INC_MESSAGE, R.string.background_header_inc_message);
		addColorElement("background_out_message", BACKGROUND_OUT_MESSAGE, R.string.background_out_message);
		addColorElement("background_inc_message", BACKGROUND_INC_MESSAGE, R.string.background_inc_message);
		addColorElement("color_header_message", COLOR_HEADER_MESSAGE, R.string.color_header_message);
		addColorElement("color_message", COLOR_MESSAGE, R.string.color_message);
	}
	
	/**
	 * Expects an object under "ColorScheme" holding "name" and the sixteen lowercase keys, which
	 * is the shape saveScheme writes. Every key is required.
	 */
	public static void loadScheme(Context context, String path)
	{
		try 
		{
			File file = new File(path);
		    FileReader fr = new FileReader(file);
		    char[] buf = new char[(int) file.length()];
		    fr.read(buf);
		    fr.close();
		    String json = new String(buf);	        
					
			// The top-level value must be a JSON object, or the cast fails and the exception is
			// caught below.
			JSONObject scheme = (JSONObject)new JSONTokener(json).nextValue();
			scheme = scheme.getJSONObject("ColorScheme");
			NAME = scheme.getString("name");
			// Color.parseColor accepts #RRGGBB, #AARRGGBB or a color name. A missing key throws
			// JSONException, and a malformed color throws IllegalArgumentException.
			COLOR_BACKGROUND = Color.parseColor(scheme.getString("color_background"));
			COLOR_BUTTON = Color.parseColor(scheme.getString("color_button"));
			COLOR_TEXT_BUTTON = Color.parseColor(scheme.getString("color_text_button"));
			BACKGROUND_GROUP = Color.parseColor(scheme.getString("background_group"));
			COLOR_GROUP_NAME = Color.parseColor(scheme.getString("color_group_name"));
			BACKGROUND_CONTACT_ONLINE = Color.parseColor(scheme.getString("background_contact_online"));
			BACKGROUND_CONTACT_OFFLINE = Color.parseColor(scheme.getString("background_contact_offline"));
			BACKGROUND_CONTACT_MESSAGE = Color.parseColor(scheme.getString("background_contact_message"));
			COLOR_NAME_CONTACT = Color.parseColor(scheme.getString("color_name_contact"));
			COLOR_STATUS_CONTACT = Color.parseColor(scheme.getString("color_status_contact"));
			BACKGROUND_HEADER_OUT_MESSAGE = Color.parseColor(scheme.getString("background_header_out_message"));
			BACKGROUND_HEADER_INC_MESSAGE = Color.parseColor(scheme.getString("background_header_inc_message"));
			BACKGROUND_OUT_MESSAGE = Color.parseColor(scheme.getString("background_out_message"));
			BACKGROUND_INC_MESSAGE = Color.parseColor(scheme.getString("background_inc_message"));
			COLOR_HEADER_MESSAGE = Color.parseColor(scheme.getString("color_header_message"));
			COLOR_MESSAGE = Color.parseColor(scheme.getString("color_message"));
			
			// The list is rebuilt only after every value has parsed, and in setColorAt order. If
			// parsing fails partway, NAME and the fields already assigned keep their new values
			// while the list keeps the old ones.
			clear();
			
			addColorElement("color_background", COLOR_BACKGROUND, R.string.color_background);
			addColorElement("color_button", COLOR_BUTTON, R.string.color_button);
			addColorElement("color_text_button", COLOR_TEXT_BUTTON, R.string.color_text_button);
			addColorElement("background_group", BACKGROUND_GROUP, R.string.background_group);
			addColorElement("color_group_name", COLOR_GROUP_NAME, R.string.color_group_name);
			addColorElement("background_contact_online", BACKGROUND_CONTACT_ONLINE, R.string.background_contact_online);
			addColorElement("background_contact_offline", BACKGROUND_CONTACT_OFFLINE, R.string.background_contact_offline);
			addColorElement("background_contact_message", BACKGROUND_CONTACT_MESSAGE, R.string.background_contact_message);
			addColorElement("color_name_contact", COLOR_NAME_CONTACT, R.string.color_name_contact);
			addColorElement("color_status_contact", COLOR_STATUS_CONTACT, R.string.color_status_contact);
			addColorElement("background_header_out_message", BACKGROUND_HEADER_OUT_MESSAGE, R.string.background_header_out_message);
			addColorElement("background_header_inc_message", BACKGROUND_HEADER_INC_MESSAGE, R.string.background_header_inc_message);
			addColorElement("background_out_message", BACKGROUND_OUT_MESSAGE, R.string.background_out_message);
			addColorElement("background_inc_message", BACKGROUND_INC_MESSAGE, R.string.background_inc_message);
			addColorElement("color_header_message", COLOR_HEADER_MESSAGE, R.string.color_header_message);
			addColorElement("color_message", COLOR_MESSAGE, R.string.color_message);			
		} 
		catch (Exception e) 
		{
			// Every failure, from a missing file to bad JSON, is only logged, and the caller gets
			// no signal.
			e.printStackTrace();
			Log.d(TAG, e.toString());
		}	
	}
	
	/**
	 * Builds the same nested shape loadScheme parses, with NAME under "name", and hands its text
	 * to Utils.writeStringOnSD with dir and path.
	 */
	public static void saveScheme(Context context, String dir, String path)
	{
		try 
		{
			JSONObject json = new JSONObject();
			json.put("name", NAME);
			// Writes each ARGB value as eight lowercase hex digits. For example, 0xB41E90B4 becomes
			// #b41e90b4 and 0x0AFF0000 becomes #0aff0000, which Color.parseColor reads back.
			json.put("color_background", String.format("#%08x", COLOR_BACKGROUND));
			json.put("color_button", String.format("#%08x", COLOR_BUTTON));
			json.put("color_text_button", String.format("#%08x", COLOR_TEXT_BUTTON));
			json.put("background_group", String.format("#%08x", BACKGROUND_GROUP));
			json.put("color_group_name", String.format("#%08x", COLOR_GROUP_NAME));
			json.put("background_contact_online", String.format("#%08x", BACKGROUND_CONTACT_ONLINE));
			json.put("background_contact_offline", String.format("#%08x", BACKGROUND_CONTACT_OFFLINE));
			json.put("background_contact_message", String.format("#%08x", BACKGROUND_CONTACT_MESSAGE));
			json.put("color_name_contact", String.format("#%08x", COLOR_NAME_CONTACT));
			json.put("color_status_contact", String.format("#%08x", COLOR_STATUS_CONTACT));
			json.put("background_header_out_message", String.format("#%08x", BACKGROUND_HEADER_OUT_MESSAGE));
			json.put("background_header_inc_message", String.format("#%08x", BACKGROUND_HEADER_INC_MESSAGE));
			json.put("background_out_message", String.format("#%08x", BACKGROUND_OUT_MESSAGE));
			json.put("background_inc_message", String.format("#%08x", BACKGROUND_INC_MESSAGE));
			json.put("color_header_message", String.format("#%08x", COLOR_HEADER_MESSAGE));
			json.put("color_message", String.format("#%08x", COLOR_MESSAGE));
			
			// The outer "ColorScheme" key is what loadScheme unwraps with getJSONObject.
			JSONObject jsonColorScheme = new JSONObject();
			jsonColorScheme.putOpt("ColorScheme", json);
			Utils.writeStringOnSD(dir, path, jsonColorScheme.toString());
		
		} 
		catch (Exception e) 
		{
			// Errors are logged and swallowed; an exception while building the JSON stops before
			// anything reaches writeStringOnSD.
			e.printStackTrace();
			Log.d(TAG, e.toString());
		}	
		
	}
	
	
}
