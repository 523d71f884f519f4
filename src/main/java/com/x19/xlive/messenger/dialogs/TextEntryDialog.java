/*
 * Asks for one line of text and passes it to an OnSetTextListener when OK is pressed; Cancel
 * closes without calling it.
 */
package com.x19.xlive.messenger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.x19.xlive.GUI;
import com.x19.xlive.R;

public class TextEntryDialog extends Dialog {

	public interface OnSetTextListener {
		public void onSetText(String text);
	}

	private OnSetTextListener onSetText;
	private EditText editText;
	private Button btnOK;
	private Button btnCancel;

	public TextEntryDialog(Context context, String title, String text,
			OnSetTextListener callback) {
		super(context);

		GUI.setTheme(this);
		onSetText = callback;

		setTitle(title);
		setContentView(R.layout.text_entry_dialog);

		editText = (EditText) findViewById(R.id.editText);
		// The given text is only a hint, so the box starts empty and OK on an untouched box
		// delivers an empty string.
		editText.setHint(text);

		btnOK = GUI.findButtonById(this, R.id.btnOk);
		btnOK.setOnClickListener(new View.OnClickListener() {

			public void onClick(View button) {
				// The listener runs before the dialog is dismissed.
				onSetText.onSetText(editText.getText().toString());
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
	
}
