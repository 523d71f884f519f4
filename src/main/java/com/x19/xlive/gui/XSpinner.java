/*
 * A Button that acts as a simple picker: setList and setTitle feed a dialog that the button's own
 * click handler builds, and choosing an entry writes that entry into the button text.
 */
package com.x19.xlive.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.List;

/**
 * A button that shows the chosen item; a click opens a titled list of the items. The text stays
 * "" until an item is chosen.
 */
public class XSpinner extends Button implements View.OnClickListener {
	/**
	 * Starts empty, so a click before setList opens a dialog with no entries rather than failing.
	 */
	private String[] items = new String[0];
	private String title;

	public XSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setList(List<String> list) {
		// The list is copied into an array, so later changes to the caller's list do not reach the
		// dialog until setList is called again.
		items = list.toArray(new String[list.size()]);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void onClick(View v) {
		new AlertDialog.Builder(getContext())
			.setTitle(title)
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setText(items[which]);
				}
			})
			.show();
	}
}
