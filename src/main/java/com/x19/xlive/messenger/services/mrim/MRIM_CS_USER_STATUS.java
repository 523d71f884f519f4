/*
 * Applies a contact's status change to the roster entry found by address, when a roster exists and
 * holds that address. The listener is told whenever one is set, even for an unknown contact.
 */
package com.x19.xlive.messenger.services.mrim;

/**
 * A contact's new status: status, xstatus, title and description (UCS-2), then the address.
 */
public class MRIM_CS_USER_STATUS implements RreceivedPacket {
	private int status;
	private String xstatus;
	private String title;
	private String user;

	public void parser(Packet packet) {
		PacketData data = packet.getData();
		status = (int) data.getDWord();
		xstatus = data.getString();
		title = data.getUcs2String();
		// The description is read only to move past it to the address, and it is not kept.
		data.getUcs2String();
		user = data.getString();
	}

	public void execute(MrimConnection client) {
		MrimRoster roster = client.getRoster();
		MrimContact contact = (roster != null) ? roster.getContact(user) : null;
		if (contact != null) {
			contact.setStatus(status, xstatus, title);
		}
	}

	public void notifyEvent(MrimConnection client) {
		if (client.getPacketListener() != null) {
			client.getPacketListener().onStatus(user, status, xstatus, title);
		}
	}
}
