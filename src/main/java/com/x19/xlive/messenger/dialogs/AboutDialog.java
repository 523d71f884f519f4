/*
 * Shows a themed dialog whose name field reads the app name and version string joined by a space,
 * with a single button that cancels it.
 */
package com.x19.xlive.messenger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.x19.xlive.GUI;
import com.x19.xlive.R;

public class AboutDialog extends Dialog {
	public AboutDialog(Context context) {
		super(context);
		GUI.setTheme(this);
		setTitle("About:");
		setContentView(R.layout.about);

		TextView tv = (TextView) findViewById(R.id.Name);
		tv.setText(context.getString(R.string.app_name)+" "+context.getString(R.string.version));
		
		Button btnCancel = GUI.findButtonById(this, R.id.idBtnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				// cancel() rather than dismiss(), so any cancel listener set by the caller also
				// runs.
				cancel();
			}
		});
	}
}
