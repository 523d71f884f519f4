/*
 * Sets up local ICQ and MRIM servers with fixed accounts and contact lists, points Settings and
 * the JVM HTTP proxy at them, and creates CommonInterfaceService so that every activity binds to
 * that one instance. Tests click through AccountActivity and Messenger and wait with until, which
 * pumps the main looper because network threads post their results there. The other parties are
 * separate IMService instances outside the account; their events collect in heard and are filtered
 * per peer by heard(). tearDown disconnects the account and the peers before it stops the servers
 * and clears the proxy properties.
 */
package com.x19.xlive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.x19.xlive.messenger.ChatRoster;
import com.x19.xlive.messenger.ChatWindowActivity;
import com.x19.xlive.messenger.CommonInterfaceService;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.UpdateListener;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.services.icq.ICQService;
import com.x19.xlive.messenger.services.mrim.MrimService;
import com.x19.xlive.messenger.services.mrim.MrimStatus;
import com.x19.xlive.messenger.services.xmpp.Prosody;
import com.x19.xlive.messenger.settings.Resource;
import com.x19.xlive.messenger.settings.Settings;
import com.x19.xlive.stub.icq.IcqServer;
import com.x19.xlive.stub.mrim.MrimServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The account screen, the status dialog and the main screen's reactions to a service's events,
 * driven as a user drives them, with the services Account creates against the ICQ and MRIM
 * stand-ins (and prosody for XMPP). The other party is a service of its own on the same server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private static final String ME = "me@mail.ru", ANNA = "anna@mail.ru";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Written from the peers' connection threads while until streams over it on the test thread,
	 * hence copy-on-write; each entry is {service id, event type, data}.
	 */
	private final List<Object[]> heard = new CopyOnWriteArrayList<Object[]>();
	private final List<IMService> peers = new ArrayList<IMService>();
	private CommonInterfaceService service;
	private IcqServer icq;
	private MrimServer mrim;

	@Before
	public void setUp() throws Exception {
		// What a new process starts with: other test classes leave Settings' statics changed
		// (the status icon off, for one), a chat open and the service marked started.
		// setDefaultSettings puts back Settings' initial values except the notify mode.
		Settings.setDefaultSettings(app);
		// The message tests expect a sound and a 400 ms vibration, which rely on this mode.
		Settings.NOTIFY_MODE = Settings.SOUND_VIBRATION;
		Settings.IS_RECONNECT = false;
		ChatRoster.Get().getOpenChats().clear();
		CommonInterfaceService.setActiveChat(-1);
		CommonInterfaceService.isStartService = false;

		icq = new IcqServer(0);
		// Accounts 111 and 222 list each other; 333 is on no list, so its request in the
		// authorization test comes from outside.
		icq.addAccount("111", "a1", "Alice", false);
		icq.addAccount("222", "b2", "Bob", false);
		icq.addAccount("333", "c3", "Carol", false);
		icq.addBuddy("111", "Friends", "222", "Bob", false);
		icq.addBuddy("222", "General", "111", "Alice", false);
		icq.start();
		Settings.ICQ_SERVER = "127.0.0.1";
		// The port is read back from the server rather than fixed.
		Settings.ICQ_PORT = icq.getPort();

		mrim = new MrimServer();
		// The nickname and location are what the own-info test expects to see.
		mrim.addAccount(ME, "pw").info.put("Nickname", "Tester");
		mrim.account(ME).info.put("Location", "Omsk");
		mrim.addAccount(ANNA, "pa");
		mrim.addAccount("bob@mail.ru", "pb");
		mrim.addGroup(ME, "Friends");
		// These two addresses list each other; the third MRIM account is on neither list and acts
		// as the sender from outside.
		mrim.addContact(ME, ANNA, "Friends", "Anna");
		mrim.addGroup(ANNA, "Friends");
		mrim.addContact(ANNA, ME, "Friends", "Me");
		Settings.MRIM_SERVER = "127.0.0.1";
		// start returns the MRIM port; the HTTP port is read back separately on the next lines.
		Settings.MRIM_PORT = mrim.start(0, 0);
		// These JVM properties send HttpURLConnection requests through the MRIM server's HTTP
		// port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mrim.httpPort()));

		// Created last, once Settings points at the local servers.
		service = startProgram();
	}

	@After
	public void tearDown() {
		// The clients close before the servers they talk to are stopped.
		service.getAccount().disconnect();
		for (IMService p : peers)
			p.setDisconnect();
		icq.stop();
		mrim.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Creates the service as Android would and hands its binder to every bindService. */
	private CommonInterfaceService startProgram() {
		CommonInterfaceService s = Robolectric.buildService(CommonInterfaceService.class).create().get();
		// Every later bindService gets this binder, so activities see the instance the test holds;
		// calling this again, as the restart checks do, switches them to the new instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommonInterfaceService.class), s.onBind(null));
		return s;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while waiting up to 10 s for the condition; an exception counts as not yet. */
	private static void until(Callable<Boolean> condition) throws Exception {
		// 200 rounds of 50 ms give the 10 s. The looper runs first in each round so posted
		// callbacks land before the check, and exceptions are swallowed because contacts may not
		// exist yet while the lists load.
		for (int i = 0; i < 200; i++) {
			idle();
			try {
				if (condition.call())
					return;
			} catch (Exception e) {
			}
			Thread.sleep(50);
		}
		fail("condition not reached");
	}

	/** The other party: its own service on the stand-in, outside the user's account, online. */
	private IMService peer(IMService p) throws Exception {
		Vector<UpdateListener> listeners = new Vector<UpdateListener>();
		// Records every event of this peer; all peers share the list, and heard() filters it by
		// id.
		listeners.add((id, type, data) -> heard.add(new Object[] { id, type, data }));
		p.setUpdateListener(listeners);
		// Its own ContactList keeps the peer's contacts out of the account's list.
		p.setContactList(new ContactList(app));
		p.connect();
		// Status 103 is what the main screen is later expected to show for this peer.
		p.setStatus(103, 140, "");
		peers.add(p);
		// Returns only once this peer has reported event 311, so the test starts only after the
		// peer has got that far.
		heard(p, 311, data -> true);
		return p;
	}

	/** Waits for an event that the other party p received. */
	private void heard(IMService p, int type, Predicate<HashMap> what) throws Exception {
		// Entries are matched on peer id and type; null data becomes an empty map so predicates
		// need no null check.
		until(() -> heard.stream().anyMatch(e -> (Integer) e[0] == p.getId() && (Integer) e[1] == type
				&& what.test(e[2] == null ? new HashMap() : (HashMap) e[2])));
	}

	private static Predicate<HashMap> from(String uin, int status) {
		// The int is boxed, so the status must be stored as an Integer to match; a missing status
		// throws, which until treats as not yet.
		return data -> uin.equals(data.get("uin")) && data.get("status").equals(status);
	}

	private static void clickItem(AdapterView<?> list, int position) {
		// A row built fresh by the adapter serves as the clicked view, and the position doubles as
		// the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private static Dialog dialog() {
		// Tests compare this by identity to tell when a new dialog has opened.
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	private AccountActivity openAccounts(Intent intent) {
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		idle();
		return a;
	}

	/** Adds a service through the add dialog: picks the kind at position kind, types uin and password. */
	private Dialog addService(AccountActivity a, int kind, String uin, String password) {
		a.findViewById(R.id.btnAddService).performClick();
		idle();
		Dialog add = dialog();
		click(add, R.id.btnService);
		// dialog() now returns the kind picker, while add still holds the add dialog whose fields
		// are filled next.
		clickItem((ListView) dialog().findViewById(R.id.idListView), kind);
		((EditText) add.findViewById(R.id.editUin)).setText(uin);
		((EditText) add.findViewById(R.id.editPassword)).setText(password);
		click(add, R.id.btnAddService);
		// The add dialog stays open when the input is rejected, which callers check with
		// isShowing.
		return add;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View row(AccountActivity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.listProtocols);
		return list.getAdapter().getView(position, null, list);
	}

	private String notificationText() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(Utils.XLIVE);
		return shadowOf(n).getContentText().toString();
	}

	private IMService create(int type, String name, String uin, String password) {
		// No host, domain or port is given here, unlike the XMPP test, which passes all three.
		return service.getAccount().createIMService(type, name, uin, password, null, null, 0, false);
	}

	private Messenger openMain() {
		Messenger main = Robolectric.buildActivity(Messenger.class).setup().get();
		idle();
		return main;
	}

	/** Opens the status dialog from the status button and picks the status at this position. */
	private Dialog statusDialog(Messenger main, int position) {
		main.findViewById(R.id.btnStatus).performClick();
		idle();
		Dialog d = dialog();
		clickItem((ListView) d.findViewById(R.id.listUserStatus), position);
		return d;
	}

	/** Brings the current service online through the status dialog and waits for its contact list. */
	private void online(Messenger main, IMService s, int position) throws Exception {
		click(statusDialog(main, position), R.id.idBtnOK);
		until(() -> s.isConnect() && s.getState() == Utils.MessengerState.STATUS);
	}

	private Contact contact(IMService s, String uin) throws Exception {
		return service.getAccount().getContactList().getContact(s.getId(), uin);
	}

	/** The status that the service's page of the main screen shows for this contact. */
	private int shown(Messenger main, IMService s, String uin) throws Exception {
		// getContactData takes the contact's internal id, not its uin.
		return main.getContactData(s.getId(), contact(s, uin).getId()).status;
	}

	@Test
	public void addsEachKindFromTheStatusButtonAndKeepsThemAfterRestart() {
		Messenger main = openMain();
		main.findViewById(R.id.btnStatus).performClick();
		// With no services added yet, the status button leads to the account screen.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());

		AccountActivity a = openAccounts(next);
		// Kind 4 with an empty password is rejected: the dialog stays open and no service is
		// added.
		Dialog add = addService(a, 4, "me@mail.ru", "");
		assertTrue(add.isShowing());
		assertEquals(0, service.getAccount().getNumIMServices());
		add.dismiss();

		// Parallel arrays indexed by kind position; the shown name is the uin up to any @.
		String[] uins = { "123456", "id42", "777", "someone@gmail.com", "me@mail.ru" };
		String[] names = { "123456", "id42", "777", "someone", "me" };
		int[] icons = { R.drawable.icq_1, R.drawable.vk_1, R.drawable.ok_1, R.drawable.gtalk_1, R.drawable.mrim_1 };
		int[] types = { 0, 2, 7, 5, 6 };
		// Each valid add closes the dialog and adds a row at position k, shown offline with that
		// kind's icon.
		for (int k = 0; k < 5; k++) {
			assertFalse(addService(a, k, uins[k], "pw" + k).isShowing());
			View row = row(a, k);
			assertEquals(names[k], text(row, R.id.idTextTop));
			assertEquals("Offline", text(row, R.id.idTextBottom));
			assertEquals(icons[k], shadowOf(((ImageView) row.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId());
			assertEquals(types[k], service.getAccount().getServiceAt(k).getType());
		}

		// A second service instance reads the saved accounts back and takes over the binder.
		Account restarted = startProgram().getAccount();
		assertEquals(5, restarted.getNumIMServices());
		AccountActivity again = openAccounts(null);
		for (int k = 0; k < 5; k++) {
			assertEquals(types[k], restarted.getServiceAt(k).getType());
			// Passwords survive the restart too.
			assertEquals("pw" + k, restarted.getServiceAt(k).getPassword());
			assertEquals(names[k], text(row(again, k), R.id.idTextTop));
		}
	}

	@Test
	public void changesAPasswordAndDeletesAService() {
		AccountActivity a = openAccounts(null);
		addService(a, 4, "a@mail.ru", "pa");
		addService(a, 4, "b@mail.ru", "pb");

		// A row click opens its menu: item 0 changes the password, and item 1, below, deletes the
		// service.
		clickItem((ListView) a.findViewById(R.id.listProtocols), 1);
		clickItem((ListView) dialog().findViewById(R.id.idListView), 0);
		((EditText) dialog().findViewById(R.id.editText)).setText("new");
		click(dialog(), R.id.btnOk);
		assertEquals("new", service.getAccount().getServiceAt(1).getPassword());

		clickItem((ListView) a.findViewById(R.id.listProtocols), 0);
		clickItem((ListView) dialog().findViewById(R.id.idListView), 1);
		assertEquals(1, ((ListView) a.findViewById(R.id.listProtocols)).getAdapter().getCount());
		// The remaining service is the second one, shown by the part of its uin before @.
		assertEquals("b", text(row(a, 0), R.id.idTextTop));
		assertEquals(1, service.getAccount().getNumIMServices());

		Account restarted = startProgram().getAccount();
		assertEquals(1, restarted.getNumIMServices());
		assertEquals("b@mail.ru", restarted.getServiceAt(0).getUin());
		assertEquals("new", restarted.getServiceAt(0).getPassword());
	}

	@Test
	public void twoServicesOfOneTypeWithALikeStartAreKeptApart() {
		AccountActivity a = openAccounts(null);
		addService(a, 0, "5550111", "p1");
		addService(a, 0, "5550444", "p4");
		// The newest service becomes the current one.
		assertEquals("5550444", service.getAccount().getCurService().getUin());
		// The two uins share their first characters, yet their ids differ.
		assertNotEquals(service.getAccount().getServiceAt(0).getId(), service.getAccount().getServiceAt(1).getId());
		// A uin of two characters gets an id too.
		addService(a, 0, "12", "p2");
		assertEquals("12", service.getAccount().getCurService().getUin());

		Account restarted = startProgram().getAccount();
		assertEquals(3, restarted.getNumIMServices());
		// The saved order is kept: the second service added is still at index 1.
		assertEquals("p4", restarted.getServiceAt(1).getPassword());
	}

	@Test
	public void theStatusForTheCurrentServiceConnectsItAndFillsItsPage() throws Exception {
		IMService bob = peer(new ICQService(app, "Bob", "222", "b2", null));
		IMService alice = create(0, "Alice", "111", "a1");
		Messenger main = openMain();

		// Position 3, then x-status 2 with a title and privacy entry 3; OK applies all of it and
		// connects the current service.
		Dialog d = statusDialog(main, 3);
		click(d, R.id.btnXStatus);
		clickItem((GridView) d.findViewById(R.id.gridXStatus), 2);
		((EditText) d.findViewById(R.id.editStatus)).setText("at the sea");
		click(d, R.id.btnPrivate);
		clickItem((ListView) d.findViewById(R.id.listPrivateStatus), 3);
		click(d, R.id.idBtnOK);
		// Waits until the peer's status 103 shows, that is, until the contact list has been
		// filled.
		until(() -> shown(main, alice, "222") == 103);
		assertEquals("Bob", contact(alice, "222").getName());
		heard(bob, 301, from("111", 103).and(data -> data.get("xstatus").equals(Utils.CONTACT_X_WORK) && "at the sea".equals(data.get("title"))));
		// The server's record of the user's account shows the chosen privacy setting.
		until(() -> icq.list("111").contains("privacy " + Utils.VISIBLE_FOR_CONTACTLIST));
		// With an x-status title set, the status button shows that title.
		assertEquals("at the sea", ((TextView) main.findViewById(R.id.btnStatus)).getText().toString());

		// Position 0 disconnects the service at once; the contact and the peer both see status 100
		// afterwards.
		click(statusDialog(main, 0), R.id.idBtnOK);
		assertFalse(alice.isConnect());
		until(() -> shown(main, alice, "222") == 100);
		heard(bob, 301, from("111", 100));
	}

	@Test
	public void withNoServicePageTheAccountWideStatusGoesToEveryService() throws Exception {
		Prosody xmpp = Prosody.start();
		XMPPConnection peer = null;
		try {
			xmpp.register("gme", "gmail.com", "pw");
			xmpp.register("gpe", "gmail.com", "pw");
			xmpp.roster("gme", "gmail.com", "gpe@gmail.com|Peer||both");
			xmpp.roster("gpe", "gmail.com", "gme@gmail.com|Me||both");
			peer = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "gmail.com"));
			peer.connect();
			peer.login("gpe", "pw", "peer");
			IMService bob = peer(new ICQService(app, "Bob", "222", "b2", null));
			IMService[] all = { create(0, "Alice", "111", "a1"), create(6, "me", ME, "pw"), create(5, "Me", "gme@gmail.com", "pw") };
			Messenger main = openMain();
			// Switches the main screen to the account-wide page, so the status dialog addresses
			// every service.
			main.findViewById(R.id.btnCommonStatus).performClick();
			idle();

			// Position 7 gives STATUS_AWAY, which is checked below on each service and on each
			// server's side.
			Dialog d = statusDialog(main, 7);
			click(d, R.id.btnXStatus);
			((EditText) d.findViewById(R.id.editStatus)).setText("out");
			click(d, R.id.idBtnOK);
			for (IMService s : all)
				until(() -> s.isConnect() && s.getStatus() == Utils.STATUS_AWAY);
			heard(bob, 301, from("111", Utils.STATUS_AWAY).and(data -> "out".equals(data.get("title"))));
			until(() -> mrim.account(ME).status == MrimStatus.STATUS_AWAY);
			// peer is reassigned above, so it cannot be used in a lambda; this final copy can.
			XMPPConnection watcher = peer;
			until(() -> watcher.getRoster().getPresence("gme@gmail.com").getMode() == Presence.Mode.away
					&& "out".equals(watcher.getRoster().getPresence("gme@gmail.com").getStatus()));
			assertEquals(Utils.STATUS_AWAY, service.getAccount().getStatus());
		} finally {
			// The clients are closed before the XMPP server is stopped.
			service.getAccount().disconnect();
			if (peer != null)
				peer.disconnect();
			xmpp.stop();
		}
	}

	@Test
	public void anXmppServiceConnectsToTheServerDomainPortAndSaslItIsGiven() throws Exception {
		Prosody xmpp = Prosody.start();
		try {
			xmpp.register("xme", "vk.com", "pw");
			// Type 1 with host, domain and port: the uin comes back as name@domain.
			IMService me = service.getAccount().createIMService(1, "xme", "xme", "pw", "127.0.0.1", "vk.com", 5222, false);
			assertEquals("xme@vk.com", me.getUin());
			me.connect();
			until(() -> me.isConnect() && me.getState() == Utils.MessengerState.STATUS);
		} finally {
			service.getAccount().disconnect();
			xmpp.stop();
		}
	}

	@Test
	public void aMessageShowsOnTheMainScreenAndTheStateOpensItsChat() throws Exception {
		final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
		// Every media source gets an empty MediaInfo so players can prepare, and each created
		// player is collected to count the sounds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Vibrator vibrator = app.getSystemService(Vibrator.class);
		IMService anna = peer(new MrimService(app, "Anna", ANNA, "pa", null));
		IMService me = create(6, "me", ME, "pw");
		Messenger main = openMain();
		// Position 2 brings the MRIM service online.
		online(main, me, 2);

		anna.sendMessage(1, ME, "hi", 103);
		until(() -> Utils.getImageStatus(main.getContactData(me.getId(), contact(me, ANNA).getId())) == Resource.DRAWABLE_MESSAGE);
		assertEquals(R.drawable.chat_msg, shadowOf(((ImageButton) main.findViewById(R.id.btnCommonStatus)).getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.message_from) + " Anna", notificationText());
		assertEquals(1, players.size());
		// The first message plays one sound and vibrates for 400 ms.
		assertTrue(players.get(0).isPlaying());
		assertEquals(400, shadowOf(vibrator).getMilliseconds());
		// Two seconds of looper time let the sound finish; the player ends in END, so it was
		// released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		// Turns sound off: the next message adds no player but is still counted.
		main.findViewById(R.id.btnSound).performClick();
		anna.sendMessage(2, ME, "still there?", 103);
		anna.setStatus(Utils.STATUS_AWAY, 140, "");
		// Events of one connection come in order: once the status shows, the message was handled.
		until(() -> shown(main, me, ANNA) == Utils.STATUS_AWAY);
		// Both messages were counted, though the second made no sound.
		assertEquals(2, contact(me, ANNA).getNumMessages());
		assertEquals(1, players.size());

		main.findViewById(R.id.btnCommonStatus).performClick();
		idle();
		// The common status button now lists contacts with unread messages; clicking one starts
		// their chat with the contact id as an extra.
		ListView unread = (ListView) dialog().findViewById(R.id.idListView);
		assertEquals(1, unread.getAdapter().getCount());
		assertEquals("Anna", text(unread.getAdapter().getView(0, null, unread), R.id.text));
		clickItem(unread, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(contact(me, ANNA).getId(), chat.getIntExtra("Id", -1));
	}

	@Test
	public void aChosenSoundThatCannotPlayStillLeavesTheMessageAnnounced() throws Exception {
		// With no media info, no player can prepare the chosen file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		Resource.SND_INC_MSG = "/sdcard/Music/gone.ogg";
		try {
			IMService anna = peer(new MrimService(app, "Anna", ANNA, "pa", null));
			IMService me = create(6, "me", ME, "pw");
			Messenger main = openMain();
			online(main, me, 2);
			anna.sendMessage(1, ME, "hi", 103);
			// The notification and the vibration still come although the sound fails.
			until(() -> notificationText().equals(app.getString(R.string.message_from) + " Anna"));
			assertEquals(400, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
		} finally {
			// Restored so the chosen file does not carry over into other tests.
			Resource.SND_INC_MSG = "";
		}
	}

	@Test
	public void anAuthorizationRequestOpensADialogWhoseAnswerReachesTheOtherParty() throws Exception {
		IMService bob = peer(new ICQService(app, "Bob", "222", "b2", null));
		IMService carol = peer(new ICQService(app, "Carol", "333", "c3", null));
		IMService mrimBob = peer(new MrimService(app, "Bob", "bob@mail.ru", "pb", null));
		IMService[] mine = { create(0, "Alice", "111", "a1"), create(6, "me", ME, "pw") };
		ActivityController<Messenger> controller = Robolectric.buildActivity(Messenger.class).setup();
		idle();
		controller.get().findViewById(R.id.btnCommonStatus).performClick();
		// From the account-wide page, position 3 connects both of the account's services.
		click(statusDialog(controller.get(), 3), R.id.idBtnOK);
		for (IMService s : mine)
			until(() -> s.isConnect() && s.getState() == Utils.MessengerState.STATUS);

		bob.requestAuth("111", "let me in");
		// The request text appears in the dialog; after OK the requester receives event 314, after
		// Cancel event 313.
		until(() -> dialog().isShowing() && "let me in".equals(text(dialog().getWindow().getDecorView(), R.id.tvText)));
		click(dialog(), R.id.btnOk);
		heard(bob, 314, data -> "111".equals(data.get("uin")));

		// On MRIM, adding a contact asks for authorization.
		Dialog before = dialog();
		HashMap<String, String> add = new HashMap<String, String>();
		add.put("name", "Me");
		add.put("groupName", "Friends");
		mrimBob.runAction(501, ME, add);
		// A new dialog object, not the previous one, marks the second request.
		until(() -> dialog() != before && dialog().isShowing());
		click(dialog(), R.id.btnOk);
		heard(mrimBob, 314, data -> ME.equals(data.get("uin")));

		Dialog first = dialog();
		carol.requestAuth("111", "me too");
		until(() -> dialog() != first && dialog().isShowing());
		click(dialog(), R.id.btnCancel);
		heard(carol, 313, data -> "111".equals(data.get("uin")));

		Dialog last = dialog();
		// Pausing and resuming does not show the request dialog again; the latest dialog is still
		// the same object.
		controller.pause().resume();
		idle();
		assertSame(last, dialog());
	}

	@Test
	public void theServiceMenusOwnInfoShowsTheAccountsDetails() throws Exception {
		IMService me = create(6, "me", ME, "pw");
		Messenger main = openMain();
		online(main, me, 2);
		// The menu key opens the service menu; its first entry is the own-info item.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		idle();
		ListView menu = (ListView) dialog().findViewById(R.id.idListView);
		assertEquals(app.getString(R.string.my_info), text(menu.getAdapter().getView(0, null, menu), R.id.text));
		Dialog menuDialog = dialog();
		clickItem(menu, 0);

		until(() -> dialog() != menuDialog && dialog().isShowing());
		// The nickname and location come from the info stored for the account on the MRIM server.
		assertEquals(app.getString(R.string.nick) + ": Tester\n", text(dialog().getWindow().getDecorView(), R.id.idTvContactInfo1));
		assertEquals(app.getString(R.string.home) + "  Omsk\n", text(dialog().getWindow().getDecorView(), R.id.idTvContactInfo2));
	}

	@Test
	public void aMessageInTheOpenChatIsNotAnnouncedAndOneFromAStrangerIsListed() throws Exception {
		// Silent mode keeps sound and vibration out of this test.
		Settings.NOTIFY_MODE = Settings.SILENT;
		IMService anna = peer(new MrimService(app, "Anna", ANNA, "pa", null));
		IMService stranger = peer(new MrimService(app, "Bob", "bob@mail.ru", "pb", null));
		IMService me = create(6, "me", ME, "pw");
		Messenger main = openMain();
		online(main, me, 2);

		// Marks the chat with this contact as open, so its message must not count as unread or be
		// announced; the finally block resets it so later steps see no open chat.
		CommonInterfaceService.setActiveChat(contact(me, ANNA).getId());
		try {
			anna.sendMessage(1, ME, "hi", 103);
			anna.setStatus(Utils.STATUS_AWAY, 140, "");
			// The later status change shows that the earlier message has been handled.
			until(() -> shown(main, me, ANNA) == Utils.STATUS_AWAY);
		} finally {
			CommonInterfaceService.setActiveChat(-1);
		}
		assertEquals(1, contact(me, ANNA).getNumMessages());
		assertEquals(0, service.getAccount().getNumNotReadedMsg());
		assertFalse(notificationText().startsWith(app.getString(R.string.message_from)));

		// The sender is on no list, yet the message is counted and listed under its address.
		stranger.sendMessage(2, ME, "who am I?", 103);
		until(() -> service.getAccount().getNumNotReadedMsg() == 1);
		main.findViewById(R.id.btnCommonStatus).performClick();
		idle();
		ListView unread = (ListView) dialog().findViewById(R.id.idListView);
		assertEquals(1, unread.getAdapter().getCount());
		assertEquals("bob@mail.ru", text(unread.getAdapter().getView(0, null, unread), R.id.text));
	}
}
