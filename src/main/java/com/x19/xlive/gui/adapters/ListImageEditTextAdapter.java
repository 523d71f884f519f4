package com.x19.xlive.gui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.x19.xlive.R;

/**
 * Rows of an image and an editable text (item_icon_edit_text).
 */
public class ListImageEditTextAdapter extends ListImageTextAdapter {

	public ListImageEditTextAdapter(Context context) {
		super(context, TypeAdapter.PARE_DRAWABLE_TEXT);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = View.inflate(context, R.layout.item_icon_edit_text, null);
		((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(listDrawable.get(position));
		((EditText) convertView.findViewById(R.id.text)).setText(listStrings.get(position));
		return convertView;
	}
}
