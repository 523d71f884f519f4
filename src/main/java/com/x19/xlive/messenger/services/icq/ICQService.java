/*
 * Runs one ICQ account. run() performs the two-stage login on its own thread; after that,
 * mainListener receives every FLAP from the BOS connection, and handleSnac dispatches each SNAC by
 * family and subtype into list loading, presence, messages, info replies and avatar redirects.
 * Results reach the UI only as onUpdate calls to every registered listener through notify, so
 * setUpdateListener and setContactList must be called before connect. The local copy of the server
 * list, pending edits, sent messages, info requests and the avatar queue are shared between caller
 * threads and reader threads, which is why each is locked where it is touched. Avatars travel over
 * a second Connection, which requestAvatar asks the server for.
 */
package com.x19.xlive.messenger.services.icq;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.x19.xlive.Log;
import com.x19.xlive.Utils;
import com.x19.xlive.XException;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactInfo;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.Message;
import com.x19.xlive.messenger.UpdateListener;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.Settings;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The ICQ service over OSCAR. connect() starts a thread that logs in (FLAP channel 1 to the
 * authorizer, then the cookie to the BOS address it names); SNACs that arrive afterwards are
 * turned into onUpdate events. The server-side list (family 0x13) is kept in items.
 */
public class ICQService implements IMService, Runnable {
	/**
	 * The listener vector and the contact list are set from outside and are used unchecked by
	 * every event.
	 */
	Vector<UpdateListener> updateListener;
	ContactList contactList;
	public Context context;

	// misc user variables
	int idService = 0;
	String uin = "";
	String password = "";
	String name = "";
	int age = 0;
	int gender = 0;
	ContactInfo userInfo;

	// state in messenger
	Utils.MessengerState state = Utils.MessengerState.STATUS;
	String stateMessage = "";

	// status user variables
	private int status = Utils.STATUS_OFFLINE;
	private int advStatus = Utils.CONTACT_X_NONE;
	private int privateStatus = Utils.VISIBLE_FOR_ALL;
	private boolean privateStatusChanged = false;
	String textStatus;
	Drawable avatar;

	/**
	 * volatile because reader threads clear these on errors while caller threads read them to
	 * send; methods take a local copy before use.
	 */
	private volatile Connection connection = null;
	private volatile Connection avatarConnection = null;
	/**
	 * True while an avatar service request is outstanding, so requestAvatar asks the server only
	 * once until the redirect succeeds or fails.
	 */
	private boolean avatarRequested = false;
	/**
	 * Counts connect() calls since the last successful login; handleSnac resets it when the server
	 * reports ready.
	 */
	private int numReconnection;
	private long requestId = 0;
	private int metaSeq = 0;

	/**
	 * Client message id (boxed Integer) to recipient uin until the server acknowledges it.
	 */
	HashMap<Integer, String> sendedMessage = new HashMap<Integer, String>();
	/**
	 * The server-side list as last loaded or edited, and edits waiting for their 13,0E ack.
	 */
	Vector<Item> items = new Vector<Item>();
	/**
	 * Keyed by the SNAC request id of each list edit and holding the operation code and the item
	 * sent, so onEditAck can find what an ack refers to.
	 */
	HashMap<Long, Object[]> pendingEdits = new HashMap<Long, Object[]>();
	/**
	 * Keyed by the meta request sequence and holding the requested uin and the ContactInfo that
	 * the replies fill in.
	 */
	HashMap<Integer, Object[]> infoRequests = new HashMap<Integer, Object[]>();
	/**
	 * The last avatar hash announced for each uin, used when an avatar is requested without a
	 * hash.
	 */
	HashMap<String, String> avatarHashes = new HashMap<String, String>();
	/**
	 * Pairs of uin and hex hash waiting for the avatar connection; flushAvatarQueue sends and
	 * removes them in order.
	 */
	Vector<String[]> avatarQueue = new Vector<String[]>();

	/** 15 bytes shared by the x-status capabilities; the 16th is x-status minus 140 (1..35). */
	public static final byte[] XSTATUS_CAP_PREFIX = {
		0x58, 0x4C, 0x69, 0x76, 0x65, 0x2D, 0x58, 0x53, 0x74, 0x61, 0x74, 0x75, 0x73, 0x2D, 0x00
	};
	private static final int[] ROAST = {
		0xF3, 0x26, 0x81, 0xC4, 0x39, 0x86, 0xDB, 0x92, 0x71, 0xA3, 0xB9, 0xE6, 0x53, 0x7A, 0x95, 0x7C
	};

	/**
	 * An item of the server-side list: name, group id, item id, type (0 buddy, 1 group, 2
	 * visible, 3 invisible, 4 privacy settings) and its TLVs.
	 */
	public static class Item {
		public String name;
		public int groupId, itemId, type;
		public byte[] tlvs;

		public Item(String name, int groupId, int itemId, int type, byte[] tlvs) {
			this.name = name;
			this.groupId = groupId;
			this.itemId = itemId;
			this.type = type;
			this.tlvs = tlvs;
		}

		public byte[] toByteArray() {
			// The name is written as a length word and UTF-8 bytes, followed by group id, item id,
			// type, and the TLV block with its length, all big-endian; parse reads the same
			// layout.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] n = utf8(name);
			Util.writeWord(out, n.length, true);
			Util.writeByteArray(out, n);
			Util.writeWord(out, groupId, true);
			Util.writeWord(out, itemId, true);
			Util.writeWord(out, type, true);
			Util.writeWord(out, tlvs.length, true);
			Util.writeByteArray(out, tlvs);
			return out.toByteArray();
		}

		/**
		 * Reads an item at pos[0] and moves pos[0] past it.
		 */
		public static Item parse(byte[] b, int[] pos) {
			int p = pos[0];
			// pos is a one-element array so a caller can parse several items back to back, each
			// starting where the last ended. For example, a 5-byte name with 6 TLV bytes moves it
			// 2+5+8+6 = 21 bytes.
			int len = Util.getWord(b, p);
			String n = fromUtf8(b, p + 2, len);
			p += 2 + len;
			int gid = Util.getWord(b, p), iid = Util.getWord(b, p + 2), type = Util.getWord(b, p + 4);
			int tlen = Util.getWord(b, p + 6);
			p += 8;
			pos[0] = p + tlen;
			return new Item(n, gid, iid, type, Arrays.copyOfRange(b, p, p + tlen));
		}

		public byte[] getTlv(int t) {
			return findTlv(tlvs, 0, tlvs.length, t);
		}
	}

	public ICQService(Context context, String name, String uin, String password, Drawable avatar) {
		// Same rule as MrimService: the id depends only on the type and the uin.
		idService = Utils.toInt((new String(getType() + uin)).getBytes());
		this.context = context;
		this.name = name;
		this.uin = uin;
		this.password = password;
		this.avatar = avatar;
	}

