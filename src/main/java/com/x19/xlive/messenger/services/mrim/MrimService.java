/*
 * Connects one MRIM account and relays its events to the rest of the app. connect() starts a
 * thread that runs run(), which builds an MrimConnection, registers packetListener and connects.
 * The connection then calls back into packetListener, whose handlers pack each event into a
 * HashMap and pass it, with this service's id and an ACTION_ code, to every UpdateListener. Login
 * loads the user's own avatar. Arrival of the roster fills the shared ContactList on another
 * thread, ends the connecting state and only then sends the stored status. setUpdateListener and
 * setContactList must be called before connecting, because the handlers use both without checking
 * for null.
 */
package com.x19.xlive.messenger.services.mrim;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.x19.xlive.DBHelpers.DBServicesHelper;
import com.x19.xlive.Log;
import com.x19.xlive.Utils;
import com.x19.xlive.XException;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactInfo;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.Message;
import com.x19.xlive.messenger.UpdateListener;
import com.x19.xlive.messenger.services.IMService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MrimService implements IMService, Runnable {
	/**
	 * Shared listener list supplied by the caller; every notification in this class loops over all
	 * of it.
	 */
	Vector<UpdateListener> updateListener;
	/**
	 * Receives groups, contacts and avatars from the roster and avatar threads, and is read by
	 * getActionsWithContact.
	 */
	ContactList contactList;

	// misc user variables
	int idService = 0;
	String uin = "";
	String password = "";
	String name = "";

	// state in messenger
	Utils.MessengerState state = Utils.MessengerState.STATUS;
	String stateMessage = "";

	// status user variables
	private int status = Utils.STATUS_OFFLINE;
	private int advStatus = Utils.CONTACT_X_NONE;
	String textStatus;
	Drawable avatar;

	//MRIM
	private MrimConnection connection = null;
	/**
	 * Maps each outgoing client message id to the recipient uin until the server acknowledges it;
	 * the map is wrapped as synchronized so puts from sendMessage and removals in onMessageAck can
	 * interleave.
	 */
	Map sendedMessage = Collections.synchronizedMap(new HashMap());;

    /**
     * Receives the callbacks of MrimConnection; each handler either changes this service's state
     * or forwards the event to the listeners.
     */
    PacketListener packetListener = new PacketListener() {
        public void onLogin() {
        	sendNotifyProgressConnect(ACTION_CUR_STATE_CONNECTION, "Logined");
        	loadMyInfo();
			// A successful login clears the counter that connect() increments, so
			// getNumReconnection counts the attempts since the last login.
			numReconnection = 0;
        }

        public void onLogout(int reason) {
        	notifyDisconnect("Recieved disconnect packet - "+reason);
        }

        public void onAuthorizationError(String error) {
        	notifyError(error);
        }

        public void onConnectionError(String error) {
        	notifyError(error);
        }

		public void onCurStateConnection(String msg) {
			sendNotifyProgressConnect(ACTION_CUR_STATE_CONNECTION, msg);
		}

		public void onRecievedRoster() {
			try {
				// The roster is processed on its own thread; the checked InterruptedException is
				// only logged here.
				getContactListFromService(connection);
			} catch(InterruptedException e) {
				Log.d(e.toString());
			}
		}

		public void onAuthorization(String uin, String txt) {
			HashMap hash = new HashMap();
			hash.put("uin", uin);
			hash.put("message", txt);
			for(UpdateListener listener : updateListener)
				listener.onUpdate(idService,
							ACTION_REQUEST_AUTHORIZATION,
							hash);
		}

		public void onAuthorized(String uin) {
			HashMap hash = new HashMap();
			hash.put("uin", uin);
			for(UpdateListener listener : updateListener)
				listener.onUpdate(idService,
							ACTION_CONTACT_AUTHORIZED,
							hash);
		}

		public void onMessageAck(int clientMsgId) {
			// Keys are boxed Integers, matching the autoboxed keys stored by sendMessage; an ack
			// for an id that was never recorded is ignored.
			String uinTo = (String)sendedMessage.get(clientMsgId);
			if(uinTo != null) {
				// Removing the entry means a repeated ack for the same id produces no second
				// notification.
				sendedMessage.remove(clientMsgId);
				HashMap hash = new HashMap();
				hash.put("uin", uinTo);
				hash.put("id", clientMsgId);
				for(UpdateListener listener : updateListener)
					listener.onUpdate(idService,
								ACTION_MESSAGE_ACK,
								hash);
			}
		}

        public void onMessageError() {
        }

		public void onIncomingMessage(String uinFrom, String messageText) {
			Message msg;
			
			// Incoming messages are stamped with the current time and marked unread and incoming
			// before they are passed on.
			msg = new Message(idService, uinFrom, messageText,
							Utils.getTime(), Utils.STATUS_ONLINE,
							Utils.StatusMessage.NOT_READED, Utils.DirectionMessage.INCOME);
			HashMap hash = new HashMap();
			hash.put("message", msg);
			for(UpdateListener listener : updateListener)
				listener.onUpdate(idService,
							ACTION_INCOMING_MESSAGE,
							hash);
		}

		public void onTypingMessage(String sender) {
			HashMap hash = new HashMap();
			hash.put("uin", sender);
			for(UpdateListener listener : updateListener)
				listener.onUpdate(idService,
						ACTION_TYPING_BEGIN,
						hash);
		}

		public void contactInfo(String uinTo, ContactInfo userInfo) {
			HashMap hash = new HashMap();
			hash.put("uin", userInfo.uin);
			hash.put("contactInfo", userInfo);

			// Replies whose target is this account's own uin go out as ACTION_MY_USER_INFO, and
			// all others as ACTION_CONTACT_INFO; the map is keyed by the uin inside userInfo, not
			// by uinTo.
			if(uinTo.equals(uin) == false) {
				for(UpdateListener listener : updateListener)
					listener.onUpdate(getId(),
								ACTION_CONTACT_INFO,
								hash);
			} else {
				for(UpdateListener listener : updateListener)
					listener.onUpdate(getId(),
								ACTION_MY_USER_INFO,
								hash);
			}	
		}

		public void onStatus(String uin, int status, String xstatus, String text) {
			HashMap hash = new HashMap();

			hash.put("uin", uin);
			// The raw MRIM status number and status string are each turned by Util into the app's
			// status and extended status.
			hash.put("status", Util.getStatusFromMrim(status, xstatus));
			hash.put("xstatus", Util.getXStatusFromMrim(status, xstatus));
			hash.put("title", text);

			for(UpdateListener listener : updateListener)
				listener.onUpdate(idService,
							ACTION_USER_STATUS,
							hash);

			// Each status change also tries to fetch the contact's avatar, which happens only if
			// none is stored yet.
			updateAvatar(uin);
		}

	};
	
	public MrimService(Context context, String name, String uin,
				String password, Drawable avatar) {
		// The id is computed only from the service type and the uin, so it depends on nothing else
		// about the account.
		idService = Utils.toInt(
				(new String(getType()+uin)).getBytes());
		this.context = context;
		this.name = name;
		this.uin = uin;
		this.password = password;
		this.avatar = avatar;
	}

	/*
	 * Listener event
	 */
	public void setUpdateListener(Vector<UpdateListener> _updateListener) {
		updateListener = _updateListener;
	}

	public void setContactList(ContactList _contactList) {
		contactList = _contactList;
	}

	private int numReconnection;
	public void connect() throws XException {
		// The counter is incremented before the thread starts, so the count includes the attempt
		// in progress.
		numReconnection++;
		Thread rcvThread = new Thread(this);
		rcvThread.start();
	}

	public int getNumReconnection() {
		return numReconnection;
	}

	@Override
    public void run() {
    	// Runs on the thread started by connect(); the outer catch only logs failures other than
    	// XException, without notifying listeners.
    	try {
	    	sendNotifyProgressConnect(ACTION_BEGIN_CONNECTION,
	    			"Connection");
	    	// A fresh connection is built on each attempt and replaces any earlier one held in the
	    	// field.
	    	connection = new MrimConnection(uin, password);
	    	// The listener is registered before connect() so that the callbacks raised while
	    	// connecting reach it.
	    	connection.addPacketListener(packetListener);
			try {
				connection.connect();	
			} catch (XException e) {
				notifyError(e.getMessage());
				Log.e(e.getMessage());
			}
		} catch (Exception e) {
			Log.e(e.getMessage());
		}
    }

	synchronized public void sendNotifyProgressConnect(
			int typeMessage, String textMessage) {
		// Only the three connection-progress actions change the state. Begin sets CONNECTING with
		// the text "Connection", current state sets CONNECTING with the given text, and end sets
		// STATUS. Any other type is only forwarded.
		if(typeMessage == ACTION_BEGIN_CONNECTION)
			setState(Utils.MessengerState.CONNECTING, "Connection");
		else if (typeMessage == ACTION_CUR_STATE_CONNECTION)
			setState(Utils.MessengerState.CONNECTING, textMessage);
		else if (typeMessage == ACTION_END_CONNECTION)
			setState(Utils.MessengerState.STATUS, textMessage);

		HashMap hash = new HashMap();
		hash.put("message", textMessage);

		for(UpdateListener listener : updateListener)
			listener.onUpdate(idService,
						typeMessage,
						hash);
	}

	synchronized public void notifyError(String errorMsg) {
		HashMap hash = new HashMap();
		hash.put("message", errorMsg);
		// Error and disconnect both leave the service in ERROR with the message; they differ only
		// in the action code that is sent.
		setState(Utils.MessengerState.ERROR, errorMsg);
		
		for(UpdateListener listener : updateListener)
			listener.onUpdate(idService,
						ACTION_ERROR_CONNECTION,
						hash);
	}

	synchronized public void notifyDisconnect(String errorMsg) {
		HashMap hash = new HashMap();
		hash.put("message", errorMsg);
		setState(Utils.MessengerState.ERROR, errorMsg);

		for(UpdateListener listener : updateListener)
			listener.onUpdate(idService,
						ACTION_DISCONNECT_CONNECTION,
						hash);
	}

	public void sendMessage(int clientMsgId, String uinTo, String text, int security) {
		// The id is recorded before sending so that an ack arriving immediately can still be
		// matched.
		sendedMessage.put(clientMsgId, uinTo);
		if (connection != null && connection.isConnect())
			connection.sendMessage(clientMsgId, uinTo, text);
	}

	/**
	 * Loads the roster received from the server into the contact list
	 * as groups and contacts.
	 * 
	 * @throws InterruptedException
	 */
	private void getContactListFromService(final MrimConnection connection)
			throws InterruptedException {
		Thread getListThread = new Thread() {
			public void run() {
				MrimRoster roster = connection.getRoster();
				String nameGroup;
				// Groups are added first, then the contacts that refer to them by name.
				for (MrimGroup group : roster.groups) {
					contactList.addGroup(idService,
							group.name);
				}

				Contact contact;
				for (MrimContact mrimContact : roster.contacts) {
					// A contact whose group id matches no roster group falls into "General".
					nameGroup = "General";
					MrimGroup group = roster.getGroupById(mrimContact.groupId);
					if (group != null) {
						nameGroup = group.name;
					}
					// Every roster contact starts as authorized and normal; its status, extended
					// status and title are then set from the MRIM values.
					contact = new Contact(nameGroup,
							mrimContact.name,
							mrimContact.userId,
							MrimService.this.getId(),
							getType(),
							null,
							Utils.Authorization.AUTH,
							Contact.TypeContact.NORMAL,
							Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
					contact.setStatus(Util.getStatusFromMrim(mrimContact.status,
									mrimContact.xstatus));
					contact.setAdvStatus(Util.getXStatusFromMrim(
									mrimContact.status,
									mrimContact.xstatus));
					contact.setAdvTxtStatus(mrimContact.title);
					contactList.addContact(contact);

					updateAvatar(mrimContact.userId);
				}

				// The end of connection and the list reload are announced only after all contacts
				// are added, so listeners see the full roster.
				sendNotifyProgressConnect(
						ACTION_END_CONNECTION,
						"");

				for(UpdateListener listener : updateListener)
					listener.onUpdate(idService,
								ACTION_RELOAD_CONTACT_LIST,
								null);

				// setStatus stores its values even without a live connection, so whatever was
				// chosen before login takes effect here.
				connection.setStatus(new MrimStatus(status, advStatus, textStatus));
			}
		};
		getListThread.start();
	}

	public Context context;
	private void loadMyInfo() {
		// Fetches this account's own avatar. When one is returned, it is saved through the
		// Services database helper together with the name and password, and decoded into the
		// in-memory Drawable.
		byte[] ava = connection.getAvatar(uin);

		if(ava != null) {
			DBServicesHelper dbServices = new DBServicesHelper(context,
				"Services");
			dbServices.open();
			dbServices.updateService(idService, name, password, ava);
			dbServices.close();
			avatar = new BitmapDrawable(BitmapFactory.decodeByteArray(ava, 0,
					ava.length));
		}
	}

	private void updateAvatar(final String uin) {
		// Each call starts its own thread, so avatar fetches for many contacts run in parallel.
		Thread getPictureThread = new Thread() {
			public void run() {
				try {
					String idAvatar = contactList.getIdAvatar(uin);
					// A stored avatar id means the avatar is already known, so nothing is fetched
					// and no notification is sent.
					if (idAvatar == null) {
						byte[] avatar = connection.getAvatar(uin);
						if (avatar != null) {
							contactList.addAvatar(uin, uin, avatar);
							HashMap hash = new HashMap();
							hash.put("uin", uin);
							for (UpdateListener listener : updateListener) {
								listener.onUpdate(idService,
										ACTION_UPDATE_AVATAR,
										hash);
							}
						}
					}
				} catch(IllegalArgumentException e) {
					// Any IllegalArgumentException in the lookup, fetch or store ends this attempt
					// after being logged.
					Log.d("Mrim: Got null avatar, ignoring.");
				}
			}
		};
		getPictureThread.start();
	}

	public void requestAvatar(final String uinFrom, String hash) {
		// Delegates to updateAvatar, so a contact that already has an avatar id is not fetched
		// again.
		Thread getAvatarThread = new Thread() {
			public void run() {
				updateAvatar(uinFrom);
			}
		};
		getAvatarThread.start();
	}

	/*
	 * Info get
	 */
	public int getId() {
		return idService;
	}

	public int getType() {
		return Utils.MRIM_SERVICE;
	}

	public String getNameProtocol() {
		return "MrimService Service";
	}

	public String getUin() {
		return uin;
	}

	public String getPassword() {
		return password;
	}

	public String getUserName() {
		return name;
	}

	public void setUserName(String newName) {
		name = newName;
	}

	public void setDisconnect() {
		// Clearing the field makes isConnect false and stops status and message sends; no listener
		// is notified of this disconnect.
		if(connection != null) {
			connection.disconnect();
			connection = null;
		}

		state = Utils.MessengerState.STATUS;
		status = Utils.STATUS_OFFLINE;
	}

	public boolean isConnect() {
		return (connection != null)? connection.isConnect():false;
	}

	public void setStatus(int newStatus, int newAdvStatus, String newAdvTxtStatus) {
		status = newStatus;
		textStatus = newAdvTxtStatus;
		advStatus = newAdvStatus;
		
		// The values are always stored; they reach the server now only over a live connection, and
		// otherwise after the next roster load.
		if (connection != null && connection.isConnect())
			connection.setStatus(new MrimStatus(status, advStatus, textStatus));	
	}

	public void setPrivateStatus(int newPrivateStatus) {
	}

	public int getStatus() {
		return status;
	}

	public int getPrivateStatus() {
		return 0;
	}

	public void setState(Utils.MessengerState newState, String newStateMessage) {
		state = newState;
		stateMessage = newStateMessage;
	}

	public Utils.MessengerState getState() {
		return state;
	}

	public String getStateMessage() {
		return stateMessage;
	}

	public int getAdvStatus() {
		return advStatus;
	}

	public String getAdvTextStatus() {
		return textStatus;
	}

	public ContactInfo getUserInfo() {
		return null;
	}

	public void saveUserInfo(ContactInfo contactInfo) {
	}

	public void setAvatar(Drawable image) {
		avatar = image;	
	}

	public Drawable getAvatar() {
		return avatar;
	}

	public void setAge(int age) {
	}

	public int getAge() {
		return 0;
	}

	public void setGender(int newGender) {
	}

	public int getGender() {
		return 0;
	}

	public void setPassword(String newPassword) {
		password = newPassword;
	}

	public void addContact(String uin, String name, String group) {
		MrimRoster roster = connection.getRoster();
		MrimContact contact = roster.addContact(uin, name, group);
		if(contact != null)
			connection.addContact(contact);
	}

	public void renameContact(String uin, String newName) {
		MrimRoster roster = connection.getRoster();
		MrimContact contact = roster.getContact(uin);
		if(contact != null) {
			// The roster's copy is renamed first so that the update sends the new name.
			contact.name = newName;
			connection.updateContact(contact);
		}
	}
	
	public void deleteContact(String uin) {
		MrimRoster roster = connection.getRoster();
		MrimContact contact = roster.getContact(uin);
		if(contact != null)
			connection.removeContact(contact);
	}
	
	public void requestContactInfo(String uin) {
		if(connection != null && connection.isConnect() == true)
			connection.requesContactInfo(uin);
	}

	public void setVisibilityContact(String uin, int newVisibility) {
		
	}

	public void replyAuthorize(String uinRequest, boolean flag) {
		if (flag && connection != null) connection.Authorize(uinRequest);
	}

	public void deleteGroup(String nameGroup) {
		MrimGroup group = connection.getRoster().getGroupByName(nameGroup);
		// Contacts are matched by group id over a copy of the roster's contact list, so removals
		// during the loop do not disturb the iteration.
		if(group != null) {
			// The group's contacts go first, then the group.
			for (MrimContact contact : new Vector<MrimContact>(connection.getRoster().contacts))
				if (contact.getGroupId() == group.id)
					connection.removeContact(contact);
			connection.removeGroup(group);
		}
	}

	public void renameGroup(String oldNameGroup, String newNameGroup) {
		MrimGroup group = connection.getRoster().getGroupByName(oldNameGroup);
		if(group != null) {
			group.name = newNameGroup;
			connection.renameGroup(group);
		}
	}

	public void addGroup(String nameGroup) {
		// A new group takes the next position after the known ones (the server's ack is not read).
		int id = 0;
		// Example: groups with ids 0, 1 and 4 give id 5; with no groups the id is 0.
		for (MrimGroup group : connection.getRoster().groups)
			id = Math.max(id, group.id + 1);
		connection.addGroup(new MrimGroup(id, nameGroup));
	}

	public void requestAuth(String uin, String textRequest) {
	}

	public List<Integer> getActionsWithContact(String uin) throws XException {
		Contact contact = contactList.getContact(idService, uin);

		List<Integer> listActions = new ArrayList<Integer>();
		// History is offered even offline; the other actions need a live connection, and adding
		// from temporary applies only to TEMP contacts.
		listActions.add(ACTION_CONTACT_HISTORY);

		if (isConnect()) {
			// info, rename, delete, request avatar
			listActions.addAll(Arrays.asList(ACTION_CONTACT_INFO,
					ACTION_CONTACT_RENAME,
					ACTION_CONTACT_DELETE,
					ACTION_CONTACT_REQUEST_AVATAR));

			if (contact.getType() == Contact.TypeContact.TEMP) {
				listActions.add(ACTION_CONTACT_ADD_FROM_TEMPORY);
			}
		}
		
		return listActions;
	}

	public List<Integer> getActionsWithGroup() {
		List<Integer> listActions = new ArrayList<Integer>();
		if (isConnect()) {
			// Offline callers get an empty list; online callers get a fixed two-item list.
			listActions = Arrays.asList(ACTION_GROUP_RENAME,
					ACTION_GROUP_DELETE);
		}
		
		return listActions;
	}

	public List<Integer> getActionsWithService() {
		List<Integer> listActions = new ArrayList<Integer>();
		if (isConnect()) {
			listActions = Arrays.asList(ACTION_SERVICE_INFO,
					ACTION_SERVICE_ADD_CONTACT);
		}
		
		return listActions;
	}

	public void runAction(int action, String uin) {
		runAction(action, uin, null);
	}

	public void runAction(int action, String uin, HashMap more_data) {
		String name;
		String groupName;
		
		// Actions that need extra data read it from more_data ("hash", "name", "groupName"). A
		// null map or a missing key makes the action do nothing, and unknown actions are ignored.
		switch (action) {
		case ACTION_CONTACT_REQUEST_AVATAR: // request avatar
			if(more_data != null) {
				String hash = (String)more_data.get("hash");
				if(hash != null)
					requestAvatar(uin, hash);
			}
			break;
		case ACTION_CONTACT_INFO: // contact info
			requestContactInfo(uin);
			break;
		case ACTION_CONTACT_RENAME: // rename contact
			if(more_data != null) {
				name = (String)more_data.get("name");
				if(name != null)
					renameContact(uin, name);
			}
			break;
		case ACTION_CONTACT_DELETE: // delete contact
			deleteContact(uin);
			break;
		case ACTION_SERVICE_ADD_CONTACT: // add contact
			if(more_data != null) {
				name = (String)more_data.get("name");
				groupName = (String)more_data.get("groupName"); 
				if(name != null && groupName != null)
					addContact(uin, name, groupName);
			}
			break;
		case ACTION_SERVICE_INFO: // own account info
			// Requests info for this account's own uin; contactInfo reports a reply whose target
			// is this uin as ACTION_MY_USER_INFO.
			requestContactInfo(this.uin);
			break;
		}		
	}
}
