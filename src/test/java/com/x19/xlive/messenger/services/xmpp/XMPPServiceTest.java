/*
 * Runs the XMPP services end to end against one Prosody server, started once for the class. Each
 * test registers fresh users, seeds their rosters, and creates services through the shared
 * Account. It then drives them through the CommonInterface binder or calls them directly. The
 * recorder keeps every UpdateListener event as a triple of service id, event code and data, and
 * waitEvent scans those triples. Plain Smack connections log in as the other party, or as a second
 * session of the same user, to see what the service sent. waitFor and nextPresence poll with an 8
 * second limit because all delivery is asynchronous.
 */
package com.x19.xlive.messenger.services.xmpp;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.x19.xlive.Account;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.CommonInterface;
import com.x19.xlive.messenger.CommonInterfaceService;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.Message;
import com.x19.xlive.messenger.UpdateListener;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.Settings;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * VKService, OKService and GTalkService as Account creates them, run through
 * CommonInterfaceService against Debian's prosody; the other party is a second account.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPServiceTest {
	/**
	 * Shared by every test: started in startServer before the first and stopped after the last.
	 */
	static Prosody server;
	/**
	 * Counter behind user(); static, so names never repeat on the one server across tests.
	 */
	static int users;
	final Context context = RuntimeEnvironment.getApplication();
	CommonInterfaceService service;
	CommonInterface binder;
	Account account;
	ContactList contactList;
	/**
	 * Every event the account reports, in arrival order; it is never cleared within a test, so a
	 * wait can be met by an event recorded earlier in the same test.
	 */
	final List<Object[]> events = new ArrayList<Object[]>();
	/**
	 * Connections opened by the test itself, all disconnected in tearDown.
	 */
	final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();

	final UpdateListener recorder = new UpdateListener() {
		// Stores the raw triple; waitEvent reads e[0] as the service id, e[1] as the code and e[2]
		// as the data.
		public void onUpdate(int idService, int event, HashMap data) {
			// Locked here and in waitEvent so a scan never overlaps an add.
			synchronized (events) {
				events.add(new Object[] { idService, event, data });
			}
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		server = Prosody.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void setUp() {
		Settings.IS_SOUND_ON = false;
		// A fresh service per test; its Account and ContactList are the ones the binder calls act
		// on.
		service = Robolectric.buildService(CommonInterfaceService.class).create().get();
		binder = CommonInterface.Stub.asInterface(service.onBind(null));
		account = service.getAccount();
		contactList = account.getContactList();
		account.getUpdateListener().add(0, recorder);
	}

	@After
	public void tearDown() {
		account.disconnect();
		for (XMPPConnection peer : peers)
			peer.disconnect();
	}

	/**
	 * A fresh user on the server, password "pw".
	 */
	static String user(String host) throws Exception {
		// Gives u01, u02 and so on; past 99 the number just grows to three digits.
		String name = String.format("u%02d", ++users);
		server.register(name, host, "pw");
		return name;
	}

	/** Creates the service as Account does and brings it online as the status menu does. */
	IMService online(int type, String uin, String password) throws Exception {
		// The type number picks the service: 2, 7 and 5 are used here with vk.com,
		// odnoklassniki.ru and gmail.com users.
		IMService s = account.createIMService(type, "Me", uin, password, null, null, 0, false);
		// Status 103 through the binder is what brings the service up; online then blocks until
		// event 311 for this service, or fails after 8 s.
		binder.setUserStatus(s.getId(), 103, 140, "");
		waitEvent(s, 311);
		return s;
	}

	XMPPConnection peer(String user, String host) throws Exception {
		// A plain Smack client on local port 5222, with the XMPP domain set to the host the user
		// was registered under.
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, host));
		c.connect();
		// All peers use resource peer, which lets a peer for user a run as a second session beside
		// the service.
		c.login(user, "pw", "peer");
		peers.add(c);
		return c;
	}

	HashMap waitEvent(IMService s, int code) throws Exception {
		// Rescans all recorded events every 50 ms for up to 8 s, so an event that came before the
		// call counts too.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			synchronized (events) {
				for (Object[] e : events)
					if ((Integer) e[0] == s.getId() && (Integer) e[1] == code)
						return e[2] == null ? new HashMap() : (HashMap) e[2];
			}
			Thread.sleep(50);
		}
		fail("no event " + code);
		// Not reached, since fail throws; the return only satisfies the compiler.
		return null;
	}

	/** Polls the condition for a few seconds; an exception counts as not yet. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		// holds turns any exception into false, so a condition may dereference an entry or
		// presence that has not arrived yet.
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end)
				fail("condition not met");
			Thread.sleep(50);
		}
	}

	@Test
	public void logsInToEachServiceWithAndWithoutSasl() throws Exception {
		// The vk.com uin is a bare user name, while the other two carry their domain.
		IMService vk = online(2, user("vk.com"), "pw");
		IMService ok = online(7, user("odnoklassniki.ru") + "@odnoklassniki.ru", "pw");
		IMService gtalk = online(5, user("gmail.com") + "@gmail.com", "pw");
		for (IMService s : new IMService[] { vk, ok, gtalk }) {
			// Order is not checked: waitEvent finds any 308 recorded for the service, before or
			// after its 311.
			waitEvent(s, 308);
			assertTrue(s.isConnect());
			assertEquals(Utils.MessengerState.STATUS, s.getState());
		}
	}

	@Test
	public void wrongPasswordEndsInErrorEvent() throws Exception {
		// A separate Account, not the one bound to the service; the recorder is added to it so
		// waitEvent still sees its events.
		Account plain = new Account(context);
		plain.addUpdateListener(recorder);
		IMService vk = plain.createIMService(2, "Me", user("vk.com"), "wrong", null, null, 0, false);
		vk.connect();
		// Event 304 must carry a message; after it the service is in ERROR, not connected, and has
		// counted one reconnection.
		assertNotNull(waitEvent(vk, 304).get("message"));
		assertEquals(Utils.MessengerState.ERROR, vk.getState());
		assertFalse(vk.isConnect());
		assertEquals(1, vk.getNumReconnection());
	}

	@Test
	public void droppedConnectionEndsInErrorEvent() throws Exception {
		Account plain = new Account(context);
		plain.addUpdateListener(recorder);
		String a = user("gmail.com");
		IMService gtalk = plain.createIMService(5, "Me", a + "@gmail.com", "pw", null, null, 0, false);
		gtalk.connect();
		waitEvent(gtalk, 311);
		// Zero after a clean first login, unlike the single count after the failed one above.
		assertEquals(0, gtalk.getNumReconnection());
		// A second session for the same user with resource XLive; the test expects this login to
		// end the service's session, reported as 304 and the ERROR state.
		XMPPConnection same = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "gmail.com"));
		same.connect();
		peers.add(same);
		same.login(a, "pw", "XLive");
		waitEvent(gtalk, 304);
		assertEquals(Utils.MessengerState.ERROR, gtalk.getState());
		assertFalse(gtalk.isConnect());
	}

	@Test
	public void rosterWithGroupsArrivesAndPresenceChangesReachIt() throws Exception {
		String host = "odnoklassniki.ru", a = user(host), b = user(host), c = user(host);
		// Seed entries read jid|name|group|subscription; c has no group and subscription none,
		// which the asserts below see as group General and NEEDAUTH.
		server.roster(a, host, b + "@" + host + "|Bee|Friends|both", c + "@" + host + "|Cee||none");
		server.roster(b, host, a + "@" + host + "|A|Friends|both");
		IMService ok = online(7, a + "@" + host, "pw");
		assertNotNull(contactList.getGroup(ok.getId(), "Friends"));
		assertNotNull(contactList.getGroup(ok.getId(), "General"));
		final Contact bee = contactList.getContact(ok.getId(), b + "@" + host);
		assertEquals("Friends", bee.getGroup());
		assertEquals("Bee", bee.getName());
		// Before b's peer logs in, b shows as status 100.
		assertEquals(100, bee.getStatus());
		assertEquals(Utils.Authorization.AUTH, bee.getAuthorizationFlag());
		Contact cee = contactList.getContact(ok.getId(), c + "@" + host);
		assertEquals("General", cee.getGroup());
		assertEquals(Utils.Authorization.NEEDAUTH, cee.getAuthorizationFlag());

		XMPPConnection peer = peer(b, host);
		// Logging b in moves the contact to 103; a dnd presence with text then gives 104 and that
		// text as the advanced status.
		waitFor(() -> bee.getStatus() == 103);
		peer.sendPacket(new Presence(Presence.Type.available, "busy", 0, Presence.Mode.dnd));
		waitFor(() -> bee.getStatus() == 104 && "busy".equals(bee.getAdvTxtStatus()));
		// A message holding only a composing chat state; the service reports it as event 302
		// naming b.
		org.jivesoftware.smack.packet.Message typing = new org.jivesoftware.smack.packet.Message(a + "@" + host);
		typing.addExtension(new ChatStateExtension(ChatState.composing));
		peer.sendPacket(typing);
		assertEquals(bee.getUin(), waitEvent(ok, 302).get("uin"));
		peer.disconnect();
		// Disconnecting the peer brings the contact back to 100.
		waitFor(() -> bee.getStatus() == 100);
	}

	@Test
	public void messagesGoBothWaysWithReceipts() throws Exception {
		String a = user("vk.com"), b = user("vk.com");
		server.roster(a, "vk.com", b + "@vk.com|B|Friends|both");
		server.roster(b, "vk.com", a + "@vk.com|A|Friends|both");
		// Both users run as services in the same account, so each sees the other in one
		// ContactList.
		IMService vkA = online(2, a, "pw");
		IMService vkB = online(2, b, "pw");
		final Contact bAtA = contactList.getContact(vkA.getId(), b + "@vk.com");
		final Contact aAtB = contactList.getContact(vkB.getId(), a + "@vk.com");

		// Sent by contact id through the binder; the Cyrillic text checks that the body arrives
		// unchanged.
		binder.sendMessage(bAtA.getId(), "привет");
		waitFor(() -> aAtB.getLastMessage() != null);
		assertEquals("привет", aAtB.getLastMessage().textMessage);
		assertEquals(Utils.DirectionMessage.INCOME, aAtB.getLastMessage().direction);
		// The sender's copy becomes DELIVERED once the receipt from B's service comes back.
		waitFor(() -> bAtA.getLastMessage().delStatus == Message.DeliveryStatus.DELIVERED);

		binder.sendMessage(aAtB.getId(), "hi");
		waitFor(() -> "hi".equals(bAtA.getLastMessage().textMessage));
		assertEquals(Utils.DirectionMessage.INCOME, bAtA.getLastMessage().direction);
	}

	@Test
	public void statusGoesOutAsPresenceAndOfflineDisconnects() throws Exception {
		String a = user("gmail.com"), b = user("gmail.com");
		final String aj = a + "@gmail.com";
		server.roster(a, "gmail.com", b + "@gmail.com|B||both");
		server.roster(b, "gmail.com", aj + "|A||both");
		// The peer is online first, so it sees a's presence when the service comes up.
		final XMPPConnection peer = peer(b, "gmail.com");
		IMService gtalk = online(5, aj, "pw");
		waitFor(() -> peer.getRoster().getPresence(aj).isAvailable());

		// 107 with text goes out as mode away with the same status text.
		binder.setUserStatus(gtalk.getId(), 107, 140, "at lunch");
		waitFor(() -> peer.getRoster().getPresence(aj).getMode() == Presence.Mode.away
				&& "at lunch".equals(peer.getRoster().getPresence(aj).getStatus()));

		// 100 sends unavailable and also disconnects the service, which keeps status 100.
		binder.setUserStatus(gtalk.getId(), 100, 140, "");
		waitFor(() -> !peer.getRoster().getPresence(aj).isAvailable());
		assertFalse(gtalk.isConnect());
		assertEquals(100, gtalk.getStatus());
	}

	@Test
	public void contactIsAddedRenamedAndDeletedThroughTheRoster() throws Exception {
		String host = "odnoklassniki.ru", a = user(host), b = user(host);
		final String bj = b + "@" + host;
		// A second session of user a, so roster changes made by the service show up here.
		final XMPPConnection sameAccount = peer(a, host);
		final IMService ok = online(7, a + "@" + host, "pw");

		// As Messenger.addGroup and addContact do: the list first, then the service.
		binder.addGroup(ok.getId(), "Friends");
		// contactList.addGroup supplies the group id that binder.addContact takes.
		binder.addContact(ok.getId(), contactList.addGroup(ok.getId(), "Friends").id, "Bee", bj);
		waitFor(() -> "Bee".equals(sameAccount.getRoster().getEntry(bj).getName())
				&& sameAccount.getRoster().getGroup("Friends").contains(bj));
		// With no answer from b, the new contact shows as NEEDAUTH.
		waitFor(() -> contactList.getContact(ok.getId(), bj).getAuthorizationFlag() == Utils.Authorization.NEEDAUTH);
		Contact bee = contactList.getContact(ok.getId(), bj);

		// Rename and delete change the local list first and then go through the service to the
		// server roster.
		contactList.renameContact(bee.getId(), "Bea");
		ok.renameContact(bj, "Bea");
		waitFor(() -> "Bea".equals(sameAccount.getRoster().getEntry(bj).getName()));

		contactList.deleteContact(bee.getId());
		ok.deleteContact(bj);
		waitFor(() -> sameAccount.getRoster().getEntry(bj) == null);
	}

	static boolean holds(Callable<Boolean> condition) {
		try {
			// Any exception, such as a NullPointerException from a roster entry not yet present,
			// counts as not yet.
			return condition.call();
		} catch (Exception e) {
			return false;
		}
	}

	/** The next presence of this type that the peer receives. */
	static Presence nextPresence(PacketCollector collector, Presence.Type type) {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			// Waits up to 500 ms per round; presences of other types are taken from the collector
			// and dropped.
			Presence p = (Presence) collector.nextResult(500);
			if (p != null && p.getType() == type)
				return p;
		}
		fail("no presence " + type);
		return null;
	}

	@Test
	public void subscriptionRequestsAreAnsweredBothWays() throws Exception {
		String a = user("gmail.com"), b = user("gmail.com"), c = user("gmail.com");
		String aj = a + "@gmail.com", bj = b + "@gmail.com", cj = c + "@gmail.com";
		IMService gtalk = online(5, aj, "pw");
		XMPPConnection peerB = peer(b, "gmail.com"), peerC = peer(c, "gmail.com");
		// Created before any request, so no presence sent to either peer is missed.
		PacketCollector atB = peerB.createPacketCollector(new PacketTypeFilter(Presence.class));
		PacketCollector atC = peerC.createPacketCollector(new PacketTypeFilter(Presence.class));

		Presence request = new Presence(Presence.Type.subscribe);
		request.setTo(aj);
		request.setStatus("add me");
		peerB.sendPacket(request);
		// The incoming subscribe becomes one pending request, whose uin and reason (the status
		// text) the list returns.
		waitFor(() -> contactList.getNumAuth() == 1);
		HashMap auth = contactList.getRequestAuthAt();
		assertEquals(bj, auth.get("uin"));
		assertEquals("add me", auth.get("reason"));
		// Accepting sends subscribed back to B.
		binder.replyAuthoriz(gtalk.getId(), bj, true);
		nextPresence(atB, Presence.Type.subscribed);

		// The same request object is sent again from C's connection, still carrying add me.
		request.setTo(aj);
		peerC.sendPacket(request);
		waitFor(() -> contactList.getNumAuth() == 1);
		// Refusing sends unsubscribed to C.
		binder.replyAuthoriz(gtalk.getId(), cj, false);
		nextPresence(atC, Presence.Type.unsubscribed);

		// An outgoing request puts its reason in the subscribe's status; C's subscribed answer is
		// then reported as event 314 with C's jid.
		binder.requestAuthoriz(gtalk.getId(), cj, "let me in");
		Presence asked = nextPresence(atC, Presence.Type.subscribe);
		assertEquals("let me in", asked.getStatus());
		Presence yes = new Presence(Presence.Type.subscribed);
		yes.setTo(aj);
		peerC.sendPacket(yes);
		assertEquals(cj, waitEvent(gtalk, 314).get("uin"));
	}

	@Test
	public void avatarAndInfoComeFromTheVCard() throws Exception {
		String host = "odnoklassniki.ru", a = user(host), b = user(host);
		final String bj = b + "@" + host;
		server.roster(a, host, bj + "|Bee|Friends|both");
		VCard card = new VCard();
		card.setNickName("Bee");
		card.setFirstName("Bea");
		card.setField("BDAY", "1990-05-17");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 PNG is enough for the avatar to decode as a bitmap.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		card.setAvatar(png.toByteArray());
		// Saved through b's own session, so the server holds it as b's vCard before a logs in.
		card.save(peer(b, host));

		final IMService ok = online(7, a + "@" + host, "pw");
		// The stored avatar id for b equals the hash of the vCard avatar.
		assertEquals(bj, waitEvent(ok, 312).get("uin"));
		assertEquals(card.getAvatarHash(), contactList.getIdAvatar(bj));
		final Contact bee = contactList.getContact(ok.getId(), bj);
		assertTrue(bee.getAvatar() instanceof BitmapDrawable);

		// Contact info is requested explicitly and arrives later in the contact's ContactInfo.
		binder.getContactInfo(ok.getId(), bj);
		waitFor(() -> "Bee".equals(bee.getContactInfo().nickName));
		assertEquals("Bea", bee.getContactInfo().firstName);
		assertEquals(1990, bee.getContactInfo().birthYear);

		// Never connected, yet a request for info on it still yields event 415 naming the
		// requested uin.
		IMService vk = account.createIMService(2, "Me", user("vk.com"), "pw", null, null, 0, false);
		vk.requestContactInfo("x@vk.com");
		assertEquals("x@vk.com", waitEvent(vk, 415).get("uin"));
	}
}
