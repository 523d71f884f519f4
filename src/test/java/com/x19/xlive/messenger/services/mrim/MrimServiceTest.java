/*
 * Runs MrimService end to end against MrimServer on loopback. Account creates each service, and
 * every event it emits is collected through one UpdateListener. setUp seeds Alice and Bob with
 * each other as contacts, points the static Settings port and the HTTP proxy properties at the
 * server, and tearDown clears them. The tests drive services with connect, setStatus, sendMessage
 * and runAction, then poll the shared event list with await, seen or awaitTrue, or check the
 * server's account state directly. Event codes are matched only as the code asserts them.
 */
package com.x19.xlive.messenger.services.mrim;

import static org.junit.Assert.*;

import com.x19.xlive.Account;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactInfo;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.Message;
import com.x19.xlive.messenger.UpdateListener;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.Settings;
import com.x19.xlive.stub.mrim.MrimServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * The MRIM jobs through MrimService as Account creates it, against the stand-in MRIM server.
 */
@RunWith(RobolectricTestRunner.class)
public class MrimServiceTest {
	/**
	 * Each account has the other in its list, so a status change by one is reported to the other.
	 */
	private static final String ALICE = "alice@mail.ru", BOB = "bob@mail.ru";

	private MrimServer server;
	private Account account;
	/**
	 * Listener callbacks come from other threads and add to this list, so the readers iterate it
	 * while holding its lock.
	 */
	private final List<Object[]> events = new Vector<Object[]>();

	@Before
	public void setUp() throws Exception {
		server = new MrimServer();
		server.addAccount(ALICE, "secret");
		server.account(ALICE).info.put("Nickname", "Алиса");
		server.account(ALICE).info.put("Birthday", "1990-05-17");
		server.addAccount(BOB, "pass");
		server.account(BOB).info.put("FirstName", "Борис");
		server.account(BOB).info.put("Location", "Москва");
		server.addAccount("carol@bk.ru", "pw");
		server.addGroup(ALICE, "Друзья");
		server.addContact(ALICE, BOB, "Друзья", "Боб");
		server.addGroup(BOB, "Friends");
		server.addContact(BOB, ALICE, "Friends", "Alice");
		// Settings fields are static and take the port of the server started for this test.
		// start(0, 0) returns the port it bound.
		Settings.MRIM_SERVER = "127.0.0.1";
		Settings.MRIM_PORT = server.start(0, 0);
		// The HTTP proxy points at the server's HTTP port, which is where requestAvatar fetches
		// the image.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));

		account = new Account(RuntimeEnvironment.getApplication());
		account.addUpdateListener(new UpdateListener() {
			public void onUpdate(int idService, int type, HashMap data) {
				events.add(new Object[] { idService, type, data });
			}
		});
	}

