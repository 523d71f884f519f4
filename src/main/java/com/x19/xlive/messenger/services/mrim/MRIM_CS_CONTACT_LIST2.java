/*
 * Builds a new MrimRoster from the list in parser, installs it on the client in execute, and then
 * tells the listener, so the listener sees the roster already in place. The field layout comes
 * from the masks in the packet itself: readFields returns one slot per mask char, and intAt and
 * stringAt give defaults for missing or mistyped slots.
 */
package com.x19.xlive.messenger.services.mrim;

import com.x19.xlive.Log;

/**
 * The contact list: status, the number of groups, the group and contact masks ('u' a DWORD, 's'
 * an LPS), then the groups and the contacts, each field by its mask. A group is flags and name
 * (UCS-2); a contact is flags, group, address, nick (UCS-2), server flags, status, phones,
 * xstatus, title and description (UCS-2); fields beyond the known ones are skipped. Group ids are
 * their positions, contact ids count from 20. Removed entries keep their id but are left out.
 */
public class MRIM_CS_CONTACT_LIST2 implements RreceivedPacket {
	private static final int GET_CONTACTS_OK = 0;
	private static final int FIRST_CONTACT_ID = 20;

	private MrimRoster roster = new MrimRoster();

	public void parser(Packet packet) {
		PacketData data = packet.getData();
		int status = (int) data.getDWord();
		if (status != GET_CONTACTS_OK) {
			Log.e("MRIM: contact list status " + status);
			return;
		}
		int groupsNum = (int) data.getDWord();
		String groupMask = data.getString();
		String contactMask = data.getString();

		// Group ids come from the loop index, so a removed group still uses up its id and the
		// later groups keep their positions.
		for (int i = 0; i < groupsNum && data.hasMore(); i++) {
			// Field 1 of a group, its name, is the only UCS-2 field.
			Object[] f = readFields(data, groupMask, new int[] { 1 });
			if ((intAt(f, 0) & MrimConnection.CONTACT_FLAG_REMOVED) == 0) {
				roster.addGroup(new MrimGroup(i, stringAt(f, 1)));
			}
		}

		// Contacts are read until the body ends. The first gets id 20 and the next 21, and removed
		// contacts also move the counter on.
		for (int id = FIRST_CONTACT_ID; data.hasMore(); id++) {
			// Indexes 3, 8 and 9, the nick, the title and the description, are decoded as UCS-2.
			Object[] f = readFields(data, contactMask, new int[] { 3, 8, 9 });
			int flags = intAt(f, 0);
			if ((flags & MrimConnection.CONTACT_FLAG_REMOVED) != 0) {
				continue;
			}
			MrimContact contact = new MrimContact(stringAt(f, 2), id, stringAt(f, 3), stringAt(f, 6), intAt(f, 1),
					intAt(f, 4), flags);
			contact.setStatus(intAt(f, 5), stringAt(f, 7), stringAt(f, 8));
			roster.addContact(contact);
		}
	}

	private static Object[] readFields(PacketData data, String mask, int[] ucs2) {
		Object[] f = new Object[mask.length()];
		for (int i = 0; i < f.length; i++) {
			if (mask.charAt(i) == 'u') {
				f[i] = Integer.valueOf((int) data.getDWord());
			} else {
				boolean wide = false;
				for (int w : ucs2) {
					// A mask char other than 'u' is read as a string, as CP1251 unless its index
					// is in ucs2.
					wide |= (w == i);
				}
				f[i] = wide ? data.getUcs2String() : data.getString();
			}
		}
		return f;
	}

	private static int intAt(Object[] f, int i) {
		// A slot past the end of the mask, or of the other type, gives 0 here and "" in stringAt,
		// so a short or odd mask does not throw.
		return (i < f.length && f[i] instanceof Integer) ? (Integer) f[i] : 0;
	}

	private static String stringAt(Object[] f, int i) {
		return (i < f.length && f[i] instanceof String) ? (String) f[i] : "";
	}

	public void execute(MrimConnection client) {
		client.setRoster(roster);
	}

	public void notifyEvent(MrimConnection client) {
		if (client.getPacketListener() != null) {
			client.getPacketListener().onRecievedRoster();
		}
	}
}
