/*
 * Runs ICQService end to end against the in-process IcqServer on a local port. Every service on
 * the Account logs in as a different uin, so two services talk to each other through the server.
 * setUp seeds five accounts with buddies, list entries and authorization flags, points Settings at
 * the server, builds CommonInterfaceService and records every update event. The tests drive the
 * services through the AIDL binder, then wait for the events or contact-list changes that arrive
 * from network threads. The static status and x-status mapping, TcpSocket and RegistrationICQ are
 * also tested against plain sockets.
 */
package com.x19.xlive.messenger.services.icq;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.x19.xlive.Account;
import com.x19.xlive.Utils;
import com.x19.xlive.XException;
import com.x19.xlive.messenger.CommonInterface;
import com.x19.xlive.messenger.CommonInterfaceService;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactInfo;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.Message;
import com.x19.xlive.messenger.UpdateListener;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.services.TcpSocket;
import com.x19.xlive.messenger.settings.Settings;
import com.x19.xlive.stub.icq.IcqServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * ICQService as Account creates it (type 0) and CommonInterfaceService drives it, against the
 * stand-in OSCAR server; the other party is a second account on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ICQServiceTest {
	private IcqServer server;
	private Account account;
	private CommonInterface binder;
	private ContactList contactList;
	/**
	 * Each entry is {service id, event code, data}. The listener adds entries from network threads
	 * while the test thread iterates and removes them; iteration works on a snapshot, so removing
	 * inside the loop does not throw.
	 */
	private final List<Object[]> events = new CopyOnWriteArrayList<Object[]>();

	@Before
	public void setUp() throws Exception {
		// Turns off reconnection and sound; these are static settings, so they stay that way for
		// later tests in the same JVM too.
		Settings.IS_RECONNECT = false;
		Settings.IS_SOUND_ON = false;
		// Port 0 lets the server pick a free port, which getPort reads back after start.
		server = new IcqServer(0);
		server.addAccount("111", "a1", "Alice", false);
		server.addAccount("222", "b2", "Bob", false);
		// Carol and Dave are made with the flag set, and as authorizationAskedGrantedAndRefused
		// shows, adding either one needs authorization.
		server.addAccount("333", "c3", "Carol", true);
		server.addAccount("444", "d4", "Dave", true);
		server.addAccount("555", "e5", "Eve", false);
		server.addBuddy("111", "Friends", "222", "Bob", false);
		server.addBuddy("111", "Work", "444", "Dave", true);
		// Alice's list puts Bob under 2 and Dave under 3;
		// contactListWithGroupsAndAuthorizationFlagsArrives reads these back as the visible and
		// the invisible list.
		server.addToList("111", "222", 2);
		server.addToList("111", "444", 3);
		// Bob and Carol have Alice on their own lists, which their services use to see her status
		// and messages.
		server.addBuddy("222", "General", "111", "Alice", false);
		server.addBuddy("333", "General", "111", "Alice", false);
		server.start();
		// Must be set before any service connects, because the services read these static fields
		// when they connect.
		Settings.ICQ_SERVER = "localhost";
		Settings.ICQ_PORT = server.getPort();

		CommonInterfaceService cis = Robolectric.buildService(CommonInterfaceService.class).create().get();
		account = cis.getAccount();
		// In the same process, asInterface returns the service's local Stub, so binder calls run
		// directly on the test thread.
		binder = CommonInterface.Stub.asInterface(cis.onBind(null));
		contactList = account.getContactList();
		account.addUpdateListener(new UpdateListener() {
			public void onUpdate(int idService, int type, HashMap data) {
				events.add(new Object[]{ idService, type, data });
			}
		});
	}

	@After
	public void tearDown() {
		// Disconnects every service before the server stops, so no service is left talking to a
		// closed port.
		for (int i = 0; i < account.getNumIMServices(); i++)
			account.getServiceAt(i).setDisconnect();
		server.stop();
	}

	private IMService service(String name, String uin, String password) {
		return account.createIMService(0, name, uin, password, null, null, 0, false);
	}

	private IMService online(String name, String uin, String password) throws Exception {
		IMService s = service(name, uin, password);
		// Status 103 with x-status 140 and no text starts the login, and online returns only once
		// event 308, the last login event that logsIn waits for, has arrived.
		binder.setUserStatus(s.getId(), 103, 140, "");
		event(s, 308, null);
		return s;
	}

	/** Takes the first event of this service and code (and uin, when given), waiting up to 5 s. */
	private HashMap event(IMService s, int code, String uin) throws InterruptedException {
		// Polls every 50 ms. The matched event is removed, so a later wait for the same code needs
		// a new event, while unmatched events stay for other calls.
		for (int i = 0; i < 100; i++) {
			for (Object[] e : events) {
				HashMap data = (HashMap) e[2];
				if ((Integer) e[0] == s.getId() && (Integer) e[1] == code && (uin == null || uin.equals(data.get("uin")))) {
					events.remove(e);
					return data;
				}
			}
			Thread.sleep(50);
		}
		fail("no event " + code);
		return null;
	}

	/**
	 * Polls the condition every 50 ms for up to 5 s; an exception such as a null contact before
	 * the list has arrived counts as not yet true.
	 */
	private void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				if (condition.call())
					return;
			} catch (Exception e) {
			}
			Thread.sleep(50);
		}
		fail("condition not reached");
	}

	private Contact contact(IMService s, String uin) throws Exception {
		return contactList.getContact(s.getId(), uin);
	}

	private void untilStatus(final IMService s, final String uin, final int status) throws Exception {
		until(() -> contact(s, uin).getStatus() == status);
	}

	@Test
	public void logsIn() throws Exception {
		IMService alice = service("Alice", "111", "a1");
		binder.setUserStatus(alice.getId(), 103, 140, "");
		// All three login events must arrive for a correct password; event scans the whole list,
		// so their order is not checked.
		event(alice, 306, null);
		event(alice, 307, null);
		event(alice, 308, null);
		assertTrue(alice.isConnect());
		assertEquals(Utils.MessengerState.STATUS, alice.getState());
		// A clean login leaves the reconnection count at 0.
		assertEquals(0, alice.getNumReconnection());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		IMService alice = service("Alice", "111", "nope");
		binder.setUserStatus(alice.getId(), 103, 140, "");
		// The refusal arrives as event 304 with the server's message; the service stays
		// disconnected and its reconnection count is 1.
		assertEquals("Wrong password", event(alice, 304, null).get("message"));
		assertFalse(alice.isConnect());
		assertEquals(1, alice.getNumReconnection());
	}

	@Test
	public void contactListWithGroupsAndAuthorizationFlagsArrives() throws Exception {
		IMService alice = online("Alice", "111", "a1");
		// Event 311 marks the end of the list; groups, names and flags are read only after it.
		event(alice, 311, null);
		assertNotNull(contactList.getGroup(alice.getId(), "Friends"));
		assertNotNull(contactList.getGroup(alice.getId(), "Work"));
		Contact bob = contact(alice, "222");
		assertEquals("Friends", bob.getGroup());
		assertEquals("Bob", bob.getName());
		assertEquals(Utils.Authorization.AUTH, bob.getAuthorizationFlag());
		assertEquals(Utils.VisibleStatus.CONTACT_IN_VISIBLE_LIST, bob.getVisibilityContact());
		Contact dave = contact(alice, "444");
		assertEquals("Work", dave.getGroup());
		assertEquals(Utils.Authorization.NEEDAUTH, dave.getAuthorizationFlag());
		assertEquals(Utils.VisibleStatus.CONTACT_IN_INVISIBLE_LIST, dave.getVisibilityContact());
	}

	@Test
	public void ownStatusXStatusAndTextReachTheContactList() throws Exception {
		IMService alice = online("Alice", "111", "a1");
		IMService bob = service("Bob", "222", "b2");
		// Bob's service is not connected yet; setting his status logs him in with x-status 147 and
		// text, and Alice's copy of Bob gets all three.
		binder.setUserStatus(bob.getId(), 107, 147, "Out for lunch");
		until(() -> contact(alice, "222").getStatus() == 107 && contact(alice, "222").getAdvStatus() == 147);
		assertEquals("Out for lunch", contact(alice, "222").getAdvTxtStatus());

		binder.setUserStatus(bob.getId(), 104, 140, "");
		// Status and x-status travel in two SNACs, so each arrives on its own.
		until(() -> contact(alice, "222").getStatus() == 104 && contact(alice, "222").getAdvStatus() == 140);
		// Going back to x-status 140 must also clear the old text on Alice's side.
		assertNotEquals("Out for lunch", contact(alice, "222").getAdvTxtStatus());
		assertEquals(104, bob.getStatus());
	}

	@Test
	public void goingOffline() throws Exception {
		IMService alice = online("Alice", "111", "a1");
		IMService bob = online("Bob", "222", "b2");
		untilStatus(alice, "222", 103);
		// Status 100 disconnects the service, and Alice sees Bob at 100.
		binder.setUserStatus(bob.getId(), 100, 140, "");
		untilStatus(alice, "222", 100);
		assertFalse(bob.isConnect());
		assertEquals(100, bob.getStatus());
	}

	@Test
	public void messagesBothWaysAreAcknowledged() throws Exception {
		IMService alice = online("Alice", "111", "a1");
		IMService bob = online("Bob", "222", "b2");
		untilStatus(alice, "222", 103);
		untilStatus(bob, "111", 103);

		final Contact bobAtAlice = contact(alice, "222");
		binder.sendMessage(bobAtAlice.getId(), "Привет, Bob");
		final Message sent = bobAtAlice.getLastMessage();
		// The sent message is the contact's last message; Alice gets event 318 with that message's
		// id, and the message is marked DELIVERED.
		assertEquals(sent.id, event(alice, 318, "222").get("id"));
		assertEquals(Message.DeliveryStatus.DELIVERED, sent.delStatus);
		final Contact aliceAtBob = contact(bob, "111");
		// Bob's copy of Alice receives it as an incoming message.
		until(() -> aliceAtBob.getNumMessages() == 1);
		assertEquals("Привет, Bob", aliceAtBob.getLastMessage().textMessage);
		assertEquals(Utils.DirectionMessage.INCOME, aliceAtBob.getLastMessage().direction);

		// The newline inside the text must survive the round trip.
		binder.sendMessage(aliceAtBob.getId(), "Hi\nAlice");
		until(() -> aliceAtBob.getLastMessage().delStatus == Message.DeliveryStatus.DELIVERED);
		until(() -> bobAtAlice.getNumMessages() == 2);
		assertEquals("Hi\nAlice", bobAtAlice.getLastMessage().textMessage);
	}

	@Test
	public void plainTextToAnOfflineContactIsKeptUntilItLogsIn() throws Exception {
		IMService alice = online("Alice", "111", "a1");
		// Carol is added only to the local list, with no server call; she has never logged in, so
		// her status is 100.
		contactList.addContact(alice.getId(), 0, "Friends", "Carol", "333", null, Utils.Authorization.AUTH, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
		Contact carolAtAlice = contact(alice, "333");
		assertEquals(100, carolAtAlice.getStatus());
		binder.sendMessage(carolAtAlice.getId(), "See you, Carol");
		// The server still acknowledges the message with 318 and keeps it, and Carol receives it
		// as event 300 with Alice's uin once she logs in.
		event(alice, 318, "333");

		final IMService carol = online("Carol", "333", "c3");
		Message got = (Message) event(carol, 300, null).get("message");
		assertEquals("111", got.uin);
		assertEquals("See you, Carol", got.textMessage);
	}

	@Test
	public void privateStatus() throws Exception {
		IMService alice = online("Alice", "111", "a1");
		IMService bob = online("Bob", "222", "b2");
		untilStatus(alice, "222", 103);
		// Each privacy mode Bob picks must change what Alice sees: hidden shows him at 100,
		// visible at 103.
		binder.setPrivateStatus(bob.getId(), Utils.INVIS_FOR_ALL);
		untilStatus(alice, "222", 100);
		binder.setPrivateStatus(bob.getId(), Utils.VISIBLE_FOR_CONTACTLIST);
		untilStatus(alice, "222", 103);
		binder.setPrivateStatus(bob.getId(), Utils.VISIBLE_ONLY_VIS_LIST);
		untilStatus(alice, "222", 100);
		assertEquals(Utils.VISIBLE_ONLY_VIS_LIST, bob.getPrivateStatus());
		// The server's list for 222 records the last mode as privacy 3.
		assertTrue(server.list("222").contains("privacy 3"));
	}

	@Test
	public void visibleAndInvisibleLists() throws Exception {
		IMService alice = online("Alice", "111", "a1");
		IMService bob = online("Bob", "222", "b2");
		untilStatus(alice, "222", 103);
		// With VISIBLE_EXCEPT_INVIS_LIST, putting 111 under 1 hides Bob from Alice.
		binder.setPrivateStatus(bob.getId(), Utils.VISIBLE_EXCEPT_INVIS_LIST);
		binder.setVisibilityContact(bob.getId(), "111", 1);
		untilStatus(alice, "222", 100);
		// Moving 111 to 2 and then switching to VISIBLE_ONLY_VIS_LIST shows Bob again, and the
		// server must have dropped the earlier invisible entry.
		binder.setVisibilityContact(bob.getId(), "111", 2);
		binder.setPrivateStatus(bob.getId(), Utils.VISIBLE_ONLY_VIS_LIST);
		untilStatus(alice, "222", 103);
		assertFalse(server.list("222").contains("invisible 111"));
		// Setting 0 takes 111 off the visible list, so Bob is hidden again and the server keeps no
		// visible entry.
		binder.setVisibilityContact(bob.getId(), "111", 0);
		untilStatus(alice, "222", 100);
		assertFalse(server.list("222").contains("visible 111"));
	}

	@Test
	public void addRenameAndDeleteAContactAndAGroup() throws Exception {
		final IMService alice = online("Alice", "111", "a1");
		alice.addGroup("Team");
		// The group is made on the service and in the local list, and the contact is added locally
		// before the binder call that sends it to the server with the local group's id.
		ContactList.Group team = contactList.addGroup(alice.getId(), "Team");
		contactList.addContact(alice.getId(), 0, "Team", "Evelyn", "555", null, Utils.Authorization.AUTH, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
		binder.addContact(alice.getId(), team.id, "Evelyn", "555");
		until(() -> server.list("111").contains("buddy 555 Evelyn in Team"));
		online("Eve", "555", "e5");
		untilStatus(alice, "555", 103);

		// Renaming the contact and then its group must both land on the server's single buddy
		// line.
		binder.renameContact(alice.getId(), "555", "Eve");
		binder.renameGroup(alice.getId(), "Team", "Crew");
		until(() -> server.list("111").contains("buddy 555 Eve in Crew"));
		binder.removeContact(alice.getId(), "555");
		binder.removeGroup(alice.getId(), "Crew");
		// Removing both must clear every 555 and Crew entry, while the untouched Friends group
		// stays.
		until(() -> !server.list("111").contains("555") && !server.list("111").contains("Crew"));
		assertTrue(server.list("111").contains("group Friends"));
	}

	@Test
	public void authorizationAskedGrantedAndRefused() throws Exception {
		IMService alice = online("Alice", "111", "a1");
		IMService carol = online("Carol", "333", "c3");
		IMService dave = online("Dave", "444", "d4");
		ContactList.Group friends = contactList.getGroup(alice.getId(), "Friends");
		contactList.addContact(alice.getId(), 0, "Friends", "Carol", "333", null, Utils.Authorization.AUTH, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
		// Adding Carol, who needs authorization, reports event 313 and marks her NEEDAUTH.
		binder.addContact(alice.getId(), friends.id, "Carol", "333");
		event(alice, 313, "333");
		assertEquals(Utils.Authorization.NEEDAUTH, contact(alice, "333").getAuthorizationFlag());

		binder.requestAuthoriz(alice.getId(), "333", "Please add me");
		// The request reaches Carol as 317 with its text; both services share one contact list, so
		// it counts one pending request.
		assertEquals("Please add me", event(carol, 317, "111").get("message"));
		assertEquals(1, contactList.getNumAuth());
		// Granting gives Alice 314 and the AUTH flag, after which Carol's real status becomes
		// visible.
		binder.replyAuthoriz(carol.getId(), "111", true);
		event(alice, 314, "333");
		assertEquals(Utils.Authorization.AUTH, contact(alice, "333").getAuthorizationFlag());
		untilStatus(alice, "333", 103);

		binder.requestAuthoriz(alice.getId(), "444", "Me too");
		event(dave, 317, "111");
		// Dave refuses, so Alice gets 313 again, stays NEEDAUTH, and the server keeps the needauth
		// flag on the buddy.
		binder.replyAuthoriz(dave.getId(), "111", false);
		event(alice, 313, "444");
		assertEquals(Utils.Authorization.NEEDAUTH, contact(alice, "444").getAuthorizationFlag());
		assertTrue(server.list("111").contains("buddy 444 Dave in Work needauth"));
	}

	@Test
	public void contactInfoAndOwnInfo() throws Exception {
		// The info is set on the server before the login; the nick comes from the account's name
		// and the other fields from these entries.
		server.setInfo("222", "first", "Robert");
		server.setInfo("222", "city", "Riga");
		server.setInfo("222", "age", "30");
		server.setInfo("222", "company", "X19");
		server.setInfo("222", "about", "Привет");
		final IMService alice = online("Alice", "111", "a1");
		binder.getContactInfo(alice.getId(), "222");
		// Event 415 means the info has been stored on the contact, so it can be read there.
		event(alice, 415, "222");
		ContactInfo info = contact(alice, "222").getContactInfo();
		assertEquals("Bob", info.nickName);
		assertEquals("Robert", info.firstName);
		assertEquals("Riga", info.homeCity);
		assertEquals(30, info.age);
		assertEquals("X19", info.workCompany);
		assertEquals("Привет", info.about);

		// Asking for info on its own uin yields event 316, whose ContactInfo is the same object
		// the service keeps as its user info.
		alice.runAction(IMService.ACTION_SERVICE_INFO, alice.getUin());
		ContactInfo own = (ContactInfo) event(alice, 316, "111").get("contactInfo");
		assertEquals("Alice", own.nickName);
		assertSame(own, alice.getUserInfo());
	}

	@Test
	public void contactsAvatarIsFetchedAndStored() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Bob's avatar is set before either one logs in; Alice gets 312 once she has fetched it.
		server.setAvatar("222", png.toByteArray());
		IMService alice = online("Alice", "111", "a1");
		online("Bob", "222", "b2");
		event(alice, 312, "222");
		StringBuilder hash = new StringBuilder();
		// The stored avatar id is the lowercase hex MD5 of the PNG bytes, two digits per byte; b &
		// 0xFF turns byte -1 into 255, which prints as ff.
		for (byte b : MessageDigest.getInstance("MD5").digest(png.toByteArray()))
			hash.append(String.format("%02x", b & 0xFF));
		assertEquals(hash.toString(), contactList.getIdAvatar("222"));
	}

	@Test
	public void losingTheServerIsAnError() throws Exception {
		IMService alice = online("Alice", "111", "a1");
		server.stop();
		// Losing the server is reported as event 304, and the service ends disconnected.
		event(alice, 304, null);
		assertFalse(alice.isConnect());
	}

	@Test
	public void statusWordsMapBothWays() {
		// A round trip through the status word keeps every status from 101 to 113 except 101,
		// which comes back as 102, and status 100 comes back as 103.
		for (int status = 101; status <= 113; status++)
			assertEquals(status == 101 ? 102 : status, ICQService.statusFromIcq(ICQService.statusToIcq(status)));
		assertEquals(103, ICQService.statusFromIcq(ICQService.statusToIcq(100)));
		// DND, NA and eating carry the away bit as well.
		assertEquals(104, ICQService.statusFromIcq(0x0013));
		assertEquals(106, ICQService.statusFromIcq(0x0005));
		assertEquals(109, ICQService.statusFromIcq(0x2001));
		assertEquals(107, ICQService.statusFromIcq(0x0001));
	}

	@Test
	public void xStatusTravelsAsACapability() {
		ByteArrayOutputStream caps = new ByteArrayOutputStream();
		// A capability list holding only the server-relay capability has no x-status, so it reads
		// as 140, and so does a null list.
		caps.write(MessagePacket.CAP_AIM_SERVERRELAY, 0, 16);
		for (int x = 141; x <= 175; x++) {
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			c.write(MessagePacket.CAP_AIM_SERVERRELAY, 0, 16);
			// Each x-status from 141 to 175 has its own 16-byte capability, found even after
			// another capability; 140 and 176 have none, so xStatusCap returns null.
			c.write(ICQService.xStatusCap(x), 0, 16);
			assertEquals(x, ICQService.xStatusFromCaps(c.toByteArray()));
		}
		assertNull(ICQService.xStatusCap(140));
		assertNull(ICQService.xStatusCap(176));
		assertEquals(140, ICQService.xStatusFromCaps(caps.toByteArray()));
		assertEquals(140, ICQService.xStatusFromCaps(null));
	}

	/** Runs the call on a daemon thread; a call still running after 5 s fails the test. */
	private static <T> T within5s(Callable<T> call) throws Exception {
		// The thread is a daemon, so a call that never returns cannot keep the JVM alive;
		// shutdownNow interrupts it after the wait, and a timeout raises TimeoutException.
		ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
		try {
			return thread.submit(call).get(5, TimeUnit.SECONDS);
		} finally {
			thread.shutdownNow();
		}
	}

	@Test
	public void tcpSocketReadsAfterConnectForReadingToAndReportsTheEndOfTheStream() throws Exception {
		// Backlog 5 on loopback, so both of the client's connections can queue before they are
		// accepted.
		try (ServerSocket peers = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			final TcpSocket socket = new TcpSocket();
			socket.connect("127.0.0.1", peers.getLocalPort());
			Socket first = peers.accept();
			// The timeout makes the read below fail after 5 s instead of hanging if the earlier
			// connection stayed open; -1 shows it was closed.
			first.setSoTimeout(5000);
			// Reconnecting to the same port replaces the earlier connection, and all later reads
			// come from the new peer.
			socket.connectForReadingTo("127.0.0.1", peers.getLocalPort());
			Socket peer = peers.accept();
			// The earlier socket is closed.
			assertEquals(-1, first.getInputStream().read());

			peer.getOutputStream().write("hi".getBytes());
			byte[] hi = new byte[2];
			// readFully must return exactly the two bytes written by the new peer.
			socket.readFully(hi);
			assertEquals("hi", new String(hi));

			peer.close();
			// Once the peer has closed, both waitData and read must throw XException instead of
			// returning -1 or blocking; within5s wraps it in ExecutionException.
			for (final Callable<Object> read : java.util.Arrays.<Callable<Object>>asList(
					() -> { socket.waitData(); return null; },
					() -> socket.read(new byte[4], 0, 4))) {
				try {
					within5s(read);
					fail("no end of stream");
				} catch (java.util.concurrent.ExecutionException e) {
					assertTrue(e.getCause() instanceof XException);
				}
			}
		}
	}

	@Test
	public void registrationEndsWhenTheServerClosesOrNothingWasAsked() throws Exception {
		final RegistrationICQ registration = new RegistrationICQ();
		// A captcha answer with no registration session started is refused at once.
		assertEquals(-1, (int) within5s(() -> registration.SendCaptcha("a@b.c", "1234", null)));

		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Accepts one client, writes a fixed reply, reads exactly the number of bytes the test
			// expects the client to send, then closes the socket on leaving the try.
			Thread icq = new Thread(() -> {
				try (Socket client = server.accept()) {
					client.getOutputStream().write(new byte[] { 0x2A, 1, 0, 0, 0, 4, 0, 0, 0, 1 });
					new DataInputStream(client.getInputStream()).readFully(new byte[10 + 6 + 10 + 2]);
				} catch (Exception e) {
				}
			});
			icq.start();
			// The server takes the picture request and hangs up without an answer.
			assertEquals(0, (int) within5s(() -> registration.RequestRegister("127.0.0.1",
					String.valueOf(server.getLocalPort()), pic -> fail("no picture was sent"))));
			// Waits for the server thread before the listening socket closes, so its accept and
			// reads have finished.
			icq.join();
		}
	}
}
