/*
 * Shows a grid of SmileScheme smile images, each scaled by Settings.SMILE_SIZE, and passes the
 * chosen smile's text to an OnSetSmileListener before closing. Cancel closes without calling the
 * listener.
 */
package com.x19.xlive.messenger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.x19.xlive.GUI;
import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.gui.adapters.ListImageAdapter;
import com.x19.xlive.messenger.settings.Settings;
import com.x19.xlive.messenger.settings.SmileScheme;

public class SmileDialog extends Dialog {
	
	public interface OnSetSmileListener{
		public void setSetSmile(String smile);
	}
	private OnSetSmileListener onSetSmileListener;
	ListImageAdapter adapter;
	
	/**
	 * Grid positions equal SmileScheme indices because the constructor adds images in index order,
	 * and the listener receives the first string in that smile's values.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			onSetSmileListener.setSetSmile(SmileScheme.getSmileAt(position).values.get(0));
			dismiss();
		}
	};
		
	
	public SmileDialog(Context context,OnSetSmileListener callback) {
		super(context);
        GUI.setTheme(this);
		onSetSmileListener = callback;
	   	setContentView(R.layout.smile_dialog);
	   	setTitle(R.string.select_smile);

	   	adapter = new ListImageAdapter(context,ListImageAdapter.TypeAdapter.PARE_DRAWABLE);
	   	// SMILE_SIZE is a percentage: for 150 the factor is 1.5, which is passed to
	   	// Utils.scaleDrawable for every image.
	   	float coof = Settings.SMILE_SIZE / 100f;
	   	// Each smile image must be a BitmapDrawable or the cast below throws ClassCastException.
	   	for (int i=0; i<SmileScheme.getNumSmiles(); i++)
	   		adapter.addImage(Utils.scaleDrawable(coof, (BitmapDrawable)SmileScheme.getSmileAt(i).image));
		
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(onItemClick);
		
		Button btnCancel = GUI.findButtonById(this, R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				cancel();
			}
		});
	}

}
