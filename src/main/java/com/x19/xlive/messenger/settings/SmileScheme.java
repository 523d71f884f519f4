/*
 * Keeps one shared, static list of smiles, each pairing a drawable with the text codes that stand
 * for it, and answers lookups by code or by index. The list is filled from built-in drawables,
 * from a pack folder's smiles.ini, or from a JSON file that saveScheme writes. Every loader clears
 * the list, so the last load wins.
 */
package com.x19.xlive.messenger.settings;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.x19.xlive.Log;
import com.x19.xlive.R;
import com.x19.xlive.Utils;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmileScheme {
    
	public static String		NAME = "Default"; 
	/**
	 * Insertion order is the order getSmileAt indexes and getSmile scans.
	 */
	public static Vector<Smile> listSmile = new Vector<Smile>();
    private static final String TAG = "SmileScheme";
   
    /**
     * Scans smiles in list order and returns the first one with a code equal to value, ignoring
     * case. For example ":-p" finds the ":-P" smile. Returns null when no code matches.
     */
    public static Smile getSmile(String value) {
    	for(Smile item : listSmile) {
    		for(String itemValue : item.values) {
    			if(itemValue.equalsIgnoreCase(value)) {
    				return item;
    			}
    		}
    	}
		return null;    	
    }
    
    /**
     * Index must be in 0..getNumSmiles()-1, or Vector.get throws.
     */
    public static Smile getSmileAt(int index) {
    	return listSmile.get(index);    	
    } 
    
    public static void addSmile(String path, ArrayList<String> values){
    	// createFromPath gives null for a file it cannot decode, and the smile is still added.
    	Drawable  image = BitmapDrawable.createFromPath(path);
    	listSmile.add(new Smile(image, path, values));
    }
    
    public static void addSmile(String path, String[] values){
        Drawable  image = BitmapDrawable.createFromPath(path);
        
        ArrayList<String> listValues = new ArrayList<String>(); 
        
        for(int i = 0; i < values.length; i++)
        {
        	listValues.add(values[i]);
        }
        
        listSmile.add(new Smile(image, path, listValues));
    }    

    public static void addSmile(Context context, int id, ArrayList<String> values){
    	Drawable  image = context.getResources().getDrawable(id);
    	// Stores "" as the path, unlike the String[] overload below.
    	listSmile.add(new Smile(image, "", values));
    }

    public static void addSmile(Context context, int id, String[] values){
        Drawable  image = context.getResources().getDrawable(id);
        
        ArrayList<String> listValues = new ArrayList<String>(); 
        
        for(int i = 0; i < values.length; i++)
        {
        	listValues.add(values[i]);
        }
        
    	// Stores the id as digits, which loadSchemeFromJson reads back as a resource id.
    	listSmile.add(new Smile(image, String.valueOf(id), listValues));
    }
    
    public static void deleteSmileAt(int index){
    	listSmile.remove(index);    	
    }
    
    public static void clear(){
    	listSmile.clear();
    }

    public static int getNumSmiles(){
    	return listSmile.size();
    }

    
    public static void loadScheme(Context context, String path) throws Exception{
    	// Clearing first means a failed read leaves the list empty, or holding the lines read so
    	// far.
    	clear();
    	
        File file = new File(path, "smiles.ini");
        FileReader fr = new FileReader(file);
        char[] buffer = new char[(int)file.length()];
        int length = fr.read(buffer);
        fr.close();
        
        // file.length() counts bytes, so only the chars that read returned are used.
        String body = new String(buffer, 0, length);
        
    	// Lines end in CRLF or in LF alone.
    	String[] arrStrSmiles = body.split("\r?\n");

    	// each line: <image file>'='<value1>,<value2>,...
    	for(int i=0; i<arrStrSmiles.length; i++)
       	{
    		// A line "a.gif'=':),:-)" gives image path+"/a.gif" and codes ":)" and ":-)". A line
    		// without "'='" makes mas[1] throw, which ends the load. split drops trailing empty
    		// strings, so a final newline is harmless.
    		String [] mas = arrStrSmiles[i].split("'='");
			String [] valuesArray = mas[1].split(",");
			addSmile(path+"/"+ mas[0],valuesArray);
       	}
    	
    }

    /**
     * Writes e.g. [{"path":"123","values":[":)"]}] through Utils.writeStringOnSD. Any exception is
     * logged and swallowed, so callers get no failure signal.
     */
    public static void saveScheme(Context context, String dir, String name) {
        try {

			JSONArray json = new JSONArray();

			for (Smile item : listSmile) {

				JSONArray arJson = new JSONArray();
				for (String value: item.values)
					arJson.put(value);

				JSONObject smileJSONObject = new JSONObject();
				smileJSONObject.put ("path", item.path);
				smileJSONObject.put ("values", arJson);

				json.put(smileJSONObject);
			}

			Utils.writeStringOnSD(dir, name, json.toString());

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(e.toString());
		}

    }    

    /**
     * Reads back what saveScheme writes: a JSON array of {path, values}. A path of digits is the
     * drawable id of a built-in smile, any other path a pack's image file. Errors are only logged;
     * the list is replaced only once the file has been read as a JSON array.
     */
    public static void loadSchemeFromJson(Context context, String dir, String name) {
        try {
            // Resolved under the external storage root, then dir, then name.
            File file = new File(new File(Environment.getExternalStorageDirectory(), dir), name);
            FileReader fr = new FileReader(file);
            char[] buffer = new char[(int)file.length()];
            int length = fr.read(buffer);
            fr.close();

            JSONArray json = new JSONArray(new String(buffer, 0, length));
            // Clearing only after the JSON parses keeps the old list on bad JSON. An element
            // missing "values" or "path" still leaves a partial list.
            clear();
            for (int i = 0; i < json.length(); i++) {
                JSONObject smileJSONObject = json.getJSONObject(i);
                JSONArray arJson = smileJSONObject.getJSONArray("values");
                String[] values = new String[arJson.length()];
                for (int j = 0; j < values.length; j++)
                    values[j] = arJson.getString(j);

                String path = smileJSONObject.getString("path");
                // "123" loads drawable 123 from resources, while "/sdcard/pack/a.gif" loads that
                // image file.
                if (path.matches("[0-9]+"))
                    addSmile(context, Integer.parseInt(path), values);
                else
                    addSmile(path, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(e.toString());
        }
    }

    /**
     * Loads sixteen built-in smiles. Each id is stored as digits, so a saved scheme reloads them
     * from resources.
     */
    public static void loadSchemeFromResources(Context context)  {
    	clear();
    	addSmile(context, R.drawable.x19_smile_aa, new String []{"O:-)", "O=)"} );
    	addSmile(context, R.drawable.x19_smile_ab, new String []{":)", ":-)", "=)"});
    	addSmile(context, R.drawable.x19_smile_ac, new String []{":(", ":-(", ";("});
    	addSmile(context, R.drawable.x19_smile_ad, new String []{";)", ";-)"});
    	addSmile(context, R.drawable.x19_smile_ae, new String []{":-P"});
    	addSmile(context, R.drawable.x19_smile_af, new String []{"8-)"});
    	addSmile(context, R.drawable.x19_smile_ag, new String []{":-D"});
    	addSmile(context, R.drawable.x19_smile_ah, new String []{":-["});
    	addSmile(context, R.drawable.x19_smile_ai, new String []{"=-O"});
    	addSmile(context, R.drawable.x19_smile_aj, new String []{":-*"});
    	addSmile(context, R.drawable.x19_smile_ak, new String []{":'("});
    	addSmile(context, R.drawable.x19_smile_al, new String []{":-X"});
    	addSmile(context, R.drawable.x19_smile_am, new String []{">:O"});
    	addSmile(context, R.drawable.x19_smile_aq, new String []{"]:->"});
    	addSmile(context, R.drawable.x19_smile_hi, new String []{"*HI*"});
    	addSmile(context, R.drawable.x19_smile_bye, new String []{"*BYE*"});
    }
    

}
