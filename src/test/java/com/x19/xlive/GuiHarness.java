/*
 * Brings the app up the way Android would, on top of in-process MRIM and ICQ servers. @Before
 * resets process-wide static state, fills and starts both servers, writes the preferences that
 * point the app at them, and stores the user's MRIM service in the "Services" database. Tests then
 * call startService, login or peer, and openMessenger in that order: login needs the binder and
 * account from startService, and the view helpers need a Messenger. The remaining helpers read
 * rows, groups and menu items through the adapters rather than the drawn screen, and choose dialog
 * items by adapter position.
 */
package com.x19.xlive;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.x19.xlive.DBHelpers.DBServicesHelper;
import com.x19.xlive.gui.ContactsPagerView;
import com.x19.xlive.gui.adapters.IContactsAdapter;
import com.x19.xlive.gui.adapters.ListImageTextAdapter;
import com.x19.xlive.messenger.ChatRoster;
import com.x19.xlive.messenger.CommonInterface;
import com.x19.xlive.messenger.CommonInterfaceService;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.services.mrim.MrimService;
import com.x19.xlive.messenger.settings.Resource;
import com.x19.xlive.messenger.settings.Settings;
import com.x19.xlive.stub.icq.IcqServer;
import com.x19.xlive.stub.mrim.MrimServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Brings the program up as Android does, with the user's MRIM service in the "Services" database,
 * CommonInterfaceService with its Account, then Messenger bound to it. The stand-in MRIM and ICQ
 * servers run on this machine and the settings point the app at them; other users of the servers
 * log in beside the user's own service.
 */
public abstract class GuiHarness {
	static final String ME = "me@mail.ru", ANNA = "anna@mail.ru", BORIS = "boris@mail.ru", VERA = "vera@mail.ru",
			KIM = "kim@mail.ru", LENA = "lena@mail.ru";
	/**
	 * These fields are made anew for every test, so each test gets its own MrimServer.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The id of a MrimService built with the same arguments as the one newProcess stores; tests
	 * use it to address the user's page and service.
	 */
	protected final int mrimId = new MrimService(app, "me", ME, "pw", null).getId();
	protected final MrimServer mrimServer = new MrimServer();
	protected IcqServer icqServer;
	protected CommonInterfaceService service;
	protected CommonInterface binder;
	protected Account account;
	protected Messenger messenger;
	private ActivityController<Messenger> messengerController;
	/**
	 * Holds "<service id> <type>" for each account update. It is a concurrent set because until()
	 * reads it while the account's listener adds to it.
	 */
	private final Set<String> events = ConcurrentHashMap.newKeySet();

	@Before
	public void newProcess() throws Exception {
		// Static state that lives as long as the process.
		ChatRoster.Get().getOpenChats().clear();
		CommonInterfaceService.setActiveChat(-1);
		CommonInterfaceService.isStartService = false;
		// MRIM: the user lists Anna and Vera in Friends, Boris in Work.
		for (String user : asList(ME, ANNA, BORIS, VERA, KIM, LENA)) mrimServer.addAccount(user, "pw");
		mrimServer.addGroup(ME, "Friends");
		mrimServer.addGroup(ME, "Work");
		mrimServer.addContact(ME, ANNA, "Friends", "Anna");
		mrimServer.addContact(ME, VERA, "Friends", "Vera");
		mrimServer.addContact(ME, BORIS, "Work", "Boris");
		// The returned port is written into the settings below.
		int mrimPort = mrimServer.start(0, 0);
		// The JVM proxy properties send the app's plain HTTP requests to the MRIM server's HTTP
		// port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mrimServer.httpPort()));
		// ICQ: 111 lists Ivan (222, who asks for authorization) in Friends and Petr (333) in Work.
		icqServer = new IcqServer(0);
		for (String uin : asList("111", "222", "333", "444")) icqServer.addAccount(uin, "pw", "u" + uin, false);
		icqServer.addBuddy("111", "Friends", "222", "Ivan", true);
		icqServer.addBuddy("111", "Work", "333", "Petr", false);
		icqServer.start();
		// Defaults for every test; a test that needs other values calls settings again before
		// starting the service or Messenger.
		settings("display_mode_contacts", "1001", "sorted_mode", "4000", "show_groups", true,
				"show_offline_contacts", true, "notify_mode", "3002",
				"send_by_enter", true, "show_button_send", true, "compact_mode_chat", true,
				"mrim_server", "127.0.0.1", "mrim_port", String.valueOf(mrimPort),
				"icq_server", "127.0.0.1", "icq_port", String.valueOf(icqServer.getPort()));
		// Stored so CommonInterfaceService finds the user's MRIM service when it creates its
		// Account.
		DBServicesHelper db = new DBServicesHelper(app, "Services").open();
		db.addService(new MrimService(app, "me", ME, "pw", Resource.DRAWABLE_NOT_AVATAR));
		db.close();
	}

