package com.x19.xlive;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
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
import com.x19.xlive.messenger.CommonInterfaceService;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.UpdateListener;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.services.mrim.MrimService;
import com.x19.xlive.messenger.settings.Resource;
import com.x19.xlive.messenger.settings.Settings;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Brings the program up as Android does: services from the "Services" database and contacts from
 * the "ContactList" database, CommonInterfaceService with its Account, then Messenger bound to it.
 * Events reach the Account's listeners as a service sends them.
 */
public abstract class GuiHarness {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final int mrimId = new MrimService(app, "me", "me@mail.ru", "pw", null).getId();
	protected CommonInterfaceService service;
	protected Account account;
	protected Messenger messenger;
	private ActivityController<Messenger> messengerController;

	@Before
	public void newProcess() {
		// Static state that lives as long as the process.
		ChatRoster.Get().getOpenChats().clear();
		CommonInterfaceService.setActiveChat(-1);
		CommonInterfaceService.isStartService = false;
		settings("display_mode_contacts", "1001", "sorted_mode", "4000", "show_groups", true,
				"show_offline_contacts", true, "notify_mode", "3002", "status_icon", false,
				"send_by_enter", true, "show_button_send", true, "compact_mode_chat", true);
		DBServicesHelper db = new DBServicesHelper(app, "Services").open();
		db.addService(new MrimService(app, "me", "me@mail.ru", "pw", Resource.DRAWABLE_NOT_AVATAR));
		db.close();
	}

	protected void settings(Object... pairs) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Boolean) e.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
			else e.putString((String) pairs[i], (String) pairs[i + 1]);
		}
		e.commit();
		Settings.loadSettings(app);
	}

	protected static void addContact(Application app, int idService, int type, String group, String name, String uin) {
		new ContactList(app).addContact(idService, type, group, name, uin, null, Utils.Authorization.AUTH, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
	}

	protected void mrimContact(String group, String name, String uin) {
		addContact(app, mrimId, 6, group, name, uin);
	}

	protected void startService() {
		service = Robolectric.buildService(CommonInterfaceService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CommonInterfaceService.class), service.onBind(new Intent()));
		account = service.getAccount();
	}

	/**
	 * The Account's service as it is once logged in. The calls that would go to the server are
	 * recorded, not run: the protocol branches own them.
	 */
	protected IMService loggedIn(IMService real) {
		IMService s = spy(real);
		doReturn(true).when(s).isConnect();
		doNothing().when(s).renameContact(anyString(), anyString());
		doNothing().when(s).deleteContact(anyString());
		doNothing().when(s).addContact(anyString(), anyString(), anyString());
		doNothing().when(s).requestAvatar(anyString(), anyString());
		doNothing().when(s).setVisibilityContact(anyString(), anyInt());
		doNothing().when(s).requestAuth(anyString(), anyString());
		account.services.set(account.services.indexOf(real), s);
		account.setCurService(s.getId());
		return s;
	}

	protected MrimService loggedInMrim() {
		return (MrimService) loggedIn(account.getService(mrimId));
	}

	/** A new Messenger; the one before it is closed first, as when the user left it. */
	protected Messenger openMessenger() {
		if (messengerController != null) messengerController.pause().stop().destroy();
		messengerController = Robolectric.buildActivity(Messenger.class).setup();
		messenger = messengerController.get();
		idle();
		return messenger;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void deliver(int idService, int type, Object... pairs) {
		HashMap map = new HashMap();
		for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
		for (UpdateListener l : new ArrayList<UpdateListener>(account.getUpdateListener()))
			l.onUpdate(idService, type, map);
		idle();
	}

	protected void status(String uin, int status) {
		deliver(mrimId, 301, "uin", uin, "status", status, "xstatus", 140, "title", null);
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

	protected View row(int idService, String name) {
		for (View row : rows(idService))
			if (text(row, R.id.tvName).equals(name)) return row;
		return null;
	}

	protected Dialog contactMenu(int idService, String name) {
		View row = row(idService, name);
		shadowOf(row).getOnLongClickListener().onLongClick(row);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	protected Dialog groupMenu(int idService, String group) {
		ExpandableListView lv = page(idService);
		int g = groups(idService).indexOf(group);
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

	protected static void choose(Dialog menu, String item) {
		ListView list = list(menu);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter() instanceof ListImageTextAdapter ? ((ListImageTextAdapter) list.getAdapter()).getText(i) : list.getAdapter().getItem(i);
			if (item.equals(o)) position = i;
		}
		list.performItemClick(null, position, position);
		idle();
	}

	protected String action(int action) {
		return app.getString(Utils.getTitleFromAction(action));
	}

	private static ListView list(Dialog menu) {
		View v = menu.findViewById(R.id.listView);
		return (ListView) (v != null ? v : menu.findViewById(R.id.idListView));
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