	@After
	public void tearDown() {
		account.disconnect();
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Every service is created with the same type argument, 6, and no proxy or extra options.
	 */
	private IMService service(String name, String email, String password) {
		return account.createIMService(6, name, email, password, null, null, 0, false);
	}

	private IMService login(String email, String password, int status, int xstatus, String text) throws Exception {
		IMService s = service(email, email, password);
		// The status is set before connect, so the login itself carries it. The method returns
		// once event 311 arrives for this service.
		s.setStatus(status, xstatus, text);
		s.connect();
		await(s, 311, null, null);
		return s;
	}

	/** The first event of this service and code whose data holds value under key (any data when key is null). */
	private HashMap await(IMService s, int code, String key, Object value) throws InterruptedException {
		// Polls 100 times at 50 ms, so about 5 s, before failing. When key is non-null, value must
		// be non-null because equals is called on it.
		for (int i = 0; i < 100; i++) {
			synchronized (events) {
				for (Object[] e : events) {
					HashMap data = (HashMap) e[2];
					if ((Integer) e[0] == s.getId() && (Integer) e[1] == code
							&& (key == null || (data != null && value.equals(data.get(key))))) {
						return data;
					}
				}
			}
			Thread.sleep(50);
		}
		fail("no event " + code + " " + key + "=" + value);
		return null;
	}

	/**
	 * Checks once and does not wait, so a false result holds only for events that have arrived so
	 * far.
	 */
	private boolean seen(IMService s, int code) {
		synchronized (events) {
			for (Object[] e : events) {
				if ((Integer) e[0] == s.getId() && (Integer) e[1] == code) {
					return true;
				}
			}
		}
		return false;
	}

	private void awaitTrue(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Polls for up to about 5 s, then calls the condition once more so the assertion reports
		// the final state.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	@Test
	public void logInLoadsTheContactListAndSendsTheOwnStatus() throws Exception {
		IMService alice = login(ALICE, "secret", 103, 140, "");
		// Event 306 must already be present by the time event 311 ended login.
		assertTrue(seen(alice, 306));
		assertEquals("Logined", await(alice, 307, null, null).get("message"));
		await(alice, 308, null, null);

		ContactList list = account.getContactList();
		Contact bob = list.getContact(alice.getId(), BOB);
		assertEquals("Боб", bob.getName());
		assertEquals("Друзья", bob.getGroup());
		assertNotNull(list.getGroup(alice.getId(), "Друзья"));
		// Bob has not logged in, so his contact status is 100.
		assertEquals(100, bob.getStatus());
		// The requested status 103 reaches the server as STATUS_ONLINE with the xstatus
		// "status_online".
		awaitTrue(() -> server.account(ALICE).status == MrimStatus.STATUS_ONLINE);
		assertEquals("status_online", server.account(ALICE).xstatus);
		assertTrue(alice.isConnect());
	}

	@Test
	public void wrongPasswordEndsInAnErrorWithTheServersReason() throws Exception {
		IMService alice = service("Alice", ALICE, "wrong");
		alice.connect();
		// The refusal comes as event 304 carrying the server's reason, with no 307 event and the
		// state set to ERROR.
		assertEquals("Invalid login", await(alice, 304, null, null).get("message"));
		assertFalse(seen(alice, 307));
		assertFalse(alice.isConnect());
		assertEquals(com.x19.xlive.Utils.MessengerState.ERROR, alice.getState());
	}

	@Test
	public void contactStatusChangeReachesTheContactList() throws Exception {
		IMService alice = login(ALICE, "secret", 103, 140, "");
		login(BOB, "pass", 104, 140, "");
		// Bob logs in with status 104, and Alice must receive event 301 for Bob with that status
		// and xstatus 140.
		HashMap data = await(alice, 301, "status", 104);
		assertEquals(BOB, data.get("uin"));
		assertEquals(140, data.get("xstatus"));
	}

	@Test
	public void messagesGoBothWaysInCyrillicAndTheAckMarksDelivery() throws Exception {
		IMService alice = login(ALICE, "secret", 103, 140, "");
		IMService bob = login(BOB, "pass", 103, 140, "");
		Message sent = new Message(alice.getId(), BOB, "Привет, Боб!", 0, 103, null, null);
		alice.sendMessage(sent.id, BOB, sent.textMessage, 103);

		Message got = (Message) await(bob, 300, null, null).get("message");
		assertEquals("Привет, Боб!", got.textMessage);
		assertEquals(ALICE, got.uin);
		// The delivery acknowledgement is event 318, matched by the id of the sent message, and it
		// names the recipient.
		assertEquals(BOB, await(alice, 318, "id", sent.id).get("uin"));

		// The reply uses its own id, 7, and checks Cyrillic text, including ё, in the other
		// direction.
		bob.sendMessage(7, ALICE, "Ответ: ёжик", 103);
		assertEquals("Ответ: ёжик", ((Message) await(alice, 300, null, null).get("message")).textMessage);
	}

	@Test
	public void setStatusAndXStatusReachTheServerAndWatchers() throws Exception {
		IMService alice = login(ALICE, "secret", 103, 140, "");
		IMService bob = login(BOB, "pass", 103, 140, "");
		alice.setStatus(103, 145, "В отпуске");
		// xstatus 145 with a title reaches Bob as status 103 and is stored on the server as
		// "status_12".
		HashMap data = await(bob, 301, "xstatus", 145);
		assertEquals(103, data.get("status"));
		assertEquals("В отпуске", data.get("title"));
		assertEquals("status_12", server.account(ALICE).xstatus);

		alice.setStatus(102, 140, "");
		// Status 102 is stored on the server as STATUS_INVISIBLE, and watchers see 100.
		awaitTrue(() -> server.account(ALICE).status == MrimStatus.STATUS_INVISIBLE);
		await(bob, 301, "status", 100);
	}

	@Test
	public void goingOfflineDisconnects() throws Exception {
		IMService alice = login(ALICE, "secret", 103, 140, "");
		IMService bob = login(BOB, "pass", 103, 140, "");
		// The test waits until Alice sees Bob online, so the later change to 100 comes from Alice
		// going offline.
		await(alice, 301, "status", 103);
		account.disconnect(alice.getId());
		assertFalse(alice.isConnect());
		assertEquals(100, alice.getStatus());
		await(bob, 301, "status", 100);
	}

	@Test
	public void ownInfoAndContactInfoArrive() throws Exception {
		IMService alice = login(ALICE, "secret", 103, 140, "");
		// Action 500 requests the account's own info, returned in event 316. The birthday
		// "1990-05-17" must be split into year 1990 and day 17.
		alice.runAction(500, null);
		ContactInfo own = (ContactInfo) await(alice, 316, null, null).get("contactInfo");
		assertEquals("Алиса", own.nickName);
		assertEquals(1990, own.birthYear);
		assertEquals(17, own.birthDay);

		// Action 415 requests a contact's info, and the reply is matched by uin.
		alice.runAction(415, BOB);
		ContactInfo bob = (ContactInfo) await(alice, 415, "uin", BOB).get("contactInfo");
		assertEquals("Борис", bob.firstName);
		assertEquals("Москва", bob.homeCity);
	}

	@Test
	public void addRenameAndDeleteContactChangeTheServerList() throws Exception {
		IMService alice = login(ALICE, "secret", 103, 140, "");
		HashMap more = new HashMap();
		more.put("name", "Карина");
		more.put("groupName", "Друзья");
		// Action 501 adds the contact under the given name and group.
		alice.runAction(501, "carol@bk.ru", more);
		awaitTrue(() -> server.account(ALICE).contact("carol@bk.ru") != null);
		assertEquals("Карина", server.account(ALICE).contact("carol@bk.ru").name);

		// The contact just added is renamed and deleted by the id the server gave it (its status
		// follows the server's answer to the add).
		await(alice, 301, "uin", "carol@bk.ru");
		// Actions 402 and 403 change the name and remove the contact. The test waits for each
		// change on the server before going on.
		more.put("name", "Карина Б.");
		alice.runAction(402, "carol@bk.ru", more);
		awaitTrue(() -> "Карина Б.".equals(server.account(ALICE).contact("carol@bk.ru").name));
		alice.runAction(403, "carol@bk.ru");
		awaitTrue(() -> server.account(ALICE).contact("carol@bk.ru") == null);
	}

	@Test
	public void groupsAddedRenamedAndDeletedReachTheServerAndANewLogin() throws Exception {
		server.addGroup(ALICE, "Работа");
		server.addContact(ALICE, "carol@bk.ru", "Работа", "Карина");
		IMService alice = login(ALICE, "secret", 103, 140, "");
		alice.renameGroup("Друзья", "Близкие");
		alice.deleteGroup("Работа");
		alice.addGroup("Семья");
		// The server keeps the deleted group in place with its removed flag, so there are three
		// groups and "Работа" stays at index 1.
		awaitTrue(() -> server.account(ALICE).groups.size() == 3);
		assertEquals("Близкие", server.account(ALICE).groups.get(0).name);
		assertTrue(server.account(ALICE).groups.get(1).removed);
		// The deleted group's contacts leave the server too, so a new login does not file them
		// under a group that no longer exists.
		assertNull(server.account(ALICE).contact("carol@bk.ru"));
		assertNotNull(server.account(ALICE).contact(BOB));

		// The first service is removed and the events are cleared, so the waits for the new login
		// cannot match events from the old one.
		account.deleteIMService(alice.getId());
		events.clear();
		IMService again = login(ALICE, "secret", 103, 140, "");
		ContactList list = account.getContactList();
		assertEquals("Близкие", list.getContact(again.getId(), BOB).getGroup());
		assertNull(list.getGroup(again.getId(), "Работа"));
		assertNotNull(list.getGroup(again.getId(), "Семья"));
	}

	@Test
	public void requestedAvatarIsStored() throws Exception {
		IMService alice = login(ALICE, "secret", 103, 140, "");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 PNG gives the server a real image to send for Bob.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		server.account(BOB).avatar = png.toByteArray();
		alice.requestAvatar(BOB, "");
		// Event 312 for Bob signals that the avatar has arrived, after which the contact list must
		// hold an id for it.
		await(alice, 312, "uin", BOB);
		assertNotNull(account.getContactList().getIdAvatar(BOB));
	}

	@Test
	public void reconnectionsAreCountedUntilALogin() throws Exception {
		IMService alice = service("Alice", ALICE, "secret");
		int port = Settings.MRIM_PORT;
		// The socket is bound and closed at once, which leaves a port with nothing listening, so
		// each connect fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			Settings.MRIM_PORT = closed.getLocalPort();
		}
		alice.connect();
		await(alice, 304, null, null);
		alice.connect();
		// The events are copied first so the stream does not run over the Vector while the
		// listener thread adds to it. The count matches 304 events from any service.
		awaitTrue(() -> new ArrayList<Object[]>(events).stream().filter(e -> (Integer) e[1] == 304).count() == 2);
		assertEquals(2, alice.getNumReconnection());

		Settings.MRIM_PORT = port;
		alice.connect();
		await(alice, 311, null, null);
		// A successful login resets the reconnection count from 2 to 0.
		assertEquals(0, alice.getNumReconnection());
	}

	@Test
	public void aDroppedConnectionIsReportedOnceAndLeavesTheServiceDisconnected() throws Exception {
		IMService alice = login(ALICE, "secret", 103, 140, "");
		server.stop();
		await(alice, 304, null, null);
		assertFalse(alice.isConnect());
		// The extra 200 ms gives a second 304 event time to arrive, since only one is allowed.
		Thread.sleep(200);
		assertEquals(1, events.stream().filter(e -> (Integer) e[1] == 304).count());
	}

	@Test
	public void pingsKeepAQuietConnectionAlive() throws Exception {
		// With the server's pingPeriod set to 1, the connection then stays idle for 3.5 s and must
		// still be up, with no 304 event.
		server.pingPeriod = 1;
		IMService alice = login(ALICE, "secret", 103, 140, "");
		Thread.sleep(3500);
		assertTrue(alice.isConnect());
		assertFalse(seen(alice, 304));
	}

	@Test
	public void aSecondLoginElsewhereLogsTheFirstOut() throws Exception {
		IMService alice = login(ALICE, "secret", 103, 140, "");
		// A raw MrimConnection logs in to the same account. The first session must then get event
		// 305 and disconnect without a 304 error.
		MrimConnection other = new MrimConnection(ALICE, "secret");
		other.connect();
		await(alice, 305, null, null);
		assertFalse(alice.isConnect());
		assertFalse(seen(alice, 304));
		other.disconnect();
	}
}