	@After
	public void stopServers() {
		// The account is disconnected before the servers stop, and the proxy properties are
		// cleared so they do not reach the next test.
		if (account != null) account.disconnect();
		mrimServer.stop();
		icqServer.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Takes alternating key and value. Boolean values are stored as booleans; anything else is
	 * cast to String, so other types throw. commit writes synchronously before
	 * Settings.loadSettings reloads its copies.
	 */
	protected void settings(Object... pairs) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Boolean) e.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
			else e.putString((String) pairs[i], (String) pairs[i + 1]);
		}
		e.commit();
		Settings.loadSettings(app);
	}

	protected void startService() {
		// The binder is registered for bindService, so Messenger's bind to CommonInterfaceService
		// receives this same service.
		service = Robolectric.buildService(CommonInterfaceService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CommonInterfaceService.class), service.onBind(new Intent()));
		binder = CommonInterface.Stub.asInterface(service.onBind(new Intent()));
		account = service.getAccount();
		account.addUpdateListener((idService, type, data) -> events.add(idService + " " + type));
	}

	/** Sets the service's status as the status menu does and waits for its contact list. */
	protected IMService login(int idService, int status) throws Exception {
		binder.setUserStatus(idService, status, 140, "");
		// Returns only after the service has reported the update type 311 that marks the contact
		// list.
		until(() -> events.contains(idService + " 311"));
		return account.getService(idService);
	}

	protected IMService login(int idService) throws Exception {
		return login(idService, 103);
	}

	/** Another user of a server, logged in beside the user's own service (which stays current). */
	protected IMService peer(int type, String uin, int status) throws Exception {
		// createIMService changes the current service, so the user's service is restored before
		// the peer logs in.
		int current = account.getCurIdService();
		IMService s = account.createIMService(type, uin, uin, "pw", null, null, 0, false);
		account.setCurService(current);
		return login(s.getId(), status);
	}

	/** Waits (up to 10 s) until the condition holds, running the main looper meanwhile. */
	protected static void until(Callable<Boolean> condition) throws Exception {
		// 400 rounds × 25 ms sleep is at least 10 s. Exceptions and AssertionErrors count as "not
		// yet", so a condition may read views that do not exist yet.
		for (int i = 0; i < 400; i++) {
			idle();
			try {
				if (condition.call()) return;
			} catch (Exception | AssertionError e) {
				// not yet
			}
			Thread.sleep(25);
		}
		fail("condition not reached");
	}

	/** A new Messenger; the one before it is closed first, as when the user left it. */
	protected Messenger openMessenger() {
		// Only one Messenger is alive at a time; the one before is paused, stopped and destroyed
		// first.
		if (messengerController != null) messengerController.pause().stop().destroy();
		messengerController = Robolectric.buildActivity(Messenger.class).setup();
		messenger = messengerController.get();
		idle();
		return messenger;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected ExpandableListView page(int idService) {
		return ((ContactsPagerView) messenger.findViewById(R.id.contactListView)).findExpandableListView(idService);
	}

	/** Every row of a page in display order; a grid group gives its tiles. */
	protected List<View> rows(int idService) {
		ExpandableListView lv = page(idService);
		IContactsAdapter a = (IContactsAdapter) lv.getExpandableListAdapter();
		List<View> rows = new ArrayList<View>();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				// Passing no convertView makes each child view fresh.
				View v = a.getChildView(g, c, false, null, lv);
				if (v instanceof GridView) {
					Adapter tiles = ((GridView) v).getAdapter();
					for (int i = 0; i < tiles.getCount(); i++) rows.add(tiles.getView(i, null, (GridView) v));
				} else rows.add(v);
			}
		return rows;
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected List<String> names(int idService) {
		List<String> names = new ArrayList<String>();
		for (View row : rows(idService)) names.add(text(row, R.id.tvName));
		return names;
	}

	protected List<String> groups(int idService) {
		ExpandableListView lv = page(idService);
		List<String> groups = new ArrayList<String>();
		for (int g = 0; g < lv.getExpandableListAdapter().getGroupCount(); g++)
			groups.add(((TextView) lv.getExpandableListAdapter().getGroupView(g, false, null, lv)).getText().toString());
		return groups;
	}

	/**
	 * Returns the first row whose name matches, or null, which makes the callers' later casts
	 * throw.
	 */
	protected View row(int idService, String name) {
		for (View row : rows(idService))
			if (text(row, R.id.tvName).equals(name)) return row;
		return null;
	}

	protected Dialog contactMenu(int idService, String name) {
		View row = row(idService, name);
		// Consumed, so the release of the press does not also click the row.
		assertTrue(shadowOf(row).getOnLongClickListener().onLongClick(row));
		idle();
		return ShadowDialog.getLatestDialog();
	}

	protected Dialog groupMenu(int idService, String group) {
		ExpandableListView lv = page(idService);
		// indexOf returns -1 for an unknown group, which yields an invalid packed position.
		int g = groups(idService).indexOf(group);
		// No view is passed in, so the listener must work from the flat position alone.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null,
				lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), 0);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The titles of a menu dialog's list (contact menu, group menu, main menu). */
	protected static List<String> items(Dialog menu) {
		ListImageTextAdapter a = (ListImageTextAdapter) list(menu).getAdapter();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) items.add(a.getText(i));
		return items;
	}

	/**
	 * Picks the position of the last matching title; with no match the click goes to -1.
	 */
	protected static void choose(Dialog menu, String item) {
		ListView list = list(menu);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Titles come from ListImageTextAdapter; other adapters are compared through getItem,
			// so their items must be Strings to match.
			Object o = list.getAdapter() instanceof ListImageTextAdapter ? ((ListImageTextAdapter) list.getAdapter()).getText(i) : list.getAdapter().getItem(i);
			if (item.equals(o)) position = i;
		}
		list.performItemClick(null, position, position);
		idle();
	}

	protected String action(int action) {
		// Uses the same title lookup the menus use, so an action's expected text matches its
		// displayed text.
		return app.getString(Utils.getTitleFromAction(action));
	}

	private static ListView list(Dialog menu) {
		// Menu dialogs use one of two list ids; listView is tried first.
		View v = menu.findViewById(R.id.listView);
		return (ListView) (v != null ? v : menu.findViewById(R.id.idListView));
	}

	protected static Intent nextStarted(Activity activity) {
		// Robolectric pops the intent, so each started activity can be read only once.
		return shadowOf(activity).getNextStartedActivity();
	}
}
