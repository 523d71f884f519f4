/*
 * Shows a contact's header (name, id, status text and icons, avatar and visibility mark) above a
 * list of actions supplied by the caller's adapter. A tap on any row reports its position to the
 * listener set with setOnClickMenuListener and always closes the dialog. The caller therefore maps
 * positions back to its own adapter rows.
 */
package com.x19.xlive.messenger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.x19.xlive.GUI;
import com.x19.xlive.Log;
import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.gui.adapters.ListImageTextAdapter;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ResourceManager;
import com.x19.xlive.messenger.settings.ColorScheme;
import com.x19.xlive.messenger.settings.Resource;

public class ContactMenuDialog extends Dialog {
	private static final String TAG = "ContactMenuDialog";
	
	ListImageTextAdapter adapter;
	
	ListView listView;
	
	public interface OnClickMenuListener {
		public void onClick(int index);
	}
	
	private OnClickMenuListener listener;
	
	/**
	 * Optional; with no listener a row tap only dismisses. It must be set before the user can tap
	 * a row to take effect.
	 */
	public void setOnClickMenuListener(OnClickMenuListener listener){
		this.listener = listener;
	}
	
	Contact contact;
	
	public ContactMenuDialog(Context context, final Contact contact, ListImageTextAdapter adapter) {
		super(context);
		this.adapter = adapter;
		
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTitle(contact.getName());
		GUI.setBackground(this);
		setContentView(R.layout.contact_menu);

		Drawable
		imgStatus = ResourceManager.getImageUserStatus(contact.getTypeService(), contact.getStatus()),
		imgAdvStatus = ResourceManager.getImageXStatus(contact.getTypeService(), contact.getAdvStatus());
		
		TextView tvName = (TextView)findViewById(R.id.tvName);
		tvName.setText(contact.getName());
		tvName.setTextColor(ColorScheme.COLOR_NAME_CONTACT);
		TextView tvUin = (TextView)findViewById(R.id.tvUin);
		tvUin.setText(contact.getUin());
		tvUin.setTextColor(ColorScheme.COLOR_NAME_CONTACT);
		TextView tvAdvStatus = (TextView)findViewById(R.id.tvAdvTextStatus);
		
		// A null or empty custom status falls back to the text for the contact's base status from
		// ResourceManager.
		String advTextStatus = contact.getAdvTxtStatus();
		if(advTextStatus == null){
			advTextStatus = ResourceManager.getStringUserStatus(context, contact.getTypeService(), contact.getStatus());
		}else if(advTextStatus.equals("")){
			advTextStatus = ResourceManager.getStringUserStatus(context, contact.getTypeService(), contact.getStatus());
		}
		tvAdvStatus.setText(advTextStatus);
		tvAdvStatus.setTextColor(ColorScheme.COLOR_STATUS_CONTACT);
		
		ImageView imgAvatar = (ImageView)findViewById(R.id.imgAvatar);
		// Both the avatar and the fallback are cast to BitmapDrawable and scaled to 48 by 48; a
		// missing avatar also logs a debug line with the contact's id.
		Drawable ava = contact.getAvatar();
		if(ava != null)
			ava = Utils.resizeDrawable(48, 48, (BitmapDrawable)contact.getAvatar());
		else{
			ava = Utils.resizeDrawable(48, 48, (BitmapDrawable)Resource.DRAWABLE_NOT_AVATAR);
			Log.d("Error load avatar uin -"+contact.getUin());
		}
		imgAvatar.setBackgroundDrawable(ava);
		
		ImageView imgStatus1 = (ImageView)findViewById(R.id.imgStatus);
		imgStatus1.setImageDrawable(imgStatus);

		ImageView imgAdvStatus1 = (ImageView)findViewById(R.id.imgAdvStatus);
		// With no extended status image, the view keeps whatever the layout gives it.
		if(imgAdvStatus != null)
			imgAdvStatus1.setImageDrawable(imgAdvStatus);
		
		ImageView imgVisible = (ImageView)findViewById(R.id.imgVisible);
		// Resource 0 clears the background; visibility values other than these three leave the
		// layout's background in place.
		if(contact.getVisibilityContact() == Utils.VisibleStatus.CONTACT_NOT_IN_LIST)
		{
			imgVisible.setBackgroundResource(0);
		}
		else if(contact.getVisibilityContact() == Utils.VisibleStatus.CONTACT_IN_VISIBLE_LIST)
		{
			imgVisible.setBackgroundResource(R.drawable.visible);
		}
		else if(contact.getVisibilityContact() == Utils.VisibleStatus.CONTACT_IN_INVISIBLE_LIST)
		{
			imgVisible.setBackgroundResource(R.drawable.invise);
		}
		
		listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, final int position, long id) {
				if (listener != null)
					listener.onClick(position);
				dismiss();
			}
		});
	}
}
