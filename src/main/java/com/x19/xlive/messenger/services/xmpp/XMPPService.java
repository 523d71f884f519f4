/*
 * Connects one XMPP account through Smack and turns its traffic into contact-list changes and
 * listener events. connect() starts a thread running run(), which drops any earlier connection,
 * connects, installs roster, message and presence listeners, and logs in. It then loads the own
 * vCard, loads the roster and sends the stored presence. The volatile connection field is the
 * shared state: it is set only after login and cleared on close, error or setDisconnect. Callbacks
 * compare it with the connection they belong to, so an old connection stays silent. Roster edits,
 * avatar and vCard requests run on short-lived threads of their own.
 */
package com.x19.xlive.messenger.services.xmpp;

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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;

/**
 * XMPP implementation of IMService over Smack 3.x. connect() starts a thread that runs run().
 * Connection, roster and packet callbacks are turned into numeric onUpdate events for every
 * registered listener, as MrimService does for MRIM.
 */
public class XMPPService implements IMService, Runnable {
	protected int idService;
	protected IServiceConfig config;
	/**
	 * notifyListeners iterates this vector directly, so setUpdateListener must be called before
	 * connect or any event is sent.
	 */
	protected Vector<UpdateListener> updateListener;
	ContactList contactList;
	private Context context;

	// misc user variables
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

	/**
	 * Readers copy this field into a local before testing and using it, so a concurrent clear
	 * cannot turn a passed null check into a NullPointerException.
	 */
	private volatile XMPPConnection connection = null;
	/**
	 * Counts connect() calls since the last successful login; run() resets it to zero once login
	 * succeeds.
	 */
	private int numReconnection;
	/**
	 * Maps the packet id of a sent message to the client message id until a receipt comes back.
	 */
	Map<String, Integer> sendedMessage = new ConcurrentHashMap<String, Integer>();
	/**
	 * Roster pushes reach the contact list only after the roster itself was loaded.
	 */
	private volatile boolean rosterLoaded;

	static final String RECEIPTS = "urn:xmpp:receipts";
	static final String CHATSTATES = "http://jabber.org/protocol/chatstates";

	/**
	 * XEP-0184 request/received element; smackx 3.2.1 has no class for it.
	 */
	static class Receipt implements PacketExtension {
		/**
		 * The element is "request" on outgoing messages and "received" in answers; id is null only
		 * in the request form.
		 */
		String element, id;
		Receipt(String element, String id) {
			this.element = element;
			this.id = id;
		}
		public String getElementName() {
			return element;
		}
		public String getNamespace() {
			return RECEIPTS;
		}
		public String toXML() {
			// For example, new Receipt("received", "abc") gives <received
			// xmlns="urn:xmpp:receipts" id="abc"/>; without an id the attribute is left out.
			return "<" + element + " xmlns=\"" + RECEIPTS + "\""
					+ (id != null ? " id=\"" + StringUtils.escapeForXML(id) + "\"" : "") + "/>";
		}
	}

