package com.x19.xlive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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

import com.x19.xlive.messenger.ChatWindowActivity;
import com.x19.xlive.messenger.CommonInterfaceService;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactInfo;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.Message;
import com.x19.xlive.messenger.UpdateListener;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.services.mrim.MrimService;
import com.x19.xlive.messenger.settings.Resource;
import com.x19.xlive.messenger.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The account screen, the status dialog and the main screen's reactions to a service's events,
 * driven as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private CommonInterfaceService service;

	@Before
	public void startService() {
		service = startProgram();
	}

	/** Creates the service as Android would and hands its binder to every bindService. */
	private CommonInterfaceService startProgram() {
		CommonInterfaceService s = Robolectric.buildService(CommonInterfaceService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommonInterfaceService.class), s.onBind(null));
		return s;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickItem(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private static Dialog dialog() {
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
		clickItem((ListView) dialog().findViewById(R.id.idListView), kind);
		((EditText) add.findViewById(R.id.editUin)).setText(uin);
		((EditText) add.findViewById(R.id.editPassword)).setText(password);
		click(add, R.id.btnAddService);
		return add;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View row(AccountActivity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.listProtocols);
		return list.getAdapter().getView(position, null, list);
	}

	private Contact addContact(int idService, String name, String uin) {
		ContactList contacts = service.getAccount().getContactList();
		contacts.addGroup(idService, "Friends");
		Contact c = contacts.addContact(idService, service.getAccount().getServiceType(idService), "Friends", name, uin, null, Utils.Authorization.AUTH, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
		c.setStatus(Utils.STATUS_ONLINE);
		return c;
	}

	private String notificationText() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(Utils.XLIVE);
		return shadowOf(n).getContentText().toString();
	}

	private void receive(Recorder r, String uin, String text) {
		send(r, 300, "message", new Message(r.id, uin, text, Utils.getTime(), Utils.STATUS_ONLINE, Utils.StatusMessage.NOT_READED, Utils.DirectionMessage.INCOME));
	}

	/**
	 * Records the calls that reach a service, for the jobs whose protocol side is another branch's
	 * work; the test sends the service's events itself.
	 */
	static class Recorder implements IMService {
		final int id, type;
		final List<String> calls = new ArrayList<String>();
		Vector<UpdateListener> listeners;
		boolean connected;
		int status = 100, advStatus = 140, privateStatus = 4;
		String text = "";
		Recorder(int id, int type) { this.id = id; this.type = type; }
		public void setUpdateListener(Vector<UpdateListener> data) { listeners = data; }
		public int getId() { return id; }
		public int getType() { return type; }
		public boolean isConnect() { return connected; }
		public Utils.MessengerState getState() { return Utils.MessengerState.STATUS; }
		public String getStateMessage() { return ""; }
		public void setState(Utils.MessengerState state, String mess) { }
		public void setDisconnect() { calls.add("disconnect"); connected = false; status = 100; }
		public String getNameProtocol() { return "rec"; }
		public String getUin() { return "uin" + id; }
		public String getPassword() { return "pw"; }
		public int getStatus() { return status; }
		public int getAdvStatus() { return advStatus; }
		public int getPrivateStatus() { return privateStatus; }
		public String getAdvTextStatus() { return text; }
		public void setUserName(String userName) { }
		public String getUserName() { return "me" + id; }
		public void setAvatar(Drawable avatar) { }
		public Drawable getAvatar() { return null; }
		public void setGender(int gender) { }
		public int getGender() { return 0; }
		public void setAge(int age) { }
		public int getAge() { return 0; }
		public void saveUserInfo(ContactInfo userInfo) { }
		public void sendMessage(int type, String uin, String body, int encoding) { }
		public List<Integer> getActionsWithContact(String uin) { return new ArrayList<Integer>(); }
		public void renameContact(String uin, String newContactName) { }
		public void setVisibilityContact(String uin, int deny) { }
		public void addContact(String uin, String name, String group) { }
		public void deleteContact(String uin) { }
		public void addGroup(String name) { }
		public void deleteGroup(String name) { }
		public void renameGroup(String oldName, String newName) { }
		public void requestAvatar(String uin, String hash) { }
		public void connect() { calls.add("connect"); connected = true; }
		public List<Integer> getActionsWithGroup() { return new ArrayList<Integer>(); }
		public List<Integer> getActionsWithService() { return Arrays.asList(500); }
		public void requestContactInfo(String uin) { calls.add("info " + uin); }
		public void setStatus(int status, int advStat, String advMessText) {
			calls.add("status " + status + " " + advStat + " " + advMessText);
			this.status = status; advStatus = advStat; text = advMessText;
		}
		public void setPassword(String password) { }
		public void setPrivateStatus(int status) { calls.add("private " + status); privateStatus = status; }
		public void requestAuth(String author, String invite) { }
		public void replyAuthorize(String whom, boolean accept) { calls.add("reply " + whom + " " + accept); }
		public void runAction(int action, String id) { }
		public void runAction(int action, String id, HashMap map) { }
		public void setContactList(ContactList contactList) { }
		public ContactInfo getUserInfo() { return null; }
		public int getNumReconnection() { return 0; }
	}

	/** Puts a recorded service into the account, as the account screen would have added it. */
	private Recorder addRecorder(int id, int type) {
		Recorder r = new Recorder(id, type);
		Account account = service.getAccount();
		r.setUpdateListener(account.getUpdateListener());
		account.services.add(r);
		if (account.getCurService() == null)
			account.setCurService(id);
		return r;
	}

	private void send(Recorder r, int type, Object... keyValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2)
			map.put((String) keyValues[i], keyValues[i + 1]);
		for (UpdateListener l : new ArrayList<UpdateListener>(r.listeners))
			l.onUpdate(r.id, type, map);
		idle();
	}

	private Messenger openMain() {
		Messenger main = Robolectric.buildActivity(Messenger.class).setup().get();
		idle();
		return main;
	}

	@Test
	public void addsEachKindFromTheStatusButtonAndKeepsThemAfterRestart() {
		Messenger main = openMain();
		main.findViewById(R.id.btnStatus).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());

		AccountActivity a = openAccounts(next);
		Dialog add = addService(a, 4, "me@mail.ru", "");
		assertTrue(add.isShowing());
		assertEquals(0, service.getAccount().getNumIMServices());
		add.dismiss();

		String[] uins = { "123456", "id42", "777", "someone@gmail.com", "me@mail.ru" };
		String[] names = { "123456", "id42", "777", "someone", "me" };
		int[] icons = { R.drawable.icq_1, R.drawable.vk_1, R.drawable.ok_1, R.drawable.gtalk_1, R.drawable.mrim_1 };
		int[] types = { 0, 2, 7, 5, 6 };
		for (int k = 0; k < 5; k++) {
			assertFalse(addService(a, k, uins[k], "pw" + k).isShowing());
			View row = row(a, k);
			assertEquals(names[k], text(row, R.id.idTextTop));
			assertEquals("Offline", text(row, R.id.idTextBottom));
			assertEquals(icons[k], shadowOf(((ImageView) row.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId());
			assertEquals(types[k], service.getAccount().getServiceAt(k).getType());
		}

		Account restarted = startProgram().getAccount();
		int last = restarted.getNumIMServices() - 1;
		assertTrue(restarted.getServiceAt(last) instanceof MrimService);
		assertEquals("pw4", restarted.getServiceAt(last).getPassword());
		assertEquals("me", text(row(openAccounts(null), last), R.id.idTextTop));
	}

	@Test
	public void changesAPasswordAndDeletesAService() {
		AccountActivity a = openAccounts(null);
		addService(a, 4, "a@mail.ru", "pa");
		addService(a, 4, "b@mail.ru", "pb");

		clickItem((ListView) a.findViewById(R.id.listProtocols), 1);
		clickItem((ListView) dialog().findViewById(R.id.idListView), 0);
		((EditText) dialog().findViewById(R.id.editText)).setText("new");
		click(dialog(), R.id.btnOk);
		assertEquals("new", service.getAccount().getServiceAt(1).getPassword());

		clickItem((ListView) a.findViewById(R.id.listProtocols), 0);
		clickItem((ListView) dialog().findViewById(R.id.idListView), 1);
		assertEquals(1, ((ListView) a.findViewById(R.id.listProtocols)).getAdapter().getCount());
		assertEquals("b", text(row(a, 0), R.id.idTextTop));
		assertEquals(1, service.getAccount().getNumIMServices());

		Account restarted = startProgram().getAccount();
		assertEquals(1, restarted.getNumIMServices());
		assertEquals("b@mail.ru", restarted.getServiceAt(0).getUin());
		assertEquals("new", restarted.getServiceAt(0).getPassword());
	}

	@Test
	public void theStatusChosenForTheCurrentServiceReachesIt() {
		Recorder icq = addRecorder(11, 0);
		Contact anna = addContact(11, "Anna", "555");
		Messenger main = openMain();

		main.findViewById(R.id.btnStatus).performClick();
		idle();
		Dialog d = dialog();
		clickItem((ListView) d.findViewById(R.id.listUserStatus), 3);
		click(d, R.id.btnXStatus);
		clickItem((GridView) d.findViewById(R.id.gridXStatus), 2);
		((EditText) d.findViewById(R.id.editStatus)).setText("at the sea");
		click(d, R.id.btnPrivate);
		clickItem((ListView) d.findViewById(R.id.listPrivateStatus), 4);
		click(d, R.id.idBtnOK);
		assertEquals(Arrays.asList("connect", "status 103 " + Utils.CONTACT_X_WORK + " at the sea", "private 2"), icq.calls);
		assertEquals("at the sea", ((TextView) main.findViewById(R.id.btnStatus)).getText().toString());

		icq.calls.clear();
		main.findViewById(R.id.btnStatus).performClick();
		idle();
		clickItem((ListView) dialog().findViewById(R.id.listUserStatus), 0);
		click(dialog(), R.id.idBtnOK);
		assertEquals("disconnect", icq.calls.get(0));
		assertFalse(icq.isConnect());
		assertEquals(100, anna.getStatus());
	}

	@Test
	public void withNoServicePageTheAccountWideStatusGoesToEveryService() {
		Recorder icq = addRecorder(11, 0), mrim = addRecorder(12, 6);
		Messenger main = openMain();
		main.findViewById(R.id.btnCommonStatus).performClick();
		idle();

		main.findViewById(R.id.btnStatus).performClick();
		idle();
		Dialog d = dialog();
		clickItem((ListView) d.findViewById(R.id.listUserStatus), 7);
		click(d, R.id.btnXStatus);
		((EditText) d.findViewById(R.id.editStatus)).setText("out");
		click(d, R.id.idBtnOK);
		List<String> expected = Arrays.asList("connect", "status " + Utils.STATUS_AWAY + " 140 out");
		assertEquals(expected, icq.calls);
		assertEquals(expected, mrim.calls);
		assertEquals(Utils.STATUS_AWAY, service.getAccount().getStatus());
	}

	@Test
	public void aMessageShowsOnTheMainScreenAndTheStateOpensItsChat() {
		Settings.NOTIFY_MODE = 3000;
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Vibrator vibrator = app.getSystemService(Vibrator.class);
		Recorder mrim = addRecorder(12, 6);
		Contact anna = addContact(12, "Anna", "anna@mail.ru");
		Messenger main = openMain();

		receive(mrim, "anna@mail.ru", "hi");
		assertSame(Resource.DRAWABLE_MESSAGE, Utils.getImageStatus(main.getContactData(12, anna.getId())));
		assertEquals(R.drawable.chat_msg, shadowOf(((ImageButton) main.findViewById(R.id.btnCommonStatus)).getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.message_from) + " Anna", notificationText());
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		assertEquals(400, shadowOf(vibrator).getMilliseconds());

		main.findViewById(R.id.btnSound).performClick();
		receive(mrim, "anna@mail.ru", "still there?");
		assertEquals(1, players.size());
		assertEquals(400, shadowOf(vibrator).getMilliseconds());

		main.findViewById(R.id.btnCommonStatus).performClick();
		idle();
		ListView unread = (ListView) dialog().findViewById(R.id.idListView);
		assertEquals(1, unread.getAdapter().getCount());
		assertEquals("Anna", text(unread.getAdapter().getView(0, null, unread), R.id.text));
		clickItem(unread, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(anna.getId(), chat.getIntExtra("Id", -1));
	}

	@Test
	public void anAuthorizationRequestOpensADialogWhoseAnswerReachesTheService() {
		Recorder icq = addRecorder(11, 0);
		ActivityController<Messenger> controller = Robolectric.buildActivity(Messenger.class).setup();
		idle();
		send(icq, 317, "uin", "777", "message", "let me in");
		assertTrue(dialog().isShowing());
		assertEquals("let me in", text(dialog().getWindow().getDecorView(), R.id.tvText));
		click(dialog(), R.id.btnOk);
		send(icq, 317, "uin", "888", "message", "me too");
		click(dialog(), R.id.btnCancel);
		assertEquals(Arrays.asList("reply 777 true", "reply 888 false"), icq.calls);

		Dialog last = dialog();
		controller.pause().resume();
		idle();
		assertSame(last, dialog());
	}

	@Test
	public void theServiceMenusOwnInfoShowsTheAccountsDetails() {
		Recorder icq = addRecorder(11, 0);
		Messenger main = openMain();
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		idle();
		ListView menu = (ListView) dialog().findViewById(R.id.idListView);
		assertEquals(app.getString(R.string.my_info), text(menu.getAdapter().getView(0, null, menu), R.id.text));
		clickItem(menu, 0);
		assertEquals(Arrays.asList("info uin11"), icq.calls);

		ContactInfo info = new ContactInfo();
		info.ui = "uin11";
		info.nickName = "Tester";
		info.homeCity = "Omsk";
		send(icq, 316, "uin", "uin11", "contactInfo", info);
		assertTrue(dialog().isShowing());
		assertEquals(app.getString(R.string.nick) + ": Tester\n", text(dialog().getWindow().getDecorView(), R.id.idTvContactInfo1));
		assertEquals(app.getString(R.string.home) + "  Omsk\n", text(dialog().getWindow().getDecorView(), R.id.idTvContactInfo2));
	}

	@Test
	public void aMessageInTheOpenChatIsNotAnnouncedAndOneFromAStrangerIsListed() {
		Settings.NOTIFY_MODE = 3002;
		Recorder mrim = addRecorder(12, 6);
		Contact anna = addContact(12, "Anna", "anna@mail.ru");
		Messenger main = openMain();

		CommonInterfaceService.setActiveChat(anna.getId());
		try {
			receive(mrim, "anna@mail.ru", "hi");
		} finally {
			CommonInterfaceService.setActiveChat(-1);
		}
		assertEquals(0, service.getAccount().getNumNotReadedMsg());
		assertFalse(notificationText().startsWith(app.getString(R.string.message_from)));

		receive(mrim, "bob@mail.ru", "who am I?");
		main.findViewById(R.id.btnCommonStatus).performClick();
		idle();
		ListView unread = (ListView) dialog().findViewById(R.id.idListView);
		assertEquals(1, unread.getAdapter().getCount());
		assertEquals("bob@mail.ru", text(unread.getAdapter().getView(0, null, unread), R.id.text));
	}
}