	/*
	 * Wire helpers
	 */
	static byte[] utf8(String s) {
		try {
			// A null string is sent as zero bytes.
			return (s == null ? "" : s).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}

	static String fromUtf8(byte[] b, int off, int len) {
		try {
			return new String(b, off, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * The value of the first TLV of this type between off and end, or null.
	 */
	static byte[] findTlv(byte[] b, int off, int end, int type) {
		// Each TLV is a type word, a length word and the value; a truncated last value is cut at
		// end rather than read past it.
		while (off + 4 <= end) {
			int t = Util.getWord(b, off), l = Util.getWord(b, off + 2);
			if (t == type)
				return Arrays.copyOfRange(b, off + 4, Math.min(end, off + 4 + l));
			off += 4 + l;
		}
		return null;
	}

	static byte[] tlv(int type, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Util.writeTLV(out, type, value, true);
		return out.toByteArray();
	}

	static byte[] uinBytes(String u) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A single length byte precedes the characters, the same form in which the SNAC handlers
		// read uins.
		Util.writeByte(out, u.length());
		Util.writeByteArray(out, Util.stringToByteArray(u));
		return out.toByteArray();
	}

	static String toHex(byte[] b) {
		// Two lowercase hex digits per byte, so a 16-byte hash becomes 32 characters; fromHex
		// reverses this.
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}

	static byte[] fromHex(String s) {
		// Reads pairs of hex digits back into bytes; an odd trailing digit is dropped.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static byte[] roast(String pass) {
		byte[] b = Util.stringToByteArray(pass);
		// Each password byte is XORed with table entry i mod 16, so the 17th byte reuses entry 0.
		for (int i = 0; i < b.length; i++)
			b[i] ^= ROAST[i % ROAST.length];
		return b;
	}

	/**
	 * The ICQ status word for an XLive status code. Offline (100) logs in as online.
	 */
	public static int statusToIcq(int status) {
		// Both invisible codes send the same word.
		switch (status) {
			case Utils.STATUS_INVISIBLE_ALL:
			case Utils.STATUS_INVISIBLE: return 0x0100;
			case Utils.STATUS_DND: return 0x0013;
			case Utils.STATUS_OCCUPIED: return 0x0011;
			case Utils.STATUS_NA: return 0x0005;
			case Utils.STATUS_AWAY: return 0x0001;
			case Utils.STATUS_ATJOB: return 0x6000;
			case Utils.STATUS_EATING: return 0x2001;
			case Utils.STATUS_ATHOME: return 0x5000;
			case Utils.STATUS_DEPRESSION: return 0x4000;
			case Utils.STATUS_EVIL: return 0x3000;
			case Utils.STATUS_FREE4CHAT: return 0x0020;
			default: return 0x0000;
		}
	}

	/**
	 * The XLive status code for an ICQ status word. DND, NA and eating carry the away bit too,
	 * so they are tested before it.
	 */
	public static int statusFromIcq(int st) {
		// The top nibble carries the extended statuses and is checked first, so 0x2001 gives
		// eating even though its away bit is set.
		switch (st & 0xF000) {
			case 0x2000: return Utils.STATUS_EATING;
			case 0x3000: return Utils.STATUS_EVIL;
			case 0x4000: return Utils.STATUS_DEPRESSION;
			case 0x5000: return Utils.STATUS_ATHOME;
			case 0x6000: return Utils.STATUS_ATJOB;
		}
		if ((st & 0x0100) != 0) return Utils.STATUS_INVISIBLE;
		// Order matters: 0x0013 (DND) also has the occupied and away bits, and 0x0005 (NA) has the
		// away bit, so the more specific bits are tested first.
		if ((st & 0x0002) != 0) return Utils.STATUS_DND;
		if ((st & 0x0010) != 0) return Utils.STATUS_OCCUPIED;
		if ((st & 0x0004) != 0) return Utils.STATUS_NA;
		if ((st & 0x0001) != 0) return Utils.STATUS_AWAY;
		if ((st & 0x0020) != 0) return Utils.STATUS_FREE4CHAT;
		return Utils.STATUS_ONLINE;
	}

	/**
	 * The capability that carries x-status 141..175, or null for none (140) and codes outside.
	 */
	public static byte[] xStatusCap(int xStatus) {
		if (xStatus <= 140 || xStatus > 175)
			return null;
		// copyOf pads the 15-byte prefix to 16 bytes with a zero, and that last byte is then set:
		// 141 gives 1, and 175 gives 35.
		byte[] cap = Arrays.copyOf(XSTATUS_CAP_PREFIX, 16);
		cap[15] = (byte) (xStatus - 140);
		return cap;
	}

	/**
	 * The x-status found in a list of 16-byte capabilities, or 140.
	 */
	public static int xStatusFromCaps(byte[] caps) {
		// Capabilities are consecutive 16-byte blocks; a trailing partial block or a null list
		// yields no x-status.
		for (int i = 0; caps != null && i + 16 <= caps.length; i += 16) {
			if (Arrays.equals(Arrays.copyOfRange(caps, i, i + 15), XSTATUS_CAP_PREFIX)) {
				int x = 140 + (caps[i + 15] & 0xFF);
				if (x > 140 && x <= 175)
					return x;
			}
		}
		return Utils.CONTACT_X_NONE;
	}

	private synchronized long nextRequestId() {
		// Request ids stay positive in 31 bits and wrap to 0 after 0x7FFFFFFF; they tie list edits
		// to their acks.
		requestId = (requestId + 1) & 0x7FFFFFFFL;
		return requestId;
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

	/**
	 * Every listener receives this service's id, so one listener can serve several services.
	 */
	private void notify(int code, HashMap hash) {
		for (UpdateListener listener : updateListener)
			listener.onUpdate(idService, code, hash);
	}

	private void notifyUin(int code, String uinContact) {
		HashMap hash = new HashMap();
		hash.put("uin", uinContact);
		notify(code, hash);
	}

	synchronized public void sendNotifyProgressConnect(int typeMessage, String textMessage) {
		// Begin and current-step messages set CONNECTING, and the end message sets STATUS; any
		// other code only notifies.
		if (typeMessage == ACTION_BEGIN_CONNECTION)
			setState(Utils.MessengerState.CONNECTING, "Connection");
		else if (typeMessage == ACTION_CUR_STATE_CONNECTION)
			setState(Utils.MessengerState.CONNECTING, textMessage);
		else if (typeMessage == ACTION_END_CONNECTION)
			setState(Utils.MessengerState.STATUS, textMessage);

		HashMap hash = new HashMap();
		hash.put("message", textMessage);
		notify(typeMessage, hash);
	}

	synchronized public void notifyError(String errorMsg) {
		setState(Utils.MessengerState.ERROR, errorMsg);
		HashMap hash = new HashMap();
		hash.put("message", errorMsg);
		notify(ACTION_ERROR_CONNECTION, hash);
	}

	synchronized public void notifyDisconnect(String errorMsg) {
		setState(Utils.MessengerState.ERROR, errorMsg);
		HashMap hash = new HashMap();
		hash.put("message", errorMsg);
		notify(ACTION_DISCONNECT_CONNECTION, hash);
	}

	/**
	 * Returns at once; failures are reported as event 304 from the login thread.
	 */
	public void connect() throws XException {
		// Each call starts a fresh login thread and counts the attempt; the counter is reset only
		// when a BOS server reports ready.
		numReconnection++;
		new Thread(this).start();
	}

	public int getNumReconnection() {
		return numReconnection;
	}

	@Override
	public void run() {
		try {
			sendNotifyProgressConnect(ACTION_BEGIN_CONNECTION, "Connection");
			Connection auth = new Connection(Connection.TypeConnection.ICQ_MAIN);
			auth.connect(Settings.ICQ_SERVER, Settings.ICQ_PORT);
			// The server speaks first with a hello frame, which is read and ignored before the
			// login frame is sent.
			auth.readFlap();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The login data is a version dword 1, followed by TLVs for the uin, the roasted
			// password and a client name.
			Util.writeDWord(out, 1, true);
			Util.writeTLV(out, 0x0001, Util.stringToByteArray(uin), true);
			Util.writeTLV(out, 0x0002, roast(password), true);
			Util.writeTLV(out, 0x0003, Util.stringToByteArray("XLive"), true);
			auth.sendFlap(0x01, out.toByteArray());
			byte[] reply = (byte[]) auth.readFlap()[1];
			// The authorizer connection is finished after its one reply, which carries the BOS
			// address in TLV 5 and the cookie in TLV 6.
			auth.disconnect();

			byte[] cookie = findTlv(reply, 0, reply.length, 0x0006);
			byte[] bos = findTlv(reply, 0, reply.length, 0x0005);
			if (cookie == null || bos == null) {
				byte[] err = findTlv(reply, 0, reply.length, 0x0008);
				// Without both, TLV 8 holds an error code. Codes 4 and 5 are reported as a wrong
				// password; any other value, including 0 when the TLV is absent, is reported as a
				// refused login with the code.
				int code = (err != null && err.length >= 2) ? Util.getWord(err, 0) : 0;
				notifyError((code == 0x0004 || code == 0x0005) ? "Wrong password" : "Login refused - " + code);
				return;
			}
			sendNotifyProgressConnect(ACTION_CUR_STATE_CONNECTION, "Authorized");

			String address = new String(bos, StandardCharsets.ISO_8859_1);
			String host = address;
			int port = Settings.ICQ_PORT;
			// The address may carry a port: "h:2000" connects to h on port 2000, and an address
			// without a colon uses Settings.ICQ_PORT.
			if (address.indexOf(':') > 0) {
				host = address.substring(0, address.indexOf(':'));
				port = Integer.parseInt(address.substring(address.indexOf(':') + 1));
			}
			Connection bosConnection = new Connection(Connection.TypeConnection.ICQ_MAIN);
			bosConnection.connect(host, port);
			bosConnection.readFlap();
			out = new ByteArrayOutputStream();
			Util.writeDWord(out, 1, true);
			Util.writeTLV(out, 0x0006, cookie, true);
			bosConnection.sendFlap(0x01, out.toByteArray());
			// Published before reading starts, so that handleSnac's first sends, triggered by the
			// server-ready SNAC, find a connection.
			connection = bosConnection;
			bosConnection.startReading(mainListener);
		} catch (XException e) {
			Log.e(e.getMessage());
			notifyError(e.getMessage());
		} catch (Exception e) {
			Log.e("ICQ login: " + e);
			notifyError("ICQ login: " + e);
		}
	}

	private Connection.FlapListener mainListener = new Connection.FlapListener() {
		public void onFlap(int channel, byte[] data) {
			// Channel 4 is the server closing the session; both connections are dropped before the
			// listeners hear of it.
			if (channel == 0x04) {
				closeConnections();
				notifyDisconnect("Recieved disconnect packet");
			} else if (channel == 0x02 && data.length >= 10) {
				// SNAC header: family word, subtype word, flags word at 4 and request id dword at
				// 6, with data from 10. When flag 0x8000 is set, a length-prefixed block comes
				// first: a length word of 6 at offset 10 moves the data start to 18.
				int flags = Util.getWord(data, 4);
				int pos = 10;
				if ((flags & 0x8000) != 0)
					pos += 2 + Util.getWord(data, 10);
				try {
					handleSnac(Util.getWord(data, 0), Util.getWord(data, 2), flags, Util.getDWord(data, 6), data, pos);
				} catch (XException e) {
					Log.e(e.getMessage());
				}
			}
		}

		public void onError(XException e) {
			// Cleared first so that closeConnections does not send a closing frame on the socket
			// that just failed.
			connection = null;
			closeConnections();
			notifyError(e.getMessage());
		}
	};

	private void closeConnections() {
		// The fields are cleared before disconnecting, so other threads stop using these
		// connections at once; each connection is closed through its local copy.
		Connection c = connection, a = avatarConnection;
		connection = null;
		avatarConnection = null;
		avatarRequested = false;
		if (c != null)
			c.disconnect();
		if (a != null)
			a.disconnect();
	}

	private void send(int family, int subtype, byte[] data) throws XException {
		send(family, subtype, nextRequestId(), data);
	}

	private void send(int family, int subtype, long reqId, byte[] data) throws XException {
		Connection c = connection;
		// Every send fails this way while there is no BOS connection, so requests made offline are
		// not queued.
		if (c == null)
			throw new XException("ICQService:send", "Not connected", Connection.TypeConnection.ICQ_MAIN);
		c.sendSnac(family, subtype, reqId, data);
	}

	private void handleSnac(int family, int subtype, int flags, long reqId, byte[] b, int pos) throws XException {
		// The family goes in the high half and the subtype in the low half: family 0x13 with
		// subtype 0x06 gives 0x00130006.
		int code = (family << 16) | subtype;
		switch (code) {
			case 0x00010003: // server ready
				sendNotifyProgressConnect(ACTION_CUR_STATE_CONNECTION, "Logined");
				numReconnection = 0;
				// The first request after login is for the server-side list; loading that list
				// drives the rest of the login in loadList.
				send(0x13, 0x04, new byte[0]);
				break;
			case 0x00010005: // service redirect: the avatar server
				openAvatarConnection(b, pos);
				break;
			case 0x00130006:
				loadList(b, pos);
				break;
			case 0x0013000E:
				// The result word defaults to 0, meaning success, when the ack carries none.
				onEditAck(reqId, b.length >= pos + 2 ? Util.getWord(b, pos) : 0);
				break;
			case 0x00130019: { // someone asks for authorization
				// Uins arrive as a length byte followed by ISO-8859-1 characters, here and in the
				// other SNACs.
				String from = new String(b, pos + 1, b[pos] & 0xFF, StandardCharsets.ISO_8859_1);
				pos += 1 + (b[pos] & 0xFF);
				HashMap hash = new HashMap();
				hash.put("uin", from);
				// The request text follows as a length word and UTF-8 bytes.
				hash.put("message", fromUtf8(b, pos + 2, Util.getWord(b, pos)));
				notify(ACTION_REQUEST_AUTHORIZATION, hash);
				break;
			}
			case 0x0013001B: { // reply to our request
				String from = new String(b, pos + 1, b[pos] & 0xFF, StandardCharsets.ISO_8859_1);
				pos += 1 + (b[pos] & 0xFF);
				// A byte 1 means accepted: a buddy still marked as awaiting authorization is
				// rewritten without the mark, keeping its alias, group and id.
				if (b[pos] == 1) {
					Item buddy = findItem(from, 0);
					if (buddy != null && buddy.getTlv(0x0066) != null)
						sendEdit(0x09, new Item(buddy.name, buddy.groupId, buddy.itemId, 0, buddyTlvs(getAlias(buddy), false)));
					notifyUin(ACTION_CONTACT_AUTHORIZED, from);
				} else {
					notifyUin(ACTION_CONTACT_NEED_AUTH, from);
				}
				break;
			}
			case 0x0003000B:
				onUserOnline(b, pos);
				break;
			case 0x0003000C: {
				HashMap hash = new HashMap();
				hash.put("uin", new String(b, pos + 1, b[pos] & 0xFF, StandardCharsets.ISO_8859_1));
				// Offline reports carry only the uin, so status, x-status and title are reset
				// here.
				hash.put("status", Utils.STATUS_OFFLINE);
				hash.put("xstatus", Utils.CONTACT_X_NONE);
				hash.put("title", null);
				notify(ACTION_USER_STATUS, hash);
				break;
			}
			case 0x00040007:
				onIncomingMessage(b, pos);
				break;
			case 0x0004000C: { // server ack: the cookie starts with the client message id
				int msgId = (int) Util.getDWord(b, pos);
				String uinTo;
				synchronized (sendedMessage) {
					// Removing under the lock means a repeated ack for the same id notifies only
					// once; acks for ids that sendMessage did not register are ignored.
					uinTo = sendedMessage.remove(msgId);
				}
				if (uinTo != null) {
					HashMap hash = new HashMap();
					hash.put("uin", uinTo);
					hash.put("id", msgId);
					notify(ACTION_MESSAGE_ACK, hash);
				}
				break;
			}
			case 0x00040014: { // typing
				// Skips an 8-byte cookie and a 2-byte channel before the uin. A trailing word of 2
				// means typing began; anything else means it ended.
				pos += 10;
				String from = new String(b, pos + 1, b[pos] & 0xFF, StandardCharsets.ISO_8859_1);
				pos += 1 + (b[pos] & 0xFF);
				notifyUin(Util.getWord(b, pos) == 0x0002 ? ACTION_TYPING_BEGIN : ACTION_TYPING_END, from);
				break;
			}
			case 0x00150003:
				onMetaReply(flags, b, pos);
				break;
			default:
				Log.d("ICQ: unhandled SNAC " + Integer.toHexString(code));
		}
	}

	/*
	 * The server-side list
	 */
	private void loadList(byte[] b, int pos) throws XException {
		// A byte precedes the item count, so the count is read at pos + 1 and the items start at
		// pos + 3.
		int count = Util.getWord(b, pos + 1);
		int[] p = { pos + 3 };
		Vector<Item> list = new Vector<Item>();
		for (int i = 0; i < count; i++)
			list.add(Item.parse(b, p));
		// The parsed list replaces items in one locked step, so the finders never see half a list.
		synchronized (items) {
			items.clear();
			items.addAll(list);
		}

		// Groups go to the contact list before any contact; group id 0, the root, is skipped.
		for (Item item : list) {
			if (item.type == 1 && item.groupId != 0)
				contactList.addGroup(idService, item.name);
		}
		for (Item item : list) {
			// The privacy mode stored on the server is taken only when no local change is waiting;
			// otherwise the local value is kept and sent below.
			if (item.type == 4 && !privateStatusChanged) {
				byte[] mode = item.getTlv(0x00CA);
				if (mode != null && mode.length > 0)
					privateStatus = mode[0];
			}
			if (item.type != 0)
				continue;
			Item group = findGroup(item.groupId);
			// A buddy that carries TLV 0x0066 is still waiting for authorization.
			Utils.Authorization auth = item.getTlv(0x0066) != null ? Utils.Authorization.NEEDAUTH : Utils.Authorization.AUTH;
			// A buddy whose group item is missing is placed in "General".
			Contact contact = new Contact(group != null ? group.name : "General",
					getAlias(item),
					item.name,
					getId(),
					getType(),
					null,
					auth,
					Contact.TypeContact.NORMAL,
					getVisibility(item.name));
			// The contact list returns the contact it keeps, which may have been there before with
			// a different authorization flag; that flag is then corrected to the server's.
			contact = contactList.addContact(contact);
			if (contact.getAuthorizationFlag() != auth)
				contactList.setAuthorization(idService, item.name, auth);
		}

		// Connection progress ends only after the list is in place, and the UI is then told to
		// reload it.
		sendNotifyProgressConnect(ACTION_END_CONNECTION, "");
		notify(ACTION_RELOAD_CONTACT_LIST, null);

		// Next come 13,07, any pending privacy change, the stored status and then 01,02. A status
		// set while offline is sent only at this point.
		send(0x13, 0x07, new byte[0]);
		if (privateStatusChanged)
			sendPrivateStatus();
		sendStatus();
		send(0x01, 0x02, new byte[0]);
	}

	private String getAlias(Item buddy) {
		byte[] alias = buddy.getTlv(0x0131);
		// An empty or missing alias falls back to the uin.
		return (alias != null && alias.length > 0) ? fromUtf8(alias, 0, alias.length) : buddy.name;
	}

	private Utils.VisibleStatus getVisibility(String uinContact) {
		// The visible list wins when the uin is on both lists.
		if (findItem(uinContact, 2) != null)
			return Utils.VisibleStatus.CONTACT_IN_VISIBLE_LIST;
		if (findItem(uinContact, 3) != null)
			return Utils.VisibleStatus.CONTACT_IN_INVISIBLE_LIST;
		return Utils.VisibleStatus.CONTACT_NOT_IN_LIST;
	}

	private Item findItem(String itemName, int type) {
		synchronized (items) {
			for (Item item : items)
				if (item.type == type && item.name.equals(itemName))
					return item;
		}
		return null;
	}

	private Item findGroup(int groupId) {
		synchronized (items) {
			for (Item item : items)
				if (item.type == 1 && item.groupId == groupId)
					return item;
		}
		return null;
	}

	/**
	 * A free item id (type 1: a free group id).
	 */
	private int newId(int type) {
		synchronized (items) {
			// Returns the smallest free id from 1: with item ids 1, 2 and 4 in use, it returns 3.
			// Item ids are checked across all item types.
			for (int id = 1; ; id++) {
				boolean used = false;
				for (Item item : items)
					if ((type == 1) ? (item.groupId == id) : (item.itemId == id))
						used = true;
				if (!used)
					return id;
			}
		}
	}

	private static byte[] buddyTlvs(String alias, boolean awaitingAuth) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Util.writeTLV(out, 0x0131, utf8(alias), true);
		// The awaiting-authorization mark is an empty TLV 0x0066, the same mark that loadList and
		// onEditAck test for.
		if (awaitingAuth)
			Util.writeTLV(out, 0x0066, null, true);
		return out.toByteArray();
	}

	/**
	 * Sends an add (0x08), update (0x09) or delete (0x0A) of one item and applies it to items at
	 * once; the ack undoes a refused add.
	 */
	private void sendEdit(int op, Item item) {
		// Edits made while offline are dropped without touching items.
		if (connection == null)
			return;
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Item old = items.get(i);
				// An item with the same type, group id and item id is taken out, so an update
				// swaps the old entry and a delete removes it.
				if (old.type == item.type && old.groupId == item.groupId && old.itemId == item.itemId) {
					items.remove(i);
					break;
				}
			}
			if (op != 0x0A)
				items.add(item);
		}
		long reqId = nextRequestId();
		synchronized (pendingEdits) {
			// Recorded before sending, so the ack, which is read on another thread, always finds
			// it.
			pendingEdits.put(reqId, new Object[]{ op, item });
		}
		try {
			send(0x13, op, reqId, item.toByteArray());
		} catch (XException e) {
			Log.e(e.getMessage());
		}
	}

	private void onEditAck(long reqId, int result) {
		Object[] edit;
		synchronized (pendingEdits) {
			edit = pendingEdits.remove(reqId);
		}
		if (edit == null)
			return;
		int op = (Integer) edit[0];
		Item item = (Item) edit[1];
		if (result == 0) {
			// A successful add of a buddy marked as awaiting authorization tells the UI that
			// authorization is still needed.
			if (op == 0x08 && item.type == 0 && item.getTlv(0x0066) != null)
				notifyUin(ACTION_CONTACT_NEED_AUTH, item.name);
			return;
		}
		Log.d("ICQ: list edit " + op + " of " + item.name + " refused - " + result);
		if (op == 0x08) {
			synchronized (items) {
				// The exact Item object sent is removed, since sendEdit stored that same object.
				items.remove(item);
			}
			// The contact wants authorization: it goes in marked as awaiting it.
			if (result == 0x000E && item.type == 0)
				sendEdit(0x08, new Item(item.name, item.groupId, item.itemId, 0, buddyTlvs(getAlias(item), true)));
		}
	}

	/*
	 * Presence
	 */
	private void onUserOnline(byte[] b, int pos) throws XException {
		String from = new String(b, pos + 1, b[pos] & 0xFF, StandardCharsets.ISO_8859_1);
		// Skips the uin and a 2-byte warning level before the TLV count.
		pos += 1 + (b[pos] & 0xFF) + 2;
		int count = Util.getWord(b, pos);
		pos += 2;
		int st = 0;
		byte[] caps = null;
		String title = null;
		String hash = null;
		for (int i = 0; i < count && pos + 4 <= b.length; i++) {
			int t = Util.getWord(b, pos), l = Util.getWord(b, pos + 2);
			byte[] v = Arrays.copyOfRange(b, pos + 4, pos + 4 + l);
			pos += 4 + l;
			// The status word is the low half of TLV 6's dword.
			if (t == 0x0006 && l >= 4)
				st = Util.getWord(v, 2);
			else if (t == 0x000D)
				caps = v;
			else if (t == 0x001D) {
				for (int p = 0; p + 4 <= v.length; ) {
					// Entries of TLV 0x1D have a type word, a flags byte and a length byte. Type 1
					// holds the avatar hash, and type 2 holds the status text behind its own
					// length word.
					int type = Util.getWord(v, p), len = v[p + 3] & 0xFF;
					if (type == 0x0001 && len > 0)
						hash = toHex(Arrays.copyOfRange(v, p + 4, p + 4 + len));
					else if (type == 0x0002 && len >= 2) {
						String text = fromUtf8(v, p + 6, Util.getWord(v, p + 4));
						if (text.length() > 0)
							title = text;
					}
					p += 4 + len;
				}
			}
		}
		HashMap data = new HashMap();
		data.put("uin", from);
		data.put("status", statusFromIcq(st));
		data.put("xstatus", xStatusFromCaps(caps));
		data.put("title", title);
		notify(ACTION_USER_STATUS, data);

		if (hash != null) {
			avatarHashes.put(from, hash);
			// A hash equal to the stored avatar id means the avatar is current. Otherwise the
			// avatar is fetched, and onAvatar stores the hash as the new id.
			if (!hash.equals(contactList.getIdAvatar(from)))
				requestAvatar(from, hash);
		}
	}

	private void sendStatus() throws XException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		Util.writeDWord(value, statusToIcq(status), true);
		Util.writeTLV(out, 0x0006, value.toByteArray(), true);
		byte[] text = utf8(textStatus);
		value.reset();
		// Uses the same entry format that onUserOnline reads: type 2, flags 4, a length of text +
		// 4, then a text length word, the text and a zero word. A 2-byte text gives a length byte
		// of 6.
		Util.writeWord(value, 0x0002, true);
		Util.writeByte(value, 0x04);
		Util.writeByte(value, text.length + 4);
		Util.writeWord(value, text.length, true);
		Util.writeByteArray(value, text);
		Util.writeWord(value, 0, true);
		Util.writeTLV(out, 0x001D, value.toByteArray(), true);
		send(0x01, 0x1E, out.toByteArray());

		value.reset();
		// The capability list always holds the server-relay capability, plus the x-status
		// capability when one is set.
		Util.writeByteArray(value, MessagePacket.CAP_AIM_SERVERRELAY);
		byte[] cap = xStatusCap(advStatus);
		if (cap != null)
			Util.writeByteArray(value, cap);
		send(0x02, 0x04, tlv(0x0005, value.toByteArray()));
	}