	static {
		// One provider serves both element names: it reads the element name and id attribute at
		// the start tag.
		PacketExtensionProvider provider = new PacketExtensionProvider() {
			public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
				Receipt receipt = new Receipt(parser.getName(), parser.getAttributeValue("", "id"));
				// Advancing to the element's own closing tag leaves the parser where Smack expects
				// an extension provider to stop, so the rest of the message parses in step.
				while (!(parser.getEventType() == XmlPullParser.END_TAG && receipt.element.equals(parser.getName())))
					parser.next();
				return receipt;
			}
		};
		// Registration happens in the static initializer, so it is in place before any
		// XMPPConnection of this class can parse a message.
		ProviderManager.getInstance().addExtensionProvider("request", RECEIPTS, provider);
		ProviderManager.getInstance().addExtensionProvider("received", RECEIPTS, provider);
	}

	public XMPPService(Context context, IServiceConfig config, String name, String uin, String password, Drawable avatar) {
		this.config = config;
		this.context = context;
		this.name = name;
		// The own uin is the bare JID: a uin entered without a domain gets the service's domain.
		// The id is of that JID, so it is the same whether the uin came with its domain or not.
		this.uin = uin.contains("@") ? uin : uin + "@" + config.getDomain();
		this.idService = Utils.toInt((getType()+this.uin).getBytes());
		this.password = password;
		this.avatar = avatar;
	}

	/*
	 * Listener event
	 */
	public void setUpdateListener(Vector<UpdateListener> data) {
		updateListener = data;
	}

	public void setContactList(ContactList _contactList) {
		contactList = _contactList;
	}

	void notifyListeners(int type, HashMap hash) {
		// Listeners run on the calling thread, which may be the login thread, a worker thread or a
		// Smack listener thread; hash may be null, as for the contact-list reload event.
		for (UpdateListener listener : updateListener)
			listener.onUpdate(idService, type, hash);
	}

	/**
	 * Base event map holding only "uin"; callers add the event's other fields to it.
	 */
	HashMap uinHash(String uinContact) {
		HashMap hash = new HashMap();
		hash.put("uin", uinContact);
		return hash;
	}

	/**
	 * This returns at once. Failures are reported through notifyError from the new thread.
	 */
	public void connect() throws XException {
		// The count goes up before the attempt and is cleared only by a successful login, so it
		// counts consecutive attempts.
		numReconnection++;
		new Thread(this).start();
	}

	public int getNumReconnection() {
		return numReconnection;
	}

	public void run() {
		XMPPConnection conn = null;
		// Roster pushes from the new connection are ignored until getContactListFromService has
		// read the whole roster.
		rosterLoaded = false;
		try {
			sendNotifyProgressConnect(ACTION_BEGIN_CONNECTION, "Connection");
			// The field is cleared before the old connection is closed, so that connection's close
			// callback sees a mismatch and sends no disconnect event.
			XMPPConnection old = connection;
			connection = null;
			if (old != null)
				old.disconnect();
			final ConnectionConfiguration conf = config.getConnectionConfiguration();
			// Own presence goes out after the roster is loaded, as MrimService sends its status.
			conf.setSendPresence(false);
			conn = new XMPPConnection(conf);
			// The final copy lets the connection listener tell whether it still belongs to the
			// current connection.
			final XMPPConnection c = conn;
			conn.connect();
			sendNotifyProgressConnect(ACTION_CUR_STATE_CONNECTION, "Connected");
			Roster roster = conn.getRoster();
			// In manual mode subscription requests are not answered automatically; they reach
			// subscriptionListener and are answered through replyAuthorize.
			roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
			// Listeners are attached before login so that roster data and messages arriving right
			// after authentication are not missed.
			roster.addRosterListener(rosterListener);
			conn.addPacketListener(messageListener, new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
			conn.addPacketListener(subscriptionListener, new PacketTypeFilter(Presence.class));
			conn.addConnectionListener(new ConnectionListener() {
				public void connectionClosed() {
					// Only the current connection reports; a connection already replaced or
					// dropped by setDisconnect closes silently.
					if (connection == c) {
						connection = null;
						notifyDisconnect("Connection closed");
					}
				}
				public void connectionClosedOnError(Exception e) {
					// The reconnection goes through event 304 and connect(), so Smack's own
					// reconnection is stopped for this connection.
					conf.setReconnectionAllowed(false);
					if (connection == c) {
						connection = null;
						notifyError(e.getMessage());
					}
				}
				public void reconnectingIn(int seconds) {
				}
				public void reconnectionSuccessful() {
				}
				public void reconnectionFailed(Exception e) {
				}
			});
			conn.login(StringUtils.parseName(uin), password, "XLive");
			// The field is published only after login, so isConnect and the send methods never see
			// an unauthenticated connection from this path.
			connection = conn;
			sendNotifyProgressConnect(ACTION_CUR_STATE_CONNECTION, "Logined");
			numReconnection = 0;
			loadMyInfo();
			// This waits until the roster has arrived.
			getContactListFromService(conn.getRoster());
		} catch (Exception e) {
			Log.e(e.getMessage());
			// The error is reported only when no other connection has been published since, either
			// because the field is still null or it holds this attempt's connection; a failure of
			// a superseded attempt stays silent.
			boolean current = connection == null || connection == conn;
			if (current)
				connection = null;
			// The failed connection is closed even when login never completed, so its socket does
			// not stay open.
			if (conn != null)
				conn.disconnect();
			if (current)
				notifyError(e.getMessage());
		}
	}

	/**
	 * 306 always sets the text "Connection", 307 keeps the caller's text and stays CONNECTING, and
	 * 308 returns to STATUS.
	 */
	synchronized public void sendNotifyProgressConnect(int typeMessage, String textMessage) {
		// State is updated before listeners are called, so a listener reading getState or
		// getStateMessage sees the new values; the shared monitor keeps each state change paired
		// with its event.
		if (typeMessage == ACTION_BEGIN_CONNECTION)
			setState(Utils.MessengerState.CONNECTING, "Connection");
		else if (typeMessage == ACTION_CUR_STATE_CONNECTION)
			setState(Utils.MessengerState.CONNECTING, textMessage);
		else if (typeMessage == ACTION_END_CONNECTION)
			setState(Utils.MessengerState.STATUS, textMessage);

		HashMap hash = new HashMap();
		hash.put("message", textMessage);
		notifyListeners(typeMessage, hash);
	}

	synchronized public void notifyError(String errorMsg) {
		HashMap hash = new HashMap();
		hash.put("message", errorMsg);
		setState(Utils.MessengerState.ERROR, errorMsg);
		notifyListeners(ACTION_ERROR_CONNECTION, hash);
	}

	/**
	 * Sets the same ERROR state as notifyError but sends the disconnect event, so listeners can
	 * tell an orderly close from a failure.
	 */
	synchronized public void notifyDisconnect(String errorMsg) {
		HashMap hash = new HashMap();
		hash.put("message", errorMsg);
		setState(Utils.MessengerState.ERROR, errorMsg);
		notifyListeners(ACTION_DISCONNECT_CONNECTION, hash);
	}

	/**
	 * Loads the roster into the contact list as groups and contacts, sends 308 and 311, then the
	 * own presence, then fetches the avatars that are not stored yet.
	 */
	private void getContactListFromService(Roster roster) {
		// Every roster group is added before any contact that names it.
		for (RosterGroup group : roster.getGroups())
			contactList.addGroup(idService, group.getName());
		// Entries without a group are filed under "General" by addRosterEntry, so that group is
		// created only when at least one such entry exists.
		if (roster.getUnfiledEntryCount() > 0)
			contactList.addGroup(idService, "General");
		List<String> uins = new ArrayList<String>();
		for (RosterEntry entry : roster.getEntries()) {
			addRosterEntry(roster, entry);
			uins.add(entry.getUser());
		}
		// From here on roster pushes reach the contact list; the flag is set before the reload
		// event so listeners reacting to it see later pushes applied.
		rosterLoaded = true;
		sendNotifyProgressConnect(ACTION_END_CONNECTION, "");
		notifyListeners(ACTION_RELOAD_CONTACT_LIST, null);

		// The connection may have been cleared during the load by setDisconnect or an error, so
		// the presence goes out only while one is still present.
		XMPPConnection conn = connection;
		if (conn != null)
			conn.sendPacket(makePresence(status, textStatus));
		// Avatars are fetched one after another on the login thread, after the list has been
		// announced, and only for contacts without a stored avatar.
		for (String uinContact : uins)
			fetchAvatar(uinContact, false);
	}

	/**
	 * A contact lies in its first group, or in "General" when it has none. Without a subscription
	 * to the contact's presence it needs authorization.
	 */
	private Contact addRosterEntry(Roster roster, RosterEntry entry) {
		String nameGroup = "General";
		// Only the first group the roster returns is used, so an entry in several groups appears
		// once.
		for (RosterGroup group : entry.getGroups()) {
			nameGroup = group.getName();
			break;
		}
		RosterPacket.ItemType type = entry.getType();
		// With "to" or "both" the user receives the contact's presence; "from" or "none" mark the
		// contact as needing authorization.
		boolean auth = type == RosterPacket.ItemType.to || type == RosterPacket.ItemType.both;
		Contact contact = new Contact(nameGroup,
				entry.getName() != null ? entry.getName() : entry.getUser(),
				entry.getUser(),
				idService,
				getType(),
				null,
				auth ? Utils.Authorization.AUTH : Utils.Authorization.NEEDAUTH,
				Contact.TypeContact.NORMAL,
				Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
		// Smack's Roster.getPresence returns an unavailable presence rather than null for an
		// unknown or offline contact, which the getStatus call below relies on.
		Presence presence = roster.getPresence(entry.getUser());
		contact.setStatus(Util.getStatusFromPresence(presence));
		if (presence.getStatus() != null)
			contact.setAdvTxtStatus(presence.getStatus());
		return contactList.addContact(contact);
	}

	private RosterListener rosterListener = new RosterListener() {
		public void entriesAdded(Collection<String> addresses) {
			// Before the roster load finishes, additions are ignored because the load reads every
			// entry itself.
			if (!rosterLoaded)
				return;
			// After the update, each new address gets an avatar thread; always=false keeps any
			// avatar already stored.
			entriesUpdated(addresses);
			for (String address : addresses)
				updateAvatar(address, false);
		}

		public void entriesUpdated(Collection<String> addresses) {
			XMPPConnection conn = connection;
			if (conn == null || !rosterLoaded)
				return;
			Roster roster = conn.getRoster();
			for (String address : addresses) {
				RosterEntry entry = roster.getEntry(address);
				// The entry may already be gone from the roster when the push is handled, so that
				// address is skipped.
				if (entry == null)
					continue;
				for (RosterGroup group : entry.getGroups())
					contactList.addGroup(idService, group.getName());
				// Mirrors addRosterEntry, which files a groupless entry under "General".
				if (entry.getGroups().isEmpty())
					contactList.addGroup(idService, "General");
				addRosterEntry(roster, entry);
			}
			notifyListeners(ACTION_RELOAD_CONTACT_LIST, null);
		}

		public void entriesDeleted(Collection<String> addresses) {
			if (!rosterLoaded)
				return;
			for (String address : addresses) {
				try {
					// An address the contact list does not know makes getContact throw XException;
					// it is logged and the remaining addresses are still deleted.
					contactList.deleteContact(contactList.getContact(idService, address).getId());
				} catch (XException e) {
					Log.d(e.getMessage());
				}
			}
			notifyListeners(ACTION_RELOAD_CONTACT_LIST, null);
		}

		public void presenceChanged(Presence presence) {
			XMPPConnection conn = connection;
			if (conn == null)
				return;
			// The roster's best presence for the bare JID is reported instead of this packet's
			// own, so one resource going offline does not mark a contact offline while another
			// resource stays online.
			String from = StringUtils.parseBareAddress(presence.getFrom());
			Presence best = conn.getRoster().getPresence(from);
			HashMap hash = uinHash(from);
			hash.put("status", Util.getStatusFromPresence(best));
			// No extra-status code is derived from XMPP presence, so it is always none here.
			hash.put("xstatus", Utils.CONTACT_X_NONE);
			// The title is null when the best presence carries no status text.
			hash.put("title", best.getStatus());
			notifyListeners(ACTION_USER_STATUS, hash);
		}
	};

	/**
	 * Subscription requests (317) and answers to ours (314 subscribed, 313 unsubscribed).
	 */
	private PacketListener subscriptionListener = new PacketListener() {
		public void processPacket(Packet packet) {
			// The listener was registered with a Presence type filter, so every packet here is a
			// Presence.
			Presence presence = (Presence) packet;
			String from = StringUtils.parseBareAddress(presence.getFrom());
			// Other presence types are ignored here; availability changes arrive through
			// rosterListener.presenceChanged.
			if (presence.getType() == Presence.Type.subscribe) {
				HashMap hash = uinHash(from);
				hash.put("message", presence.getStatus() != null ? presence.getStatus() : "");
				notifyListeners(ACTION_REQUEST_AUTHORIZATION, hash);
			} else if (presence.getType() == Presence.Type.subscribed) {
				notifyListeners(ACTION_CONTACT_AUTHORIZED, uinHash(from));
			} else if (presence.getType() == Presence.Type.unsubscribed) {
				notifyListeners(ACTION_CONTACT_NEED_AUTH, uinHash(from));
			}
		}
	};

	/**
	 * Incoming messages (300), receipts for ours (318), receipt requests (answered) and chat
	 * states (302 composing, 303 any other state).
	 */
	private PacketListener messageListener = new PacketListener() {
		public void processPacket(Packet packet) {
			org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
			// Error-type messages are dropped before any handling, including receipts and chat
			// states.
			if (message.getType() == org.jivesoftware.smack.packet.Message.Type.error)
				return;
			String from = StringUtils.parseBareAddress(message.getFrom());

			PacketExtension received = message.getExtension("received", RECEIPTS);
			if (received instanceof Receipt) {
				// A receipt without an id attribute is matched by the carrying message's packet
				// id, which the answer built below also sets to the original id.
				String id = ((Receipt) received).id != null ? ((Receipt) received).id : message.getPacketID();
				// Removing the entry means a duplicate receipt produces one acknowledgement only;
				// ids not in the map are ignored.
				Integer clientMsgId = sendedMessage.remove(id);
				if (clientMsgId != null) {
					HashMap hash = uinHash(from);
					hash.put("id", clientMsgId);
					notifyListeners(ACTION_MESSAGE_ACK, hash);
				}
			}

			// Any element in the chat-state namespace counts: "composing" starts typing, and every
			// other state such as "paused" or "active" ends it.
			PacketExtension chatState = message.getExtension(CHATSTATES);
			if (chatState != null)
				notifyListeners("composing".equals(chatState.getElementName()) ? ACTION_TYPING_BEGIN : ACTION_TYPING_END, uinHash(from));

			// Messages without a body, such as bare receipts or chat states, end here, so they
			// create no message and get no receipt answer.
			if (message.getBody() == null)
				return;
			// A receipt is sent only when one was requested and the message has an id to echo.
			if (message.getExtension("request", RECEIPTS) != null && message.getPacketID() != null) {
				// The answer goes to the full sender address, resource included, with the original
				// message type.
				org.jivesoftware.smack.packet.Message ack =
						new org.jivesoftware.smack.packet.Message(message.getFrom(), message.getType());
				ack.setPacketID(message.getPacketID());
				ack.addExtension(new Receipt("received", message.getPacketID()));
				XMPPConnection conn = connection;
				if (conn != null)
					conn.sendPacket(ack);
			}
			// The message carries the bare sender address and the local receive time, not any time
			// sent by the server.
			Message msg = new Message(idService, from, message.getBody(),
							Utils.getTime(), Utils.STATUS_ONLINE,
							Utils.StatusMessage.NOT_READED, Utils.DirectionMessage.INCOME);
			HashMap hash = new HashMap();
			hash.put("message", msg);
			notifyListeners(ACTION_INCOMING_MESSAGE, hash);
		}
	};

	public void sendMessage(int clientMsgId, String uinTo, String text, int security) {
		XMPPConnection conn = connection;
		// When not logged in the message is dropped without an event, so no acknowledgement will
		// ever come for clientMsgId.
		if (conn != null && conn.isAuthenticated()) {
			org.jivesoftware.smack.packet.Message message =
					new org.jivesoftware.smack.packet.Message(uinTo, org.jivesoftware.smack.packet.Message.Type.chat);
			message.setBody(text);
			message.addExtension(new Receipt("request", null));
			// The mapping is stored before sending, so a receipt that arrives at once still finds
			// it.
			sendedMessage.put(message.getPacketID(), clientMsgId);
			conn.sendPacket(message);
		}
	}

	/**
	 * Own presence for a status code, the inverse of Util.getStatusFromPresence. Codes it does not
	 * know go out as plain available.
	 */
	static Presence makePresence(int newStatus, String text) {
		// Offline becomes unavailable and everything else available; online and unknown codes keep
		// the default mode, so STATUS_NA with "brb" gives available, mode xa, status "brb".
		Presence presence = new Presence(newStatus == Utils.STATUS_OFFLINE ? Presence.Type.unavailable : Presence.Type.available);
		switch (newStatus) {
		case Utils.STATUS_FREE4CHAT: presence.setMode(Presence.Mode.chat); break;
		case Utils.STATUS_AWAY: presence.setMode(Presence.Mode.away); break;
		case Utils.STATUS_NA: presence.setMode(Presence.Mode.xa); break;
		case Utils.STATUS_DND: presence.setMode(Presence.Mode.dnd); break;
		}
		// Null or empty text sends a presence without status text.
		if (text != null && text.length() > 0)
			presence.setStatus(text);
		return presence;
	}

	/**
	 * This runs from the login thread. The stored service row and the avatar change only when the
	 * own vCard holds a photo.
	 */
	private void loadMyInfo() {
		try {
			VCard vCard = new VCard();
			// Uses the field, which run() has just set to the logged-in connection; a missing
			// vCard makes load throw, which the catch turns into a debug log line.
			vCard.load(connection);
			byte[] ava = vCard.getAvatar();
			if (ava != null) {
				DBServicesHelper dbServices = new DBServicesHelper(context, "Services");
				dbServices.open();
				// The photo bytes are handed to the Services database together with the account's
				// current name and password, keyed by idService.
				dbServices.updateService(idService, name, password, ava);
				dbServices.close();
				avatar = new BitmapDrawable(BitmapFactory.decodeByteArray(ava, 0, ava.length));
			}
		} catch (Exception e) {
			Log.d("XMPP: no own vCard - " + e.getMessage());
		}
	}

	private void updateAvatar(final String uinContact, final boolean always) {
		new Thread() {
			public void run() {
				fetchAvatar(uinContact, always);
			}
		}.start();
	}

	/**
	 * The vCard is asked for only when no avatar is stored yet, unless always is set.
	 */
	private void fetchAvatar(String uinContact, boolean always) {
		XMPPConnection conn = connection;
		// Without always, a contact that already has an avatar id in the contact list is skipped
		// without a network request.
		if (conn == null || (!always && contactList.getIdAvatar(uinContact) != null))
			return;
		try {
			VCard vCard = new VCard();
			vCard.load(conn, uinContact);
			byte[] ava = vCard.getAvatar();
			if (ava != null) {
				// The vCard's avatar hash is stored with the image bytes, and listeners are told
				// only when a photo was present.
				contactList.addAvatar(vCard.getAvatarHash(), uinContact, ava);
				notifyListeners(ACTION_UPDATE_AVATAR, uinHash(uinContact));
			}
		} catch (Exception e) {
			Log.d("XMPP: no vCard for " + uinContact + " - " + e.getMessage());
		}
	}

	public void requestAvatar(String uinFrom, String hash) {
		updateAvatar(uinFrom, true);
	}

	static String nz(String s) {
		// Keeps every text field of ContactInfo non-null for its readers.
		return s != null ? s : "";
	}

	/**
	 * Fills ContactInfo from a vCard; BDAY in the form yyyy-mm-dd also gives the date fields.
	 */
	static ContactInfo toContactInfo(String uinContact, VCard vCard) {
		ContactInfo info = new ContactInfo();
		info.uin = uinContact;
		info.nickName = nz(vCard.getNickName());
		info.firstName = nz(vCard.getFirstName());
		info.lastName = nz(vCard.getLastName());
		// The home address wins; the work address is used only when no home address exists.
		info.email = nz(vCard.getEmailHome() != null ? vCard.getEmailHome() : vCard.getEmailWork());
		info.homeCity = nz(vCard.getAddressFieldHome("LOCALITY"));
		info.homeState = nz(vCard.getAddressFieldHome("REGION"));
		info.homeCountry = nz(vCard.getAddressFieldHome("CTRY"));
		info.homeAddress = nz(vCard.getAddressFieldHome("STREET"));
		info.zipCode = nz(vCard.getAddressFieldHome("PCODE"));
		info.homePhone = nz(vCard.getPhoneHome("VOICE"));
		info.homeFax = nz(vCard.getPhoneHome("FAX"));
		info.cellPhone = nz(vCard.getPhoneHome("CELL"));
		info.workCity = nz(vCard.getAddressFieldWork("LOCALITY"));
		info.workState = nz(vCard.getAddressFieldWork("REGION"));
		info.workAddress = nz(vCard.getAddressFieldWork("STREET"));
		info.workZip = nz(vCard.getAddressFieldWork("PCODE"));
		info.workPhone = nz(vCard.getPhoneWork("VOICE"));
		info.workFax = nz(vCard.getPhoneWork("FAX"));
		info.workCompany = nz(vCard.getOrganization());
		info.workDepartment = nz(vCard.getOrganizationUnit());
		info.workPosition = nz(vCard.getField("TITLE"));
		info.homePage = nz(vCard.getField("URL"));
		info.about = nz(vCard.getField("DESC"));
		info.birth = nz(vCard.getField("BDAY"));
		// "1985-07-23" gives 1985, 7 and 23, and "1985-07-23T00:00" also gives day 23 from its
		// first two characters; text without exactly three parts, including an empty BDAY, leaves
		// the date fields untouched.
		String[] date = info.birth.split("-");
		if (date.length == 3) {
			try {
				info.birthYear = Integer.parseInt(date[0].trim());
				info.birthMonth = Integer.parseInt(date[1].trim());
				// A non-number or a day shorter than two characters throws a RuntimeException, and
				// the catch then sets all three date fields to zero.
				info.birthDay = Integer.parseInt(date[2].trim().substring(0, 2));
			} catch (RuntimeException e) {
				info.birthYear = info.birthMonth = info.birthDay = 0;
			}
		}
		return info;
	}

	/**
	 * The own uin gives event 316, any other 415.
	 */
	public void requestContactInfo(final String uinContact) {
		final XMPPConnection conn = connection;
		if (conn == null || !conn.isAuthenticated())
			return;
		new Thread() {
			public void run() {
				try {
					// Equality is tested against the stored bare JID, so the own account is
					// recognised only when uinContact is given in the same bare form.
					boolean own = uinContact.equals(uin);
					VCard vCard = new VCard();
					if (own)
						vCard.load(conn);
					else
						vCard.load(conn, uinContact);
					HashMap hash = uinHash(uinContact);
					hash.put("contactInfo", toContactInfo(uinContact, vCard));
					notifyListeners(own ? ACTION_MY_USER_INFO : ACTION_CONTACT_INFO, hash);
				} catch (XMPPException e) {
					Log.e(e.getMessage());
				}
			}
		}.start();
	}

	/*
	 * Info get
	 */
	public int getId() {
		return idService;
	}

	public int getType() {
		return Utils.XMPP_SERVICE;
	}

	public String getNameProtocol() {
		return "XMPP Service";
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
		// The field is cleared before closing, so the connection's close callback sees a mismatch
		// and sends no disconnect event; textStatus and advStatus are kept for the next login.
		XMPPConnection conn = connection;
		connection = null;
		if (conn != null)
			conn.disconnect();

		state = Utils.MessengerState.STATUS;
		status = Utils.STATUS_OFFLINE;
	}

	public boolean isConnect() {
		XMPPConnection conn = connection;
		return conn != null && conn.isAuthenticated();
	}

	/**
	 * The values are always stored. They go out now if connected, otherwise after the next roster
	 * load. 100 disconnects.
	 */
	public void setStatus(int newStatus, int newAdvStatus, String newAdvTxtStatus) {
		// An offline request skips storing the new values; setDisconnect itself sets status to
		// offline.
		if (newStatus == Utils.STATUS_OFFLINE) {
			setDisconnect();
			return;
		}
		status = newStatus;
		textStatus = newAdvTxtStatus;
		advStatus = newAdvStatus;

		XMPPConnection conn = connection;
		if (conn != null && conn.isAuthenticated())
			conn.sendPacket(makePresence(status, textStatus));
	}

	public void setPrivateStatus(int newPrivateStatus) {
	}

	public int getStatus() {
		return status;
	}

	public int getPrivateStatus() {
		return 0;
	}

	/**
	 * Not synchronized itself; the notify methods call it while holding the object's monitor.
	 */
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

	/**
	 * Roster changes wait for the server's answer, so they run off the caller's thread.
	 */
	interface RosterTask {
		void run(Roster roster) throws XMPPException;
	}

	void runRosterTask(final RosterTask task) {
		final XMPPConnection conn = connection;
		// Does nothing when not logged in; the connection read here is the one the task uses even
		// if the field changes before the thread runs.
		if (conn == null || !conn.isAuthenticated())
			return;
		new Thread() {
			public void run() {
				try {
					// Failures are only logged, so callers of the roster methods are never told
					// that a change failed.
					task.run(conn.getRoster());
				} catch (Exception e) {
					Log.e(e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * The new roster item also asks the contact for a subscription.
	 */
	public void addContact(final String uinContact, final String nameContact, final String group) {
		runRosterTask(new RosterTask() {
			public void run(Roster roster) throws XMPPException {
				// The contact is placed in exactly one group, the one given.
				roster.createEntry(uinContact, nameContact, new String[] { group });
			}
		});
	}

	public void renameContact(final String uinContact, final String newName) {
		runRosterTask(new RosterTask() {
			public void run(Roster roster) throws XMPPException {
				RosterEntry entry = roster.getEntry(uinContact);
				if (entry != null)
					entry.setName(newName);
			}
		});
	}

	public void deleteContact(final String uinContact) {
		runRosterTask(new RosterTask() {
			public void run(Roster roster) throws XMPPException {
				RosterEntry entry = roster.getEntry(uinContact);
				if (entry != null)
					roster.removeEntry(entry);
			}
		});
	}

	public void setVisibilityContact(String uinContact, int newVisibility) {
	}

	public void replyAuthorize(String uinRequest, boolean flag) {
		XMPPConnection conn = connection;
		if (conn == null || !conn.isAuthenticated())
			return;
		// true accepts the request with "subscribed", false refuses it with "unsubscribed".
		Presence presence = new Presence(flag ? Presence.Type.subscribed : Presence.Type.unsubscribed);
		presence.setTo(uinRequest);
		conn.sendPacket(presence);
	}

	/**
	 * The contact list drops the group's contacts with the group, so they leave the roster too.
	 */
	public void deleteGroup(final String nameGroup) {
		runRosterTask(new RosterTask() {
			public void run(Roster roster) throws XMPPException {
				// Every entry of the group is removed from the roster, one server request each; an
				// unknown group name does nothing.
				RosterGroup group = roster.getGroup(nameGroup);
				if (group != null)
					for (RosterEntry entry : group.getEntries())
						roster.removeEntry(entry);
			}
		});
	}

	public void renameGroup(final String oldNameGroup, final String newNameGroup) {
		runRosterTask(new RosterTask() {
			public void run(Roster roster) throws XMPPException {
				RosterGroup group = roster.getGroup(oldNameGroup);
				// Smack applies the new name to each entry of the group in turn.
				if (group != null)
					group.setName(newNameGroup);
			}
		});
	}

	/**
	 * An XMPP group exists only while it holds contacts, so it is kept locally until one is added.
	 */
	public void addGroup(final String nameGroup) {
		runRosterTask(new RosterTask() {
			public void run(Roster roster) {
				// The existence check comes first because Smack's createGroup throws
				// IllegalArgumentException for a name already in use.
				if (roster.getGroup(nameGroup) == null)
					roster.createGroup(nameGroup);
			}
		});
	}

	public void requestAuth(String uinContact, String textRequest) {
		XMPPConnection conn = connection;
		if (conn == null || !conn.isAuthenticated())
			return;
		Presence presence = new Presence(Presence.Type.subscribe);
		presence.setTo(uinContact);
		// A null text sends the request without status text.
		if (textRequest != null)
			presence.setStatus(textRequest);
		conn.sendPacket(presence);
	}

	public List<Integer> getActionsWithContact(String uinContact) throws XException {
		// An unknown contact makes getContact throw XException to the caller; history is offered
		// even when offline.
		Contact contact = contactList.getContact(idService, uinContact);

		List<Integer> listActions = new ArrayList<Integer>();
		listActions.add(ACTION_CONTACT_HISTORY);

		if (isConnect()) {
			// info, rename, delete, request avatar, request authorization
			listActions.addAll(Arrays.asList(ACTION_CONTACT_INFO, ACTION_CONTACT_RENAME, ACTION_CONTACT_DELETE, ACTION_CONTACT_REQUEST_AVATAR, ACTION_CONTACT_REQUEST_AUTHORIZATION));

			// Only temporary contacts get the option to be added to the list.
			if (contact.getType() == Contact.TypeContact.TEMP) {
				listActions.add(ACTION_CONTACT_ADD_FROM_TEMPORY);
			}
		}

		return listActions;
	}

	public List<Integer> getActionsWithGroup() {
		List<Integer> listActions = new ArrayList<Integer>();
		if (isConnect()) {
			// Arrays.asList returns a fixed-size list, so callers can add to the empty offline
			// list but not to this one.
			listActions = Arrays.asList(ACTION_GROUP_RENAME, ACTION_GROUP_DELETE);
		}

		return listActions;
	}

	public List<Integer> getActionsWithService() {
		List<Integer> listActions = new ArrayList<Integer>();
		if (isConnect()) {
			listActions = Arrays.asList(ACTION_SERVICE_INFO, ACTION_SERVICE_ADD_CONTACT);
		}

		return listActions;
	}

	public void runAction(int action, String uinContact) {
		runAction(action, uinContact, null);
	}

	public void runAction(int action, String uinContact, HashMap more_data) {
		String nameContact;
		String groupName;

		// Actions not listed are ignored; rename reads "name" from more_data, and adding a contact
		// needs both "name" and "groupName", or nothing happens.
		switch (action) {
		case ACTION_CONTACT_REQUEST_AVATAR: // request avatar
			requestAvatar(uinContact, "");
			break;
		case ACTION_CONTACT_INFO: // contact info
			requestContactInfo(uinContact);
			break;
		case ACTION_CONTACT_RENAME: // rename contact
			if (more_data != null) {
				nameContact = (String) more_data.get("name");
				if (nameContact != null)
					renameContact(uinContact, nameContact);
			}
			break;
		case ACTION_CONTACT_DELETE: // delete contact
			deleteContact(uinContact);
			break;
		case ACTION_SERVICE_ADD_CONTACT: // add contact
			if (more_data != null) {
				nameContact = (String) more_data.get("name");
				groupName = (String) more_data.get("groupName");
				if (nameContact != null && groupName != null)
					addContact(uinContact, nameContact, groupName);
			}
			break;
		case ACTION_SERVICE_INFO: // own account info
			// Passing the own uin makes requestContactInfo load the own vCard and send the
			// own-info event.
			requestContactInfo(this.uin);
			break;
		}
	}
}
