/*
 * Shows a contact's avatar, names and birth date in editable fields, writes edits back into the
 * same ContactInfo object and passes it to an OnSetUserInfo listener on Save. Save leaves the
 * dialog open; Close dismisses it without calling the listener.
 */
package com.x19.xlive.messenger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.x19.xlive.GUI;
import com.x19.xlive.R;
import com.x19.xlive.messenger.ContactInfo;

public class UserInfoDialog extends Dialog {
	
	public interface OnSetUserInfo{
		public void setUserInfo(ContactInfo info);
	}
	
	private OnSetUserInfo setUserInfo;
	ContactInfo info;
	
	public UserInfoDialog(Context context, ContactInfo info, OnSetUserInfo callback) {
		super(context);
		GUI.setTheme(this);
		setTitle("Contact details: " + info.uin);
		setContentView(R.layout.user_info);
		setUserInfo = callback;
		this.info = info;
		
		ImageView avatar = (ImageView)findViewById(R.id.idImgAvatar);
		// Without an avatar the ImageView keeps whatever the layout gives it.
		if (info.avatar != null)
			avatar.setImageDrawable(info.avatar);
		
		final EditText editNick = (EditText) findViewById(R.id.editName);
		editNick.setText(info.nickName);
		
		final EditText editFirst = (EditText) findViewById(R.id.editFirstName);
		editFirst.setText(info.firstName);
		
		final EditText editLast = (EditText) findViewById(R.id.edtLastName);
		editLast.setText(info.lastName);
		
		final EditText editDay = (EditText) findViewById(R.id.editDay);
		// A zero day, month or year means unset and leaves its field empty, matching the zeros the
		// save handler writes for an incomplete date.
		if (info.birthDay != 0) {
			editDay.setText(String.valueOf(info.birthDay));
		}

		final EditText editMonth = (EditText) findViewById(R.id.editMonth);
		if (info.birthMonth != 0) {
			editMonth.setText(String.valueOf(info.birthMonth));
		}

		final EditText editYear = (EditText) findViewById(R.id.editYears);
		if (info.birthYear != 0) {
			editYear.setText(String.valueOf(info.birthYear));
		}
		
		Button btnSave = GUI.findButtonById(this, R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				info.nickName = editNick.getText().toString();
				info.firstName = editFirst.getText().toString();
				info.lastName = editLast.getText().toString();
				String d = editDay.getText().toString();
				String m = editMonth.getText().toString();
				String y = editYear.getText().toString();
				// The date is stored all or nothing: day "5", month "" and year "1990" all become
				// 0. Integer.valueOf throws NumberFormatException for non-numeric text that
				// reaches it.
				if (d.equals("") || m.equals("") || y.equals("")) {
					d = "0";
					m = "0";
					y = "0";
				}
				info.birthDay = Integer.valueOf(d);
				info.birthMonth = Integer.valueOf(m);
				info.birthYear = Integer.valueOf(y);
				// info is changed in place before this call, so the caller's object already holds
				// the edits whatever the listener does.
				setUserInfo.setUserInfo(UserInfoDialog.this.info);
			}
		});
		
		Button btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
