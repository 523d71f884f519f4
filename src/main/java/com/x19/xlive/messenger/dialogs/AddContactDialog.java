/*
 * Collects a group, a display name and, in one mode, a contact id, then passes them to the
 * caller's listener. The constructor fills the group spinner from the given list and, for
 * ADD_TO_CONTACTLIST, hides the id field. The add button validates the inputs and, only when they
 * pass, calls the listener once and dismisses. Cancel closes the dialog without calling the
 * listener.
 */
package com.x19.xlive.messenger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.x19.xlive.GUI;
import com.x19.xlive.R;
import com.x19.xlive.gui.XSpinner;

import java.util.List;

public class AddContactDialog extends Dialog {
	public interface OnAddContactListener {
		public void onAddContact(String group, String name, String uin);
	}
	
	/**
	 * ADD_CONTACT needs an id; ADD_TO_CONTACTLIST hides the id field and lets it stay empty.
	 */
	public static enum TypeDialogAddContact {
		  ADD_CONTACT, ADD_TO_CONTACTLIST
	};
	
	
	private OnAddContactListener onContactSet;
	private XSpinner spinnerGroup;
	private EditText editNameContact,
	                 editUinContact;
	private Button btnAddContact,
	               btnCancel;
	
	public AddContactDialog(Context context, final TypeDialogAddContact type, List<String> listGroup, OnAddContactListener callback) {
		super(context);
		GUI.setTheme(this);
		
		onContactSet = callback;
		
		setTitle(R.string.add_contact);
		setContentView(R.layout.add_contact_dialog);

		spinnerGroup = (XSpinner)findViewById(R.id.idSpinnerGroupContact);
		spinnerGroup.setList(listGroup);
		spinnerGroup.setTitle(context.getString(R.string.select_group));
		
		editNameContact = (EditText)findViewById(R.id.idEditNameContact);
		editUinContact = (EditText)findViewById(R.id.idEditUinContact);
		
		if(type == TypeDialogAddContact.ADD_TO_CONTACTLIST){
			editUinContact.setVisibility(View.GONE);
		}
		
		btnAddContact = GUI.findButtonById(this, R.id.btnAddContact);
		btnAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				String group = spinnerGroup.getText().toString();
				String name = editNameContact.getText().toString();
				String uin = editUinContact.getText().toString();
				// Any missing required field returns silently and keeps the dialog open. The id is
				// required only outside ADD_TO_CONTACTLIST; in that mode it is passed on as an
				// empty string.
				if(group.equals("")
				   || name.equals("")
				   || (uin.equals("")
					   && type!=TypeDialogAddContact.ADD_TO_CONTACTLIST)
				  )
					return;
				// The listener is called without a null check, so callers must supply one.
				onContactSet.onAddContact(group,name,uin);
				
				dismiss();
			}
		});
		
		btnCancel = GUI.findButtonById(this, R.id.btnCancelAddContact);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				cancel();
			}
		});
		

	}
}