	private void sendPrivateStatus() {
		Item settings = null;
		synchronized (items) {
			// The last settings item found is the one updated; if there is none, a new one is
			// added under a free item id.
			for (Item item : items)
				if (item.type == 4)
					settings = item;
		}
		Item item = new Item("", 0, settings != null ? settings.itemId : newId(4), 4, tlv(0x00CA, new byte[]{ (byte) privateStatus }));
		sendEdit(settings != null ? 0x09 : 0x08, item);
		// Cleared right after the edit is sent; an ack that refuses it does not set the flag
		// again.
		privateStatusChanged = false;
	}

	/*
	 * Messages
	 */
	private void onIncomingMessage(byte[] b, int pos) throws XException {
		// Skips the 8-byte cookie and reads the channel word, then the sender uin and warning
		// level. It then steps over the user-info TLVs by their lengths to reach the message TLVs.
		int channel = Util.getWord(b, pos + 8);
		pos += 10;
		String from = new String(b, pos + 1, b[pos] & 0xFF, StandardCharsets.ISO_8859_1);
		pos += 1 + (b[pos] & 0xFF) + 2;
		int count = Util.getWord(b, pos);
		pos += 2;
		for (int i = 0; i < count; i++)
			pos += 4 + Util.getWord(b, pos + 2);
		byte[] frags = findTlv(b, pos, b.length, 0x0002);
		// Only channel 1 messages that carry TLV 2 are read; other channels are dropped.
		if (channel != 1 || frags == null)
			return;
		String text = null;
		for (int p = 0; p + 4 <= frags.length; ) {
			// Fragments have an id byte, a version byte and a length word. In the text fragment
			// (id 1), a charset word and a subset word precede the text, hence the offset 8 and
			// the length len - 4.
			int id = frags[p] & 0xFF, len = Util.getWord(frags, p + 2);
			if (id == 0x01 && len >= 4) {
				int charset = Util.getWord(frags, p + 4);
				try {
					// Charset 2 is read as UTF-16BE, 3 as windows-1251, and anything else as
					// ISO-8859-1; when several text fragments come, the last one wins.
					text = new String(frags, p + 8, len - 4, charset == 0x0002 ? "UTF-16BE" : (charset == 0x0003 ? "windows-1251" : "ISO-8859-1"));
				} catch (UnsupportedEncodingException e) {
					text = new String(frags, p + 8, len - 4);
				}
			}
			p += 4 + len;
		}
		if (text == null)
			return;
		// CRLF line ends become LF, and the status stored with the message is always online.
		Message msg = new Message(idService, from, text.replace("\r\n", "\n"),
				Utils.getTime(), Utils.STATUS_ONLINE,
				Utils.StatusMessage.NOT_READED, Utils.DirectionMessage.INCOME);
		HashMap hash = new HashMap();
		hash.put("message", msg);
		notify(ACTION_INCOMING_MESSAGE, hash);
	}

