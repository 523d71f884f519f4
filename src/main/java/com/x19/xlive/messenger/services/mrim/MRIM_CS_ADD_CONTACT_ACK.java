/*
 * Matches the server's reply to an added contact with the pending contact by the header seq. On
 * success it stores the assigned id in that contact.
 */
package com.x19.xlive.messenger.services.mrim;

/**
 * The server's answer to an added contact: its seq is the add's, and on success it carries the
 * contact's id, which later changes and removals name.
 */
public class MRIM_CS_ADD_CONTACT_ACK implements RreceivedPacket {
	private static final int CONTACT_OPER_SUCCESS = 0;

	private int seq;
	private int status;
	private int contactId;

	public void parser(Packet packet) {
		seq = packet.getSeq();
		status = (int) packet.getData().getDWord();
		contactId = (int) packet.getData().getDWord();
	}

	public void execute(MrimConnection client) {
		// The pending entry is looked up whatever the status. Only status 0 with a found contact
		// stores the id, and the listener is not told.
		MrimContact contact = client.takeAddedContact(seq);
		if (contact != null && status == CONTACT_OPER_SUCCESS) {
			contact.contactId = contactId;
		}
	}

	public void notifyEvent(MrimConnection client) {
	}
}
