/*
 * Dispatches each received packet by its command code. A new handler is made for every packet, so
 * handlers carry no state from one packet to the next.
 */
package com.x19.xlive.messenger.services.mrim;

import com.x19.xlive.Log;

/**
 * Hands each received packet to the handler of its command: parser, then execute, then
 * notifyEvent. Commands without a handler are skipped.
 */
public class PacketAnalyser {
	private MrimConnection client;

	public PacketAnalyser(MrimConnection client) {
		this.client = client;
	}

	/**
	 * This runs on the reader thread, so a slow handler or listener delays the reading of the next
	 * packet.
	 */
	public void analyse(Packet packet) {
		RreceivedPacket handler;

		switch (packet.getCommand()) {
		case 0x1002: // HELLO_ACK
			handler = new MRIM_CS_HELLO_ACK();
			break;
		case 0x1004: // LOGIN_ACK
			handler = new MRIM_CS_LOGIN_ACK();
			break;
		case 0x1005: // LOGIN_REJ
			handler = new MRIM_CS_LOGIN_REJ();
			break;
		case 0x1013: // LOGOUT
			handler = new MRIM_CS_LOGOUT();
			break;
		case 0x1037: // CONTACT_LIST2
			handler = new MRIM_CS_CONTACT_LIST2();
			break;
		case 0x1009: // MESSAGE_ACK
			handler = new MRIM_CS_MESSAGE_ACK();
			break;
		case 0x1012: // MESSAGE_STATUS
			handler = new MRIM_CS_MESSAGE_STATUS();
			break;
		case 0x100F: // USER_STATUS
			handler = new MRIM_CS_USER_STATUS();
			break;
		case 0x1028: // ANKETA_INFO
			handler = new MRIM_CS_ANKETA_INFO();
			break;
		case 0x101A: // ADD_CONTACT_ACK
			handler = new MRIM_CS_ADD_CONTACT_ACK();
			break;
		case 0x1021: // AUTHORIZE_ACK
			handler = new MRIM_CS_AUTHORIZE_ACK();
			break;
		default:
			// The body has already been read by the reader, so skipping a command leaves the
			// stream aligned.
			Log.d("MRIM: skipped command 0x" + Integer.toHexString(packet.getCommand()));
			return;
		}

		// The order matters. parser fills the fields that the other two read, and execute updates
		// client state, such as the roster or a contact id, before the listener is told.
		handler.parser(packet);
		handler.execute(client);
		handler.notifyEvent(client);
	}
}