	/**
	 * clientMsgId is the client's message id and contactStatus the contact's status code;
	 * MessagePacket sends plain bytes to an offline contact (100) and UCS-2 otherwise.
	 */
	public void sendMessage(int clientMsgId, String uinTo, String text, int contactStatus) {
		synchronized (sendedMessage) {
			// Registered before sending, so an ack that arrives before send returns still finds
			// the uin.
			sendedMessage.put(clientMsgId, uinTo);
		}
		try {
			send(0x04, 0x06, new MessagePacket(clientMsgId, uinTo, text, contactStatus).toByteArray());
		} catch (XException e) {
			Log.e(e.getMessage());
		}
	}

	/*
	 * Info (ICQ meta requests, little-endian inside TLV 1)
	 */
	public void requestContactInfo(String uinContact) {
		try {
			int seq;
			synchronized (infoRequests) {
				// Sequences wrap in 16 bits: after 65535 the next request uses 0.
				seq = ++metaSeq & 0xFFFF;
				ContactInfo info = new ContactInfo();
				info.uin = uinContact;
				infoRequests.put(seq, new Object[]{ uinContact, info });
			}
			ByteArrayOutputStream meta = new ByteArrayOutputStream();
			// The meta data is little-endian: own uin, command 0x07D0, the sequence, request
			// 0x04B2 and the target uin, all preceded by its own length word. A non-numeric uin
			// ends up in the NumberFormatException branch.
			Util.writeDWord(meta, Long.parseLong(uin), false);
			Util.writeWord(meta, 0x07D0, false);
			Util.writeWord(meta, seq, false);
			Util.writeWord(meta, 0x04B2, false);
			Util.writeDWord(meta, Long.parseLong(uinContact), false);
			ByteArrayOutputStream chunk = new ByteArrayOutputStream();
			Util.writeWord(chunk, meta.size(), false);
			Util.writeByteArray(chunk, meta.toByteArray());
			send(0x15, 0x02, tlv(0x0001, chunk.toByteArray()));
		} catch (XException e) {
			Log.e(e.getMessage());
		} catch (NumberFormatException e) {
			Log.e("ICQ: not a uin - " + uinContact);
		}
	}

