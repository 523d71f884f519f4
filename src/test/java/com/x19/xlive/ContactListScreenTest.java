/*
 * Checks the contact list pages of Messenger and the menus opened from rows, from group headers
 * and from the menu key. It covers MRIM, ICQ, and services of types 2 and 7, which log into
 * accounts registered on a Prosody instance started once for the whole class. Each test logs
 * services in, opens a fresh Messenger after changing settings, and reads rows through the
 * harness's names, groups and row helpers, so assertions see the adapters as they would render.
 * Effects on the servers are checked by polling their account state with until().
 */
package com.x19.xlive;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.x19.xlive.gui.MainPanelView;
import com.x19.xlive.gui.adapters.IContactsAdapter;
import com.x19.xlive.messenger.ChatRoster;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.ResourceManager;
import com.x19.xlive.messenger.dialogs.ContactInfoDialog;
import com.x19.xlive.messenger.dialogs.TextEntryDialog;
import com.x19.xlive.messenger.dialogs.YesCancelDialog;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.services.xmpp.Prosody;
import com.x19.xlive.messenger.settings.Resource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

/**
 * The contact list page of a service, and the contact, group and service menus, as a user drives
 * them on the running program against the stand-in servers and prosody.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListScreenTest extends GuiHarness {
	static Prosody prosody;

	@BeforeClass
	public static void startProsody() throws Exception {
		// Two accounts, each with one roster entry; the Pavel and Olga rows used by the web page
		// tests come from these.
		prosody = Prosody.start();
		prosody.register("id7", "vk.com", "pw");
		prosody.register("id8", "odnoklassniki.ru", "pw");
		prosody.roster("id7", "vk.com", "id42@vk.com|Pavel|Friends|both");
		prosody.roster("id8", "odnoklassniki.ru", "id9@odnoklassniki.ru|Olga|Friends|both");
	}

	@AfterClass
	public static void stopProsody() throws Exception {
		prosody.stop();
	}

	@Test
	public void everyDisplayModeShowsStatusAndAvatarOnTheRow() throws Exception {
		// The avatar is placed on the server before login, so it is fetched during login.
		mrimServer.account(ANNA).avatar = png();
		startService();
		peer(6, ANNA, 107);
		login(mrimId);
		// Waits until the avatar id is known, so the later identity check compares against the
		// loaded avatar.
		until(() -> account.getContactList().getIdAvatar(ANNA) != null);
		Contact anna = account.getContactList().getContact(mrimId, ANNA);
		// Display modes 1000 to 1003 are checked in turn, with a fresh Messenger for each. All
		// show the same status icon, but only 1000 and 1001 have an avatar view, which shows the
		// contact's own avatar.
		for (int mode = 1000; mode <= 1003; mode++) {
			settings("display_mode_contacts", String.valueOf(mode));
			openMessenger();
			View row = row(mrimId, "Anna");
			assertEquals(ResourceManager.getImageUserStatus(6, 107), ((ImageView) row.findViewById(R.id.imgStatus)).getDrawable());
			ImageView avatar = (ImageView) row.findViewById(R.id.imgAvatar);
			boolean big = mode == 1000 || mode == 1001;
			assertEquals(big, avatar != null);
			if (big) {
				assertSame(anna.getAvatar(), avatar.getDrawable());
				assertNotSame(Resource.DRAWABLE_NOT_AVATAR, anna.getAvatar());
				assertEquals(app.getString(R.string.away), text(row, R.id.tvAdvTextStatus));
			}
		}
		// A row made in compact mode, handed back for rebinding after the switch to full mode.
		settings("display_mode_contacts", "1002");
		openMessenger();
		View compact = row(mrimId, "Anna");
		settings("display_mode_contacts", "1001");
		ExpandableListView lv = page(mrimId);
		// A row made in compact mode is passed back as convertView after switching to full mode.
		// The row returned must still carry the full mode's advanced status text.
		View full = ((IContactsAdapter) lv.getExpandableListAdapter()).getChildView(0, 0, false, compact, lv);
		assertEquals(app.getString(R.string.away), text(full, R.id.tvAdvTextStatus));
	}

	@Test
	public void aLongPressOnAContactOrChatTileIsConsumedAndOpensTheContactMenu() throws Exception {
		settings("display_mode_contacts", "1003");
		startService();
		login(mrimId);
		// Opening a chat directly in ChatRoster gives page 0 a tile without going through a chat
		// window.
		ChatRoster.Get().openChat(account.getContactList().getContact(mrimId, ANNA), Utils.getTime());
		openMessenger();
		// mrimId is the service's contact page and 0 is the open-chats page; in mode 1003 both
		// render a group's children as one grid.
		for (int page : new int[] { mrimId, 0 }) {
			ExpandableListView lv = page(page);
			GridView grid = (GridView) ((IContactsAdapter) lv.getExpandableListAdapter()).getChildView(0, 0, false, null, lv);
			View tile = grid.getAdapter().getView(0, null, grid);
			assertEquals("Anna", text(tile, R.id.tvName));
			// The listener must return true so the press is consumed; the menu is then the latest
			// dialog.
			assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, tile, 0, grid.getAdapter().getItemId(0)));
			idle();
			assertEquals(ANNA, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvUin));
		}
	}

	@Test
	public void aContactOfAGroupTheServerDoesNotListShowsUnderItsGroupName() throws Exception {
		mrimServer.addContact(ME, KIM, "Friends", "Kim");
		// Index 3 is Kim, added after the three harness contacts. Group 7 is not among the
		// server's two groups, so the row falls under "General".
		mrimServer.account(ME).contacts.get(3).group = 7;
		startService();
		login(mrimId);
		openMessenger();
		assertEquals(asList("Friends", "Work", "General"), groups(mrimId));
		assertEquals(asList("Anna", "Vera", "Boris", "Kim"), names(mrimId));

		// Hidden while offline, the row and its header come with its first status.
		settings("show_offline_contacts", false);
		openMessenger();
		assertEquals(asList("Friends", "Work"), groups(mrimId));
		peer(6, KIM, 103);
		until(() -> names(mrimId).equals(asList("Kim")));
		assertEquals(asList("Friends", "Work", "General"), groups(mrimId));
	}

	@Test
	public void theUnreadListLeavesOutADeletedContactAndOpensTheChatOfTheRowChosen() throws Exception {
		startService();
		login(mrimId);
		openMessenger();
		for (String uin : asList(ANNA, VERA, BORIS)) {
			// Copied to a final local so the lambda can capture the expected count for this round.
			final int unread = account.getNumNotReadedMsg() + 1;
			peer(6, uin, 103).sendMessage(1, ME, "hi", 103);
			until(() -> account.getNumNotReadedMsg() == unread);
		}
		// Deleting Anna after her message arrived must also remove her from the unread list.
		choose(contactMenu(mrimId, "Anna"), action(403));

		messenger.findViewById(R.id.btnCommonStatus).performClick();
		idle();
		Dialog unread = ShadowDialog.getLatestDialog();
		// Only the remaining unread senders are listed.
		assertEquals(asList("Vera", "Boris"), items(unread));
		choose(unread, "Vera");
		// Choosing a row starts the chat with that contact's id as the "Id" extra.
		assertEquals(account.getContactList().getContact(mrimId, VERA).getId(), nextStarted(messenger).getIntExtra("Id", -1));
	}

	@Test
	public void contactsAreSortedByNameOrByStatus() throws Exception {
		settings("show_groups", false);
		startService();
		peer(6, BORIS, 103);
		peer(6, ANNA, 107);
		login(mrimId);
		openMessenger();
		// With groups off, sorted_mode 4000 orders by name.
		assertEquals(asList("Anna", "Boris", "Vera"), names(mrimId));
		settings("sorted_mode", "4001");
		openMessenger();
		// With sorted_mode 4001, Boris, logged in with status 103, comes before Anna with 107, and
		// Vera, who never logged in, comes last.
		assertEquals(asList("Boris", "Anna", "Vera"), names(mrimId));
	}

	@Test
	public void groupsAndOfflineContactsFollowTheSettingsAndTheShowHideButton() throws Exception {
		startService();
		login(mrimId);
		openMessenger();
		assertEquals(asList("Friends", "Work"), groups(mrimId));
		assertEquals(asList("Anna", "Vera", "Boris"), names(mrimId));
		// With offline contacts shown, a contact going offline keeps its row, which shows it.
		IMService boris = peer(6, BORIS, 103);
		// Status icons are compared by identity with the drawable ResourceManager returns for the
		// same type and status.
		until(() -> statusIcon(row(mrimId, "Boris")) == ResourceManager.getImageUserStatus(6, 103));
		// Boris's own service changes to status 100 through the binder; his row stays and takes
		// the matching icon.
		binder.setUserStatus(boris.getId(), 100, 140, "");
		until(() -> statusIcon(row(mrimId, "Boris")) == ResourceManager.getImageUserStatus(6, 100));

		settings("show_groups", false, "show_offline_contacts", false);
		openMessenger();
		// With groups off, the one header shows the user's own address.
		assertEquals(asList(ME), groups(mrimId));
		assertEquals(Collections.emptyList(), names(mrimId));
		IMService anna = peer(6, ANNA, 103);
		until(() -> names(mrimId).equals(asList("Anna")));
		View showHide = ((MainPanelView) messenger.findViewById(R.id.idMenuView)).btnShowHide;
		// The show/hide button lists offline contacts too, in name order. The second press hides
		// them again, so Anna's change to 100 empties the list.
		showHide.performClick();
		assertEquals(asList("Anna", "Boris", "Vera"), names(mrimId));
		showHide.performClick();
		binder.setUserStatus(anna.getId(), 100, 140, "");
		until(() -> names(mrimId).isEmpty());
	}

	@Test
	public void vkAndOdnoklassnikiContactsOpenTheirWebPages() throws Exception {
		startService();
		// Type 2 logs in with a bare name, type 7 with a full address; both are answered by the
		// Prosody accounts.
		IMService vk = login(account.createIMService(2, "vk", "id7", "pw", "", "", 0, false).getId());
		IMService ok = login(account.createIMService(7, "ok", "id8@odnoklassniki.ru", "pw", "", "", 0, false).getId());
		openMessenger();

		Dialog menu = contactMenu(vk.getId(), "Pavel");
		// The menu for a type 2 contact offers more page actions than the one for a type 7
		// contact. Each page action starts a view intent whose URL is built from the contact's
		// numeric id.
		assertEquals(asList(action(407), action(404), action(408), action(409), action(410), action(411), action(412), action(413), action(414)), items(menu));
		choose(menu, action(410));
		assertEquals("http://www.vk.com/wall42", nextStarted(messenger).getDataString());
		choose(contactMenu(vk.getId(), "Pavel"), action(408));
		assertEquals("http://www.vk.com/id42", nextStarted(messenger).getDataString());

		menu = contactMenu(ok.getId(), "Olga");
		assertEquals(asList(action(407), action(404), action(408), action(409), action(410), action(412), action(414)), items(menu));
		choose(menu, action(409));
		assertEquals("http://www.odnoklassniki.ru/#/profile/9/friends", nextStarted(messenger).getDataString());
	}

	@Test
	public void renameReachesTheRowTheDatabaseAndTheServer() throws Exception {
		startService();
		login(mrimId);
		openMessenger();
		Dialog menu = contactMenu(mrimId, "Anna");
		// The MRIM contact menu lists these actions in this order, and the dialog shows the
		// contact's uin.
		assertEquals(asList(action(407), action(415), action(402), action(403), action(404)), items(menu));
		assertEquals(ANNA, text(menu.getWindow().getDecorView(), R.id.tvUin));
		choose(menu, action(402));
		enterText("Anna K");
		assertEquals(asList("Anna K", "Vera", "Boris"), names(mrimId));
		// A new ContactList built from the application reads the stored contacts, so this checks
		// that the new name was saved and not only shown.
		assertEquals("Anna K", new ContactList(app).getContact(mrimId, ANNA).getName());
		until(() -> mrimServer.account(ME).contact(ANNA).name.equals("Anna K"));
	}

	@Test
	public void deleteRemovesTheRowTheStoredContactAndTheServersEntry() throws Exception {
		startService();
		login(mrimId);
		openMessenger();
		choose(contactMenu(mrimId, "Anna"), action(403));
		assertEquals(asList("Vera", "Boris"), names(mrimId));
		// Two stored contacts remain out of the three in the harness.
		assertEquals(2, new ContactList(app).getNumContacts());
		until(() -> mrimServer.account(ME).contact(ANNA) == null);
	}

	@Test
	public void avatarAndInfoAreRequestedAndShownWhenTheServerAnswers() throws Exception {
		startService();
		login(mrimId);
		openMessenger();
		mrimServer.account(ANNA).avatar = png();
		mrimServer.account(ANNA).info.put("Nickname", "annie");
		// This action asks the server for the avatar; the row's image changes once the server
		// answers.
		choose(contactMenu(mrimId, "Anna"), action(404));
		until(() -> ((ImageView) row(mrimId, "Anna").findViewById(R.id.imgAvatar)).getDrawable() != Resource.DRAWABLE_NOT_AVATAR);
		assertNotNull(new ContactList(app).getIdAvatar(ANNA));

		// The info action opens ContactInfoDialog only after the server's answer, so the test
		// waits for it to become the latest dialog.
		choose(contactMenu(mrimId, "Anna"), action(415));
		until(() -> ShadowDialog.getLatestDialog() instanceof ContactInfoDialog);
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.idTvContactInfo1).contains("annie"));
	}

	@Test
	public void notInListContactIsAddedToAGroupChosenThroughXSpinner() throws Exception {
		startService();
		login(mrimId);
		openMessenger();
		// A stranger writes: the row lands in "Not in list".
		peer(6, KIM, 103).sendMessage(1, ME, "hi", 103);
		until(() -> groups(mrimId).equals(asList("Friends", "Work", "Not in list")));

		// Adding a contact that is already known hides the uin field, since the uin comes from the
		// row.
		choose(contactMenu(mrimId, KIM), action(406));
		Dialog add = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, add.findViewById(R.id.idEditUinContact).getVisibility());
		((EditText) add.findViewById(R.id.idEditNameContact)).setText("Kim");
		add.findViewById(R.id.btnAddContact).performClick();
		// The dialog stays open because no group has been picked.
		assertTrue("no group, no add", add.isShowing());

		// The group picker is a TextView that opens an AlertDialog. The dialog lists only the
		// server's groups, not "Not in list".
		TextView spinner = (TextView) add.findViewById(R.id.idSpinnerGroupContact);
		spinner.performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.select_group), shadowOf(pick).getTitle().toString());
		assertEquals(asList("Friends", "Work"), asList(shadowOf(pick).getItems()));
		shadowOf(pick).clickOnItem(0);
		assertEquals("Friends", spinner.getText().toString());
		add.findViewById(R.id.btnAddContact).performClick();
		idle();

		assertFalse(add.isShowing());
		assertEquals(asList("Friends", "Work"), groups(mrimId));
		// Compared as a set, because the order of Kim's new row is not fixed here.
		until(() -> new java.util.HashSet<String>(names(mrimId)).equals(new java.util.HashSet<String>(asList("Anna", "Kim", "Vera", "Boris"))));
		Contact kim = new ContactList(app).getContact(mrimId, KIM);
		// Kim is now a NORMAL contact stored under the chosen group.
		assertEquals(asList("Kim", "Friends", Contact.TypeContact.NORMAL), asList(kim.getName(), kim.getGroup(), kim.getType()));
		until(() -> mrimServer.account(ME).contact(KIM).name.equals("Kim"));
	}

	@Test
	public void icqContactGoesToThePrivacyListsAndIsAskedForAuthorization() throws Exception {
		startService();
		IMService icq = login(account.createIMService(0, "me", "111", "pw", "", "", 0, false).getId());
		peer(0, "222", 103);
		openMessenger();

		// This action offers the privacy lists. Choosing the invisible list marks the contact,
		// shows the row's icon, and adds an "invisible" entry to the server list.
		choose(contactMenu(icq.getId(), "Ivan"), action(401));
		choose(ShadowDialog.getLatestDialog(), app.getString(R.string.add_in_invis));
		assertEquals(Utils.VisibleStatus.CONTACT_IN_INVISIBLE_LIST, account.getContactList().getContact(icq.getId(), "222").getVisibilityContact());
		assertEquals(View.VISIBLE, row(icq.getId(), "Ivan").findViewById(R.id.imgIcon).getVisibility());
		until(() -> icqServer.list("111").contains("invisible 222"));

		// Ivan's side shows the request.
		choose(contactMenu(icq.getId(), "Ivan"), action(405));
		until(() -> ShadowDialog.getLatestDialog() instanceof YesCancelDialog);
		assertEquals("Please authorize my request", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvText));
	}

	@Test
	public void groupMenuRenamesAndDeletesOnlyWhileOnlineAndNeverRenamesNotInList() throws Exception {
		startService();
		IMService icq = login(account.createIMService(0, "me", "111", "pw", "", "", 0, false).getId());
		openMessenger();
		Dialog menu = groupMenu(icq.getId(), "Friends");
		// While online, the group menu has exactly these two actions: rename and delete.
		assertEquals(asList(action(600), action(601)), items(menu));
		choose(menu, action(600));
		enterText("Buddies");
		assertEquals(asList("Buddies", "Work"), groups(icq.getId()));
		View showHide = ((MainPanelView) messenger.findViewById(R.id.idMenuView)).btnShowHide;
		// Two presses leave the offline setting where it was before Ivan and Petr are read back.
		showHide.performClick();
		showHide.performClick();
		assertEquals(asList("Ivan", "Petr"), names(icq.getId()));
		// The stored contact follows its group's new name, and the server list shows it in the
		// renamed group.
		assertEquals("Buddies", new ContactList(app).getContact(icq.getId(), "222").getGroup());
		until(() -> icqServer.list("111").contains("buddy 222 Ivan in Buddies"));

		choose(groupMenu(icq.getId(), "Work"), action(601));
		assertEquals(asList("Buddies"), groups(icq.getId()));
		until(() -> !icqServer.list("111").contains("Work"));

		peer(0, "444", 103).sendMessage(1, "111", "hi", 103);
		until(() -> groups(icq.getId()).contains("Not in list"));
		// Rename on the "Not in list" group opens no text entry.
		choose(groupMenu(icq.getId(), "Not in list"), action(600));
		assertFalse(ShadowDialog.getLatestDialog() instanceof TextEntryDialog);

		binder.setUserStatus(icq.getId(), 100, 140, "");
		// Once the service is set to status 100, a long press on a group shows no menu.
		assertFalse("offline: no group menu", groupMenu(icq.getId(), "Buddies").isShowing());
	}

	@Test
	public void serviceMenuAddsAContactButNotWithoutItsUin() throws Exception {
		startService();
		login(mrimId);
		openMessenger();
		Dialog menu = mainMenu();
		// The main menu for a logged-in MRIM service: its two service actions, then the fixed
		// items.
		assertEquals(asList(action(500), action(501), app.getString(R.string.account), app.getString(R.string.about),
				app.getString(R.string.settings), app.getString(R.string.exit)), items(menu));
		choose(menu, action(501));
		Dialog add = ShadowDialog.getLatestDialog();
		add.findViewById(R.id.idSpinnerGroupContact).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((EditText) add.findViewById(R.id.idEditNameContact)).setText("Lena");
		add.findViewById(R.id.btnAddContact).performClick();
		// A name and a group without a uin are refused, and the dialog stays open.
		assertTrue("no uin, no add", add.isShowing());
		((EditText) add.findViewById(R.id.idEditUinContact)).setText(LENA);
		add.findViewById(R.id.btnAddContact).performClick();

		// Until the server's first status for the new contact arrives, its row says so.
		assertEquals(asList("Anna", "Lena", "Vera", "Boris"), names(mrimId));
		// The row appears at once, with this text until the server sends the new contact's first
		// status.
		assertEquals("Authorization is required", text(row(mrimId, "Lena"), R.id.tvAdvTextStatus));
		idle();
		assertEquals("Lena", new ContactList(app).getContact(mrimId, LENA).getName());
		until(() -> mrimServer.account(ME).contact(LENA).name.equals("Lena"));
	}

	@Test
	public void myPageOpensTheServicesOwnWebPage() throws Exception {
		startService();
		IMService vk = login(account.createIMService(2, "vk", "id7", "pw", "", "", 0, false).getId());
		// Each service is made current before Messenger is reopened, and the "my page" action
		// starts a view intent for the current service's own page.
		account.setCurService(vk.getId());
		openMessenger();
		choose(mainMenu(), action(503));
		assertEquals("http://www.vk.com/id7", nextStarted(messenger).getDataString());

		IMService ok = login(account.createIMService(7, "ok", "id8@odnoklassniki.ru", "pw", "", "", 0, false).getId());
		account.setCurService(ok.getId());
		openMessenger();
		choose(mainMenu(), action(503));
		assertEquals("http://www.odnoklassniki.ru/#/profile/id8", nextStarted(messenger).getDataString());
	}

	/**
	 * Returns the drawable itself so callers compare it by identity with ==.
	 */
	private static Object statusIcon(View row) {
		return ((ImageView) row.findViewById(R.id.imgStatus)).getDrawable();
	}

	private Dialog mainMenu() {
		messenger.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Fills the text entry dialog and confirms. Idling afterwards lets the rows update before the
	 * caller reads them.
	 */
	private void enterText(String text) {
		Dialog entry = ShadowDialog.getLatestDialog();
		((EditText) entry.findViewById(R.id.editText)).setText(text);
		entry.findViewById(R.id.btnOk).performClick();
		idle();
	}

	/**
	 * An 8×8 PNG for servers to hand out as an avatar; any decodable image works.
	 */
	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
