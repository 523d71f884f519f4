/*
 * Tests the storage behind ContactList and the DB helpers with the Robolectric application
 * context, which gives each test its own databases. Data goes in through a ContactList and is read
 * back either through a second ContactList on the same context or by opening the helper for that
 * table directly, so what is checked is what was written and not objects kept in memory. Every
 * contact belongs to service 7 with type 6.
 */
package com.x19.xlive;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;

import com.x19.xlive.DBHelpers.DBChatsHelper;
import com.x19.xlive.DBHelpers.DBContactHistoryHelper;
import com.x19.xlive.DBHelpers.DBServicesHelper;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.DataXLive;
import com.x19.xlive.messenger.Message;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.services.icq.ICQService;
import com.x19.xlive.messenger.services.mrim.MrimService;
import com.x19.xlive.messenger.services.vk.VKService;
import com.x19.xlive.messenger.settings.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * The rules that the contact list, history, chats, avatar and services databases rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Always service 7 and type 6, with the name built from the uin, AUTH and CONTACT_NOT_IN_LIST;
	 * it returns the Contact that the list holds.
	 */
	private Contact addContact(ContactList list, String group, String uin) {
		return list.addContact(7, 6, group, "Name " + uin, uin, null, Utils.Authorization.AUTH, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
	}

	@Test
	public void contactsAndTemporaryContactsComeBackFromTheDatabase() {
		ContactList list = new ContactList(context);
		addContact(list, "Friends", "a@mail.ru");
		// A contact in this group becomes a temporary contact: the reload counts it as temporary
		// and not among the regular contacts.
		addContact(list, "Not in list", "b@mail.ru");
		// A group whose name differs from that group's only in case is refused with null.
		assertNull(list.addGroup(7, "not in list"));
		// Adding a uin that is already there returns the existing Contact and adds no duplicate.
		assertSame(list.getContactAt(0), addContact(list, "Friends", "a@mail.ru"));

		// A second list on the same context loads only from the database.
		ContactList reloaded = new ContactList(context);
		assertEquals(1, reloaded.getNumContacts());
		assertEquals("a@mail.ru", reloaded.getContactAt(0).getUin());
		assertEquals(1, reloaded.getNumTemporyContacts());
		assertEquals(Contact.TypeContact.TEMP, reloaded.getTempContactAt(0).getType());
	}

	@Test
	public void historyKeepsMessagesOfKnownContactsAndClears() throws Exception {
		ContactList list = new ContactList(context);
		Contact contact = addContact(list, "Friends", "a@mail.ru");
		Message message = new Message(7, "a@mail.ru", "привет", 1234567890123L, 103, Utils.StatusMessage.NOT_READED, Utils.DirectionMessage.INCOME);
		// Two messages from the same contact get different ids even when their other fields are
		// equal.
		assertNotEquals(message.id, new Message(7, "a@mail.ru", "", 0, 103, null, null).id);
		// The message is marked delivered before it is stored, so the stored row must read back as
		// DELIVERED.
		message.setDelivered();
		list.addMessage(message);
		try {
			// A message whose uin matches no contact of that service throws XException and is not
			// stored.
			list.addMessage(new Message(7, "nobody@mail.ru", "x", 0, 103, Utils.StatusMessage.NOT_READED, Utils.DirectionMessage.INCOME));
			fail("a message of an unknown contact is refused");
		} catch (XException expected) {
		}

		// Opens the table named History directly; open returns the helper, so it can be chained.
		DBContactHistoryHelper history = new DBContactHistoryHelper(context, "History").open();
		Vector<Message> stored = history.fetchAllMessages(7, "a@mail.ru");
		history.close();
		assertEquals(1, stored.size());
		assertEquals("привет", stored.get(0).textMessage);
		assertEquals(message.id, stored.get(0).id);
		assertEquals(1234567890123L, stored.get(0).time);
		assertEquals(Message.DeliveryStatus.DELIVERED, stored.get(0).delStatus);
		assertEquals(Utils.DirectionMessage.INCOME, stored.get(0).direction);

		// Clearing goes by contact id; the helper was closed above, so it is opened again to
		// check.
		list.clearHistoryContact(contact.getId());
		history.open();
		assertTrue(history.fetchAllMessages(7, "a@mail.ru").isEmpty());
		history.close();
	}

	@Test
	public void avatarsAreStoredReplacedAndDeletedByUin() {
		ContactList list = new ContactList(context);
		Contact contact = addContact(list, "Friends", "a@mail.ru");
		assertNull(list.getIdAvatar("a@mail.ru"));
		// With no stored avatar, the id is null and the shared default drawable instance is
		// returned.
		assertSame(Resource.DRAWABLE_NOT_AVATAR, list.getAvatar("a@mail.ru"));

		list.addAvatar("h1", "a@mail.ru", png());
		// A second avatar for the same uin replaces the first, so the stored id becomes h2.
		list.addAvatar("h2", "a@mail.ru", png());
		assertEquals("h2", list.getIdAvatar("a@mail.ru"));
		assertNotSame(Resource.DRAWABLE_NOT_AVATAR, list.getAvatar("a@mail.ru"));
		// The Contact's own avatar follows the stored one and is no longer the default.
		assertNotSame(Resource.DRAWABLE_NOT_AVATAR, contact.getAvatar());

		list.deleteAvatar("a@mail.ru");
		assertNull(list.getIdAvatar("a@mail.ru"));
	}

	@Test
	public void servicesAreRebuiltByTypeAndUpdatedByColumn() {
		DBServicesHelper db = new DBServicesHelper(context, "Services").open();
		IMService mrim = new MrimService(context, "me", "me@mail.ru", "secret", Resource.DRAWABLE_NOT_AVATAR);
		IMService vk = new VKService(context, "vk", "id1", "pw", Resource.DRAWABLE_NOT_AVATAR);
		IMService icq = new ICQService(context, "icq", "12345", "pw", Resource.DRAWABLE_NOT_AVATAR);
		db.addService(mrim);
		db.addService(vk);
		db.addService(icq);
		// The null arguments leave their columns as they were: the user name stays me and only the
		// password changes.
		assertTrue(db.updateService(mrim.getId(), null, "new", null));
		assertTrue(db.updateAgeAndGender(icq.getId(), 30, 2));

		// Services come back in insertion order, each rebuilt as the subclass of its stored type,
		// with its id and its updated columns.
		Vector<IMService> services = db.fetchAllServices();
		assertEquals(3, services.size());
		assertTrue(services.get(0) instanceof MrimService);
		assertTrue(services.get(1) instanceof VKService);
		assertTrue(services.get(2) instanceof ICQService);
		assertEquals(mrim.getId(), services.get(0).getId());
		assertEquals(vk.getId(), services.get(1).getId());
		assertEquals("me", services.get(0).getUserName());
		assertEquals("new", services.get(0).getPassword());
		assertEquals(30, services.get(2).getAge());

		// Deleting reports true and leaves the other two.
		assertTrue(db.deleteService(mrim.getId()));
		assertEquals(2, db.fetchAllServices().size());
		db.close();
	}

	@Test
	public void chatsOfVanishedContactsAreDroppedOnLoad() {
		ContactList list = new ContactList(context);
		addContact(list, "Friends", "a@mail.ru");
		DBChatsHelper chats = new DBChatsHelper(context, "chats").open();
		chats.addChat(7, "a@mail.ru", 5);
		chats.addChat(7, "gone@mail.ru", 6);
		// Loading the chats against the list drops the chat whose contact is not in it, so a later
		// delete finds no row for it, while the known contact's chat is still there.
		chats.fetchAllChats(list);
		assertFalse(chats.deleteChat(7, "gone@mail.ru"));
		assertTrue(chats.deleteChat(7, "a@mail.ru"));
		chats.close();
	}

	@Test
	public void accountWideStatusIconsFollowTheIcqCodes() {
		// Status codes share icons by index, for example 108 uses index 9 and 109 uses index 8; an
		// unknown code such as 999 falls back to index 0, and 120 gets the history drawable.
		assertSame(DataXLive.getResImgUserStatusAt(9), DataXLive.getResImgUserStatus(108));
		assertSame(DataXLive.getResImgUserStatusAt(8), DataXLive.getResImgUserStatus(109));
		assertSame(DataXLive.getResImgUserStatusAt(13), DataXLive.getResImgUserStatus(113));
		assertSame(DataXLive.getResImgUserStatusAt(0), DataXLive.getResImgUserStatus(999));
		assertSame(Resource.DRAWABLE_HISTORY, DataXLive.getResImgUserStatus(120));
		assertEquals(context.getString(R.string.at_Job), DataXLive.getStringUserStatus(context, 108));
	}

	/**
	 * Encodes a 4 by 4 ARGB bitmap as PNG bytes, small but decodable avatar data.
	 */
	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