	private static String readLnts(byte[] b, int[] p) {
		// A little-endian length that counts a trailing zero byte: length 4 reads three characters
		// and moves the position by 6, while length 0 reads nothing and moves it by 2.
		int len = Util.getWordLE(b, p[0]);
		String s = fromUtf8(b, p[0] + 2, Math.max(0, len - 1));
		p[0] += 2 + len;
		return s;
	}

	private void onMetaReply(int flags, byte[] b, int pos) {
		byte[] chunk = findTlv(b, pos, b.length, 0x0001);
		if (chunk == null || chunk.length < 13)
			return;
		// The chunk layout matches what was sent: length word, uin dword, command word, then the
		// sequence at 8, the reply subtype at 10 and a result byte at 12, with data from 13.
		int seq = Util.getWordLE(chunk, 8);
		int subtype = Util.getWordLE(chunk, 10);
		Object[] request;
		synchronized (infoRequests) {
			request = infoRequests.get(seq);
			// Flag bit 1 means more replies follow for this sequence, so the entry is kept until
			// the last reply.
			if (request != null && (flags & 0x0001) == 0)
				infoRequests.remove(seq);
		}
		if (request == null)
			return;
		ContactInfo info = (ContactInfo) request[1];
		int[] p = { 13 };
		// Only a result byte of 0x0A fills fields; other replies leave the info as it is, and the
		// last reply is still reported.
		if (chunk[12] == 0x0A) {
			switch (subtype) {
				case 0x00C8:
					info.nickName = readLnts(chunk, p);
					info.firstName = readLnts(chunk, p);
					info.lastName = readLnts(chunk, p);
					info.email = readLnts(chunk, p);
					info.homeCity = readLnts(chunk, p);
					info.homeState = readLnts(chunk, p);
					info.homePhone = readLnts(chunk, p);
					info.homeFax = readLnts(chunk, p);
					info.homeAddress = readLnts(chunk, p);
					info.cellPhone = readLnts(chunk, p);
					info.zipCode = readLnts(chunk, p);
					// The country is kept as its numeric code in text form.
					info.homeCountry = String.valueOf(Util.getWordLE(chunk, p[0]));
					break;
				case 0x00DC:
					info.age = Util.getWordLE(chunk, p[0]);
					info.gender = chunk[p[0] + 2];
					p[0] += 3;
					info.homePage = readLnts(chunk, p);
					info.birthYear = Util.getWordLE(chunk, p[0]);
					info.birthMonth = chunk[p[0] + 2];
					info.birthDay = chunk[p[0] + 3];
					// Birth is written as day.month.year only when a year is known.
					if (info.birthYear > 0)
						info.birth = info.birthDay + "." + info.birthMonth + "." + info.birthYear;
					break;
				case 0x00D2:
					info.workCity = readLnts(chunk, p);
					info.workState = readLnts(chunk, p);
					info.workPhone = readLnts(chunk, p);
					info.workFax = readLnts(chunk, p);
					info.workAddress = readLnts(chunk, p);
					info.workZip = readLnts(chunk, p);
					// Two bytes after the work zip are skipped before the company.
					p[0] += 2;
					info.workCompany = readLnts(chunk, p);
					info.workDepartment = readLnts(chunk, p);
					info.workPosition = readLnts(chunk, p);
					break;
				case 0x00E6:
					info.about = readLnts(chunk, p);
					break;
			}
		}
		// Earlier replies only fill the info. The last one reports it, as own info when the uin is
		// this account's.
		if ((flags & 0x0001) != 0)
			return;

		String uinContact = (String) request[0];
		HashMap hash = new HashMap();
		hash.put("uin", info.uin);
		hash.put("contactInfo", info);
		if (uinContact.equals(uin)) {
			userInfo = info;
			notify(ACTION_MY_USER_INFO, hash);
		} else {
			notify(ACTION_CONTACT_INFO, hash);
		}
	}

