package com.x19.xlive.messenger.settings;

import android.app.Dialog;
import android.content.Context;

/**
 * A colour picker dialog. Not done yet: the settings issue finishes it.
 */
public class ColorDialog extends Dialog {

	public interface OnColorDialogListener {
		void onOk(ColorDialog dialog, int color);
		void onCancel(ColorDialog dialog);
	}

	public ColorDialog(Context context, int color, OnColorDialogListener listener) {
		super(context);
	}
}
