/*
 * Keeps one shared in-memory list of open chats, ordered newest first, and mirrors it into a chats
 * table through DBChatsHelper. Each chat pairs a contact with the time it was last opened.
 * fillFromDatabase must run first, because it creates the helper that openChat, closeChat and
 * closeChatsByIdService open and close around each write. Lookups by id, by position or by age
 * bucket all read the same Vector, which callers can also get directly.
 */
package com.x19.xlive.messenger;

import android.content.Context;

import com.x19.xlive.DBHelpers.DBChatsHelper;
import com.x19.xlive.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class ChatRoster {
	public static final int TIME_SPAN_TODAY = 0;
	public static final int TIME_SPAN_YESTERDAY = 1;
	public static final int TIME_SPAN_THIS_WEEK = 2;
	public static final int TIME_SPAN_THIS_MONTH = 3;
	public static final int TIME_SPAN_BEFORE = 4;
	/**
	 * Declared volatile so that the double-checked creation in Get hands other threads a fully
	 * built instance.
	 */
	private static volatile ChatRoster instance = null;
	/**
	 * Sorted by timeOpen in descending order after each add or reopen. The index is the display
	 * position used by getChatAt and getPositionByChat.
	 */
	Vector<Chat> openChats = new Vector<Chat>();
	Context context;
	DBChatsHelper helper;

	private ChatRoster() {
	}

	/**
	 * Keeps the context and the new helper in fields for later writes. Loading the stored rows is
	 * left to fetchAllChats, which receives the contact list.
	 */
	public void fillFromDatabase(Context c, ContactList contactlist) {
		this.context = c;
		helper = new DBChatsHelper(context, "chats");
		helper.open();
		helper.fetchAllChats(contactlist);
		helper.close();
	}

	public static ChatRoster Get() {
		if (instance == null) {
			synchronized (Singleton.class) {
				if (instance == null) {
					instance = new ChatRoster();
				}
			}
		}
		return instance;
	}

	/**
	 * Works only in memory, unlike openChat, and writes nothing to the database. Contacts are
	 * matched by reference, so an equal but distinct Contact object gets a second chat.
	 */
	public Chat addChat(Contact contact, long time) {
		for (Chat chat : openChats) {
			if (chat.contact == contact) {
				chat.timeOpen = time;
					// An ascending sort followed by a reverse gives newest first. For example,
					// times 5, 9, 7 sort to 5, 7, 9 and reverse to 9, 7, 5. Chats with equal times
					// end up in the reverse of their insertion order.
					Collections.sort(openChats, new Comparator<Chat>() {
					public int compare(Chat object1, Chat object2) {
						Long c1 = object1.timeOpen;
						Long c2 = object2.timeOpen;
						return c1.compareTo(c2);
					}
				});
				Collections.reverse(openChats);
				return chat;
			}
		}
		
		Chat chat = new Chat(contact, time);
		openChats.add(chat);
			Collections.sort(openChats, new Comparator<Chat>() {
			public int compare(Chat object1, Chat object2) {
				Long c1 = object1.timeOpen;
				Long c2 = object2.timeOpen;
				return c1.compareTo(c2);
			}
		});
		Collections.reverse(openChats);
		return chat;
	}

	/**
	 * Does what addChat does and also persists the change. An existing chat has its stored time
	 * updated, and a new chat is inserted as a row. Requires fillFromDatabase to have set helper.
	 */
	public Chat openChat(Contact contact, long time) {
		for (Chat chat : openChats) {
			if (chat.contact == contact) {
				chat.timeOpen = time;
					helper.open();
					helper.updateChat(contact.getIdService(), contact.getUin(),
							time);
					helper.close();

					Collections.sort(openChats, new Comparator<Chat>() {
						public int compare(Chat object1, Chat object2) {
							Long c1 = object1.timeOpen;
							Long c2 = object2.timeOpen;
							return c1.compareTo(c2);
						}
					});
					Collections.reverse(openChats);

				return chat;
			}
		}

		Chat chat = new Chat(contact, time);
		openChats.add(chat);

		helper.open();
		helper.addChat(contact.getIdService(),
				contact.getUin(), time);
		helper.close();

		Collections.sort(openChats, new Comparator<Chat>() {
			public int compare(Chat object1, Chat object2) {
				Long c1 = object1.timeOpen;
				Long c2 = object2.timeOpen;
				return c1.compareTo(c2);
			}
		});
		Collections.reverse(openChats);

		return chat;
	}

	/**
	 * Matches on the contact id rather than the chat reference. Returning right after remove keeps
	 * the for-each loop from iterating a modified Vector. An unknown id does nothing.
	 */
	public void closeChat(int id) {
		for (Chat chat : openChats) {
			if (chat.contact.getId() == id) {
				helper.open();
				helper.deleteChat(chat.contact.getIdService(),
						chat.contact.getUin());
				helper.close();
				openChats.remove(chat);
				return;
			}
		}
	}

	/**
	 * Iterator.remove lets several chats be dropped in one pass without breaking the iteration.
	 */
	public void closeChatsByIdService(int idService) {
		Iterator<Chat> iter = openChats.iterator();
		while (iter.hasNext()) {
			Chat chat = iter.next();
			if (chat.getContact().getIdService() == idService) {
				helper.open();
				helper.deleteChat(chat.contact.getIdService(),
						chat.contact.getUin());
				helper.close();
				iter.remove();
			}
		}
	}
	
	public Chat getChatById(int id) {
		for (Chat chat : openChats)
			if (chat.getId() == id)
				return chat;
		return null;
	}

	public Chat getChatAt(int position) {
		return openChats.get(position);
	}

	public int getNumChats() {
		return openChats.size();
	}

	public int getNumChatsByTimeSpane(int time_span) {
		int num = 0;
		for (Chat chat : openChats) {
			if (chat.getTimeSpan() == time_span)
				num++;
		}
		return num;
	}

	/**
	 * Compares by reference. A chat that is not in the list yields 0, the same as the first
	 * position.
	 */
	public int getPositionByChat(Chat chat) {
		for (int i = 0; i < openChats.size(); i++) {
			if (openChats.get(i) == chat)
				return i;
		}
		return 0;
	}

	public Vector<Chat> getChatsByTimeSpane(int time_span) {
		Vector<Chat> l_chat = new Vector<Chat>();
		for (Chat chat : openChats) {
			if (chat.getTimeSpan() == time_span)
				l_chat.add(chat);
		}
		return l_chat;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by callers alter the roster.
	 */
	public Vector<Chat> getOpenChats() {
		return openChats;
	}

	public class Chat {
		public Contact contact;
		public long timeOpen;

		public Chat(Contact contact, long timeOpen) {
			this.contact = contact;
			this.timeOpen = timeOpen;
		}

		public int getId() {
			return contact.getId();
		}

		public Contact getContact() {
			return contact;
		}

		/*
		 * 
		 * return: 0: Today 1: Yesterday 2: This week 3: This month 4: Before
		 */
		public int getTimeSpan() {
			long curTime = Utils.getTime();
			// Elapsed milliseconds are divided down to whole days and truncated. Opened 36 hours
			// ago gives 1 (yesterday), 7.5 days gives 7 (this week), 29 days gives this month, and
			// 30 or more gives before.
			int total_days = (int) (((curTime - timeOpen) / 86400 / 1000));

			if (total_days == 0) {
				return TIME_SPAN_TODAY;
			} else if (total_days == 1) {
				return TIME_SPAN_YESTERDAY;
			} else if (total_days < 8) {
				return TIME_SPAN_THIS_WEEK;
			} else if (total_days < 30) {
				return TIME_SPAN_THIS_MONTH;
			}

			return TIME_SPAN_BEFORE;
		}
	}
}
