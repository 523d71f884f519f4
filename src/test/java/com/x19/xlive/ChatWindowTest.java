/*
 * Drives the chat window and the history screen end to end. Each test starts
 * CommonInterfaceService, logs the user's MRIM service in, opens Messenger, and then builds a
 * ChatWindowActivity from the intent that a contact row click started. Peers made with peer() send
 * and receive real protocol traffic, so delivery, unread counts and stored history are reached
 * through until(), which runs the main looper while it polls. The helpers find each chat page by
 * the contact's id, which the pager's ListView pages use as their view id, and read history
 * straight from the "History" database.
 */
package com.x19.xlive;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.x19.xlive.DBHelpers.DBContactHistoryHelper;
import com.x19.xlive.gui.adapters.ListMessageAdapter;
import com.x19.xlive.messenger.ChatRoster;
import com.x19.xlive.messenger.ChatWindowActivity;
import com.x19.xlive.messenger.CommonInterfaceService;
import com.x19.xlive.messenger.HistoryActivity;
import com.x19.xlive.messenger.Message;
import com.x19.xlive.messenger.dialogs.SmileDialog;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.Resource;
import com.x19.xlive.messenger.settings.SmileScheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The chat window opened from the contact list, and the history screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest extends GuiHarness {

	/**
	 * Two sends, one by button and one by Enter, go to the same chat. The page shows them as one
	 * entry with the texts joined by a newline, while the database keeps two rows and marks the
	 * second as outgoing.
	 */
	@Test
	public void sendByButtonOrEnterShowsStoresAndIsMarkedDeliveredOnTheAck() throws Exception {
		// Compact chat is on by default in the harness, so it is turned off before the service
		// reads its settings.
		settings("compact_mode_chat", false);
		startService();
		IMService anna = peer(6, ANNA, 103);
		login(mrimId);
		openMessenger();
		ChatWindowActivity chat = openChat("Anna");
		EditText editor = (EditText) chat.findViewById(R.id.idEditMessage);

		editor.setText("hello");
		chat.findViewById(R.id.btnSend).performClick();
		idle();
		// An empty editor after each send shows the send was taken; a refused send would leave the
		// text in place.
		assertEquals("", editor.getText().toString());
		editor.setText("again");
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		assertEquals("", editor.getText().toString());
		// The page lookup is done after both sends, so the adapter count of 1 covers the merged
		// entry.
		ListMessageAdapter page = page(chat, ANNA);
		assertEquals(1, page.getCount());
		assertEquals("hello\nagain", page.getMessage(0).message);
		Vector<Message> stored = history(ANNA);
		assertEquals(asList("hello", "again"), asList(stored.get(0).textMessage, stored.get(1).textMessage));
		assertEquals(Utils.DirectionMessage.OUTCOME, stored.get(1).direction);

		// Anna's client receives both; the server's ack for the last marks it delivered.
		until(() -> account.getContactList().getContact(anna.getId(), ME).getNumMessages() == 2);
		// This reads the delivery state back from the database, so it waits for the ack to be
		// stored and not only for the icon to change.
		until(() -> history(ANNA).get(1).delStatus == Message.DeliveryStatus.DELIVERED);
		// Passing no convertView builds a fresh row, so the status image comes from the message's
		// current state.
		assertNotNull(((ImageView) page.getView(0, null, null).findViewById(R.id.imgStatus)).getDrawable());

		// With send by Enter off, Enter does not send: history stays at two rows. A chat opened
		// after this change hides the send button.
		settings("send_by_enter", false, "show_button_send", false);
		editor.setText("draft");
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(2, history(ANNA).size());
		assertEquals(View.GONE, openChat("Anna").findViewById(R.id.btnSend).getVisibility());
	}

	/**
	 * A message for the chat on screen is stored as read and adds nothing to the unread count. A
	 * message for another contact counts as unread and puts the message icon on that contact's
	 * row.
	 */
	@Test
	public void aMessageForTheOpenChatShowsThereWithoutAnUnreadMark() throws Exception {
		startService();
		IMService anna = peer(6, ANNA, 103), boris = peer(6, BORIS, 103);
		login(mrimId);
		openMessenger();
		ChatWindowActivity chat = openChat("Anna");
		anna.sendMessage(1, ME, "hi", 103);
		until(() -> page(chat, ANNA).getMessage(0).message.equals("hi"));
		assertEquals(0, account.getNumNotReadedMsg());
		assertEquals(Utils.StatusMessage.READED, history(ANNA).get(0).status);
		// Drawables are compared by identity against the shared Resource.DRAWABLE_MESSAGE object.
		assertNotSame(Resource.DRAWABLE_MESSAGE, ((ImageView) row(mrimId, "Anna").findViewById(R.id.imgStatus)).getDrawable());

		boris.sendMessage(1, ME, "psst", 103);
		until(() -> account.getNumNotReadedMsg() == 1);
		assertSame(Resource.DRAWABLE_MESSAGE, ((ImageView) row(mrimId, "Boris").findViewById(R.id.imgStatus)).getDrawable());
	}

	@Test
	public void theSmilesDialogPutsTheSmilesCodeInTheEditor() throws Exception {
		startService();
		login(mrimId);
		openMessenger();
		ChatWindowActivity chat = openChat("Anna");
		EditText editor = (EditText) chat.findViewById(R.id.idEditMessage);
		editor.setText("ok ");
		chat.findViewById(R.id.btnSmile).performClick();
		// Clicking grid position 1 appends the first text code of smile 1 to what was already
		// typed, then dismisses the dialog.
		Dialog smiles = ShadowDialog.getLatestDialog();
		assertTrue(smiles instanceof SmileDialog);
		((GridView) smiles.findViewById(R.id.grid)).performItemClick(null, 1, 1);
		assertEquals("ok " + SmileScheme.getSmileAt(1).values.get(0), editor.getText().toString());
		assertFalse(smiles.isShowing());
	}

	@Test
	public void pasteAppendsTheClipboardToTheEditor() throws Exception {
		startService();
		login(mrimId);
		openMessenger();
		ChatWindowActivity chat = openChat("Anna");
		EditText editor = (EditText) chat.findViewById(R.id.idEditMessage);
		// The legacy android.text.ClipboardManager is filled through the application's clipboard
		// service. The paste item appends the clipboard text after the editor's content rather
		// than replacing it.
		editor.setText("see ");
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setText("copied");
		choose(chatMenu(chat), app.getString(R.string.paste_text));
		assertEquals("see copied", editor.getText().toString());
	}

	@Test
	public void openChatsSwitchBySwipingCloseAndLeadBackToTheList() throws Exception {
		startService();
		login(mrimId);
		openMessenger();
		ChatWindowActivity chat = openChat("Anna");
		// Going back to the list finishes the activity, but Anna's chat stays open in ChatRoster.
		choose(chatMenu(chat), app.getString(R.string.back_contact_list));
		assertTrue(chat.isFinishing());
		chat = openChat("Boris");
		ViewPager pager = (ViewPager) chat.findViewById(R.id.pager);
		// One page for each open chat: Boris's at index 0, where the window opens, and Anna's at
		// index 1.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Boris", text(chat.getWindow().getDecorView(), R.id.tvName));

		pager.setCurrentItem(1);
		idle();
		assertEquals("Anna", text(chat.getWindow().getDecorView(), R.id.tvName));
		// Switching pages also moves CommonInterfaceService's active chat to the page's contact.
		assertEquals(contactId(ANNA), CommonInterfaceService.getActiveChatId());

		choose(chatMenu(chat), app.getString(R.string.close_chat));
		assertTrue(chat.isFinishing());
		// Closing returns the closed contact's id as the result code, and only Boris's chat
		// remains open.
		assertEquals(contactId(ANNA), shadowOf(chat).getResultCode());
		assertEquals(1, ChatRoster.Get().getNumChats());
		openMessenger();
		// Page 0 of a fresh Messenger lists the open chats; its long-press menu still carries the
		// contact's uin.
		assertEquals(asList("Boris"), names(0));
		assertEquals(BORIS, text(contactMenu(0, "Boris").getWindow().getDecorView(), R.id.tvUin));

		// Opened from elsewhere (a notification), the way back starts the list.
		ChatWindowActivity alone = Robolectric.buildActivity(ChatWindowActivity.class,
				new Intent(app, ChatWindowActivity.class).putExtra("Id", contactId(BORIS))).setup().get();
		// The activity is built straight from an intent that carries only the contact id, with no
		// Messenger behind it.
		idle();
		choose(chatMenu(alone), app.getString(R.string.back_contact_list));
		// Going back from such a window starts Messenger instead of just finishing.
		assertEquals(Messenger.class.getName(), nextStarted(alone).getComponent().getClassName());
	}

	/**
	 * A message that arrives while the looper is stalled waits in the chat. When the chat's page
	 * is rebuilt, the new page shows it.
	 */
	@Test
	public void aMessageForAChatWhosePageWasDroppedWaitsInTheChat() throws Exception {
		startService();
		IMService anna = peer(6, ANNA, 103);
		login(mrimId);
		openMessenger();
		// Opening and finishing three chats leaves three open chats, so the fourth opening has
		// three pages with Anna's at index 0.
		for (String name : asList("Anna", "Vera", "Boris"))
			openChat(name).finish();
		ChatWindowActivity chat = openChat("Anna");
		ViewPager pager = (ViewPager) chat.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		// Anna's message is queued for her page, which goes before the queue runs.
		anna.sendMessage(1, ME, "hi", 103);
		// Polls for up to 200 × 25 ms = 5 s until the message reaches Anna's contact. The looper
		// is not idled here, so the page update is still queued.
		for (int i = 0; i < 200 && account.getContactList().getContact(mrimId, ANNA).getNumMessages() == 0; i++)
			Thread.sleep(25);
		Thread.sleep(200);
		// The jump to index 2 is made without smooth scrolling, and the null lookup then confirms
		// that Anna's page has been removed.
		pager.setCurrentItem(2, false);
		assertNull(pager.findViewById(contactId(ANNA)));
		// Only now does the queued update run, while Anna's page is gone. Returning to index 0
		// rebuilds the page from the chat's messages.
		idle();
		pager.setCurrentItem(0);
		idle();
		assertEquals("hi", page(chat, ANNA).getMessage(0).message);
	}

	@Test
	public void keysOtherThanMenuGoToTheWindowAndAnUnknownChatClosesIt() throws Exception {
		startService();
		login(mrimId);
		openMessenger();
		ChatWindowActivity chat = openChat("Anna");
		// onKeyDown returns false for any key other than menu, which leaves the key to the window.
		assertFalse(chat.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		ChatWindowActivity unknown = Robolectric.buildActivity(ChatWindowActivity.class,
				new Intent(app, ChatWindowActivity.class).putExtra("Id", 12345)).setup().get();
		idle();
		// An id that matches no contact makes the window finish itself.
		assertTrue(unknown.isFinishing());
		// Closed before the service connects.
		Robolectric.buildActivity(ChatWindowActivity.class, new Intent(app, ChatWindowActivity.class).putExtra("Id", contactId(ANNA)))
				.create().start().resume().pause().stop().destroy();
	}

	@Test
	public void historyListsThePastMessagesAndClearingEmptiesIt() throws Exception {
		startService();
		login(mrimId);
		openMessenger();
		IMService anna = peer(6, ANNA, 103);
		anna.sendMessage(1, ME, "one", 103);
		until(() -> history(ANNA).size() == 1);
		// Sent through the binder as the user, so the history shows it under the localized
		// R.string.i label.
		binder.sendMessage(contactId(ANNA), "two");
		anna.sendMessage(2, ME, "three", 103);
		until(() -> history(ANNA).size() == 3);

		// This contact menu action starts HistoryActivity from Messenger.
		choose(contactMenu(mrimId, "Anna"), action(407));
		Intent intent = nextStarted(messenger);
		assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		idle();
		ListMessageAdapter list = (ListMessageAdapter) ((ListView) history.findViewById(R.id.idListView)).getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) shown.add(list.getMessage(i).name + ": " + list.getMessage(i).message);
		// Rows keep arrival order and are labelled with the sender's name or the user's label.
		assertEquals(asList("Anna: one", app.getString(R.string.i) + ": two", "Anna: three"), shown);

		// Clearing empties both the adapter on screen and the stored history.
		history.findViewById(R.id.btnClear).performClick();
		assertEquals(0, list.getCount());
		assertTrue(history(ANNA).isEmpty());
		// A new HistoryActivity built from the same intent finds nothing left to load.
		history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		idle();
		assertEquals(0, ((ListView) history.findViewById(R.id.idListView)).getAdapter().getCount());
	}

	/**
	 * Clicks the row in the current Messenger, then builds the chat from the intent that click
	 * started. nextStarted pops that intent, so each call consumes exactly one click's intent.
	 */
	private ChatWindowActivity openChat(String name) {
		row(mrimId, name).performClick();
		idle();
		ChatWindowActivity chat = Robolectric.buildActivity(ChatWindowActivity.class, nextStarted(messenger)).setup().get();
		idle();
		return chat;
	}

	private Dialog chatMenu(ChatWindowActivity chat) {
		// The menu dialog is opened through onKeyDown, the same path as a hardware menu key.
		chat.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * If the page has been dropped, findViewById returns null and getAdapter throws. Inside
	 * until() that exception just means the condition has not been reached yet.
	 */
	private ListMessageAdapter page(ChatWindowActivity chat, String uin) {
		return (ListMessageAdapter) ((ListView) chat.findViewById(R.id.pager).findViewById(contactId(uin))).getAdapter();
	}

	/**
	 * Reads the id from the live account list, so the contact must exist after login.
	 */
	private int contactId(String uin) {
		try {
			return account.getContactList().getContact(mrimId, uin).getId();
		} catch (XException e) {
			// Wraps the checked XException so callers and until() lambdas need no try block.
			throw new AssertionError(e);
		}
	}

	/**
	 * Opens a new helper on every call and closes it after fetching, so each read sees what has
	 * been written so far.
	 */
	private Vector<Message> history(String uin) {
		DBContactHistoryHelper db = new DBContactHistoryHelper(app, "History").open();
		Vector<Message> messages = db.fetchAllMessages(mrimId, uin);
		db.close();
		return messages;
	}
}
