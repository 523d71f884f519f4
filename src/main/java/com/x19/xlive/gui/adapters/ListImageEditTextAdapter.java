/*
 * Shows each row's drawable and editable text. On every edit it writes the text back into the
 * adapter's string list and, for rows that map to a smile, into that smile's codes. The EditText's
 * tag holds the row position and doubles as a guard: it is null while getView fills the field, so
 * the watcher ignores text that the adapter sets itself.
 */
package com.x19.xlive.gui.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.x19.xlive.R;
import com.x19.xlive.messenger.settings.SmileScheme;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Rows of an image and an editable text (item_icon_edit_text). SmileEditorActivity fills one row
 * per smile of SmileScheme, in order, with the smile's codes joined by commas; an edited row is
 * kept here (getText) and its codes go back into that smile, which the editor's save menu writes.
 */
public class ListImageEditTextAdapter extends ListImageTextAdapter {

	public ListImageEditTextAdapter(Context context) {
		super(context, TypeAdapter.PARE_DRAWABLE_TEXT);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The watcher is attached only when a view is first inflated and recycled views keep
			// it, which is why it reads the row from the tag instead of capturing position.
			convertView = View.inflate(context, R.layout.item_icon_edit_text, null);
			final EditText edit = (EditText) convertView.findViewById(R.id.text);
			edit.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// The row this view shows now; a recycled view gets its new position first.
					Integer pos = (Integer) edit.getTag();
					// Skipping equal text stops refills from rewriting the smile; a stale position
					// past the end of the list is ignored.
					if (pos == null || pos >= listStrings.size() || listStrings.get(pos).equals(s.toString()))
						return;
					listStrings.set(pos, s.toString());
					// The text is split on commas, so ":),:-)" becomes the two codes ":)" and
					// ":-)"; rows beyond the smile count change only the list.
					if (pos < SmileScheme.getNumSmiles())
						SmileScheme.getSmileAt(pos).values = new ArrayList<String>(Arrays.asList(s.toString().split(",")));
				}
			});
		}
		((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(listDrawable.get(position));
		EditText edit = (EditText) convertView.findViewById(R.id.text);
		// Clearing the tag first makes the watcher ignore the setText below, so refilling a
		// recycled view never writes one row's text into another row.
		edit.setTag(null);
		edit.setText(listStrings.get(position));
		edit.setTag(position);
		return convertView;
	}
}
