/*
 * A generic themed list dialog: the caller's adapter fills the list, and row clicks go to the
 * listener passed in or set later. The cancel button or the menu key closes it.
 */
package com.x19.xlive.messenger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.x19.xlive.GUI;
import com.x19.xlive.R;

public class SelectedDialog extends Dialog {
	ListView listView;
	ListAdapter adapter;
	
	public SelectedDialog(Context context, ListAdapter adapter, AdapterView.OnItemClickListener onItemClick) {
		super(context);
		GUI.setTheme(this);
		GUI.setBackground(this);
		setContentView(R.layout.select_dialog);

		this.adapter = adapter;
		listView = (ListView)findViewById(R.id.idListView);
		listView.setAdapter(adapter);
		// A null listener is allowed here; AddServiceDialog passes null and sets one afterwards.
		listView.setOnItemClickListener(onItemClick);

		Button btnCancel = GUI.findButtonById(this, R.id.idBtnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				cancel();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key closes the dialog and returns false. Any other key goes to the superclass,
		// which decides whether it is consumed.
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			dismiss();
			return false;
		}
		
        return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Replaces the listener given to the constructor. A row click does not close the dialog by
	 * itself, so the listener must dismiss it when done, as AddServiceDialog's picker does.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClick) {
		listView.setOnItemClickListener(onItemClick);
	}
}
