/*
 * Shows a themed message dialog with the given title and text and a single OK button that closes
 * it.
 */
package com.x19.xlive.messenger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.x19.xlive.GUI;
import com.x19.xlive.R;

public class AlarmDialog extends Dialog {
	private TextView tvText;
	
	private Button btnOK;

	public AlarmDialog(Context context, String title, String text) {
		super(context);
		GUI.setTheme(this);
		setTitle(title);
		setContentView(R.layout.alarm_dialog);
		
		tvText = (TextView)findViewById(R.id.tvText);
		tvText.setText(text);

		btnOK = GUI.findButtonById(this, R.id.btnOk);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				// dismiss() rather than cancel(), so a cancel listener set by the caller does not
				// run on OK.
				dismiss();
			}
		});
	}
}
