/*
 * Shows one contact's saved messages once the activity is bound to CommonInterfaceService. Binding
 * happens in onResume and unbinding in onPause, so each return to the screen reconnects, and
 * onServiceConnected then reloads the contact and the list through onInitHistory. fillHistory
 * reads from a short-lived DBContactHistoryHelper on the "History" database. clearHistory goes
 * through the account's contact list and then empties the adapter.
 */
package com.x19.xlive.messenger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.x19.xlive.Account;
import com.x19.xlive.DBHelpers.DBContactHistoryHelper;
import com.x19.xlive.GUI;
import com.x19.xlive.Log;
import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.XException;
import com.x19.xlive.gui.adapters.ListMessageAdapter;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.Resource;

import java.util.HashMap;
import java.util.Vector;

/**
 * The stored history of one contact (extra "Id", the contact id). The contact comes from the
 * Account of the bound CommonInterfaceService; the messages come from the history database.
 */
public class HistoryActivity extends Activity {

	ListView listView;
	ListMessageAdapter adapter;
	Button btnClear;
	Account account;
	Contact contact;
	CommonInterface mCommonService = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		GUI.setTheme(this);
		setContentView(R.layout.history);

		adapter = new ListMessageAdapter(this);
		listView = (ListView) findViewById(R.id.idListView);
		listView.setCacheColorHint(0);
		listView.setAdapter(adapter);

		btnClear = GUI.findButtonById(this, R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearHistory();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// BIND_AUTO_CREATE starts the service if it is not running, so the history can load even
		// when nothing else holds the service.
		bindService(new Intent(this, CommonInterfaceService.class), mConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		unbindService(mConnection);
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is turned into the AIDL proxy; from here on, calls on mCommonService may
			// throw RemoteException.
			mCommonService = CommonInterface.Stub.asInterface(service);
			onInitHistory();
		}

		public void onServiceDisconnected(ComponentName className) {
			mCommonService = null;
		}
	};

	public void onInitHistory() {
		try {
			// The account arrives inside a map under the key "Account". Looking up the contact by
			// the intent's "Id" extra (0 when absent) throws XException when no such contact
			// exists, and contact then keeps its earlier value, which is null on the first load.
			account = (Account) ((HashMap) mCommonService.getAccount()).get("Account");
			contact = account.getContactList().getContact(getIntent().getIntExtra("Id", 0));
			fillHistory();
		} catch (RemoteException e) {
			Log.e(e.getMessage());
		} catch (XException e) {
			Log.e("contact not found id - " + getIntent().getIntExtra("Id", 0));
		}
	}

	/**
	 * Every stored message of the contact, oldest first. Incoming ones show the contact's name and
	 * avatar, outgoing ones R.string.i with the service avatar, as in the chat window.
	 */
	public void fillHistory() {
		adapter.clear();
		// The database is opened and closed around the single read, so no handle stays open while
		// the activity is paused.
		DBContactHistoryHelper db = new DBContactHistoryHelper(this, "History");
		db.open();
		Vector<Message> list = db.fetchAllMessages(contact.getIdService(), contact.getUin());
		db.close();

		for (Message msg : list) {
			if (msg.direction == Utils.DirectionMessage.INCOME) {
				adapter.addMessageView(contact.getName(), contact.getAvatar(), msg);
			} else {
				Drawable ava = Resource.DRAWABLE_NOT_AVATAR;
				IMService service = account.getService(contact.getIdService());
				// Outgoing messages use the service's avatar when the service is still in the
				// account and has one; otherwise they use the shared placeholder.
				if ((service != null) && (service.getAvatar() != null))
					ava = service.getAvatar();
				adapter.addMessageView(getString(R.string.i), ava, msg);
			}
		}
		// Scrolls to the newest message, which is the last one added.
		listView.setSelection(adapter.getCount() - 1);
	}

	public void clearHistory() {
		// contact is null until the service has connected and the contact was found, so a click
		// before that does nothing.
		if (contact == null) return;
		try {
			account.getContactList().clearHistoryContact(contact.getId());
		} catch (XException e) {
			Log.e(e.getMessage());
		}
		// The list is emptied even when clearing failed; in that case the error is only logged.
		adapter.clear();
	}
}
