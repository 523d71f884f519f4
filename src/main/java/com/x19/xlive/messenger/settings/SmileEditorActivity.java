/*
 * Builds the smile editor screen: onCreate themes the window, attaches a ListImageEditTextAdapter
 * and fills it from SmileScheme, one row per smile with its image and its codes joined by commas.
 * The rows are built once per fill, so the menu actions that reload SmileScheme, from the JSON
 * file or from resources, call fillAdapter afterwards. Saving leaves the list as it is. The accept
 * button only closes the screen.
 */
package com.x19.xlive.messenger.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.x19.xlive.GUI;
import com.x19.xlive.R;
import com.x19.xlive.gui.adapters.ListImageEditTextAdapter;

import java.util.Vector;

/**
 * Shows each smile of the current scheme with its codes; the options menu saves the scheme to a
 * JSON file, loads it back, or starts a new one from the built-in smiles.
 */
public class SmileEditorActivity extends Activity {

	private static final String TAG = "SmileEditorActivity";
	ListView listView;
	Context context; 	
	Button btnSelectTheme;
	ListImageEditTextAdapter adapter; 
	public static Vector<Smile> listSmile=new Vector<Smile>();
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        context=this;
        // requestWindowFeature has to come before setContentView; Android throws if a window
        // feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smile_editor);
        GUI.setTheme(this);
        listView=(ListView)findViewById(R.id.idListView);
        adapter=new ListImageEditTextAdapter(context);
        listView.setAdapter(adapter);
        fillAdapter();
        Button btnAccept = GUI.findButtonById(this, R.id.idBtnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {				
		@Override
		public void onClick(View button) {
			finish();
		}                  	
	    });
        listView.setOnItemClickListener(onItemClick);
        
	}
	
		
	/**
	 * Clears the rows first, so a refill after loading a scheme replaces the old list instead of
	 * appending to it.
	 */
	public void fillAdapter()
	{
	  adapter.clear();	  
	  for (int i=0;i<SmileScheme.getNumSmiles();i++)	  
	  {
	    Smile smile = SmileScheme.getSmileAt(i);
	    // join the smile's text codes with commas
	    String values="";
	    for(String value:smile.values)
	    	values+=value+",";
	    // Drops the trailing comma, e.g. "a,b," becomes "a,b"; a smile with no codes keeps an
	    // empty string.
	    if (values.length()>1)
	    	values=values.substring(0, values.length()-1);
	    adapter.addImageText(smile.image, values);
	  }
	}
	
	private AdapterView.OnItemClickListener onItemClick=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, android.view.View v,
				final int position, long id) {
			// The row's codes are edited in its own field (the adapter writes them back to the smile).
			v.findViewById(R.id.text).requestFocus();
		}				
	};
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	     MenuInflater inflater = getMenuInflater();
	     inflater.inflate(R.menu.smile_scheme_menu, menu);
	     return true;
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	     case R.id.save_scheme:
	    	 // Save and load use the same folder and file name, so load_scheme reads back what
	    	 // save_scheme wrote.
	    	 SmileScheme.saveScheme(this, "ICQLive/Smiles/", "scheme.json");
	         return true;
	     case R.id.load_scheme:
	    	 SmileScheme.loadSchemeFromJson(this, "ICQLive/Smiles/", "scheme.json");
	    	 fillAdapter();
	    	 return true;
	     case R.id.new_scheme:
	    	 SmileScheme.loadSchemeFromResources(this);
	    	 fillAdapter();
	    	 return true;	    
	     default:
	         // Returning false leaves items not handled here to the default handling.
	         return false;
	     }
	 }

	 /**
	  * Replaces the listener set in onCreate, so rows no longer focus their text field unless the
	  * new listener does so. It needs listView, which exists only after onCreate has run.
	  */
	 public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	 {		 
		 this.listView.setOnItemClickListener(listener);
	 }
}
