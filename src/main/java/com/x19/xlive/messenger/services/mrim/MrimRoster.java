/*
 * Keeps the local groups and contacts in Vectors and finds entries by linear scan, returning the
 * first match or null. Adding never checks for duplicates, so a lookup returns whichever copy was
 * added first.
 */
package com.x19.xlive.messenger.services.mrim;

import java.util.Iterator;
import java.util.Vector;

public class MrimRoster {
	Vector<MrimGroup> groups = new Vector<MrimGroup>();
	Vector<MrimContact> contacts = new Vector<MrimContact>();

	/**
	 * Compares ids exactly, so the first group with that id wins.
	 */
	public MrimGroup getGroupById(int id) {
		Iterator<MrimGroup> iter = groups.iterator();

		while (iter.hasNext()) {
			MrimGroup g = iter.next();

			if (g.id == id) {
				return g;
			}
		}

		return null;
	}

	/**
	 * Matches ignoring case; a null name matches nothing, while a stored group with a null name
	 * throws NullPointerException.
	 */
	public MrimGroup getGroupByName(String name) {
		Iterator<MrimGroup> iter = groups.iterator();

		while (iter.hasNext()) {
			MrimGroup g = iter.next();

			if (g.name.equalsIgnoreCase(name)) {
				return g;
			}
		}

		return null;
	}

	/**
	 * Matches the contact's userId, not its display name, ignoring case.
	 */
	public MrimContact getContact(String name) {
		Iterator<MrimContact> iter = contacts.iterator();

		while (iter.hasNext()) {
			MrimContact c = iter.next();

			if (c.getUserId().equalsIgnoreCase(name)) {
				return c;
			}
		}

		return null;
	}

	public void addGroup(MrimGroup g) {
		groups.add(g);
	}

	public void addContact(MrimContact c) {
		contacts.add(c);
	}

	/**
	 * Builds the contact locally and sends nothing. contactId, serverFlags and flags are 0, phone
	 * is empty, and groupId is 0 when no group has groupName.
	 */
	public MrimContact addContact(String name, String nick, String groupName) {
		int groupId = 0;
		MrimGroup gr = getGroupByName(groupName);
		if (gr != null) {
			groupId = gr.id;
		}
		MrimContact contact = new MrimContact(name, 0, nick, "", groupId, 0, 0);
		contacts.add(contact);
		return contact;
	}
}
