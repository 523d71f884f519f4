/*
 * Runs the main contact-list screen of the messenger. Each resume binds it to
 * CommonInterfaceService, takes the shared Account from the binder, registers an UpdateListener on
 * it, and then builds the paged contact list and the top panel in setupGUI. Service events reach
 * updateListener, are posted to handlerUpdate and are applied on the main thread to contact rows,
 * group headers, panel state and pop-up dialogs. User actions from the panel, the key menu and the
 * long-press menus change contactList and the adapter, and pass each change on to an IMService or
 * to commonInterface. The pair curIdService and curService names the page and service being shown;
 * the page listener and cmdState change it.
 */
package com.x19.xlive;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;

import com.x19.xlive.gui.ContactsPagerView;
import com.x19.xlive.gui.MainPanelView;
import com.x19.xlive.gui.adapters.ContactsPagerAdapter;
import com.x19.xlive.gui.adapters.ContactsPagerAdapter.OnChangePageListener;
import com.x19.xlive.gui.adapters.IContactsAdapter;
import com.x19.xlive.gui.adapters.IContactsAdapter.ContactData;
import com.x19.xlive.gui.adapters.ListImageTextAdapter;
import com.x19.xlive.gui.adapters.ListImageTextAdapter.TypeAdapter;
import com.x19.xlive.messenger.ChatWindowActivity;
import com.x19.xlive.messenger.CommonInterface;
import com.x19.xlive.messenger.CommonInterfaceService;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactInfo;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.ContactList.Group;
import com.x19.xlive.messenger.HistoryActivity;
import com.x19.xlive.messenger.ResourceManager;
import com.x19.xlive.messenger.ServiceMessage;
import com.x19.xlive.messenger.UpdateListener;
import com.x19.xlive.messenger.dialogs.AboutDialog;
import com.x19.xlive.messenger.dialogs.AddContactDialog;
import com.x19.xlive.messenger.dialogs.ContactInfoDialog;
import com.x19.xlive.messenger.dialogs.ContactMenuDialog;
import com.x19.xlive.messenger.dialogs.SelectedDialog;
import com.x19.xlive.messenger.dialogs.StatusDialog;
import com.x19.xlive.messenger.dialogs.TextEntryDialog;
import com.x19.xlive.messenger.dialogs.YesCancelDialog;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.services.odnoklassniki.OKService;
import com.x19.xlive.messenger.services.vk.VKService;
import com.x19.xlive.messenger.settings.PreferenceMenu;
import com.x19.xlive.messenger.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Activity that owns the contact pager, the main panel and every dialog opened from them. Until
 * the first onServiceConnected, account, contactList and contactsAdapter are null, because
 * onCreate only sets the layout.
 */
public class Messenger extends Activity {

    private final static int  MENU_RENAME_GROUP  = 10;
	private final static int  MENU_DELETE_GROUP  = 11;

	/**
	 * Besides tagging, this value is sent to ChatWindowActivity as the "activity" extra, so the
	 * chat screen can tell which screen started it.
	 */
	private final static String TAG = "Messenger";
	
    boolean isParentOfXLive = false;

	Context context;
	
	ContactsPagerView 	   contactsPager;
	ContactsPagerAdapter   contactsAdapter;
	ContactList       contactList;
	MainPanelView          mainPanel;
	
	Vector<ServiceMessage> listServiceMessage;
	
    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected. The status,
     * visibility, authorization, info and disconnect requests made in this class go through it.
     */
    CommonInterface commonInterface    = null; 
    
    /**
     * Holds the key-menu dialog while it is open. onKeyDown dismisses it through this field, so it
     * has to be non-null whenever isShowMenu is true.
     */
    SelectedDialog menuDialog;
	private boolean isShowMenu = false;

	/**
	 * Taken from the map returned by commonInterface.getAccount under the key "Account". It
	 * supplies the services, the contact list, the overall status and the list of contact ids with
	 * unread messages.
	 */
	Account  account;
	
	/**
	 * A value of 0 together with a null curService means no single service is selected. The panel
	 * then shows account-wide status under XLIVE_SERVICE. Any other value is both a pager page id
	 * and a service id, because the page listener passes the page id straight to
	 * account.setCurService.
	 */
	int 	 curIdService  = 0;
	IMService curService = null;

	/**
	 * Does no work itself. It packs the event into a Message (arg1 = service id, arg2 = event
	 * type, obj = data map) and posts it to handlerUpdate. For example, onUpdate(2,
	 * ACTION_USER_STATUS, map) becomes a message with arg1 2 whose map still carries the "uin"
	 * key.
	 */
	UpdateListener updateListener = new UpdateListener() {
		public void onUpdate(int idService, int type, HashMap data) {
			handlerUpdate.sendMessage(Message.obtain(handlerUpdate, 0, idService, type, data));
		}
	};
    
