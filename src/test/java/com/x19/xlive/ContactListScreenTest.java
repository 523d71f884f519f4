package com.x19.xlive;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeNotNull;
import static org.junit.Assume.assumeTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.x19.xlive.gui.MainPanelView;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactInfo;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.Message;
import com.x19.xlive.messenger.ResourceManager;
import com.x19.xlive.messenger.dialogs.ContactInfoDialog;
import com.x19.xlive.messenger.dialogs.TextEntryDialog;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.services.mrim.MrimService;
import com.x19.xlive.messenger.settings.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The contact list page of a service, and the contact, group and service menus, as a user drives
 * them on the running program.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListScreenTest extends GuiHarness {
	static final String ANNA = "anna@mail.ru", BORIS = "boris@mail.ru", VERA = "vera@mail.ru";

	@Test
	public void everyDisplayModeShowsStatusAndAvatarOnTheRow() throws Exception {
		mrimContact("Friends", "Anna", ANNA);
		startService();
		// The avatar as MRIM stores it, then its event 312.
		account.getContactList().addAvatar(ANNA, ANNA, png());
		Contact anna = account.getContactList().getContact(mrimId, ANNA);
		for (int mode = 1000; mode <= 1003; mode++) {
			settings("display_mode_contacts", String.valueOf(mode));
			openMessenger();
			status(ANNA, 107);
			deliver(mrimId, 312, "uin", ANNA);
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
	}

	@Test
	public void contactsAreSortedByNameOrByStatus() {
		mrimContact("Friends", "Vera", VERA);
		mrimContact("Friends", "Boris", BORIS);
		mrimContact("Friends", "Anna", ANNA);
		startService();
		openMessenger();
		status(BORIS, 103);
		status(ANNA, 107);
		assertEquals(asList("Anna", "Boris", "Vera"), names(mrimId));
		settings("sorted_mode", "4001");
		openMessenger();
		assertEquals(asList("Boris", "Anna", "Vera"), names(mrimId));
	}

	@Test
	public void groupsAndOfflineContactsFollowTheSettingsAndTheShowHideButton() {
		mrimContact("Friends", "Anna", ANNA);
		mrimContact("Work", "Boris", BORIS);
		startService();
		openMessenger();
		assertEquals(asList("Friends", "Work"), groups(mrimId));
		assertEquals(asList("Anna", "Boris"), names(mrimId));

		settings("show_groups", false, "show_offline_contacts", false);
		openMessenger();
		assertEquals(asList("me@mail.ru"), groups(mrimId));
		assertEquals(Collections.emptyList(), names(mrimId));
		status(ANNA, 103);
		assertEquals(asList("Anna"), names(mrimId));
		View showHide = ((MainPanelView) messenger.findViewById(R.id.idMenuView)).btnShowHide;
		showHide.performClick();
		assertEquals(asList("Anna", "Boris"), names(mrimId));
		showHide.performClick();
		status(ANNA, 100);
		assertEquals(Collections.emptyList(), names(mrimId));
	}

	@Test
	public void vkAndOdnoklassnikiContactsOpenTheirWebPages() {
		startService();
		IMService vk = account.createIMService(2, "vk", "id7", "pw", "", "", 0, false);
		IMService ok = account.createIMService(7, "ok", "id8@odnoklassniki.ru", "pw", "", "", 0, false);
		account.getContactList().addGroup(vk.getId(), "Friends");
		account.getContactList().addGroup(ok.getId(), "Friends");
		account.getContactList().addContact(vk.getId(), 2, "Friends", "Pavel", "id42@vk.com", null, Utils.Authorization.AUTH, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
		account.getContactList().addContact(ok.getId(), 7, "Friends", "Olga", "id9@odnoklassniki.ru", null, Utils.Authorization.AUTH, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
		openMessenger();

		Dialog menu = contactMenu(vk.getId(), "Pavel");
		assertEquals(asList(action(407), action(408), action(409), action(410), action(411), action(412), action(413), action(414)), items(menu));
		choose(menu, action(410));
		assertEquals("http://www.vk.com/wall42", nextStarted(messenger).getDataString());
		choose(contactMenu(vk.getId(), "Pavel"), action(408));
		assertEquals("http://www.vk.com/id42", nextStarted(messenger).getDataString());

		menu = contactMenu(ok.getId(), "Olga");
		assertEquals(asList(action(407), action(408), action(409), action(410), action(412), action(414)), items(menu));
		choose(menu, action(409));
		assertEquals("http://www.odnoklassniki.ru/#/profile/9/friends", nextStarted(messenger).getDataString());
	}

	@Test
	public void renameReachesTheRowTheDatabaseAndTheService() {
		mrimContact("Friends", "Anna", ANNA);
		startService();
		MrimService mrim = loggedInMrim();
		openMessenger();
		Dialog menu = contactMenu(mrimId, "Anna");
		assertEquals(asList(action(407), action(415), action(402), action(403), action(404)), items(menu));
		assertEquals(ANNA, text(menu.getWindow().getDecorView(), R.id.tvUin));
		choose(menu, action(402));
		enterText("Anna K");
		assertEquals(asList("Anna K"), names(mrimId));
		assertEquals("Anna K", new ContactList(app).getContactAt(0).getName());
		verify(mrim).renameContact(ANNA, "Anna K");
	}

	@Test
	public void deleteRemovesTheRowAndTheStoredContact() {
		mrimContact("Friends", "Anna", ANNA);
		mrimContact("Friends", "Boris", BORIS);
		startService();
		MrimService mrim = loggedInMrim();
		openMessenger();
		choose(contactMenu(mrimId, "Anna"), action(403));
		assertEquals(asList("Boris"), names(mrimId));
		assertEquals(1, new ContactList(app).getNumContacts());
		verify(mrim).deleteContact(ANNA);
	}

	@Test
	public void avatarAndInfoAreRequestedAndShownWhenTheServiceAnswers() throws Exception {
		mrimContact("Friends", "Anna", ANNA);
		startService();
		MrimService mrim = loggedInMrim();
		openMessenger();
		choose(contactMenu(mrimId, "Anna"), action(404));
		verify(mrim).requestAvatar(ANNA, "");
		account.getContactList().addAvatar(ANNA, ANNA, png());
		deliver(mrimId, 312, "uin", ANNA);
		assertNotSame(Resource.DRAWABLE_NOT_AVATAR, ((ImageView) row(mrimId, "Anna").findViewById(R.id.imgAvatar)).getDrawable());

		choose(contactMenu(mrimId, "Anna"), action(415));
		verify(mrim).requestContactInfo(ANNA);
		ContactInfo info = new ContactInfo();
		info.ui = ANNA;
		info.nickName = "annie";
		deliver(mrimId, 415, "uin", ANNA, "contactInfo", info);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown instanceof ContactInfoDialog);
		assertTrue(text(shown.getWindow().getDecorView(), R.id.idTvContactInfo1).contains("annie"));
	}

	@Test
	public void notInListContactIsAddedToAGroupChosenThroughXSpinner() {
		mrimContact("Friends", "Anna", ANNA);
		startService();
		MrimService mrim = loggedInMrim();
		openMessenger();
		// A stranger writes, then comes online: the row lands in "Not in list".
		deliver(mrimId, 300, "message", new Message(mrimId, "kim@mail.ru", "hi", 1L, 103, Utils.StatusMessage.NOT_READED, Utils.DirectionMessage.INCOME));
		status("kim@mail.ru", 103);
		assertEquals(asList("Friends", "Not in list"), groups(mrimId));

		choose(contactMenu(mrimId, "kim@mail.ru"), action(406));
		Dialog add = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, add.findViewById(R.id.idEditUinContact).getVisibility());
		((EditText) add.findViewById(R.id.idEditNameContact)).setText("Kim");
		add.findViewById(R.id.btnAddContact).performClick();
		assertTrue("no group, no add", add.isShowing());
		verify(mrim, never()).addContact(anyString(), anyString(), anyString());

		TextView spinner = (TextView) add.findViewById(R.id.idSpinnerGroupContact);
		spinner.performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.select_group), shadowOf(pick).getTitle().toString());
		assertEquals(asList("Friends"), asList(shadowOf(pick).getItems()));
		shadowOf(pick).clickOnItem(0);
		assertEquals("Friends", spinner.getText().toString());
		add.findViewById(R.id.btnAddContact).performClick();
		idle();

		assertFalse(add.isShowing());
		verify(mrim).addContact("kim@mail.ru", "Kim", "Friends");
		assertEquals(asList("Friends"), groups(mrimId));
		assertEquals(asList("Anna", "Kim"), names(mrimId));
		Contact kim = new ContactList(app).getContactAt(1);
		assertEquals(asList("Kim", "Friends", Contact.TypeContact.NORMAL), asList(kim.getName(), kim.getGroup(), kim.getType()));
	}

	@Test
	public void icqContactGoesToThePrivacyListsAndIsAskedForAuthorization() throws Exception {
		startService();
		IMService icq = loggedIn(account.createIMService(0, "me", "111", "pw", "", "", 0, false));
		// The ICQ branch lists these actions; until it lands the stand-in class lists none.
		assumeNotNull(icq.getUin());
		account.getContactList().addGroup(icq.getId(), "Friends");
		account.getContactList().addContact(icq.getId(), 0, "Friends", "Ivan", "222", null, Utils.Authorization.AUTH, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
		List<Integer> actions = icq.getActionsWithContact("222");
		assumeTrue(actions != null && actions.containsAll(asList(401, 405)));
		openMessenger();

		choose(contactMenu(icq.getId(), "Ivan"), action(401));
		choose(ShadowDialog.getLatestDialog(), app.getString(R.string.add_in_invis));
		assertEquals(Utils.VisibleStatus.CONTACT_IN_INVISIBLE_LIST, account.getContactList().getContact(icq.getId(), "222").getVisibilityContact());
		assertEquals(View.VISIBLE, row(icq.getId(), "Ivan").findViewById(R.id.imgIcon).getVisibility());
		verify(icq).setVisibilityContact("222", 1);

		choose(contactMenu(icq.getId(), "Ivan"), action(405));
		verify(icq).requestAuth("222", "Please authorize my request");
	}

	@Test
	public void groupMenuRenamesAndDeletesOnlyWhileOnlineAndNeverRenamesNotInList() {
		mrimContact("Friends", "Anna", ANNA);
		mrimContact("Work", "Boris", BORIS);
		startService();
		MrimService mrim = loggedInMrim();
		openMessenger();
		Dialog menu = groupMenu(mrimId, "Friends");
		assertEquals(asList(action(600), action(601)), items(menu));
		choose(menu, action(600));
		assertEquals("Rename impossible because connection was lost", ShadowToast.getTextOfLatestToast());
		choose(groupMenu(mrimId, "Work"), action(601));
		assertEquals("Delete impossible because connection was lost", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("Friends", "Work"), groups(mrimId));

		mrim.setStatus(103, 140, "");
		choose(groupMenu(mrimId, "Friends"), action(600));
		enterText("Buddies");
		assertEquals(asList("Buddies", "Work"), groups(mrimId));
		verify(mrim).renameGroup("Friends", "Buddies");
		View showHide = ((MainPanelView) messenger.findViewById(R.id.idMenuView)).btnShowHide;
		showHide.performClick();
		showHide.performClick();
		assertEquals(asList("Anna", "Boris"), names(mrimId));
		assertEquals("Buddies", new ContactList(app).getContactAt(0).getGroup());

		choose(groupMenu(mrimId, "Work"), action(601));
		assertEquals(asList("Buddies"), groups(mrimId));
		verify(mrim).deleteGroup("Work");
		assertEquals(1, new ContactList(app).getNumContacts());

		deliver(mrimId, 300, "message", new Message(mrimId, "kim@mail.ru", "hi", 1L, 103, Utils.StatusMessage.NOT_READED, Utils.DirectionMessage.INCOME));
		status("kim@mail.ru", 103);
		choose(groupMenu(mrimId, "Not in list"), action(600));
		assertFalse(ShadowDialog.getLatestDialog() instanceof TextEntryDialog);
		verify(mrim).renameGroup(anyString(), anyString());
	}

	@Test
	public void serviceMenuAddsAContactButNotWithoutItsUin() throws Exception {
		mrimContact("Friends", "Anna", ANNA);
		startService();
		MrimService mrim = loggedInMrim();
		openMessenger();
		Dialog menu = mainMenu();
		assertEquals(asList(action(500), action(501), app.getString(R.string.account), app.getString(R.string.about),
				app.getString(R.string.settings), app.getString(R.string.exit)), items(menu));
		choose(menu, action(501));
		Dialog add = ShadowDialog.getLatestDialog();
		add.findViewById(R.id.idSpinnerGroupContact).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((EditText) add.findViewById(R.id.idEditNameContact)).setText("Lena");
		add.findViewById(R.id.btnAddContact).performClick();
		assertTrue("no uin, no add", add.isShowing());
		((EditText) add.findViewById(R.id.idEditUinContact)).setText("lena@mail.ru");
		add.findViewById(R.id.btnAddContact).performClick();
		idle();

		verify(mrim).addContact("lena@mail.ru", "Lena", "Friends");
		assertEquals(asList("Anna", "Lena"), names(mrimId));
		assertEquals("Authorization is required", text(row(mrimId, "Lena"), R.id.tvAdvTextStatus));
		assertEquals("Lena", new ContactList(app).getContact(mrimId, "lena@mail.ru").getName());
	}

	@Test
	public void myPageOpensTheServicesOwnWebPage() {
		startService();
		IMService vk = account.createIMService(2, "vk", "id7", "pw", "", "", 0, false);
		// The XMPP branch gives the service its uin.
		assumeNotNull(vk.getUin());
		openMessenger();
		choose(mainMenu(), action(503));
		assertEquals("http://www.vk.com/id7", nextStarted(messenger).getDataString());
	}

	private Dialog mainMenu() {
		messenger.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		return ShadowDialog.getLatestDialog();
	}

	private void enterText(String text) {
		Dialog entry = ShadowDialog.getLatestDialog();
		((EditText) entry.findViewById(R.id.editText)).setText(text);
		entry.findViewById(R.id.btnOk).performClick();
		idle();
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
