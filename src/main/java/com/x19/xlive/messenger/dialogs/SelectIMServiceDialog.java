/*
 * Lists the account's IM services, one row each in index order, with the same icon and a label of
 * uin plus user name in parentheses. Tapping a row reports the picked service's id to the
 * callback, then dismisses. Because a row position is turned back into a service with
 * getServiceAt, rows and account services must line up while the dialog is open.
 */
package com.x19.xlive.messenger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.x19.xlive.Account;
import com.x19.xlive.GUI;
import com.x19.xlive.R;
import com.x19.xlive.gui.adapters.ListImageTextAdapter;
import com.x19.xlive.messenger.services.IMService;

public class SelectIMServiceDialog extends Dialog {
	public interface OnSelectProtocolListener {
		public void onSelectProtocol(int id);
	}
	
	ListImageTextAdapter adapter;
	private OnSelectProtocolListener onSelect;
	Account account;
	private Button btnCancel;
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {
        	IMService 	service = account.getServiceAt(position);
        	
        	// The callback gets the service id, not the row position, and it is called without a
        	// null check.
        	onSelect.onSelectProtocol(service.getId());
        	dismiss();
		}
	};
	
	public SelectIMServiceDialog(Context context, Account account, OnSelectProtocolListener callback) {
		super(context);
		
		GUI.setTheme(this);
		
		onSelect = callback;
		
		setTitle(R.string.select_service);
		setContentView(R.layout.select_dialog);
		
		
		adapter = new ListImageTextAdapter(context, ListImageTextAdapter.TypeAdapter.PARE_RESIMG_TEXT);
		
		this.account = account;
		
		for(int i=0; i<account.getNumIMServices(); i++) {
			IMService 	service = account.getServiceAt(i);
			// Label example: uin 12345 and user name bob give "12345(bob)".
			adapter.addImageText( R.drawable.icq_0,
		                          service.getUin()+"("+service.getUserName()+")");
		}

		ListView list = (ListView)findViewById(R.id.idListView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(onItemClick);
		
		btnCancel = GUI.findButtonById(this, R.id.idBtnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				cancel();
			}
		});
	}
}
