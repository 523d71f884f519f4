/*
 * Holds one account's session: credentials, the Connection and its packet analyser, the roster and
 * the listener. Each outgoing action builds a PacketData body, wraps it in a Packet with a command
 * number and passes it to sendPacket. sendPacket forwards to the Connection only while the
 * connected flag is set, so connect must succeed before anything else is sent, and login comes
 * after it. Adding a contact or group also updates the local roster at once.
 */
package com.x19.xlive.messenger.services.mrim;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.x19.xlive.Log;
import com.x19.xlive.XException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class MrimConnection {
	private PacketAnalyser analyzer;
	public Connection con;
	/**
	 * Set by connect and cleared by disconnect; sendPacket drops every packet while it is false.
	 */
	private boolean connect = false;

	private String email;
	private String pass;

	/**
	 * Contact flag bits that are combined with OR, as removeContact and removeGroup do with
	 * CONTACT_FLAG_REMOVED.
	 */
	public static final int CONTACT_FLAG_REMOVED = 0x00000001;
	public static final int CONTACT_FLAG_GROUP = 0x00000002;
	public static final int CONTACT_FLAG_SHADOW = 0x00000020;

	private PacketListener packetListener;
	private MrimRoster roster;
	/**
	 * Contacts sent with ADD_CONTACT, by the packet's seq, until the server's answer gives their
	 * id.
	 */
	private final Hashtable<Integer, MrimContact> addedContacts = new Hashtable<Integer, MrimContact>();
	/**
	 * The top bit of a status dword; as an int, 0x80000000 is negative.
	 */
	public static final int STATUS_FLAG_INVISIBLE = 0x80000000;
	private Status status;

	public MrimConnection(String email, String pass) {
		this.email = email;
		this.pass = pass;

		// The analyser is built first because the Connection takes it as an argument.
		analyzer = new PacketAnalyser(this);
		con = new Connection(this, analyzer);

		status = new Status();
	}

	public void setRoster(MrimRoster roster) {
		this.roster = roster;
	}

	public MrimRoster getRoster() {
		return roster;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	/**
	 * If con.connect throws XException, the flag stays false. The flag is set before the hello
	 * packet (command 0x1001) is sent, because sendPacket drops packets while it is false.
	 */
	public void connect() throws XException {
		con.connect();
		connect = true;
		sendPacket(new Packet(0x1001));
	}

	public boolean isConnect() {
		return connect;
	}

	/**
	 * The flag is cleared even when closing fails, so later sends are dropped.
	 */
	public void disconnect() {
		try {
			con.disconnect();
		} catch (XException e) {
			Log.e(e.toString());
		}
		connect = false;
	}

	/**
	 * Sends a login packet built from the current email and password, so setEmail and setPass must
	 * be called before this to take effect.
	 */
	public void login() {
		MRIM_CS_LOGIN2 loginPacket = new MRIM_CS_LOGIN2();
		loginPacket.setEmail(email);
		loginPacket.setPass(pass);
		sendPacket(loginPacket.push());
	}

	/**
	 * The body is a flags dword, the recipient id, the text in UCS-2 and then an empty string; the
	 * caller supplies the seq.
	 */
	public void sendMessage(int seq, String email, String msg) {
		PacketData data = new PacketData();
		data.putDWord(0x00100000);
		data.putString(email);
		data.putUcs2String(msg);
		data.putString("");

		Packet packet = new Packet(0x1008, data);
		packet.setSeq(seq);
		sendPacket(packet);
	}

	/**
	 * While not connected, packets are dropped without error rather than queued.
	 */
	public void sendPacket(Packet p) {
		if (connect) {
			con.sendPacket(p);
		}
	}

	/**
	 * Sent and logged only while connected.
	 */
	public void sendPingPacket() {
		if (isConnect()) {
			Packet pingPacket = new Packet(0x1006);
			sendPacket(pingPacket);
			Log.d("Send Ping Packet");
		}
	}

	public void addPacketListener(PacketListener listener) {
		packetListener = listener;
	}

	public PacketListener getPacketListener() {
		return packetListener;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Sends command 0x1022 with the status dword, the x-status as a plain string, the title and
	 * description in UCS-2, and a fixed dword of 54. The Status object returned by getStatus is
	 * not changed.
	 */
	public void setStatus(MrimStatus status) {
		PacketData data = new PacketData();
		data.putDWord(status.getStatus());
		data.putString(status.getXStatus());
		data.putUcs2String(status.getTitle());
		data.putUcs2String(status.getDesc());
		data.putDWord(6 * 9);

		Packet packet = new Packet(0x1022, data);
		sendPacket(packet);
	}

	public void Authorize(String email) {
		sendPacket(new MRIM_CS_AUTHORIZE().push(email));
	}

	/**
	 * Sends command 0x1019 with the contact fields and two empty strings. The contact is recorded
	 * under the packet's seq before sending, so takeAddedContact can find it when the answer
	 * arrives. The roster gets the contact at once, before the server answers; if setRoster was
	 * never called, this throws NullPointerException.
	 */
	void addContact(MrimContact contact) {
		PacketData out = new PacketData();

		out.putContact(contact.getFlags(), contact.getGroupId(), contact.getUserId(), contact.getName(),
				contact.getPhones());
		out.putString("");
		out.putString("");

		Packet packet = new Packet(0x1019, out);
		addedContacts.put(packet.getSeq(), contact);
		sendPacket(packet);

		roster.addContact(contact);
	}

	/**
	 * Removes and returns the pending contact for seq, so each one can be taken only once; returns
	 * null when no contact is pending under that seq.
	 */
	MrimContact takeAddedContact(int seq) {
		return addedContacts.remove(seq);
	}

	/**
	 * Sends command 0x101B for the contact id, with the removed bit ORed into its flags and group
	 * 0. The local roster still holds the contact afterwards.
	 */
	void removeContact(MrimContact contact) {
		PacketData out = new PacketData();
		out.putDWord(contact.getContactId());
		out.putContact(contact.getFlags() | CONTACT_FLAG_REMOVED, 0, contact.getUserId(), contact.getName(),
				contact.getPhones());

		Packet packet = new Packet(0x101B, out);
		sendPacket(packet);
	}

	/**
	 * Uses the same command as removeContact but with the contact's own flags and group, so the
	 * packet carries its current fields.
	 */
	void updateContact(MrimContact contact) {
		PacketData out = new PacketData();

		out.putDWord(contact.getContactId());
		out.putContact(contact.getFlags(), contact.getGroupId(), contact.getUserId(), contact.getName(),
				contact.getPhones());

		Packet packet = new Packet(0x101B, out);
		sendPacket(packet);
	}

	/**
	 * Works like addContact but sets the group flag and leaves out the user id and phones. No seq
	 * is recorded, so the answer cannot be matched through takeAddedContact, and the group keeps
	 * the id it was built with.
	 */
	void addGroup(MrimGroup group) {
		PacketData out = new PacketData();

		out.putContact(CONTACT_FLAG_GROUP, 0, "", group.name, "");
		out.putString("");
		out.putString("");

		Packet packet = new Packet(0x1019, out);
		sendPacket(packet);

		roster.addGroup(group);
	}

	/**
	 * Sends command 0x101B for group.id with both the group and removed bits set; the roster keeps
	 * the group.
	 */
	void removeGroup(MrimGroup group) {
		PacketData out = new PacketData();
		out.putDWord(group.id);
		out.putContact(CONTACT_FLAG_GROUP | CONTACT_FLAG_REMOVED, 0, "", group.name, "");

		Packet packet = new Packet(0x101B, out);
		sendPacket(packet);
	}

	/**
	 * Uses the same command with only the group bit set, carrying the group's current name.
	 */
	void renameGroup(MrimGroup group) {
		PacketData out = new PacketData();
		out.putDWord(group.id);
		out.putContact(CONTACT_FLAG_GROUP, 0, "", group.name, "");

		Packet packet = new Packet(0x101B, out);
		sendPacket(packet);
	}

	/**
	 * Splits the id at '@' and sends the two parts as search parameters 0 and 1 with command
	 * 0x1029. For "12345" the split gives one part that parses to 12345, so the parts become
	 * {"12345", "uin.icq"}. An id that splits into anything other than two parts, and is not a
	 * single nonzero number, sends the packet with no parameters.
	 */
	public void requesContactInfo(String uin) {
		PacketData out = new PacketData();

		String[] s = Util.explode(uin, '@');
		// a bare numeric id is looked up as an ICQ number
		if (1 == s.length && 0 != Util.strToIntDef(s[0], 0)) {
			s = new String[] { s[0], "uin.icq" };
		}
		if (2 == s.length) {
			out.putSearchParam(0, s[0]);
			out.putSearchParam(1, s[1]);
		}

		Packet packet = new Packet(0x1029, out);
		sendPacket(packet);
	}

	public byte[] getAvatar(String email) {
		String domain = email.substring(email.indexOf("@") + 1);
		String secondaryDomain = domain.substring(0, domain.lastIndexOf('.'));
		String emailName = email.substring(0, email.indexOf("@"));

		String url = "http://obraz.foto.mail.ru/" + secondaryDomain + "/" + emailName + "/_mrimavatar";

		return downloadFile(url);
	}

	/**
	 * Returns the image at the URL re-encoded as PNG at quality 100. It returns null when the URL
	 * is malformed, the length is unknown, the read fails or the bytes do not decode as an image.
	 * It blocks on network I/O, so it must not run on Android's main thread.
	 */
	public byte[] downloadFile(String fileUrl) {
		byte[] bs = null;

		URL myFileUrl = null;
		try {
			myFileUrl = new URL(fileUrl);

		} catch (MalformedURLException e) {
			return bs;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();

			// getContentLength gives -1 when the server states no length, and such responses are
			// skipped, leaving null.
			if (conn.getContentLength() != -1) {
				InputStream is = conn.getInputStream();
				Bitmap bmImg = BitmapFactory.decodeStream(is);
				is.close();
				if (bmImg != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bmImg.compress(Bitmap.CompressFormat.PNG, 100, baos);
					bs = baos.toByteArray();
				}
			}
		} catch (IOException e) {
			// The error is printed and bs stays null, or keeps the bytes if compression had
			// already finished.
			e.printStackTrace();
		} finally {
			// Runs on every path after the URL parses, so the HTTP connection is closed even after
			// a failure.
			if (conn != null)
				conn.disconnect();
		}

		return bs;
	}

}
