/*
 * A plain holder for one roster entry: the constructor sets its identity and grouping fields, and
 * setStatus fills its status fields later. MrimConnection reads the getters to build contact
 * packets.
 */
package com.x19.xlive.messenger.services.mrim;

public class MrimContact {
	String title;
	String name;
	String phone;
	String userId;
	int contactId;
	int flags;
	int groupId;

	int serverFlags;
	int status;
	String xstatus;

	/**
	 * Mind the argument order: contactId comes second and serverFlags before flags. status,
	 * xstatus and title stay unset until setStatus is called.
	 */
	public MrimContact(String userId, int contactId, String name, String phone, int groupId, int serverFlags, int flags) {
		this.userId = userId;
		this.contactId = contactId;
		this.name = name;
		this.phone = phone;
		this.groupId = groupId;
		this.serverFlags = serverFlags;
		this.flags = flags;
	}

	/**
	 * The description is stored in title.
	 */
	void setStatus(int status, String xstatus, String descr) {
		this.status = status;
		this.xstatus = xstatus;
		this.title = descr;
	}

	int getContactId() {
		return contactId;
	}

	int getFlags() {
		return flags;
	}

	String getPhones() {
		return phone;
	}

	public final int getGroupId() {
		return groupId;
	}

	public final String getName() {
		return name;
	}

	public final String getUserId() {
		return userId;
	}

}
