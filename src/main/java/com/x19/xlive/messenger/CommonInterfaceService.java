/*
 * Runs the messenger as an Android bound service that owns the Account and its ContactList, and
 * hands clients a CommonInterface binder. Most binder methods look up an IMService by id and
 * forward the call; sendMessage also stores the outgoing message first. Events from the services
 * come back through updateListener, which onCreate registers with the account; it updates
 * contacts, message history, authorization flags and the messenger state. The static
 * currentActiveChat, set by the UI through setActiveChat, decides whether an incoming message
 * raises a notification state. onCreate takes the wake and Wi-Fi locks chosen in Settings, and
 * onDestroy releases them, restores the Wi-Fi sleep policy and ends the process.
 */
package com.x19.xlive.messenger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;

import com.flurry.android.FlurryAgent;
import com.x19.xlive.Account;
import com.x19.xlive.Log;
import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.XException;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.Settings;

import java.util.HashMap;
import java.util.Map;

public class CommonInterfaceService extends Service {
	static final private String TAG = "CommonInterfaceService";
	Account account;
	Context context;
	ContactList contactList;
	/**
	 * Starts at -1, before any setActiveChat call; compared with contact ids in the
	 * ACTION_INCOMING_MESSAGE case.
	 */
	private static int currentActiveChat = -1;
	private android.net.wifi.WifiManager.WifiLock wifiLock; // блокировка WiFi
	private PowerManager.WakeLock powerLock;
	int mValue = 0;
	/**
	 * Inside this class it is only set to false, in onDestroy.
	 */
	public static boolean isStartService = false;
	public static String TEMP_STRING;
	/**
	 * Receives the service id, an IMService action code and a map whose keys depend on the code
	 * ("message", "uin", "contactInfo", "status", "xstatus", "title", "id"); codes without a case
	 * are ignored.
	 */
	UpdateListener updateListener = new UpdateListener() {
		public void onUpdate(int idService, int type, HashMap hashMap) {
			IMService imService = account.getService(idService);
			if (Settings.DEBUG) {
				Log.d("uinService - " + imService.getUin() + " type - " + type);
			}
			switch (type) {
			case IMService.ACTION_ERROR_CONNECTION:
				// ошибка соединения: переподключение или отключение сервиса
				try {
					// Reconnect only while reconnection is enabled, the service is not offline
					// and the service counts fewer than 4 attempts. Any other case disconnects the
					// service and reports the text from the "message" entry.
					if (Settings.IS_RECONNECT && imService.getStatus() != Utils.STATUS_OFFLINE && imService.getNumReconnection() < 4) {
						try {
							// Blocks the thread that delivered the event for five seconds before
							// the reconnect.
							Thread.sleep(5000);
							// Checked again because STATUS_OFFLINE may have been set during the
							// wait, and then no reconnect is made.
							if (imService.getStatus() != Utils.STATUS_OFFLINE) {
								// The attempt count is read from the service by
								// getNumReconnection; nothing here raises it.
								imService.connect();
							}
						}
						catch (Exception e) {
							Log.e(e.getMessage());
							e.printStackTrace();
						}
					}
					else {
						account.disconnect(idService);
						String message = (String) hashMap.get("message");
						account.updateStateMessenger(Utils.MessengerState.ERROR, message);
					}
				}
				catch (NullPointerException e) {
					Log.e("ACTION_ERROR - " + e.getMessage());
				}
				break;
			case IMService.ACTION_DISCONNECT_CONNECTION:
				 //на этот момент соединение уже разорвано, т.е. достаточно транслировать события в Account (он передаст в видимую часть приложения)
				account.disconnect(idService);
				String message = (String) hashMap.get("message");
				account.updateStateMessenger(Utils.MessengerState.ERROR, message);
				break;
			case IMService.ACTION_MY_USER_INFO:
				// пришла информация о пользователе сервиса
				ContactInfo contactInfo = (ContactInfo) hashMap.get("contactInfo");
				// Only the nickname from the profile is handed to the account; the two other
				// arguments are null.
				account.updateIMService(idService, contactInfo.nickName, null, null);
				break;
			case IMService.ACTION_CONTACT_INFO:
				// пришли данные для последнего запроса контактов
				try {
					String uinContact = (String) hashMap.get("uin");
					ContactInfo contactInfo1 = (ContactInfo) hashMap.get("contactInfo");
					// When getContact throws XException the profile is dropped and only logged.
					Contact contact = contactList.getContact(idService, uinContact);
					contact.setContactInfo(contactInfo1);			
				}
				catch (XException e) {
					Log.e(e.toString());
				}
				break;
			case IMService.ACTION_USER_STATUS:
				// Изменился статус другого контакта
				try {
					String uinContact = (String) hashMap.get("uin");
					// Both "status" and "xstatus" must be present: unboxing a null Integer throws
					// NullPointerException, which this case does not catch.
					int status = (Integer) hashMap.get("status");
					int advStatus = (Integer) hashMap.get("xstatus");
					String advTxtStatus = (String) hashMap.get("title");
					Contact contact = contactList.getContact(idService, uinContact);
					contact.setStatus(status);
					contact.setAdvStatus(advStatus);
					// Without a "title" the text is derived from the service type and the status
					// set just above, so setStatus must run first.
					if (advTxtStatus == null) advTxtStatus = ResourceManager.getStringUserStatus(context, contact.getTypeService(), contact.getStatus());
					contact.setAdvTxtStatus(advTxtStatus);
				}
				catch (XException e) {
					Log.e(e.toString());
				}
				break;
			case IMService.ACTION_INCOMING_MESSAGE:
				// пришло сообщение
				Message msg = (Message) hashMap.get("message");
				try {
					Contact contact = contactList.getContact(idService, msg.uin);
					// Stamps the message with the sender's current status before it is stored.
					msg.userStatus = contact.getStatus();
					contactList.addMessage(msg);
					if (Settings.IS_SOUND_ON) Utils.playNotify(context, Utils.SND_INCOME_MESSAGE);
					// Example: with chat 7 open and a message from contact 7, the message is
					// stored and the sound plays, but no MESSAGE state is raised and id 7 is not
					// added to the unread ids.
					if (contact.getId() != currentActiveChat) {
						account.updateStateMessenger(Utils.MessengerState.MESSAGE, getString(R.string.message_from) + " " + contact.getName());
						account.addIdContactOfMsg(contact.getId());
					}
				}
				catch (XException e) {
					// отправителя нет в списке - добавляем его во временную группу
					contactList.addGroup(idService, "Not in list");
					// The new contact is flagged NEEDAUTH and CONTACT_NOT_IN_LIST; unlike the
					// branch above, no active-chat check is made, so the MESSAGE state is always
					// raised.
					Contact contact = contactList.addContact(idService, imService.getType(), "Not in list", msg.uin, msg.uin, null, Utils.Authorization.NEEDAUTH, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
					if (Settings.IS_SOUND_ON) Utils.playNotify(context, Utils.SND_INCOME_MESSAGE);
					try {
						contactList.addMessage(msg);
						account.addIdContactOfMsg(contact.getId());
						account.updateStateMessenger(Utils.MessengerState.MESSAGE, getString(R.string.message_from) + " " + contact.getName());
					}
					catch (XException ex) {
						Log.e(ex.getMessage());
					}
				}
				break;
			case IMService.ACTION_MESSAGE_ACK:
				// установить метку доставленности для данного сообщения (за msgId сообщение определяется из списка в Contact)
				try {
					String uinContact = (String) hashMap.get("uin");
					// Matches the Message.id that the binder's sendMessage handed to
					// imService.sendMessage.
					int msgId = (Integer) hashMap.get("id");
					Contact contact = contactList.getContact(idService, uinContact);
					// Marks every stored message of this contact with that id and writes each one
					// to the History database.
					contact.setMessageDelivered(context, msgId);
				}
				catch (XException e) {
					Log.e(e.getMessage());
				}
				break;
			case IMService.ACTION_CONTACT_NEED_AUTH:
				// контакту требуется авторизация
				{
					String uinContact = (String) hashMap.get("uin");
					// No XException is caught here, unlike the cases above that look up a contact.
					contactList.setAuthorization(idService, uinContact, Utils.Authorization.NEEDAUTH);
				}
				break;
			case IMService.ACTION_CONTACT_AUTHORIZED:
				// получен код Authorized
				{
					String uinContact = (String) hashMap.get("uin");
					contactList.setAuthorization(idService, uinContact, Utils.Authorization.AUTH);
					// The sound plays only on AUTH, not on NEEDAUTH.
					if (Settings.IS_SOUND_ON) Utils.playNotify(context, Utils.SND_SERVICE_MESSAGE);
				}
				break;
			case IMService.ACTION_REQUEST_AUTHORIZATION:
				// пришел запрос на авторизацию
				{
					String uinContact = (String) hashMap.get("uin");
					String messageRequest = (String) hashMap.get("message");
					// Stores the request with its text; the answer goes out later through the
					// binder's replyAuthoriz.
					contactList.addRequestAuth(idService, uinContact, messageRequest);
				}
				break;
			}
		}
	};
	/**
	 * Calls from another process arrive on binder threads.
	 */
	private final CommonInterface.Stub mBinder = new CommonInterface.Stub() {
		public void sendMessage(int contactId, String text) throws RemoteException {
			try {
				// XException for an unknown contact id skips both storing and sending.
				Contact contact = getContactList().getContact(contactId);
				int idService = contact.getIdService();
				IMService imService = account.getService(idService);
				// The outgoing message is stored locally as read before it is sent. Its id goes to
				// the service so that a later ACTION_MESSAGE_ACK event can mark the same message
				// through Contact.setMessageDelivered.
				Message message = new Message(idService, contact.getUin(), text, Utils.getTime(), account.getStatus(), Utils.StatusMessage.READED, Utils.DirectionMessage.OUTCOME);
				contactList.addMessage(message);
				// The sound plays before the service is asked to send.
				if (Settings.IS_SOUND_ON) Utils.playNotify(CommonInterfaceService.this, Utils.SND_OUTCOME_MESSAGE);
				imService.sendMessage(message.id, message.uin, text, contact.getStatus());
			}
			catch (XException ex) {
				Log.e(ex.getMessage());
			}
		}

		public void setUserStatusXLive(int status, int statusType, String statusText) throws RemoteException {
			CommonInterfaceService.this.setUserStatusXLive(status, statusType, statusText);
		}

		public void setUserStatus(int idService, int status, int statusType, String statusText) throws RemoteException {
			CommonInterfaceService.this.setUserStatus(idService, status, statusType, statusText);
		}

		public void addContact(int idService, int groupId, String name, String uin) throws RemoteException {
			try {
				// The group is looked up by id only for its name, which is what the service
				// receives.
				ContactList.Group group = getContactList().getGroup(groupId);
				IMService imService = account.getService(idService);
				imService.addContact(uin, name, group.name);
			}
			catch (XException ex) {
				Log.e(ex.getMessage());
			}
		}

		public void renameContact(int idService, String uin, String name) throws RemoteException {
			IMService imService = account.getService(idService);
			imService.renameContact(uin, name);
		}

		public void removeContact(int idService, String uin) throws RemoteException {
			IMService imService = account.getService(idService);
			imService.deleteContact(uin);
		}

		public void requestAuthoriz(int idService, String uin, String text) throws RemoteException {
			IMService imService = account.getService(idService);
			imService.requestAuth(uin, text);
		}

		public void getContactInfo(int idService, String uin) throws RemoteException {
			IMService imService = account.getService(idService);
			imService.requestContactInfo(uin);
		}

		public void addGroup(int idService, String name) throws RemoteException {
			IMService imService = account.getService(idService);
			imService.addGroup(name);
		}

		public void renameGroup(int idService, String oldName, String newName) throws RemoteException {
			IMService imService = account.getService(idService);
			imService.renameGroup(oldName, newName);
		}

		public void removeGroup(int idService, String name) throws RemoteException {
			IMService imService = account.getService(idService);
			imService.deleteGroup(name);
		}

		public void replyAuthoriz(int idService, String uin, boolean authorized) throws RemoteException {
			IMService imService = account.getService(idService);
			imService.replyAuthorize(uin, authorized);
		}

		public void setVisibilityContact(int idService, String uin, int visibility) throws RemoteException {
			IMService imService = account.getService(idService);
			imService.setVisibilityContact(uin, visibility);
		}

		// Returns a map with the single key "Contact", or an empty map when the id is not found.
		public HashMap<String, Contact> getContact(int id) {
			HashMap<String, Contact> hashmap = new HashMap<String, Contact>();
			try {
				hashmap.put("Contact", CommonInterfaceService.this.getContact(id));
			}
			catch (XException e) {
				Log.e(e.getMessage());
			}
			return hashmap;
		}

		//Инфо по контактам
		public void setUserInfo(int idService, Map map) throws RemoteException {
			// The caller must pass a HashMap holding a "contactInfo" entry; any other Map type
			// fails on this cast with ClassCastException.
			HashMap hashMap = (HashMap) map;
			ContactInfo contactInfo = (ContactInfo) hashMap.get("contactInfo");
			IMService imService = account.getService(idService);
			imService.saveUserInfo(contactInfo);

		}

		public void disconnect() throws RemoteException {
			CommonInterfaceService.this.disconnect();
		}

		public void setPrivateStatusXLive(int status) throws RemoteException {
			CommonInterfaceService.this.setPrivateStatusXLive(status);
		}

		public void setPrivateStatus(int idService, int status) throws RemoteException {
			IMService imService = account.getService(idService);
			imService.setPrivateStatus(status);
		}

		// Wraps the account under the key "Account".
		public HashMap getAccount() throws RemoteException {
			HashMap<String, Account> hashmap = new HashMap<String, Account>();
			hashmap.put("Account", CommonInterfaceService.this.getAccount());
			return hashmap;
		}

		public void requestAvatar(int idService, String uin) throws RemoteException {
			account.getService(idService).requestAvatar(uin, "");
		}
	};

	/**
	 * The account is created and the listener registered before contactList is cached; the cached
	 * list is used by updateListener and by the binder's sendMessage.
	 */
	public void onCreate() {
		super.onCreate();
		context = this;
		initSettings(context);
		account = new Account(context);
		account.addUpdateListener(updateListener);
		contactList = account.getContactList();
		// Analytics session that onEndSession closes in onDestroy.
		FlurryAgent.onStartSession(context, "FLURRY_API_KEY");
		Log.d("OnCreate");
	}

	public void onDestroy() {
		Log.d("onDestroy");
		// The account is shut down before the locks are released and the sleep policy reset.
		account.exit();
		// wifiLock is only created when IS_SUPPORT_WIFI was on in initSettings.
		if (wifiLock != null)
			if (wifiLock.isHeld()) {
				wifiLock.release();
				Log.d("Wi-Fi Unlock");
			}
		if (powerLock != null) {
			powerLock.release();
			// Cleared after release so a second pass cannot release it again.
			powerLock = null;
		}
		//вернуть политику сна Wi-Fi по умолчанию
		android.provider.Settings.System
				.putInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY,
				android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		FlurryAgent.onEndSession(context);
		isStartService = false;
		// Ends the whole hosting process, static state such as currentActiveChat and
		// isStartService included.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	/**
	 * The contact id given here suppresses the MESSAGE state and unread id for incoming messages
	 * from that contact.
	 */
	static public void setActiveChat(int idContact) {
		currentActiveChat = idContact;
	}

	static public int getActiveChatId() {
		return currentActiveChat;

	}
	
	//инициализация настроек текущим окружением
	public void initSettings(Context context) {
		// A partial wake lock keeps the CPU running with the screen off; it is held until
		// onDestroy.
		if (Settings.IS_LOCK_SLEEP) {
			powerLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XLive power lock");
			powerLock.acquire(); //Функция на запрет отключения, устройство не будет переходить в спящий режим
			Log.d("XLive power lock");
		}
		if (Settings.IS_SUPPORT_WIFI) { //настройки wi-fi соединения
			android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getSystemService(Context.WIFI_SERVICE);
			int wifiPerfHigh = 0;
			// WIFI_MODE_FULL_HIGH_PERF доступен с SDK 8, иначе используется WIFI_MODE_FULL
			if (Integer.parseInt(Build.VERSION.SDK) < 8) {
				wifiPerfHigh = WifiManager.WIFI_MODE_FULL;
			}
			else {
				try {
					// The constant is read at run time, so a platform without the field lands in
					// the catch and falls back to WIFI_MODE_FULL.
					wifiPerfHigh = (Integer) WifiManager.class.getField("WIFI_MODE_FULL_HIGH_PERF").get(null);
				}
				catch (Exception e) {
					Log.d("Unable to acquire high performance wifi lock.");
					wifiPerfHigh = WifiManager.WIFI_MODE_FULL;
				}
			}
			wifiLock = wm.createWifiLock(wifiPerfHigh, "XLive WiFiLock");
			wifiLock.acquire();
			Log.d("Wi-Fi Lock");
			// Sets a system-wide policy; onDestroy writes WIFI_SLEEP_POLICY_DEFAULT back rather
			// than the value held before.
			android.provider.Settings.System
					.putInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY,
					android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);
		}
	}

	public int getNumIMServices() {
		return account.getNumIMServices();
	}

	public Account getAccount() {
		return account;
	}

	/**
	 * Asks the account each time, while the contactList field keeps the list seen in onCreate.
	 */
	public ContactList getContactList() {
		return account.getContactList();
	}

	public Contact getContact(int id) throws XException {
		return getContactList().getContact(id);
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The account status is set first, then every service gets the same status, so STATUS_OFFLINE
	 * disconnects each service.
	 */
	protected void setUserStatusXLive(int status, int statusType, String statusText) {
		account.setStatus(status, statusType, statusText);
		// The service count is read again on every pass of the loop.
		for (int i = 0; i < getNumIMServices(); i++) {
			setUserStatus(account.getServiceAt(i).getId(), status, statusType, statusText);
		}
	}

	/**
	 * Unlike setUserStatus, no connect, null check or disconnect is done; every service just gets
	 * the private status.
	 */
	protected void setPrivateStatusXLive(int status) {
		account.setPrivateStatus(status);
		for (int i = 0; i < getNumIMServices(); i++) {
			IMService imService = account.getServiceAt(i);
			imService.setPrivateStatus(status);
		}
	}

	/**
	 * Returns false when no service has this id or the connect fails. STATUS_OFFLINE disconnects
	 * the service, and any other status connects it first when needed.
	 */
	protected boolean setUserStatus(int idService, int status, int statusType, String statusText) {
		Log.d("idService - " + idService + " status-" + status);
		boolean response = true;
		IMService imService = account.getService(idService);
		if (imService == null) {
			response = false;
		}
		else {
			// Clears an error shown for the current service by moving the messenger to STATUS with
			// empty text.
			if (account.getCurIdService() == idService && imService.getState() == Utils.MessengerState.ERROR) {
				account.updateStateMessenger(Utils.MessengerState.STATUS, "");
			}
			// Example: a service that is not connected and asked for a non-offline status connects
			// first; a connected one only gets setStatus; STATUS_OFFLINE disconnects whether or
			// not it is connected.
			if (!imService.isConnect() && status != Utils.STATUS_OFFLINE) {
				try {
					imService.connect();
					// The account takes over this status only while the account itself is offline.
					if (account.getStatus() == Utils.STATUS_OFFLINE) account.setStatus(status, statusType, statusText);
					// If connect throws, setStatus is skipped and the method returns false.
					imService.setStatus(status, statusType, statusText);
				}
				catch (XException e) {
					Log.e(e.getMessage());
					response = false;
					e.printStackTrace();
				}
			}
			else if (imService.isConnect() && status != Utils.STATUS_OFFLINE) {
				imService.setStatus(status, statusType, statusText);
				Log.d("setStatus: uin-" + imService.getUin() + "status-" + imService.getStatus());
			}
			else if (status == Utils.STATUS_OFFLINE) {
				HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
				// The "uin" entry holds the service id as text, not a contact uin. Listeners get
				// ACTION_RELOAD_CONTACT_LIST, which updateListener above has no case for.
				hashMap.put("uin", String.valueOf(idService));
				account.disconnect(idService);
				// Every registered listener is told, updateListener among them.
				for (UpdateListener listener : account.getUpdateListener()) {
					listener.onUpdate(idService, IMService.ACTION_RELOAD_CONTACT_LIST, hashMap);
				}
				if (Settings.DEBUG) Log.d("disconnect: uin-" + imService.getUin());
			}
		}
		return response;
	}

	/**
	 * Disconnects the whole account rather than one service.
	 */
	private void disconnect() {
		account.disconnect();
	}

	
}
