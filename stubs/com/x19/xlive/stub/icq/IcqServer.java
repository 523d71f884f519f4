/*
 * Stand-in for the ICQ (OSCAR) server, for tests and local runs. It speaks the subset of FLAP and
 * SNACs that ICQService sends: login (authorizer and BOS on one port), the server-side list
 * (family 0x13), status and presence (0x01, 0x02, 0x03), messages with acks and offline storage
 * (0x04), authorization relay, info (0x15 meta requests) and avatars (0x10, over its own cookie).
 *
 * Run: java -cp <classes> com.x19.xlive.stub.icq.IcqServer <port> [datafile]
 * Data file lines, fields split by '|':
 *   account|uin|password|nick[|auth]        auth: adding this uin needs authorization
 *   group|owner|name
 *   buddy|owner|group|uin|alias[|needauth]
 *   visible|owner|uin     invisible|owner|uin     privacy|owner|1..5
 *   info|uin|key|value    (keys: nick first last email city state phone fax address cell zip
 *                          age gender homepage birthYear birthMonth birthDay workCity workState
 *                          workPhone workFax workAddress workZip company department position about)
 *   avatar|uin|file
 */
package com.x19.xlive.stub.icq;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public class IcqServer {
	private static final int[] ROAST = {
		0xF3, 0x26, 0x81, 0xC4, 0x39, 0x86, 0xDB, 0x92, 0x71, 0xA3, 0xB9, 0xE6, 0x53, 0x7A, 0x95, 0x7C
	};

	static class Item {
		String name;
		int gid, iid, type;
		byte[] tlvs;

		Item(String name, int gid, int iid, int type, byte[] tlvs) {
			this.name = name;
			this.gid = gid;
			this.iid = iid;
			this.type = type;
			this.tlvs = tlvs;
		}

		boolean same(Item o) {
			return o.gid == gid && o.iid == iid && o.type == type;
		}
	}

	static class Account {
		String uin, password;
		boolean authRequired;
		Vector<Item> items = new Vector<Item>();
		Map<String, String> info = new HashMap<String, String>();
		byte[] avatar;
		int status;
		byte[] caps = new byte[0];
		byte[] bart = new byte[0];
		Session session;
		Vector<Object[]> offline = new Vector<Object[]>();

		Item find(String name, int type) {
			for (Item i : items)
				if (i.type == type && i.name.equals(name))
					return i;
			return null;
		}

		int privacy() {
			for (Item i : items)
				if (i.type == 4) {
					byte[] mode = tlv(i.tlvs, 0, i.tlvs.length, 0x00CA);
					if (mode != null && mode.length > 0)
						return mode[0];
				}
			return 1;
		}

		boolean online() {
			return session != null && session.ready;
		}
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, String> cookies = new HashMap<String, String>();
	private final Map<String, String> avatarCookies = new HashMap<String, String>();
	private final Vector<Session> sessions = new Vector<Session>();
	private final Random random = new Random();
	private ServerSocket server;
	private volatile boolean running;

	public IcqServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		running = true;
		Thread t = new Thread() {
			public void run() {
				while (running) {
					try {
						Session s = new Session(server.accept());
						sessions.add(s);
						new Thread(s).start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Session s : sessions.toArray(new Session[0]))
			s.close();
	}

	/*
	 * Data
	 */
	public synchronized void addAccount(String uin, String password, String nick, boolean authRequired) {
		Account a = new Account();
		a.uin = uin;
		a.password = password;
		a.authRequired = authRequired;
		a.info.put("nick", nick);
		accounts.put(uin, a);
	}

	private static int freeId(Account a, boolean group) {
		for (int id = 1; ; id++) {
			boolean used = false;
			for (Item i : a.items)
				if (group ? (i.type == 1 && i.gid == id) : (i.type != 1 && i.iid == id))
					used = true;
			if (!used)
				return id;
		}
	}

	public synchronized void addGroup(String owner, String name) {
		Account a = accounts.get(owner);
		if (a.find(name, 1) == null)
			a.items.add(new Item(name, freeId(a, true), 0, 1, new byte[0]));
	}

	public synchronized void addBuddy(String owner, String group, String uin, String alias, boolean needAuth) {
		addGroup(owner, group);
		Account a = accounts.get(owner);
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		writeTlv(t, 0x0131, alias.getBytes(StandardCharsets.UTF_8));
		if (needAuth)
			writeTlv(t, 0x0066, new byte[0]);
		a.items.add(new Item(uin, a.find(group, 1).gid, freeId(a, false), 0, t.toByteArray()));
	}

	/** type 2 visible list, 3 invisible list */
	public synchronized void addToList(String owner, String uin, int type) {
		Account a = accounts.get(owner);
		a.items.add(new Item(uin, 0, freeId(a, false), type, new byte[0]));
	}

	public synchronized void setPrivacy(String owner, int mode) {
		Account a = accounts.get(owner);
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		writeTlv(t, 0x00CA, new byte[]{ (byte) mode });
		a.items.add(new Item("", 0, freeId(a, false), 4, t.toByteArray()));
	}

	public synchronized void setInfo(String uin, String key, String value) {
		accounts.get(uin).info.put(key, value);
	}

	public synchronized void setAvatar(String uin, byte[] data) {
		accounts.get(uin).avatar = data;
	}

	/**
	 * The owner's server-side list in words, e.g. "group Friends; buddy 222 Bob in Friends".
	 */
	public synchronized String list(String owner) {
		StringBuilder sb = new StringBuilder();
		Account a = accounts.get(owner);
		for (Item i : a.items) {
			if (sb.length() > 0)
				sb.append("; ");
			if (i.type == 0) {
				byte[] alias = tlv(i.tlvs, 0, i.tlvs.length, 0x0131);
				String group = "";
				for (Item g : a.items)
					if (g.type == 1 && g.gid == i.gid)
						group = g.name;
				sb.append("buddy " + i.name + " " + (alias == null ? "" : new String(alias, StandardCharsets.UTF_8)) + " in " + group
						+ (tlv(i.tlvs, 0, i.tlvs.length, 0x0066) != null ? " needauth" : ""));
			} else if (i.type == 4) {
				sb.append("privacy " + a.privacy());
			} else {
				sb.append(new String[]{ "", "group ", "visible ", "invisible " }[i.type] + i.name);
			}
		}
		return sb.toString();
	}

	public void load(File file) throws IOException {
		BufferedReader r = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				String[] f = line.trim().split("\\|");
				if (f.length < 3 || f[0].startsWith("#"))
					continue;
				if (f[0].equals("account"))
					addAccount(f[1], f[2], f.length > 3 ? f[3] : f[1], f.length > 4 && f[4].equals("auth"));
				else if (f[0].equals("group"))
					addGroup(f[1], f[2]);
				else if (f[0].equals("buddy"))
					addBuddy(f[1], f[2], f[3], f[4], f.length > 5 && f[5].equals("needauth"));
				else if (f[0].equals("visible"))
					addToList(f[1], f[2], 2);
				else if (f[0].equals("invisible"))
					addToList(f[1], f[2], 3);
				else if (f[0].equals("privacy"))
					setPrivacy(f[1], Integer.parseInt(f[2]));
				else if (f[0].equals("info"))
					setInfo(f[1], f[2], f.length > 3 ? f[3] : "");
				else if (f[0].equals("avatar"))
					setAvatar(f[1], Files.readAllBytes(new File(file.getParentFile(), f[2]).toPath()));
			}
		} finally {
			r.close();
		}
	}

	public static void main(String[] args) throws Exception {
		IcqServer s = new IcqServer(Integer.parseInt(args[0]));
		if (args.length > 1)
			s.load(new File(args[1]).getAbsoluteFile());
		s.start();
		System.out.println("ICQ stand-in on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	/*
	 * Wire helpers
	 */
	static int word(byte[] b, int off) {
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	static int wordLE(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
	}

	static void writeWord(ByteArrayOutputStream o, int v) {
		o.write(v >> 8);
		o.write(v);
	}

	static void writeWordLE(ByteArrayOutputStream o, int v) {
		o.write(v);
		o.write(v >> 8);
	}

	static void writeDWord(ByteArrayOutputStream o, long v) {
		writeWord(o, (int) (v >> 16));
		writeWord(o, (int) v);
	}

	static void writeTlv(ByteArrayOutputStream o, int type, byte[] v) {
		writeWord(o, type);
		writeWord(o, v.length);
		o.write(v, 0, v.length);
	}

	static void writeUin(ByteArrayOutputStream o, String uin) {
		o.write(uin.length());
		o.write(uin.getBytes(StandardCharsets.ISO_8859_1), 0, uin.length());
	}

	static String readUin(byte[] b, int off) {
		return new String(b, off + 1, b[off] & 0xFF, StandardCharsets.ISO_8859_1);
	}

	static void writeLnts(ByteArrayOutputStream o, String s) {
		byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		writeWordLE(o, b.length + 1);
		o.write(b, 0, b.length);
		o.write(0);
	}

	static byte[] tlv(byte[] b, int off, int end, int type) {
		while (off + 4 <= end) {
			int t = word(b, off), l = word(b, off + 2);
			if (t == type)
				return Arrays.copyOfRange(b, off + 4, off + 4 + l);
			off += 4 + l;
		}
		return null;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}

	static byte[] md5(byte[] b) {
		try {
			return MessageDigest.getInstance("MD5").digest(b);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String newCookie(Map<String, String> map, String uin) {
		byte[] c = new byte[16];
		random.nextBytes(c);
		map.put(hex(c), uin);
		return hex(c);
	}

	/*
	 * Presence rules
	 */
	private boolean watches(Account w, Account u) {
		Item b = w.find(u.uin, 0);
		return b != null && tlv(b.tlvs, 0, b.tlvs.length, 0x0066) == null;
	}

	private boolean visibleTo(Account u, Account w) {
		if (!u.online())
			return false;
		switch (u.privacy()) {
			case 2: return false;
			case 3: return u.find(w.uin, 2) != null;
			case 4: if (u.find(w.uin, 3) != null) return false; break;
			case 5: if (u.find(w.uin, 0) == null) return false; break;
		}
		if ((u.status & 0x0100) != 0)
			return u.find(w.uin, 2) != null;
		return true;
	}

	/**
	 * User info here carries only the status, capability and icon TLVs. OSCAR also sends other
	 * user-info TLVs, such as the user class and sign-on time.
	 */
	private byte[] userInfo(Account u) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		writeUin(o, u.uin);
		writeWord(o, 0);
		writeWord(o, 3);
		ByteArrayOutputStream v = new ByteArrayOutputStream();
		writeDWord(v, u.status & 0xFFFF);
		writeTlv(o, 0x0006, v.toByteArray());
		writeTlv(o, 0x000D, u.caps);
		v.reset();
		if (u.avatar != null) {
			writeWord(v, 0x0001);
			v.write(0x01);
			v.write(16);
			v.write(md5(u.avatar), 0, 16);
		}
		v.write(u.bart, 0, u.bart.length);
		writeTlv(o, 0x001D, v.toByteArray());
		return o.toByteArray();
	}

	private void sendPresence(Account u, Account w) {
		if (visibleTo(u, w)) {
			w.session.snac(0x03, 0x0B, 0, 0, userInfo(u));
		} else {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			writeUin(o, u.uin);
			writeWord(o, 0);
			writeWord(o, 0);
			w.session.snac(0x03, 0x0C, 0, 0, o.toByteArray());
		}
	}

	/** u's presence to every online user who lists u */
	private synchronized void broadcast(Account u) {
		for (Account w : accounts.values())
			if (w != u && w.online() && watches(w, u))
				sendPresence(u, w);
	}

	/** to an online user, or kept until that user is ready */
	private void deliver(Account to, int family, int subtype, byte[] data) {
		if (to.online())
			to.session.snac(family, subtype, 0, 0, data);
		else
			to.offline.add(new Object[]{ family, subtype, data });
	}

	/*
	 * One client connection
	 */
	class Session implements Runnable {
		Socket socket;
		DataInputStream in;
		OutputStream out;
		int seq = 0;
		Account account;
		boolean avatarOnly;
		volatile boolean ready;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		synchronized void flap(int channel, byte[] data) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			o.write(0x2A);
			o.write(channel);
			writeWord(o, seq = (seq + 1) & 0x7FFF);
			writeWord(o, data.length);
			o.write(data, 0, data.length);
			try {
				out.write(o.toByteArray());
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void snac(int family, int subtype, int flags, long reqId, byte[] data) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			writeWord(o, family);
			writeWord(o, subtype);
			writeWord(o, flags);
			writeDWord(o, reqId);
			o.write(data, 0, data.length);
			flap(0x02, o.toByteArray());
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		public void run() {
			try {
				flap(0x01, new byte[]{ 0, 0, 0, 1 });
				while (true) {
					byte[] head = new byte[6];
					in.readFully(head);
					if (head[0] != 0x2A)
						break;
					byte[] data = new byte[word(head, 4)];
					in.readFully(data);
					int channel = head[1];
					if (channel == 0x01)
						signOn(data);
					else if (channel == 0x04)
						break;
					else if (channel == 0x02 && data.length >= 10 && account != null)
						onSnac(word(data, 0), word(data, 2), (((long) word(data, 6)) << 16) | word(data, 8), data, 10);
				}
			} catch (IOException e) {
			} finally {
				close();
				sessions.remove(this);
				signOff();
			}
		}

		private void signOff() {
			Account a;
			synchronized (IcqServer.this) {
				a = account;
				if (a == null || avatarOnly || a.session != this)
					return;
				a.session = null;
				ready = false;
			}
			broadcast(a);
		}

		private void signOn(byte[] d) throws IOException {
			byte[] uin = tlv(d, 4, d.length, 0x0001);
			byte[] cookie = tlv(d, 4, d.length, 0x0006);
			if (uin != null) { // the authorizer: check the password, hand out a BOS cookie
				String u = new String(uin, StandardCharsets.ISO_8859_1);
				byte[] roasted = tlv(d, 4, d.length, 0x0002);
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				writeTlv(o, 0x0001, uin);
				synchronized (IcqServer.this) {
					Account a = accounts.get(u);
					byte[] pass = roasted == null ? new byte[0] : roasted.clone();
					for (int i = 0; i < pass.length; i++)
						pass[i] ^= ROAST[i % ROAST.length];
					if (a == null || !a.password.equals(new String(pass, StandardCharsets.ISO_8859_1))) {
						ByteArrayOutputStream e = new ByteArrayOutputStream();
						writeWord(e, a == null ? 0x0001 : 0x0005);
						writeTlv(o, 0x0008, e.toByteArray());
					} else {
						writeTlv(o, 0x0005, ("127.0.0.1:" + getPort()).getBytes(StandardCharsets.ISO_8859_1));
						writeTlv(o, 0x0006, hexBytes(newCookie(cookies, u)));
					}
				}
				flap(0x04, o.toByteArray());
				throw new IOException("authorizer done");
			}
			if (cookie == null)
				throw new IOException("no cookie");
			Session old = null;
			synchronized (IcqServer.this) {
				String u = cookies.remove(hex(cookie));
				if (u == null) {
					u = avatarCookies.remove(hex(cookie));
					avatarOnly = true;
				}
				if (u == null)
					throw new IOException("bad cookie");
				account = accounts.get(u);
				if (!avatarOnly) {
					old = account.session;
					account.session = this;
					account.status = 0;
					account.caps = new byte[0];
					account.bart = new byte[0];
				}
			}
			if (old != null) {
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				writeTlv(o, 0x0009, new byte[]{ 0, 1 });
				old.flap(0x04, o.toByteArray());
				old.close();
			}
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			for (int f : avatarOnly ? new int[]{ 0x01, 0x10 } : new int[]{ 0x01, 0x02, 0x03, 0x04, 0x13, 0x15 })
				writeWord(o, f);
			snac(0x01, 0x03, 0, 0, o.toByteArray());
		}

		private void onSnac(int family, int subtype, long reqId, byte[] d, int p) {
			if (avatarOnly) {
				if (family == 0x10 && subtype == 0x06)
					sendAvatar(readUin(d, p));
				return;
			}
			Account me = account;
			// SNACs not named in this switch get no reply and are dropped. That includes the
			// rate-limit request (0x01 0x06) and the family-version request (0x01 0x17), which a
			// real OSCAR server answers with 0x01 0x07 and 0x01 0x18.
			switch ((family << 16) | subtype) {
				case 0x00130004:
				// The if-modified request always gets the whole list in this stub. OSCAR can
				// answer it with 0x13 0x0F when the client's copy is current.
				case 0x00130005:
					sendList(reqId);
					break;
				case 0x0001001E: {
					byte[] st = tlv(d, p, d.length, 0x0006);
					byte[] bart = tlv(d, p, d.length, 0x001D);
					synchronized (IcqServer.this) {
						if (st != null && st.length == 4)
							me.status = word(st, 2);
						if (bart != null)
							me.bart = bart;
					}
					if (ready)
						broadcast(me);
					break;
				}
				case 0x00020004: {
					byte[] caps = tlv(d, p, d.length, 0x0005);
					if (caps != null)
						me.caps = caps;
					if (ready)
						broadcast(me);
					break;
				}
				case 0x00010002:
					clientReady(me);
					break;
				case 0x00010004: { // service request: only avatars (0x10)
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					writeTlv(o, 0x000D, new byte[]{ 0, 0x10 });
					writeTlv(o, 0x0005, ("127.0.0.1:" + getPort()).getBytes(StandardCharsets.ISO_8859_1));
					synchronized (IcqServer.this) {
						writeTlv(o, 0x0006, hexBytes(newCookie(avatarCookies, me.uin)));
					}
					snac(0x01, 0x05, 0, reqId, o.toByteArray());
					break;
				}
				case 0x00130008:
				case 0x00130009:
				case 0x0013000A:
					editList(subtype, reqId, d, p);
					break;
				case 0x00130018: // authorization request: uin, text
				case 0x0013001A: { // authorization reply: uin, flag, reason
					String to = readUin(d, p);
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					writeUin(o, me.uin);
					o.write(d, p + 1 + to.length(), d.length - p - 1 - to.length());
					synchronized (IcqServer.this) {
						Account target = accounts.get(to);
						if (target != null)
							deliver(target, 0x13, subtype + 1, o.toByteArray());
					}
					break;
				}
				case 0x00040006:
					onMessage(me, reqId, d, p);
					break;
				case 0x00150002:
					onMeta(me, reqId, tlv(d, p, d.length, 0x0001));
					break;
			}
		}

		private void sendList(long reqId) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			synchronized (IcqServer.this) {
				o.write(0);
				writeWord(o, account.items.size());
				for (Item i : account.items)
					writeItem(o, i);
			}
			writeDWord(o, System.currentTimeMillis() / 1000);
			snac(0x13, 0x06, 0, reqId, o.toByteArray());
		}

		private void writeItem(ByteArrayOutputStream o, Item i) {
			byte[] n = i.name.getBytes(StandardCharsets.UTF_8);
			writeWord(o, n.length);
			o.write(n, 0, n.length);
			writeWord(o, i.gid);
			writeWord(o, i.iid);
			writeWord(o, i.type);
			writeWord(o, i.tlvs.length);
			o.write(i.tlvs, 0, i.tlvs.length);
		}

		private void clientReady(Account me) {
			Vector<Object[]> stored;
			synchronized (IcqServer.this) {
				ready = true;
				for (Account u : accounts.values())
					if (u != me && watches(me, u) && visibleTo(u, me))
						sendPresence(u, me);
				stored = new Vector<Object[]>(me.offline);
				me.offline.clear();
			}
			// Stored messages are pushed as plain 0x04 0x07 SNACs as soon as the client is ready.
			// An ICQ server keeps them until the client asks for them with an offline-message meta
			// request (0x003C) over family 0x15.
			for (Object[] s : stored)
				snac((Integer) s[0], (Integer) s[1], 0, 0, (byte[]) s[2]);
			broadcast(me);
		}

		private void editList(int op, long reqId, byte[] d, int p) {
			ByteArrayOutputStream ack = new ByteArrayOutputStream();
			Vector<String> buddies = new Vector<String>();
			synchronized (IcqServer.this) {
				Account me = account;
				while (p + 10 <= d.length) {
					int nl = word(d, p);
					String name = new String(d, p + 2, nl, StandardCharsets.UTF_8);
					p += 2 + nl;
					int tl = word(d, p + 6);
					Item item = new Item(name, word(d, p), word(d, p + 2), word(d, p + 4), Arrays.copyOfRange(d, p + 8, p + 8 + tl));
					p += 8 + tl;
					Item old = null;
					for (Item i : me.items)
						if (i.same(item))
							old = i;
					int result = 0;
					if (op == 0x08) {
						Account target = accounts.get(name);
						if (old != null)
							result = 0x0003;
						else if (item.type == 0 && target != null && target != me && target.authRequired
								&& tlv(item.tlvs, 0, item.tlvs.length, 0x0066) == null)
							result = 0x000E;
						else
							me.items.add(item);
					} else if (old == null) {
						result = 0x0002;
					} else {
						me.items.remove(old);
						if (op == 0x09)
							me.items.add(item);
					}
					if (result == 0 && item.type == 0 && op != 0x0A)
						buddies.add(name);
					writeWord(ack, result);
				}
			}
			snac(0x13, 0x0E, 0, reqId, ack.toByteArray());
			synchronized (IcqServer.this) {
				for (String b : buddies) {
					Account u = accounts.get(b);
					if (u != null && watches(account, u))
						sendPresence(u, account);
				}
			}
			broadcast(account);
		}

		private void onMessage(Account me, long reqId, byte[] d, int p) {
			int channel = word(d, p + 8);
			String to = readUin(d, p + 10);
			int t = p + 11 + to.length();
			byte[] body = tlv(d, t, d.length, channel == 1 ? 0x0002 : 0x0005);
			boolean store = tlv(d, t, d.length, 0x0006) != null;
			boolean ack = tlv(d, t, d.length, 0x0003) != null;
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			o.write(d, p, 10);
			writeUin(o, me.uin);
			// Warning level and TLV count go out as zero, so the receiver gets no sender TLVs
			// ahead of the body. OSCAR puts the sender's user-info TLVs here.
			writeWord(o, 0);
			writeWord(o, 0);
			writeTlv(o, channel == 1 ? 0x0002 : 0x0005, body == null ? new byte[0] : body);
			boolean accepted;
			synchronized (IcqServer.this) {
				Account target = accounts.get(to);
				accepted = target != null && (target.online() || store);
				if (accepted)
					deliver(target, 0x04, 0x07, o.toByteArray());
			}
			if (!accepted) {
				ByteArrayOutputStream e = new ByteArrayOutputStream();
				writeWord(e, 0x0004);
				snac(0x04, 0x01, 0, reqId, e.toByteArray());
			} else if (ack) {
				ByteArrayOutputStream a = new ByteArrayOutputStream();
				a.write(d, p, 10);
				writeUin(a, to);
				snac(0x04, 0x0C, 0, reqId, a.toByteArray());
			}
		}

		private void onMeta(Account me, long reqId, byte[] c) {
			if (c == null || c.length < 16 || wordLE(c, 6) != 0x07D0)
				return;
			int seq = wordLE(c, 8);
			String target = String.valueOf((c[12] & 0xFFL) | ((c[13] & 0xFFL) << 8) | ((c[14] & 0xFFL) << 16) | ((c[15] & 0xFFL) << 24));
			Map<String, String> i;
			synchronized (IcqServer.this) {
				Account a = accounts.get(target);
				i = a == null ? new HashMap<String, String>() : new HashMap<String, String>(a.info);
			}
			// Every 0x07D0 meta request gets these same four replies, whatever request subtype it
			// carries. ICQ answers each kind of meta request with its own set of reply kinds.
			int[] kinds = { 0x00C8, 0x00DC, 0x00D2, 0x00E6 };
			for (int k = 0; k < kinds.length; k++) {
				ByteArrayOutputStream m = new ByteArrayOutputStream();
				m.write(c, 2, 4);
				writeWordLE(m, 0x07DA);
				writeWordLE(m, seq);
				writeWordLE(m, kinds[k]);
				m.write(0x0A);
				switch (kinds[k]) {
					case 0x00C8:
						for (String key : new String[]{ "nick", "first", "last", "email", "city", "state", "phone", "fax", "address", "cell", "zip" })
							writeLnts(m, i.get(key));
						writeWordLE(m, 0);
						break;
					case 0x00DC:
						writeWordLE(m, num(i, "age"));
						m.write(num(i, "gender"));
						writeLnts(m, i.get("homepage"));
						writeWordLE(m, num(i, "birthYear"));
						m.write(num(i, "birthMonth"));
						m.write(num(i, "birthDay"));
						break;
					case 0x00D2:
						for (String key : new String[]{ "workCity", "workState", "workPhone", "workFax", "workAddress", "workZip" })
							writeLnts(m, i.get(key));
						writeWordLE(m, 0);
						for (String key : new String[]{ "company", "department", "position" })
							writeLnts(m, i.get(key));
						break;
					case 0x00E6:
						writeLnts(m, i.get("about"));
						break;
				}
				ByteArrayOutputStream chunk = new ByteArrayOutputStream();
				writeWordLE(chunk, m.size());
				byte[] mb = m.toByteArray();
				chunk.write(mb, 0, mb.length);
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				writeTlv(o, 0x0001, chunk.toByteArray());
				snac(0x15, 0x03, k < kinds.length - 1 ? 0x0001 : 0, reqId, o.toByteArray());
			}
		}

		private void sendAvatar(String uin) {
			byte[] data;
			synchronized (IcqServer.this) {
				Account a = accounts.get(uin);
				data = (a == null || a.avatar == null) ? new byte[0] : a.avatar;
			}
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			writeUin(o, uin);
			writeWord(o, 1);
			o.write(1);
			o.write(16);
			o.write(md5(data), 0, 16);
			writeWord(o, data.length);
			o.write(data, 0, data.length);
			snac(0x10, 0x07, 0, 0, o.toByteArray());
		}
	}

	static int num(Map<String, String> i, String key) {
		try {
			return Integer.parseInt(i.get(key));
		} catch (Exception e) {
			return 0;
		}
	}

	static byte[] hexBytes(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
