/*
 * Reads the range, the default and the dialog title from the NumberPicker styled attributes, then
 * binds a seek bar whose progress is the value minus minValue. On a positive close it turns the
 * progress back into a value, offers it to the change listener and persists it.
 */
package com.x19.xlive.messenger.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.x19.xlive.R;

/**
 * An int setting picked with a seek bar (R.layout.seek_bar_view) between minValue and maxValue.
 * The screens' change listeners copy the value into Settings and return false, so the value is
 * stored here as an int, which Settings.loadSettings reads back with getInt.
 */
public class NumberPickerPreference extends DialogPreference {

	private int defValue;
	private int minValue;
	private int maxValue;
	private TextView title;
	private SeekBar seekBar;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker);
		defValue = typedArray.getInt(R.styleable.NumberPicker_defValue, 0);
		minValue = typedArray.getInt(R.styleable.NumberPicker_minValue, 0);
		maxValue = typedArray.getInt(R.styleable.NumberPicker_maxValue, 100);
		String dialogTitle = typedArray.getString(R.styleable.NumberPicker_dialogTitle);
		typedArray.recycle();
		if (dialogTitle != null)
			setDialogTitle(dialogTitle);
		setDialogLayoutResource(R.layout.seek_bar_view);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		title = (TextView) view.findViewById(R.id.title);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		// Progress starts at 0, so the bar spans max - min: with 5..20 the bar's max is 15 and a
		// stored 12 becomes progress 7.
		seekBar.setMax(maxValue - minValue);
		// With nothing stored, defValue is used; a stored value outside the range is clamped to
		// it.
		int value = Math.max(minValue, Math.min(maxValue, getPersistedInt(defValue)));
		seekBar.setProgress(value - minValue);
		title.setText(String.valueOf(value));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Shows the value, not the raw progress.
				title.setText(String.valueOf(progress + minValue));
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Relies on onBindDialogView having set seekBar; a negative close leaves the stored
			// value alone.
			int value = seekBar.getProgress() + minValue;
			callChangeListener(value);
			persistInt(value);
		}
	}
}
