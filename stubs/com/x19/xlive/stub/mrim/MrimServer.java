package com.x19.xlive.stub.mrim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Mail.Ru Agent (MRIM) server and for the web server that serves its users'
 * avatars (http://obraz.foto.mail.ru/<domain without tld>/<name>/_mrimavatar). Written from what
 * the client sends. Accounts with passwords, groups, contacts, info fields and avatars come from a
 * data file or from calls; login checks the password; the contact list goes out on login; status
 * changes go to those who list the user (invisible shows as offline); messages are relayed, and
 * the sender gets MESSAGE_STATUS (echoing its seq) when the receiver acknowledges, or at once when
 * the message is kept for an offline user; groups and contacts are added, renamed and removed;
 * searches are answered from account data; authorization requests (on add) and grants are
 * relayed; a client silent for two ping periods is dropped.
 *
 * Command line: MrimServer <port> <data file> [http port]. Both servers bind to 127.0.0.1.
 * Data file lines, tab-separated, UTF-8 ('#' starts a comment):
 *   account  email  password
 *   info     email  field  value      (Nickname, FirstName, LastName, Sex, Birthday, Location, Phone)
 *   group    email  name
 *   contact  email  contact-email  group-name  nick
 *   avatar   email  image file (relative to the data file)
 */
public class MrimServer {
	static final int MAGIC = 0xDEADBEEF, PROTO = 0x00010016;
	static final int HELLO = 0x1001, HELLO_ACK = 0x1002, LOGIN_ACK = 0x1004, LOGIN_REJ = 0x1005,
			MESSAGE = 0x1008, MESSAGE_ACK = 0x1009, USER_STATUS = 0x100F, MESSAGE_RECV = 0x1011,
			MESSAGE_STATUS = 0x1012, LOGOUT = 0x1013, ADD_CONTACT = 0x1019, ADD_CONTACT_ACK = 0x101A,
			MODIFY_CONTACT = 0x101B, MODIFY_CONTACT_ACK = 0x101C, AUTHORIZE = 0x1020, AUTHORIZE_ACK = 0x1021,
			CHANGE_STATUS = 0x1022, ANKETA_INFO = 0x1028, WP_REQUEST = 0x1029, CONTACT_LIST2 = 0x1037,
			LOGIN2 = 0x1038;
	static final int FLAG_REMOVED = 1, FLAG_GROUP = 2, MSG_OFFLINE = 1, MSG_NORECV = 4, MSG_AUTHORIZE = 8,
			MSG_NOTIFY = 0x400, MSG_CP1251 = 0x00200000, STATUS_INVISIBLE_FLAG = 0x80000000;
	static final Charset CP1251 = Charset.forName("windows-1251"), UCS2 = Charset.forName("UTF-16LE");
	static final String[] ANKETA_FIELDS = { "Username", "Domain", "Nickname", "FirstName", "LastName", "Sex",
			"Birthday", "Location", "Phone" };

	/** A group or a contact of an account's list; its id is its position (contacts from 20). */
	public static class Entry {
		public String email;
		public String name;
		public int group;
		public boolean removed;
	}

	public static class Account {
		public final String email, password;
		public final Map<String, String> info = new HashMap<String, String>();
		public final List<Entry> groups = new ArrayList<Entry>(), contacts = new ArrayList<Entry>();
		public byte[] avatar;
		public int status;
		public String xstatus = "", title = "", desc = "";
		final List<Object[]> offline = new ArrayList<Object[]>();
		Session session;

		Account(String email, String password) {
			this.email = email;
			this.password = password;
		}

		public Entry contact(String email) {
			for (Entry e : contacts) {
				if (!e.removed && e.email.equalsIgnoreCase(email)) {
					return e;
				}
			}
			return null;
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final List<Session> sessions = new ArrayList<Session>();
	private final Map<Integer, Object[]> pending = new HashMap<Integer, Object[]>();
	private int nextMsgId = 1;
	private ServerSocket serverSocket;
	private HttpServer http;
	public int pingPeriod = 30;

	public synchronized Account addAccount(String email, String password) {
		Account a = new Account(email, password);
		accounts.put(email.toLowerCase(), a);
		return a;
	}

	public synchronized Account account(String email) {
		return accounts.get(email.toLowerCase());
	}

	public synchronized void addGroup(String email, String name) {
		Entry g = new Entry();
		g.name = name;
		account(email).groups.add(g);
	}

	public synchronized void addContact(String owner, String email, String groupName, String nick) {
		Account a = account(owner);
		Entry e = new Entry();
		e.email = email;
		e.name = nick;
		for (int i = 0; i < a.groups.size(); i++) {
			if (a.groups.get(i).name.equals(groupName)) {
				e.group = i;
			}
		}
		a.contacts.add(e);
	}

	public synchronized void load(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), Charset.forName("UTF-8"))) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 3) {
				continue;
			}
			if (f[0].equals("account")) {
				addAccount(f[1], f[2]);
			} else if (f[0].equals("info") && f.length > 3) {
				account(f[1]).info.put(f[2], f[3]);
			} else if (f[0].equals("group")) {
				addGroup(f[1], f[2]);
			} else if (f[0].equals("contact") && f.length > 4) {
				addContact(f[1], f[2], f[3], f[4]);
			} else if (f[0].equals("avatar")) {
				account(f[1]).avatar = Files.readAllBytes(new File(file.getParentFile(), f[2]).toPath());
			}
		}
	}

	/** Starts both servers on 127.0.0.1 (0 picks a free port); returns the MRIM port. */
	public int start(int port, int httpPort) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		serverSocket = new ServerSocket(port, 50, local);
		http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] b = avatarAt(ex.getRequestURI().getPath());
				ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
				if (b != null) {
					ex.getResponseBody().write(b);
				}
				ex.close();
			}
		});
		http.start();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Session s = new Session(serverSocket.accept());
						synchronized (MrimServer.this) {
							sessions.add(s);
						}
						s.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "MRIM stand-in");
		t.setDaemon(true);
		t.start();
		return serverSocket.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		http.stop(0);
		List<Session> all;
		synchronized (this) {
			all = new ArrayList<Session>(sessions);
		}
		for (Session s : all) {
			s.close();
		}
	}

	/** Path /<domain without tld>/<name>/_mrimavatar. */
	synchronized byte[] avatarAt(String path) {
		String[] p = path.split("/");
		if (p.length != 4 || !p[3].equals("_mrimavatar")) {
			return null;
		}
		for (Account a : accounts.values()) {
			String domain = a.email.substring(a.email.indexOf('@') + 1);
			if (a.email.startsWith(p[2] + "@") && domain.substring(0, domain.lastIndexOf('.')).equals(p[1])) {
				return a.avatar;
			}
		}
		return null;
	}

	static int seenStatus(Account a) {
		return (a.session == null || (a.status & STATUS_INVISIBLE_FLAG) != 0) ? 0 : a.status;
	}

	/** Tells every online user who lists the account its status as others see it. */
	void broadcastStatus(Account a) {
		for (Account b : accounts.values()) {
			if (b.session != null && b.contact(a.email) != null) {
				b.session.send(USER_STATUS, userStatus(a));
			}
		}
	}

	static byte[] userStatus(Account a) {
		int st = seenStatus(a);
		return new Out().u(st).s(st == 0 ? "" : a.xstatus).w(st == 0 ? "" : a.title).w(st == 0 ? "" : a.desc)
				.s(a.email).u(0).s("").bytes();
	}

	byte[] contactList(Account a) {
		Out o = new Out().u(0).u(a.groups.size()).s("us").s("uussuussss");
		for (Entry g : a.groups) {
			o.u(FLAG_GROUP | (g.removed ? FLAG_REMOVED : 0)).w(g.name);
		}
		for (Entry c : a.contacts) {
			Account ca = accounts.get(c.email.toLowerCase());
			int st = (ca == null) ? 0 : seenStatus(ca);
			o.u(c.removed ? FLAG_REMOVED : 0).u(c.group).s(c.email).w(c.name).u(0).u(st).s("");
			o.s(st == 0 ? "" : ca.xstatus).w(st == 0 ? "" : ca.title).w(st == 0 ? "" : ca.desc);
		}
		return o.bytes();
	}

	/** Relays to an online user (returns the relayed id) or keeps it for an offline one (0). */
	int deliver(Account to, String from, int flags, byte[] text, byte[] rtf) {
		if (to.session == null) {
			if ((flags & MSG_NOTIFY) == 0) {
				to.offline.add(new Object[] { from, flags, text, rtf });
			}
			return 0;
		}
		int id = nextMsgId++;
		to.session.send(MESSAGE_ACK, new Out().u(id).u(flags).s(from).lps(text).lps(rtf).bytes());
		return id;
	}

	byte[] anketa(String user, String domain) {
		List<Account> found = new ArrayList<Account>();
		for (Account a : accounts.values()) {
			String[] ud = a.email.split("@", 2);
			if ((user != null || domain != null) && (user == null || ud[0].equalsIgnoreCase(user))
					&& (domain == null || ud[1].equalsIgnoreCase(domain))) {
				found.add(a);
			}
		}
		Out o = new Out().u(found.isEmpty() ? 0 : 1).u(ANKETA_FIELDS.length).u(50)
				.u((int) (System.currentTimeMillis() / 1000));
		for (String f : ANKETA_FIELDS) {
			o.s(f);
		}
		for (Account a : found) {
			String[] ud = a.email.split("@", 2);
			o.s(ud[0]).s(ud[1]);
			for (int i = 2; i < ANKETA_FIELDS.length; i++) {
				String v = a.info.containsKey(ANKETA_FIELDS[i]) ? a.info.get(ANKETA_FIELDS[i]) : "";
				if ("Nickname FirstName LastName Location".contains(ANKETA_FIELDS[i])) {
					o.w(v);
				} else {
					o.s(v);
				}
			}
		}
		return o.bytes();
	}

	/** One client connection. */
	class Session extends Thread {
		final Socket socket;
		OutputStream out;
		Account account;
		int seq = 1;

		Session(Socket socket) {
			this.socket = socket;
			setDaemon(true);
		}

		public void run() {
			try {
				socket.setSoTimeout(pingPeriod * 2000); // a client that stops pinging is dropped
				DataInputStream in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				while (true) {
					byte[] h = new byte[44];
					in.readFully(h);
					ByteBuffer hb = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
					int seq = hb.getInt(8), cmd = hb.getInt(12), dlen = hb.getInt(16);
					if (hb.getInt(0) != MAGIC || dlen < 0 || dlen > (1 << 20)) {
						break;
					}
					byte[] body = new byte[dlen];
					in.readFully(body);
					synchronized (MrimServer.this) {
						handle(cmd, seq, new In(body));
					}
				}
			} catch (IOException e) {
				// connection closed
			}
			close();
		}

		void handle(int cmd, int reqSeq, In in) {
			if (cmd == HELLO) {
				reply(HELLO_ACK, reqSeq, new Out().u(pingPeriod).bytes());
			} else if (cmd == LOGIN2) {
				login(reqSeq, in.s(), in.s(), in);
			} else if (account == null) {
				return;
			} else if (cmd == CHANGE_STATUS) {
				setStatus(in);
			} else if (cmd == MESSAGE) {
				int flags = in.u();
				Account to = account(in.s());
				if (to == null) {
					reply(MESSAGE_STATUS, reqSeq, new Out().u(0x8001).bytes());
					return;
				}
				int id = deliver(to, account.email, flags, in.lps(), in.lps());
				if (id == 0 || (flags & MSG_NORECV) != 0) {
					reply(MESSAGE_STATUS, reqSeq, new Out().u(0).bytes());
				} else {
					pending.put(id, new Object[] { this, reqSeq });
				}
			} else if (cmd == MESSAGE_RECV) {
				in.s();
				Object[] p = pending.remove(in.u());
				if (p != null) {
					((Session) p[0]).reply(MESSAGE_STATUS, (Integer) p[1], new Out().u(0).bytes());
				}
			} else if (cmd == ADD_CONTACT) {
				addContact(reqSeq, in);
			} else if (cmd == MODIFY_CONTACT) {
				int id = in.u(), flags = in.u(), group = in.u();
				String email = in.s(), name = in.w();
				boolean isGroup = (flags & FLAG_GROUP) != 0;
				List<Entry> list = isGroup ? account.groups : account.contacts;
				id -= isGroup ? 0 : 20;
				Entry c = (id >= 0 && id < list.size()) ? list.get(id) : null;
				boolean ok = c != null && !c.removed && (isGroup || c.email.equalsIgnoreCase(email));
				if (ok && (flags & FLAG_REMOVED) != 0) {
					c.removed = true;
				} else if (ok) {
					c.name = name;
					c.group = group;
				}
				reply(MODIFY_CONTACT_ACK, reqSeq, new Out().u(ok ? 0 : 1).bytes());
			} else if (cmd == AUTHORIZE) {
				Account to = account(in.s());
				if (to != null && to.session != null) {
					to.session.send(AUTHORIZE_ACK, new Out().s(account.email).bytes());
				}
			} else if (cmd == WP_REQUEST) {
				String user = null, domain = null;
				while (in.more()) {
					int key = in.u();
					String v = in.s();
					// Only the user (0) and domain (1) keys narrow the search here. Keys the
					// Mail.Ru server also filters on, such as nickname, name, sex, age and city,
					// are read and ignored.
					if (key == 0) {
						user = v;
					} else if (key == 1) {
						domain = v;
					}
				}
				reply(ANKETA_INFO, reqSeq, anketa(user, domain));
			}
		}

		void login(int reqSeq, String email, String password, In in) {
			Account a = account(email);
			if (a == null || !a.password.equals(password)) {
				reply(LOGIN_REJ, reqSeq, new Out().s("Invalid login").bytes());
				close();
				return;
			}
			if (a.session != null && a.session != this) {
				Session old = a.session;
				old.account = null;
				old.send(LOGOUT, new Out().u(0x10).bytes());
				old.close();
			}
			account = a;
			a.session = this;
			reply(LOGIN_ACK, reqSeq, new byte[0]);
			// Only the contact list follows the login ack here. The Mail.Ru server also sends a
			// user-info packet (0x1015) with the nickname and mail counters.
			send(CONTACT_LIST2, contactList(a));
			setStatus(in);
			// Kept messages come back as plain MESSAGE_ACK packets flagged offline and no-receipt.
			// The Mail.Ru server sends them as OFFLINE_MESSAGE_ACK packets carrying an id that the
			// client then asks it to delete.
			for (Object[] m : a.offline) {
				deliver(a, (String) m[0], (Integer) m[1] | MSG_OFFLINE | MSG_NORECV, (byte[]) m[2], (byte[]) m[3]);
			}
			a.offline.clear();
		}

		void setStatus(In in) {
			account.status = in.u();
			account.xstatus = in.s();
			account.title = in.w();
			account.desc = in.w();
			broadcastStatus(account);
		}

		void addContact(int reqSeq, In in) {
			int flags = in.u(), group = in.u();
			String email = in.s(), name = in.w();
			in.s();
			byte[] authText = in.lps();
			Entry e = new Entry();
			e.email = email;
			e.name = name;
			e.group = group;
			if ((flags & FLAG_GROUP) != 0) {
				account.groups.add(e);
				reply(ADD_CONTACT_ACK, reqSeq, new Out().u(0).u(account.groups.size() - 1).bytes());
				return;
			}
			Account to = account(email);
			int result = (to == null) ? 3 : (account.contact(email) != null) ? 5 : 0;
			if (result == 0) {
				account.contacts.add(e);
			}
			reply(ADD_CONTACT_ACK, reqSeq, new Out().u(result).u(result == 0 ? 19 + account.contacts.size() : 0).bytes());
			if (result == 0) {
				send(USER_STATUS, userStatus(to));
				deliver(to, account.email, MSG_AUTHORIZE | MSG_NORECV | MSG_CP1251, authText, new byte[0]);
			}
		}

		synchronized void send(int cmd, byte[] body) {
			reply(cmd, seq++, body);
		}

		/** Sends with the given seq (the request's, or the acknowledged message's). */
		synchronized void reply(int cmd, int reqSeq, byte[] body) {
			ByteBuffer b = ByteBuffer.allocate(44 + body.length).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(MAGIC).putInt(PROTO).putInt(reqSeq).putInt(cmd).putInt(body.length);
			b.position(44);
			b.put(body);
			try {
				out.write(b.array());
				out.flush();
			} catch (IOException | NullPointerException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
			synchronized (MrimServer.this) {
				sessions.remove(this);
				if (account != null && account.session == this) {
					account.session = null;
					broadcastStatus(account);
				}
				account = null;
			}
		}
	}

	/** Reads a little-endian body; past the end it gives 0 and empty strings. */
	static class In {
		final ByteBuffer b;

		In(byte[] body) {
			b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		}

		boolean more() {
			return b.remaining() >= 4;
		}

		int u() {
			return more() ? b.getInt() : 0;
		}

		byte[] lps() {
			byte[] r = new byte[Math.max(0, Math.min(u(), b.remaining()))];
			b.get(r);
			return r;
		}

		String s() {
			return new String(lps(), CP1251);
		}

		String w() {
			return new String(lps(), UCS2);
		}
	}

	static class Out {
		final ByteArrayOutputStream o = new ByteArrayOutputStream();

		Out u(int v) {
			o.write(v);
			o.write(v >> 8);
			o.write(v >> 16);
			o.write(v >> 24);
			return this;
		}

		Out lps(byte[] b) {
			u(b.length);
			o.write(b, 0, b.length);
			return this;
		}

		Out s(String v) {
			return lps(v.getBytes(CP1251));
		}

		Out w(String v) {
			return lps(v.getBytes(UCS2));
		}

		byte[] bytes() {
			return o.toByteArray();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: MrimServer <port> <data file> [http port]");
			return;
		}
		MrimServer server = new MrimServer();
		server.load(new File(args[1]).getAbsoluteFile());
		int port = server.start(Integer.parseInt(args[0]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("MRIM stand-in on 127.0.0.1:" + port + ", avatars over HTTP on 127.0.0.1:"
				+ server.httpPort() + " (use it as the HTTP proxy)");
		Thread.currentThread().join();
	}
}
