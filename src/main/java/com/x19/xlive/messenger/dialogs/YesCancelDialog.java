/*
 * Shows a title and message with OK and Cancel buttons; OK runs an optional listener and then
 * dismisses, while Cancel just cancels.
 */
package com.x19.xlive.messenger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.x19.xlive.GUI;
import com.x19.xlive.R;

public class YesCancelDialog extends Dialog {
	
	private TextView tvText;
	private Button btnOK;
	private Button btnCancel;
	
	public YesCancelDialog(Context context, String title, String text, final View.OnClickListener yesListener) {
		super(context);
        GUI.setTheme(this);
        
        setTitle(title);
        setContentView(R.layout.yes_no_dialog);
        
        tvText = (TextView) findViewById(R.id.tvText);
        tvText.setText(text);
        
        btnOK = GUI.findButtonById(this, R.id.btnOk);
        btnOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// A null listener turns OK into a plain dismiss.
				if (yesListener != null) {
					yesListener.onClick(v);
				}
				dismiss();
			}
		});
        
        btnCancel = GUI.findButtonById(this, R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
        	
			public void onClick(View button) {
				cancel();
			}
		});
        
	}
	
	/**
	 * Replaces the constructor's OK handler entirely, so only the given listener runs and the
	 * dialog no longer dismisses itself on OK.
	 */
	public void setPositiveButton(String text, final View.OnClickListener listener) {
		btnOK.setText(text);
		btnOK.setOnClickListener(listener);
	}
	
	/**
	 * Likewise replaces Cancel's handler, so cancel() is no longer called by this button.
	 */
	public void setNegativeButton(String text, final View.OnClickListener listener) {
		btnCancel.setText(text);
		btnCancel.setOnClickListener(listener);
	}
	
}