	/*
	 * Avatars, over a second connection to the address the server names for family 0x10
	 */
	public void requestAvatar(String uinFrom, String hash) {
		// A missing hash falls back to the last one seen for the uin; if none is known, nothing is
		// requested.
		if (hash == null || hash.length() == 0)
			hash = avatarHashes.get(uinFrom);
		if (hash == null)
			return;
		avatarQueue.add(new String[]{ uinFrom, hash });
		Connection a = avatarConnection;
		// With the avatar connection up, the request goes out at once. Otherwise the avatar
		// service is asked for once, and the queue waits for the connection.
		if (a != null) {
			flushAvatarQueue(a);
		} else {
			synchronized (this) {
				if (avatarRequested)
					return;
				avatarRequested = true;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Family 0x0010 is the service asked for; the server answers with a 01,05 redirect,
			// which openAvatarConnection handles.
			Util.writeWord(out, 0x0010, true);
			try {
				send(0x01, 0x04, out.toByteArray());
			} catch (XException e) {
				// Reset so that a later request can try again.
				avatarRequested = false;
				Log.e(e.getMessage());
			}
		}
	}

	private void flushAvatarQueue(Connection a) {
		while (!avatarQueue.isEmpty()) {
			// Each request carries the uin, then byte 1, word 1, byte 1, and the hash with its
			// length byte.
			String[] request = avatarQueue.remove(0);
			byte[] hash = fromHex(request[1]);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Util.writeByteArray(out, uinBytes(request[0]));
			Util.writeByte(out, 1);
			Util.writeWord(out, 1, true);
			Util.writeByte(out, 1);
			Util.writeByte(out, hash.length);
			Util.writeByteArray(out, hash);
			try {
				a.sendSnac(0x10, 0x06, nextRequestId(), out.toByteArray());
			} catch (XException e) {
				Log.e(e.getMessage());
			}
		}
	}

	private void openAvatarConnection(byte[] b, int pos) {
		final byte[] address = findTlv(b, pos, b.length, 0x0005);
		final byte[] cookie = findTlv(b, pos, b.length, 0x0006);
		// A redirect that lacks the address or the cookie clears the flag, so a later request can
		// ask again.
		if (address == null || cookie == null) {
			avatarRequested = false;
			return;
		}
		// Connecting and the handshake block, so they run on their own thread instead of the main
		// reader.
		new Thread() {
			public void run() {
				final Connection a = new Connection(Connection.TypeConnection.ICQ_AVATAR);
				try {
					String host = new String(address, StandardCharsets.ISO_8859_1);
					int port = Settings.ICQ_PORT;
					if (host.indexOf(':') > 0) {
						port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
						host = host.substring(0, host.indexOf(':'));
					}
					a.connect(host, port);
					a.readFlap();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					Util.writeDWord(out, 1, true);
					Util.writeTLV(out, 0x0006, cookie, true);
					a.sendFlap(0x01, out.toByteArray());
					a.startReading(new Connection.FlapListener() {
						public void onFlap(int channel, byte[] data) {
							if (channel != 0x02 || data.length < 10)
								return;
							int family = Util.getWord(data, 0), subtype = Util.getWord(data, 2);
							// This is the avatar server's ready SNAC; only now is the connection
							// published and the queue sent.
							if (family == 0x01 && subtype == 0x03) {
								avatarConnection = a;
								avatarRequested = false;
								flushAvatarQueue(a);
							} else if (family == 0x10 && subtype == 0x07) {
								onAvatar(data, 10);
							}
						}

						public void onError(XException e) {
							Log.e(e.getMessage());
							// Cleared only when it is still this connection, so a newer connection
							// is not dropped.
							if (avatarConnection == a)
								avatarConnection = null;
							avatarRequested = false;
						}
					});
				} catch (Exception e) {
					Log.e("ICQ avatar: " + e);
					avatarRequested = false;
					a.disconnect();
				}
			}
		}.start();
	}

	private void onAvatar(byte[] b, int pos) {
		String from = new String(b, pos + 1, b[pos] & 0xFF, StandardCharsets.ISO_8859_1);
		// After the uin, three bytes are skipped, then comes the hash with its length byte, then
		// the image behind a length word. Length 0 means no image, and nothing is stored.
		pos += 1 + (b[pos] & 0xFF) + 3;
		int hashLen = b[pos] & 0xFF;
		String hash = toHex(Arrays.copyOfRange(b, pos + 1, pos + 1 + hashLen));
		pos += 1 + hashLen;
		int len = Util.getWord(b, pos);
		if (len == 0)
			return;
		// The hash is stored as the avatar id, so a later presence with the same hash is not
		// fetched again.
		contactList.addAvatar(hash, from, Arrays.copyOfRange(b, pos + 2, pos + 2 + len));
		notifyUin(ACTION_UPDATE_AVATAR, from);
	}

	/*
	 * Info get
	 */
	public int getId() {
		return idService;
	}

	public int getType() {
		return Utils.ICQ_SERVICE;
	}

	public String getNameProtocol() {
		return "ICQ Service";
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
		// Closes both connections and marks the service offline; the state becomes STATUS, so no
		// error is shown.
		closeConnections();
		state = Utils.MessengerState.STATUS;
		status = Utils.STATUS_OFFLINE;
	}

	public boolean isConnect() {
		Connection c = connection;
		// Connected only while a BOS connection exists and its socket flag is set.
		return c != null && c.isConnected();
	}

	/**
	 * Always stored; sent now when connected, otherwise after the next list load.
	 */
	public void setStatus(int newStatus, int newAdvStatus, String newAdvTxtStatus) {
		status = newStatus;
		advStatus = newAdvStatus;
		textStatus = newAdvTxtStatus;
		if (isConnect()) {
			try {
				sendStatus();
			} catch (XException e) {
				Log.e(e.getMessage());
			}
		}
	}

	/**
	 * 1..5 as Utils' VISIBLE_FOR_ALL .. VISIBLE_FOR_CONTACTLIST, which are OSCAR's privacy
	 * modes; kept in the list's settings item.
	 */
	public void setPrivateStatus(int newPrivateStatus) {
		// Values outside 1..5 are ignored.
		if (newPrivateStatus < 1 || newPrivateStatus > 5)
			return;
		privateStatus = newPrivateStatus;
		privateStatusChanged = true;
		// When offline, the flag stays set and loadList sends the value after the next login.
		if (isConnect())
			sendPrivateStatus();
	}

	public int getStatus() {
		return status;
	}

	public int getPrivateStatus() {
		return privateStatus;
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
		return userInfo;
	}

	public void saveUserInfo(ContactInfo contactInfo) {
	}

	public void setAvatar(Drawable image) {
		avatar = image;
	}

	public Drawable getAvatar() {
		return avatar;
	}

	public void setAge(int newAge) {
		age = newAge;
	}

	public int getAge() {
		return age;
	}

	public void setGender(int newGender) {
		gender = newGender;
	}

	public int getGender() {
		return gender;
	}

	public void setPassword(String newPassword) {
		password = newPassword;
	}

	/*
	 * List edits
	 */
	public void addContact(String uinContact, String nameContact, String group) {
		// An existing buddy with this uin is not added again.
		if (findItem(uinContact, 0) != null)
			return;
		Item g = null;
		synchronized (items) {
			// The root group (id 0) is never chosen, and the last group with the name wins.
			for (Item item : items)
				if (item.type == 1 && item.groupId != 0 && item.name.equals(group))
					g = item;
		}
		if (g == null) {
			// addGroup applies the new group to items at once, so findItem sees it straight away.
			// When offline, nothing is added and the contact is dropped.
			addGroup(group);
			g = findItem(group, 1);
		}
		if (g == null)
			return;
		// Added with the given name as alias and without the awaiting-authorization mark; if the
		// server refuses with 0x000E, onEditAck resends it with the mark.
		sendEdit(0x08, new Item(uinContact, g.groupId, newId(0), 0, buddyTlvs(nameContact, false)));
	}

	public void renameContact(String uinContact, String newName) {
		Item buddy = findItem(uinContact, 0);
		// The awaiting-authorization mark is kept across a rename.
		if (buddy != null)
			sendEdit(0x09, new Item(buddy.name, buddy.groupId, buddy.itemId, 0, buddyTlvs(newName, buddy.getTlv(0x0066) != null)));
	}

	public void deleteContact(String uinContact) {
		Item buddy = findItem(uinContact, 0);
		if (buddy != null)
			sendEdit(0x0A, buddy);
	}

	public void addGroup(String nameGroup) {
		if (findItem(nameGroup, 1) == null && connection != null)
			sendEdit(0x08, new Item(nameGroup, newId(1), 0, 1, new byte[0]));
	}

	public void renameGroup(String oldNameGroup, String newNameGroup) {
		Item group = findItem(oldNameGroup, 1);
		// Keeps the group's id and TLVs, so only the name changes.
		if (group != null)
			sendEdit(0x09, new Item(newNameGroup, group.groupId, 0, 1, group.tlvs));
	}

	/**
	 * The group's contacts go first, then the group.
	 */
	public void deleteGroup(String nameGroup) {
		Item group = findItem(nameGroup, 1);
		if (group == null)
			return;
		Vector<Item> buddies = new Vector<Item>();
		synchronized (items) {
			for (Item item : items)
				if (item.type == 0 && item.groupId == group.groupId)
					buddies.add(item);
		}
		// The contacts are collected first because sendEdit changes items, which would break an
		// iteration over it.
		for (Item buddy : buddies)
			sendEdit(0x0A, buddy);
		sendEdit(0x0A, group);
	}

	/**
	 * 0 takes the contact off both lists, 1 puts it on the invisible list, 2 on the visible list.
	 */
	public void setVisibilityContact(String uinContact, int visibility) {
		Item visible = findItem(uinContact, 2), invisible = findItem(uinContact, 3);
		// An entry on the other list is removed before the contact is added to the chosen one;
		// visibility entries sit in group 0 with a free item id.
		if (visible != null && visibility != Utils.CONTACT_IN_VISIBLE_LIST)
			sendEdit(0x0A, visible);
		if (invisible != null && visibility != Utils.CONTACT_IN_INVISIBLE_LIST)
			sendEdit(0x0A, invisible);
		if (visibility == Utils.CONTACT_IN_INVISIBLE_LIST && invisible == null)
			sendEdit(0x08, new Item(uinContact, 0, newId(3), 3, new byte[0]));
		if (visibility == Utils.CONTACT_IN_VISIBLE_LIST && visible == null)
			sendEdit(0x08, new Item(uinContact, 0, newId(2), 2, new byte[0]));
	}

	/*
	 * Authorization
	 */
	public void requestAuth(String uinContact, String textRequest) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] text = utf8(textRequest);
		// The request text is sent as a length word and UTF-8 bytes, followed by a zero word.
		Util.writeByteArray(out, uinBytes(uinContact));
		Util.writeWord(out, text.length, true);
		Util.writeByteArray(out, text);
		Util.writeWord(out, 0, true);
		try {
			send(0x13, 0x18, out.toByteArray());
		} catch (XException e) {
			Log.e(e.getMessage());
		}
	}

	public void replyAuthorize(String uinRequest, boolean accept) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Util.writeByteArray(out, uinBytes(uinRequest));
		// Accept is byte 1 and refusal byte 0, followed by two zero words.
		Util.writeByte(out, accept ? 1 : 0);
		Util.writeWord(out, 0, true);
		Util.writeWord(out, 0, true);
		try {
			send(0x13, 0x1A, out.toByteArray());
		} catch (XException e) {
			Log.e(e.getMessage());
		}
	}

	/*
	 * Actions
	 */
	public List<Integer> getActionsWithContact(String uinContact) throws XException {
		// The contact is looked up first so that its flags can decide which actions are offered.
		Contact contact = contactList.getContact(idService, uinContact);

		List<Integer> listActions = new ArrayList<Integer>();
		// History is offered even when offline; every other action is offered only while
		// connected.
		listActions.add(ACTION_CONTACT_HISTORY);

		if (isConnect()) {
			// info, visibility, rename, delete, request avatar
			listActions.addAll(Arrays.asList(ACTION_CONTACT_INFO, ACTION_CONTACT_SET_VISIBILITY, ACTION_CONTACT_RENAME, ACTION_CONTACT_DELETE, ACTION_CONTACT_REQUEST_AVATAR));
			if (contact.getAuthorizationFlag() == Utils.Authorization.NEEDAUTH)
				listActions.add(ACTION_CONTACT_REQUEST_AUTHORIZATION);
			if (contact.getType() == Contact.TypeContact.TEMP)
				listActions.add(ACTION_CONTACT_ADD_FROM_TEMPORY);
		}
		return listActions;
	}

	public List<Integer> getActionsWithGroup() {
		List<Integer> listActions = new ArrayList<Integer>();
		if (isConnect())
			listActions = Arrays.asList(ACTION_GROUP_RENAME, ACTION_GROUP_DELETE);
		return listActions;
	}

	public List<Integer> getActionsWithService() {
		List<Integer> listActions = new ArrayList<Integer>();
		if (isConnect())
			listActions = Arrays.asList(ACTION_SERVICE_INFO, ACTION_SERVICE_ADD_CONTACT);
		return listActions;
	}

	public void runAction(int action, String id) {
		runAction(action, id, null);
	}

	/**
	 * Unknown codes are ignored; actions that need extra data do nothing without it.
	 */
	public void runAction(int action, String id, HashMap more_data) {
		// The name comes from the "name" key; the other keys read are "visibility", "hash",
		// "message" and "groupName".
		String nameValue = (more_data != null) ? (String) more_data.get("name") : null;
		switch (action) {
			case ACTION_CONTACT_SET_VISIBILITY: // visibility
				if (more_data != null && more_data.get("visibility") != null)
					setVisibilityContact(id, (Integer) more_data.get("visibility"));
				break;
			case ACTION_CONTACT_RENAME: // rename contact
				if (nameValue != null)
					renameContact(id, nameValue);
				break;
			case ACTION_CONTACT_DELETE: // delete contact
				deleteContact(id);
				break;
			case ACTION_CONTACT_REQUEST_AVATAR: // request avatar
				requestAvatar(id, more_data != null ? (String) more_data.get("hash") : null);
				break;
			case ACTION_CONTACT_REQUEST_AUTHORIZATION: // request authorization
				requestAuth(id, more_data != null && more_data.get("message") != null ? (String) more_data.get("message") : "");
				break;
			case ACTION_CONTACT_INFO: // contact info
				requestContactInfo(id);
				break;
			case ACTION_SERVICE_INFO: // own account info
				requestContactInfo(uin);
				break;
			case ACTION_SERVICE_ADD_CONTACT: // add contact
				// nameValue is non-null only when more_data exists, so the lookup of "groupName"
				// is reached only with a map.
				if (nameValue != null && more_data.get("groupName") != null)
					addContact(id, nameValue, (String) more_data.get("groupName"));
				break;
			case ACTION_GROUP_RENAME: // rename group: id is the group's name
				if (nameValue != null)
					renameGroup(id, nameValue);
				break;
			case ACTION_GROUP_DELETE: // delete group
				deleteGroup(id);
				break;
		}
	}
}