	/**
	 * Created without a Looper while the activity is being built, so it runs on the main thread,
	 * and every view change below happens there. Events from a service id the account no longer
	 * knows are dropped. In most cases a failed contact lookup (XException) is only logged, and
	 * the event is skipped.
	 */
	private Handler handlerUpdate = new Handler() {
		public void handleMessage(Message msg) {
			int idService = msg.arg1;
			int type = msg.arg2;
			HashMap data = (HashMap)msg.obj;
			IMService service = account.getService(idService);
			
			if (service == null) return;
			
			if (Settings.DEBUG)
				Log.d("uinService - " + service.getUin() + " type - " + type);
			
			switch (type) {
			// Shows a short notice and refreshes the row, so its authorization marker changes. If
			// the contact is not found, neither happens.
			case IMService.ACTION_CONTACT_AUTHORIZED: {
				Contact contact = null;
				try {
					contact = contactList.getContact(idService, (String)data.get("uin"));
				} catch (XException e) {
					Log.d("Not find contact for authorized - " + (String)data.get("uin"));
					break;
				}
				Utils.notify(context, "You are authorized!");
				updateContactView(idService, contact);
				break;
			}
			case IMService.ACTION_REQUEST_AUTHORIZATION: {
				String uin = (String)data.get("uin");
				String reason = (String)data.get("message");
				// CommonInterfaceService queued this request as well; it is taken off here so
				// setupGUI does not show it again.
				if (contactList.getNumAuth() > 0) contactList.getRequestAuthAt();
				ShowDialogRequestAuthoriz(uin, idService, reason);
				break;
			}
			case IMService.ACTION_USER_STATUS:
				try {
					String uin = (String)data.get("uin");
					Contact contact = contactList.getContact(idService, uin);
					// A contact with status 100 is removed only when offline contacts are hidden
					// and it has no unread last message. With an unread message its row stays and
					// is refreshed. When offline contacts are shown, its row is refreshed.
					if (contact.getStatus() == Utils.STATUS_OFFLINE) {
						if (!Settings.IS_SHOW_OFFLINE_CONTACTS) {
							if ((contact.getLastMessage() == null)||
								(contact.getLastMessage().status == Utils.StatusMessage.READED)) {
								deleteContactView(contact.getIdService(), contact.getId());
							}
							else updateContactView(contact.getIdService(), contact);
						}
						else updateContactView(contact.getIdService(), contact);
					}
					else {
						// A contact coming back online may have no row, because it was removed
						// while offline with hidden offline contacts. addContactView then
						// recreates both the row and, if needed, its group header.
						if (contactsAdapter.getContactData(contact.getIdService(), contact.getId()) == null)
						     addContactView(contact.getIdService(), contact);
						else updateContactView(contact.getIdService(), contact);
					}
				} catch (XException e) {
					Log.d("Not find contact for status - " + (String)data.get("uin"));
					break;
				}
				break;
			case IMService.ACTION_INCOMING_MESSAGE:
				try {
					com.x19.xlive.messenger.Message message = (com.x19.xlive.messenger.Message)data.get("message");
					Contact contact = contactList.getContact(idService, message.uin);
					// While the chat with this contact is the active one, the row and panel are
					// left alone. Otherwise the row is added or refreshed, and
					// updateStateMessenger recomputes the panel so the unread-message state can
					// appear.
					if (CommonInterfaceService.getActiveChatId() != contact.getId())	{
						if (contactsAdapter.getContactData(idService, contact.getId()) == null) addContactView(idService, contact);
						else updateContactView(idService, contact);
						updateStateMessenger();
					}
				} catch (XException e) {
					Log.d(e.getMessage());
					break;
				}
				break;				
			case IMService.ACTION_TYPING_END:
				try {
					String uin_new = (String)data.get("uin");
					contactList.getContact(idService, uin_new);
				} catch (XException e) {
					Log.d(e.getMessage());
					break;
				}
				break;
			// An avatar change and a need-auth change are both handled by redrawing the contact's
			// row from its Contact object.
			case IMService.ACTION_UPDATE_AVATAR:
				try {
					String uin_avatar = (String)data.get("uin");
					Contact contact = contactList.getContact(idService, uin_avatar);
					updateContactView(idService, contact);
				} catch (XException e) {
					Log.d("Not find contact for update avatar - " + (String)data.get("uin"));
					break;
				}
				break;
			case IMService.ACTION_CONTACT_NEED_AUTH:
				try {
					String uin_auth = (String)data.get("uin");
					Contact contact = contactList.getContact(idService, uin_auth);
					updateContactView(idService, contact);
				} catch (XException e) {
					Log.d("Not find contact for need auth - " + (String)data.get("uin"));
					break;
				}
				break;		
			case IMService.ACTION_BEGIN_CONNECTION:
				Log.d("ACTION_BEGIN_CONNECT");
				// Connection progress is drawn only when the event belongs to the service on the
				// current page. Events from other services leave the panel as it is.
				if (idService == curIdService)
					mainPanel.setServiceState(curService.getType(), Utils.MessengerState.CONNECTING, curService.getStateMessage());
				break;
			case IMService.ACTION_CUR_STATE_CONNECTION:
				if (idService == curIdService)
					mainPanel.setServiceState(curService.getType(), Utils.MessengerState.CONNECTING, curService.getStateMessage());
				break;
			case IMService.ACTION_END_CONNECTION:
				Log.d("ACTION_END_CONNECT");
				if (idService == curIdService)
					mainPanel.setServiceState(curService.getType(), Utils.MessengerState.STATUS, curService.getStateMessage());
				
				// Runs for every service, not just the current one, so the overall status and the
				// unread state stay up to date after any connection ends.
				updateStateMessenger();
				break;
			case IMService.ACTION_ERROR_CONNECTION:
				Log.d("ACTION_ERROR");
				try {
					if (idService == curIdService)
					mainPanel.setServiceState(curService.getType(), Utils.MessengerState.ERROR, curService.getStateMessage());
				
					// The failing service's page is rebuilt from the contact list, whether or not
					// it is the current page.
					contactsAdapter.fillAdapterFromContactList(idService);
					Log.d("ACTION_ERROR - " + curService.getStateMessage());
				} catch (NullPointerException e) {
					Log.e("ACTION_ERROR - " + e.getMessage());
				}
				break;
			case IMService.ACTION_MY_USER_INFO: {
				String uin_info = (String)data.get("uin");
				ContactInfo info = (ContactInfo)data.get("contactInfo");
				// This shows the user's own details, so the avatar comes from the service. The
				// ACTION_CONTACT_INFO event below takes it from the contact instead.
				info.avatar = service.getAvatar();
				new ContactInfoDialog(Messenger.this, info).show();
				break;
			}
			// The details are shown with the avatar stored on the contact. If the contact cannot
			// be found, the error is logged and no dialog opens.
			case IMService.ACTION_CONTACT_INFO: {
				String uin = (String)data.get("uin");
				ContactInfo info = (ContactInfo)data.get("contactInfo");
				try {
					Contact contact = contactList.getContact(idService, uin);
					info.avatar = contact.getAvatar();
					new ContactInfoDialog(Messenger.this, info).show();
				} catch (XException e) {
					Log.e(e.getMessage());
				}
				break;
			}
			// Both a reload and a disconnect rebuild only that service's page. A disconnect also
			// refreshes the panel, because the overall status may have changed.
			case IMService.ACTION_RELOAD_CONTACT_LIST:
				contactsAdapter.fillAdapterFromContactList(idService);
				break;			
			case IMService.ACTION_DISCONNECT_CONNECTION:
				contactsAdapter.fillAdapterFromContactList(idService);
				updateStateMessenger();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * Only the layout, the panel view and the message vector are prepared here. Everything that
	 * depends on the service waits until onServiceConnected reaches onInitMessenger.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Kept so the anonymous listeners below can pass a Context to Utils, Settings and
		// ResourceManager.
		context = this;

		setContentView(R.layout.messenger);		
		
		listServiceMessage = new Vector<ServiceMessage>();		
		mainPanel	   	  = (MainPanelView)findViewById(R.id.idMenuView);
	
		Log.d("onCreate");		
	}
	
	@Override
	protected void onStart() {
		Log.d("onStart");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		Log.d("onResume");
        // Binding happens on every resume and is paired with the unbind in onPause. Each new
        // connection runs onInitMessenger again, which re-registers the listener and builds a
        // fresh pager adapter in setupGUI.
        bindToService();
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d("onPause");
		// The listener is removed before unbinding, so no update is posted to a paused activity.
		// onResume adds a new one through onInitMessenger. Before the first binding there is no
		// account yet.
		if (account != null) account.removeUpdateListener(updateListener);
		unbindService(mConnection);
		super.onPause();
	}
	
	@Override
	public void onStop() {
		Log.d("onStop");
	    super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.d("onDestroy");
		super.onDestroy();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean bret = false;
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
    		isShowMenu = !isShowMenu;
    		if (isShowMenu) showMenuDialog();
    		else {
    			menuDialog.dismiss();
    			menuDialog = null;
    		}
    		bret = false;
    	}
    	else {
    		// Every other key is passed on, and super decides whether it is consumed.
    		bret = super.onKeyDown(keyCode, event);
    	}
		return bret;
	}

    /**
     * Starts the service once per launch with startService, guarded by the static flag
     * isStartService, and then binds with BIND_AUTO_CREATE. The Exit menu entry clears the flag
     * before stopping the service, so the next bindToService starts it again. Any exception is
     * logged, and the screen stays unbound.
     */
    public void bindToService()
    {
        try {
             Intent intent = new Intent(this, CommonInterfaceService.class);
             
             if (!CommonInterfaceService.isStartService) {
                 startService(new Intent(this, CommonInterfaceService.class));
                 CommonInterfaceService.isStartService = true;
             }
             
             bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e) {
             Log.e("bind failed with " + e.getMessage());
        }
    }
    
    /**
     * The platform calls these methods on the main thread. A connection turns the binder into
     * CommonInterface and initialises the screen. A disconnection only clears commonInterface,
     * leaving account and the views as they are.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
             commonInterface = CommonInterface.Stub.asInterface(service);
             onInitMessenger();
        }

        public void onServiceDisconnected(ComponentName className) 
        {
      	   Log.d("onServiceDisconnected");
           commonInterface = null;
        }
   };

   /**
    * Registers the listener before building the views. This order is safe because handlerUpdate
    * runs on the same main thread, so no queued event is handled until setupGUI has created
    * contactsAdapter. A RemoteException from getAccount is only printed.
    */
   private void onInitMessenger() {
	   GUI.setTheme(this);
	   try {
		   account = (Account)((HashMap)commonInterface.getAccount()).get("Account");
		   account.addUpdateListener(updateListener);
		   // Mirrors the account's own selection. When the account has no current service, the
		   // screen starts on page 0 with no service.
		   if (account.getCurService() == null) {
			   curService = null; curIdService = 0;
		   }
		   else {
			   curService     = account.getCurService();
			   curIdService   = account.getCurIdService();
		   }
	   } catch (RemoteException e1) {
		e1.printStackTrace();
	   }
	    
   	   contactList = account.getContactList();
	   setupGUI();	   
   }
   
	/**
	 * Recomputes the whole panel from the account. With no services it shows an ERROR state whose
	 * fixed text asks the user to set up an account. Otherwise the status text is the advanced
	 * text when it is non-null and non-empty, and falls back to ResourceManager's name for the
	 * numeric status. For example, an empty advanced text with status s gives the string for the
	 * service's type and s.
	 */
	public void updateStateMessenger() {
		String text;
		
		if (account == null) return;
		
		if (account.getNumIMServices() == 0) {
			mainPanel.setCommonState(Utils.MessengerState.STATUS);
			mainPanel.setServiceState(0, Utils.MessengerState.ERROR, "Настройте учетную запись");
		}
		else {
			if (curService != null) {
				text = curService.getAdvTextStatus();
				if (text == null) text = ResourceManager.getStringUserStatus(context, curService.getType(),  curService.getStatus());
				else
				if (text.equals(new String(""))) text = ResourceManager.getStringUserStatus(context, curService.getType(),  curService.getStatus());
				mainPanel.setStatus(curService.getStatus(), text, curService.getAdvStatus());
				
				mainPanel.setCommonStatus(account.getStatus());
				mainPanel.setServiceState(curService.getType(), curService.getState(), curService.getStateMessage());
			}
			else {
				text = account.getAdvTextStatus();
				if (text == null) text = ResourceManager.getStringUserStatus(context, Utils.XLIVE_SERVICE,  account.getStatus());
				else
				if (text.equals(new String(""))) text = ResourceManager.getStringUserStatus(context, Utils.XLIVE_SERVICE,  account.getStatus());
				mainPanel.setStatus(account.getStatus(), text, account.getAdvStatus());
				
				mainPanel.setCommonStatus(account.getStatus());
				mainPanel.setServiceState(Utils.XLIVE_SERVICE, Utils.MessengerState.STATUS, "");
			}            
			// The common state switches to MESSAGE whenever at least one unread message is queued,
			// whichever service it came from.
			if (account.getNumNotReadedMsg() > 0) mainPanel.setCommonState(Utils.MessengerState.MESSAGE);
			else mainPanel.setCommonState(Utils.MessengerState.STATUS);
		}
	}

	/**
	 * A tap opens the chat by contact id alone, since contactList.getContact(id) takes no service
	 * id. The long-click handler returns true, so the long click counts as consumed.
	 */
	private IContactsAdapter.OnClickListener cmdClickItem = new IContactsAdapter.OnClickListener() {
		public boolean onClick(int idService, int groupPosition, int childPosition, int id) {
			runChatWindow(id);
			return false;
		}

		public boolean onLongClick(int idService, int type, int groupPosition, int childPosition, int id) {
			// type 1 is a contact item, type 0 is a group header
			if (type == 1) showContactMenuDialog(idService, groupPosition, childPosition, id);
			else if (type == 0 && Settings.IS_SHOW_GROUPS) showGroupMenuDialog(idService, groupPosition, id);
			return true;
		}
	};
    
	/**
	 * Flips the stored offline-contacts setting, updates its icon and rebuilds every page, because
	 * the no-argument fill covers all services.
	 */
	private View.OnClickListener cmdShowHide = new View.OnClickListener() {
		public void onClick(View v) {
			Utils.vibroNotify(context, 30);
			Settings.switchShowOfflineContacts(context);
			
			mainPanel.setImgShowHide(Settings.IS_SHOW_OFFLINE_CONTACTS);
			contactsAdapter.fillAdapterFromContactList();
		}
	};

	/**
	 * Flips the notification mode and shows the new mode on the panel icon. Both toggles give a
	 * short vibration as feedback.
	 */
	private View.OnClickListener cmdSoundOn  = new View.OnClickListener() {
		public void onClick(View v) {
			Utils.vibroNotify(context, 30);
			Settings.switchNotifyMode(context);
			mainPanel.setImgSoundOn(Settings.NOTIFY_MODE);
		}
	};
	
	/**
	 * If unread messages exist, the user picks which contact's chat to open. Otherwise the press
	 * clears the current service and turns the pager to page 0.
	 */
	private View.OnClickListener cmdState    = new View.OnClickListener() {
		public void onClick(View v) {
			if (account.getNumNotReadedMsg() > 0) {
				ListImageTextAdapter adapter = new ListImageTextAdapter(Messenger.this, TypeAdapter.PARE_DRAWABLE_TEXT);
				if (account.getNumNotReadedMsg() > 0) {
					for (int i = 0; i < account.getNumNotReadedMsg(); i++) {
						Contact contact = null;
						try {
							// Unread ids are looked up across all services. The count is read
							// again on each pass because the catch branch shrinks the list.
							contact = contactList.getContact(account.getIdContactOfNotReadedMsg(i));
							adapter.addImageText(contact.getAvatar(), contact.getName());
						} catch (XException e) {
							// The id of a contact that no longer exists is dropped, and i is
							// stepped back so the entry that slides into this index is not
							// skipped. With unread ids [5, 7, 9] and contact 7 missing, the list
							// becomes [5, 9] and the adapter rows are 5 then 9.
							account.deleteIdFromListNotReadedMsg(account.getIdContactOfNotReadedMsg(i));
							i--;
							Log.e(e.getMessage());
						}
					}
				}
				
				// The cleanup above can remove every entry. In that case no dialog is shown, and
				// only the panel is refreshed.
				if (account.getNumNotReadedMsg() == 0) { // if last msg is viewed..
					updateStateMessenger();
					return;
				}
					
				final SelectedDialog dialog = new SelectedDialog(Messenger.this, adapter, null);
				dialog.setTitle(getString(R.string.select));
			    dialog.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> av, View view,
							int position, long id) {
						// The row position maps straight to the unread list. Rows were added in
						// list order after failing ids were removed, so in the [5, 9] example row
						// 1 opens contact 9.
						int idContact = account.getIdContactOfNotReadedMsg(position);
						runChatWindow(idContact);
						
						dialog.dismiss();
					}         	
				});   
				dialog.show();				
			}
			else {
				curIdService  = 0;
				curService    = null;
				contactsAdapter.setCurPage(curIdService);
			}
		}		
	};
	
	/**
	 * Runs on each service connection and replaces the pager adapter with a new one bound to the
	 * current account. It restores the page from curIdService, sets the panel icons and handlers,
	 * refreshes the panel and then shows any authorization requests the service queued while this
	 * screen was not listening.
	 */
	public void setupGUI() {
		
		contactsPager   	 = (ContactsPagerView)Messenger.this.findViewById(R.id.contactListView);

		contactsAdapter = new ContactsPagerAdapter(context, getWindowManager(), contactsPager, account, cmdClickItem);
		contactsAdapter.setOnChangePageListener(new OnChangePageListener() {
		    // The page id becomes the current service id. The account returns the matching
		    // service, or whatever setCurService gives for that id, and the panel is redrawn for
		    // it.
		    public boolean onChange(int idPage) {
		    	curIdService = idPage;
		   		curService    = account.setCurService(curIdService);
		    	updateStateMessenger();
		    	return false;
		    }
		});
		contactsAdapter.setCurPage(curIdService);
		
		mainPanel.setImgShowHide(Settings.IS_SHOW_OFFLINE_CONTACTS);
		mainPanel.setImgSoundOn(Settings.NOTIFY_MODE);
		
		// With at least one service configured, this opens the status dialog for the current
		// service, or account-wide when none is selected. With no services, AccountActivity opens
		// instead so one can be added.
		mainPanel.setOnClickStatusListener(new OnClickListener() {
			public void onClick(View v) {	
				if (account.getNumIMServices() != 0) {
					if (curService != null)
						showStatusDialog(curService.getType(), curIdService);
					else
						showStatusDialog(Utils.XLIVE_SERVICE, curIdService);
				}
				else {
					Intent intent = new Intent(context, AccountActivity.class);
					startActivity(intent);
				}
			}	        	
		});
		
		mainPanel.setOnClickMenuListener(cmdState);
		mainPanel.setOnClickSoundListener(cmdSoundOn);
		mainPanel.setOnClickShowHideListener(cmdShowHide);
		
		updateStateMessenger();
		account.updateStateMessenger(Utils.MessengerState.STATUS, "");
		
		// The loop relies on getRequestAuthAt taking each request off the queue. It ends when the
		// queue is empty, and each queued request gets one dialog.
		while (contactList.getNumAuth() > 0) {
			HashMap auth = contactList.getRequestAuthAt();
			int idService = ((Integer)auth.get("idService")).intValue();
			String uin = (String)auth.get("uin");
			String reason = (String)auth.get("reason");
			ShowDialogRequestAuthoriz(uin, idService, reason);
		}
	}
	
	public void addGroupView(int idService, int idGroup, String name) {
		contactsAdapter.addGroupView(idService, idGroup, name);
	}

	public void deleteGroupView(int idService, int idGroup) {
		contactsAdapter.deleteGroupView(idService, idGroup);
	}

	public void renameGroupView(int idService, int idGroup, String name) {
		contactsAdapter.renameGroupView(idService, idGroup, name);
	}

	public void addContactView(int idService, Contact contact) {
		int    idGroup = 0;

		if (contact.getType() == Contact.TypeContact.NORMAL) {
			if (Settings.IS_SHOW_GROUPS) {
				// The group key for a row depends on the settings. With groups shown it is the
				// contact's group id, or 0 under the contact's group name when the group is not
				// found. With groups hidden it is
				// the service id, under a header named after the service's uin; a contact of
				// service 3 goes under key 3. Any non-NORMAL contact goes under key 999, titled
				// "Not in list".
				ContactList.Group g = contactList.getGroup(contact.getIdService(), contact.getGroup());
				if (g != null) idGroup = g.id;
				else           idGroup = 0;
				
				// A header is created only the first time a key is used on a page, and always
				// before the row that needs it, so the adapter never receives a row for a missing
				// group.
				if (!contactsAdapter.isGroupView(idService, idGroup))
					contactsAdapter.addGroupView(idService, idGroup, g != null ? g.name : contact.getGroup());
			}
			else {
				idGroup =  contact.getIdService();
				if (!contactsAdapter.isGroupView(idService, idGroup))
					contactsAdapter.addGroupView(idService, idGroup, account.getService(idService).getUin());
			}
		}
		else {
			idGroup =  Utils.NOT_IN_LIST;
			if (!contactsAdapter.isGroupView(idService, idGroup))
				contactsAdapter.addGroupView(idService, idGroup, "Not in list");
		}
		
		// The row is added under whichever key was chosen above. For a NORMAL contact with groups
		// hidden, that key is the service id.
		contactsAdapter.addContactView(idService, idGroup, contact);
	}

	/**
	 * Views are changed only through contactsAdapter. These four methods keep callers from
	 * touching the adapter directly.
	 */
	public void updateContactView(int idService, Contact contact) {
		contactsAdapter.updateContact(idService, contact);
	}

	public void deleteContactView(int idService, int idContact) {
		contactsAdapter.deleteContactView(idService, idContact);
	}

	public ContactData getContactData(int idService, int idContact) {
		return contactsAdapter.getContactData(idService, idContact);
	}
	
	/**
	 * All messages are marked read and the row is refreshed before the chat opens, so the unread
	 * marker is already cleared on return. The contact id doubles as the request code. Any
	 * exception is logged and no chat opens.
	 */
	public void runChatWindow(int idContact) {
		
		try {
			Contact c = contactList.getContact(idContact);
			c.setAllMessagesAsReaded(this);
			updateContactView(c.getIdService(), c);

			Intent i = new Intent(this, ChatWindowActivity.class);
			i.putExtra("Id", idContact);
			i.putExtra("activity", TAG);
			startActivityForResult(i, idContact);
		}
		catch (Exception e) {
			Log.e("onChildClick:"+e.getMessage());
		}
	}
	
	/**
	 * Offers three privacy lists. The chosen position (0 = not in list, 1 = invisible list, 2 =
	 * visible list) is set locally, the row is redrawn, and the same position is passed to
	 * commonInterface.setVisibilityContact. Picking the state the contact already has only closes
	 * the dialog.
	 */
	public void setVisibilityContact(int idContact) {
		List<String> list = new ArrayList<String>();		
		try {
			final Contact contact = contactList.getContact(idContact);
				list.add(getString(R.string.delete_from_visible));
				list.add(getString(R.string.add_in_invis));
				list.add(getString(R.string.add_in_visible));

			    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
				final SelectedDialog dialog = new SelectedDialog(this, adapter, null);
				dialog.setTitle(getString(R.string.select_visible));
			    dialog.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> av, View view, int position, long id) {
						switch (position) {
						case 0: //Delete from visible
							if (contact.getVisibilityContact() != Utils.VisibleStatus.CONTACT_NOT_IN_LIST) {
								contact.setVisibilityContact(Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
								updateContactView(contact.getIdService(), contact);
							}
							else {
								dialog.dismiss();
								return;
							}
							break;
						case 1: // Add in invisible list privacy list
							if (contact.getVisibilityContact() != Utils.VisibleStatus.CONTACT_IN_INVISIBLE_LIST) {
								contact.setVisibilityContact(Utils.VisibleStatus.CONTACT_IN_INVISIBLE_LIST);
								updateContactView(contact.getIdService(), contact);
							}
							else {
								dialog.dismiss();
								return;
							}
							break;
							
						case 2: // Add in visible list privacy list
							if (contact.getVisibilityContact() != Utils.VisibleStatus.CONTACT_IN_VISIBLE_LIST) {
								contact.setVisibilityContact(Utils.VisibleStatus.CONTACT_IN_VISIBLE_LIST);

								updateContactView(contact.getIdService(), contact);
							}
							else {
								dialog.dismiss();
								return;
							}
							break;
							
						default:
							break;
						}
						
						try {
							// This is reached only when the state changed, because the else
							// branches above return early. The remote request therefore always
							// follows the local update.
							commonInterface.setVisibilityContact(contact.getIdService(), contact.getUin(), position);
						} catch (RemoteException e) {
							Log.e("commonInterface.setVisibilityContact:" + e.getMessage());
							e.printStackTrace();
						}
						dialog.dismiss();
					}        	
				});  
				dialog.show();
				
		} catch (XException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On confirmation the new name is stored in the contact list, the row is redrawn and the
	 * service is told, using the contact's uin. If the contact is missing, the error is logged and
	 * no dialog opens.
	 */
	public void renameContact(final IMService service, final int idContact) {
		
		try {
			final Contact contact = contactList.getContact(idContact);
			TextEntryDialog dialog = new TextEntryDialog(this, "Rename contact:", "Enter new name:", 
					new TextEntryDialog.OnSetTextListener() {
					public void onSetText(String text) {
						contactList.renameContact(idContact, text);
						updateContactView(contact.getIdService(), contact);
						service.renameContact(contact.getUin(), text);
					}
					});
			dialog.show();
		} catch (XException e) {
			Log.e("renameContact " + e.getMessage());
		}
	}	
	
	public void deleteContact(final IMService service, final int idContact) {
		
		try {
			// The contact is read before deletion because its service id and uin are still needed
			// for the view and the service request after it has left the list.
			Contact contact = contactList.getContact(idContact);
			
			contactList.deleteContact(idContact);
	        deleteContactView(contact.getIdService(), idContact);
			service.deleteContact(contact.getUin());
		} catch (XException e) {
			Log.e("deleteContact " + e.getMessage());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Sends the new group name to the service, then adds it locally. The Group returned by
	 * contactList supplies the id and service id for the new header.
	 */
	public Group addGroup(IMService service, String name) {
		service.addGroup(name);
		Group g = contactList.addGroup(service.getId(), name);
		addGroupView(g.idService, g.id, g.name);
		return g;
	}
	
	public void renameGroup(final IMService service, final int idGroup, final String newName) {
		
		try {
			Group g = contactList.getGroup(idGroup);
			// The old name is captured first because the service identifies the group by name, not
			// by the local id.
			String oldName = g.name;
			
			service.renameGroup(oldName, newName);
			contactList.renameGroup(idGroup, newName);
			renameGroupView(g.idService, idGroup, newName);
		} catch (XException e) {
			Log.e("renameGroup " + e.getMessage());
			e.printStackTrace();
		}
	}	
	
	public void deleteGroup(final IMService service, final int idGroup) {
		
		try {
			// The group is looked up before it is removed locally, so its service id and name
			// remain available for the view and the service request.
			Group g = contactList.getGroup(idGroup);
			
			contactList.deleteGroup(idGroup);
			deleteGroupView(g.idService, idGroup);

			service.deleteGroup(g.name);
		} catch (XException e) {
			Log.e("deleteGroup " + e.getMessage());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Both requests are addressed by the contact's uin. Authorization always sends the same fixed
	 * reason text, and the avatar request sends an empty string.
	 */
	public void requestAuthoriz(IMService service, int idContact) {
		try {
			final Contact contact = contactList.getContact(idContact);
			service.requestAuth(contact.getUin(), "Please authorize my request");
		} catch (XException e) {
	        Log.e(e.getMessage());
		}
	}
	
	public void requestAvatar(IMService service, int idContact) {
		try {
			final Contact contact = contactList.getContact(idContact);
			service.requestAvatar(contact.getUin(), "");
		} catch (XException e) {
	        Log.e(e.getMessage());
		}
	}
	
	/**
	 * Turns a temporary contact into a regular one. The dialog offers the service's groups, minus
	 * any named "Not in list" in any letter case. On confirmation the old entry and row are
	 * removed, and a new entry is created with the same uin and authorization flag. The service is
	 * told, and the new row goes under the chosen group.
	 */
	public void addContactFromTempory(final IMService service, final int id) {
		try {
			Contact tmpcontact = contactList.getContact(id);
			final int idService = tmpcontact.getIdService();
			final int typeService = tmpcontact.getTypeService();
			
		    List<String> listGroup = new ArrayList<String>();
		    for (int i = 0; i < contactList.getNumGroups(); i++)
		    	if (contactList.getGroupAt(i).idService.intValue() == idService) {
		    		String g = contactList.getGroupAt(i).name;
		    		if (!g.equalsIgnoreCase("Not in list")) listGroup.add(g);
		    	}
		    
			final AddContactDialog dAdd = new AddContactDialog(this, AddContactDialog.TypeDialogAddContact.ADD_TO_CONTACTLIST, 
					listGroup, new AddContactDialog.OnAddContactListener() {
							public void onAddContact(String group, String name, String uin) {
								try {
								// The contact is looked up again by id when the user confirms, and
								// its uin is kept. The uin argument from the dialog is not used.
								Contact contact = contactList.getContact(id);
								String uinContact = contact.getUin();
								Utils.Authorization auth = contact.getAuthorizationFlag();
								
								deleteContactView(contact.getIdService(), id);
								contactList.deleteContact(id);
								contact = contactList.addContact(idService, typeService, group, name, 
									uinContact, null, auth, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);

								service.addContact(uinContact, name, group);

								addContactView(contact.getIdService(), contact);
								Log.d("added to contact list " + uinContact);
								} catch (Exception e) { Log.e(e.getMessage()); }
							}
	        	}
			);
			dAdd.show(); 
		
		} catch (XException e) {
			Log.e(e.getMessage());
		}
	}
	
	/**
	 * The new contact starts with the AUTH flag and the text "Authorization is required". Its row
	 * is shown before the service request is sent, and the uin typed by the user becomes its id on
	 * the service.
	 */
	public void addContact(final IMService service) {
		
		List<String> listGroup = new ArrayList<String>();
		for (int i = 0; i < contactList.getNumGroups(); i++)
		    	if (contactList.getGroupAt(i).idService.intValue() == service.getId()) {
		    		String g = contactList.getGroupAt(i).name;
		    		if (!g.equalsIgnoreCase("Not in list")) listGroup.add(g);
		    	}

		final AddContactDialog dAdd = new AddContactDialog(this, AddContactDialog.TypeDialogAddContact.ADD_CONTACT, 
				listGroup, new AddContactDialog.OnAddContactListener() {
					public void onAddContact(String group, String name, String uin) {
						Contact contact = contactList.addContact(service.getId(), service.getType(), group, name, 
						uin, null, Utils.Authorization.AUTH, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
						contact.setAdvTxtStatus("Authorization is required");
						addContactView(contact.getIdService(), contact);
						service.addContact(uin, name, group);
					}
		});
		dAdd.show(); 
	}
	
	/**
	 * No dialog is shown here. ContactInfoDialog opens from handlerUpdate when an
	 * ACTION_CONTACT_INFO event with the details arrives. A missing contact is reported with
	 * Utils.notifyErr.
	 */
	public void detailsContact(int id) {
		try {
			Contact c = contactList.getContact(id);
			
			commonInterface.getContactInfo(c.getIdService(), c.getUin());
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (XException e) {
			Utils.notifyErr(context, "detailsContact", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * The menu lists the current service's actions, if a service is selected, followed by four
	 * fixed entries. A position below the action count is a service action. Any other position is
	 * offset past them: with three service actions, positions 3 to 6 are Account, About, Settings
	 * and Exit.
	 */
	void showMenuDialog() {

		ListImageTextAdapter adapter = new ListImageTextAdapter(this, TypeAdapter.PARE_RESIMG_TEXT);
		List<Integer> service_actions = new ArrayList<Integer>();
		if (curService != null) service_actions = curService.getActionsWithService();
		
		for (int i: service_actions) {
			int title  = Utils.getTitleFromAction(i);
			int resImg = Utils.getResImageFromAction(curService.getType(), i);
			adapter.addImageText(resImg, getString(title));
		}
		adapter.addImageText(R.drawable.accounts, context.getString(R.string.account));
		adapter.addImageText(R.drawable.xlive_info, context.getString(R.string.about));
		adapter.addImageText(R.drawable.stng, context.getString(R.string.settings));
		adapter.addImageText(R.drawable.xl_0, context.getString(R.string.exit));
		
		menuDialog = new SelectedDialog(this, adapter, null);
		menuDialog.setTitle("Menu");
		final List<Integer> list = service_actions;
	    menuDialog.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				if (position < list.size()) {
					int action = list.get(position).intValue();
					switch (action) {
					case IMService.ACTION_SERVICE_INFO:
						curService.requestContactInfo(curService.getUin());
					    break;
					case IMService.ACTION_SERVICE_ADD_CONTACT:
						addContact(curService);
						break;
					case IMService.ACTION_SERVICE_MY_PAGE:
						// Only ODNOKLASSNIKI_SERVICE uses OKService's intent builder. Every other
						// service type uses VKService's.
						startActivity(curService.getType() == Utils.ODNOKLASSNIKI_SERVICE ? OKService.getIntentAction(action, curService.getUin()) : VKService.getIntentAction(action, curService.getUin()));
						break;
					}
				}
				else {
					switch (position - list.size()) {
					case 0:
						Intent intent = new Intent(Messenger.this, AccountActivity.class);
						startActivity(intent);
						break;
					case 1:
						new AboutDialog(Messenger.this).show();
						break;
					case 2:
				        intent = new Intent(Messenger.this, PreferenceMenu.class);
				        startActivity(intent);
						break;
					case 3:
						// The flag is cleared before the service is stopped, so the next launch
						// starts it again. The service is asked to disconnect before it is stopped
						// and the screen finishes.
						CommonInterfaceService.isStartService = false;
						try {
							commonInterface.disconnect();
						} catch (RemoteException e) {
							Log.e(e.getMessage());
							e.printStackTrace();
						}
						stopService(new Intent(Messenger.this, CommonInterfaceService.class));
						Messenger.this.finish();
						break;
					}
				}
		        // Reset here as well as in the dismiss listener, so the next menu key press opens
		        // a new menu instead of dismissing this one.
		        isShowMenu = false;
		        menuDialog.dismiss();
			}        	
		});
	    
	    menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
		        isShowMenu = false;
			}
	    });
        menuDialog.show();
	}
	
	/**
	 * Lists the five privacy levels in the same order as the switch below and marks the service's
	 * current level with the filled point icon. The chosen level is applied to the service
	 * directly.
	 */
	void showPrivateStatusServiceDialog(final IMService service) {

		ListImageTextAdapter adapter = new ListImageTextAdapter(this, TypeAdapter.PARE_RESIMG_TEXT);
		
		int status = service.getPrivateStatus();
        adapter.addImageText(status == Utils.VISIBLE_FOR_ALL ? R.drawable.point : R.drawable.point_0, getString(R.string.visible_for_all));
        adapter.addImageText(status == Utils.VISIBLE_ONLY_VIS_LIST ? R.drawable.point : R.drawable.point_0, getString(R.string.visible_only_vis_list));
        adapter.addImageText(status == Utils.VISIBLE_EXCEPT_INVIS_LIST ? R.drawable.point : R.drawable.point_0, getString(R.string.visible_except_invis_list));
        adapter.addImageText(status == Utils.VISIBLE_FOR_CONTACTLIST ? R.drawable.point : R.drawable.point_0, getString(R.string.visible_for_contact_list));
        adapter.addImageText(status == Utils.INVIS_FOR_ALL ? R.drawable.point : R.drawable.point_0, getString(R.string.invisible_for_all));
        
       final SelectedDialog privateDialog = new SelectedDialog(Messenger.this, adapter, null);
        privateDialog.setTitle(getString(R.string.private_status));
        privateDialog.setOnItemClickListener(new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				switch (position) {
				case 0:
					service.setPrivateStatus(Utils.VISIBLE_FOR_ALL);
					break;
				case 1:
					service.setPrivateStatus(Utils.VISIBLE_ONLY_VIS_LIST);
					break;
				case 2:
					service.setPrivateStatus(Utils.VISIBLE_EXCEPT_INVIS_LIST);
					break;
				case 3:
					service.setPrivateStatus(Utils.VISIBLE_FOR_CONTACTLIST);
					break;
				case 4:
					service.setPrivateStatus(Utils.INVIS_FOR_ALL);
					break;
				}
				privateDialog.dismiss();
			}        	
		});   

        privateDialog.show();
	}
	
	/**
	 * Accept and decline both answer through commonInterface.replyAuthoriz with the same service
	 * id and uin, differing only in the boolean, and then close the dialog.
	 */
	public void ShowDialogRequestAuthoriz(final String uin, final int idService, String reason) {
		
		final YesCancelDialog dialog = new YesCancelDialog(this, "Request authorization - " + uin, reason, null);
		dialog.setPositiveButton("Accept", new View.OnClickListener() {
			public void onClick(View button) {
				try {
					commonInterface.replyAuthoriz(idService, uin, true);
				} catch (RemoteException e) {
					Log.e(e.getMessage());
					e.printStackTrace();
				}
		    	dialog.dismiss();
			}
		});
		dialog.setNegativeButton("Deciline", new View.OnClickListener() {
			public void onClick(View button) {
				try {
					commonInterface.replyAuthoriz(idService, uin, false);
				} catch (RemoteException e) {
					Log.e(e.getMessage());
					e.printStackTrace();
				}
	        	dialog.dismiss();
			}
		});
		dialog.show();
	}
	
    /**
     * For XLIVE_SERVICE the values come from the account, and the privacy level stays 0. For any
     * other type they come from the service. On confirmation, account-wide changes go through
     * setUserStatusXLive. Per-service changes send status and privacy only while a current service
     * is selected, and then the panel is refreshed.
     */
    protected void showStatusDialog(final int typeService, final int idService) {
		int status;
		int privateStatus = 0, advStatus;
		String textStatus;
		
		final IMService service = account.getService(idService);
		
		if (typeService == Utils.XLIVE_SERVICE) {
			status     = account.getStatus();
			advStatus  = account.getAdvStatus();
			textStatus = account.getAdvTextStatus();
		}
		else {
			status     = service.getStatus();
			advStatus  = service.getAdvStatus();
			textStatus = service.getAdvTextStatus();

			privateStatus = service.getPrivateStatus();
		}
		
		StatusDialog statusDialog = new StatusDialog(this, typeService, status, textStatus, advStatus, privateStatus, 
												new StatusDialog.OnStatusListener() {
			public void setStatus(int status, String textStatus, int advStatus, int privateStatus) {
				try {
					if (typeService == Utils.XLIVE_SERVICE)						
						commonInterface.setUserStatusXLive(status, advStatus, textStatus);
					else {
						if (curService == null) return;
						commonInterface.setUserStatus(idService, status, advStatus, textStatus);
						commonInterface.setPrivateStatus(idService, privateStatus);
					}
					updateStateMessenger();
				} catch (RemoteException e) {
					Log.e(e.getMessage());
					e.printStackTrace();
				}						
			}
		});
		statusDialog.show();
	}
        
    public void showContactMenuDialog(int idService, int groupPosition, int childPosition, final int idContact) {
    	try {
			final Contact contact = contactList.getContact(idContact);
			final IMService service = account.getService(contact.getIdService());
			final String uin = contact.getUin();
			// The service decides which actions it offers for this uin. The menu rows are added in
			// the same order, so a clicked position indexes contact_actions directly.
			final List<Integer> contact_actions = service.getActionsWithContact(uin);
			
			ListImageTextAdapter adapter = new ListImageTextAdapter(this, TypeAdapter.TEXT);
			
			for (int i: contact_actions) {
				int title  = Utils.getTitleFromAction(i);
				adapter.addText(getString(title));
			}
			
			ContactMenuDialog menu = new ContactMenuDialog(context, contact, adapter);
			    menu.setOnClickMenuListener(new ContactMenuDialog.OnClickMenuListener() {
					public void onClick(int position) {
						int action = contact_actions.get(position);
						
						switch (action) {
						case IMService.ACTION_CONTACT_SET_VISIBILITY:
							setVisibilityContact(idContact);
						    break;
						case IMService.ACTION_CONTACT_RENAME:
							renameContact(service, idContact);
							break;
						case IMService.ACTION_CONTACT_DELETE:
							deleteContact(service, idContact);
							break;
						case IMService.ACTION_CONTACT_REQUEST_AVATAR:
							requestAvatar(service, idContact);
							break;
						case IMService.ACTION_CONTACT_REQUEST_AUTHORIZATION:
							requestAuthoriz(service, idContact); 
							break;
						case IMService.ACTION_CONTACT_ADD_FROM_TEMPORY:
							addContactFromTempory(service, idContact);
							break;
						case IMService.ACTION_CONTACT_HISTORY:
							// As with opening a chat, messages are marked read and the row
							// refreshed before the history screen opens. The contact id is the
							// request code.
							contact.setAllMessagesAsReaded(context);
							updateContactView(contact.getIdService(), contact);

							Intent i = new Intent(Messenger.this, HistoryActivity.class);
							i.putExtra("Id", contact.getId()); 
							startActivityForResult(i, contact.getId());
							break;
						case IMService.ACTION_CONTACT_HOMEPAGE:
							// Every web-page action forwards the action code and uin to the same
							// intent builder. The builder is chosen by service type, as in the key
							// menu.
							startActivity(service.getType() == Utils.ODNOKLASSNIKI_SERVICE ? OKService.getIntentAction(action, uin) : VKService.getIntentAction(action, uin));
							break;
						case IMService.ACTION_CONTACT_FRIENDS:
							startActivity(service.getType() == Utils.ODNOKLASSNIKI_SERVICE ? OKService.getIntentAction(action, uin) : VKService.getIntentAction(action, uin));
							break;
						case IMService.ACTION_CONTACT_WALL:
							startActivity(service.getType() == Utils.ODNOKLASSNIKI_SERVICE ? OKService.getIntentAction(action, uin) : VKService.getIntentAction(action, uin));
							break;
						case IMService.ACTION_CONTACT_NOTES:
							startActivity(service.getType() == Utils.ODNOKLASSNIKI_SERVICE ? OKService.getIntentAction(action, uin) : VKService.getIntentAction(action, uin));
							break;
						case IMService.ACTION_CONTACT_ALBUMS:
							startActivity(service.getType() == Utils.ODNOKLASSNIKI_SERVICE ? OKService.getIntentAction(action, uin) : VKService.getIntentAction(action, uin));
							break;
						case IMService.ACTION_CONTACT_MUSIC:
							startActivity(service.getType() == Utils.ODNOKLASSNIKI_SERVICE ? OKService.getIntentAction(action, uin) : VKService.getIntentAction(action, uin));
							break;
						case IMService.ACTION_CONTACT_VIDEO:
							startActivity(service.getType() == Utils.ODNOKLASSNIKI_SERVICE ? OKService.getIntentAction(action, uin) : VKService.getIntentAction(action, uin));
							break;
						case IMService.ACTION_CONTACT_INFO:
							detailsContact(idContact);
							break;
						}
					}
		    });
		    menu.show();
		    
		} catch (XException e) {
			Log.e(e.getMessage());
		}
    }

    /**
     * No dialog opens when the service offers no group actions. Rename is offered only for groups
     * other than the NOT_IN_LIST key and only while the service is not offline. Delete goes ahead
     * while online, and also for the NOT_IN_LIST key even when offline. Otherwise a notice
     * explains that the connection was lost.
     */
    public void showGroupMenuDialog(int idService, int groupPosition, final int idGroup) {
    	final IMService service = account.getService(idService);
    	final List<Integer> group_actions = service.getActionsWithGroup();

    	if (group_actions.size() != 0) {
       	    ListImageTextAdapter adapter = new ListImageTextAdapter(this, TypeAdapter.TEXT);
			for (int i: group_actions) { 
				int title  = Utils.getTitleFromAction(i); 
				adapter.addText(getString(title)); 
			}
		    
			final SelectedDialog dialog = new SelectedDialog(context, adapter, null);
			dialog.setTitle("Group menu");
		    dialog.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> av, View view, int position, long id) {
					int action = group_actions.get(position).intValue();
					switch (action) {
					case IMService.ACTION_GROUP_RENAME:
						if ((idGroup != Utils.NOT_IN_LIST)&&(service != null)) {
							if (service.getStatus() != Utils.STATUS_OFFLINE)
							new TextEntryDialog(Messenger.this, "Rename group:", "Enter new name:", 
								new TextEntryDialog.OnSetTextListener() {
									public void onSetText(String text) {
										renameGroup(service, idGroup, text);
									}
								}).show();	
							else Utils.notify(Messenger.this, "Rename impossible because connection was lost");
						}
						break;
					case IMService.ACTION_GROUP_DELETE:
						if (service != null) {
							if ((service.getStatus() != Utils.STATUS_OFFLINE)||
								(idGroup == Utils.NOT_IN_LIST)) deleteGroup(service, idGroup);
							else
								Utils.notify(Messenger.this, "Delete impossible because connection was lost");
						}
						break;
					}
					dialog.dismiss();
				}        	
			});    		
		    dialog.show();
    	}
    }
}
