/*
 * Handles a successful login reply: the body is not read, and onLogin is called when a listener is
 * set.
 */
package com.x19.xlive.messenger.services.mrim;

public class MRIM_CS_LOGIN_ACK implements RreceivedPacket {

	public void parser(Packet packet) {
	}

	public void execute(MrimConnection client) {
	}

	public void notifyEvent(MrimConnection client) {
		if (client.getPacketListener() != null) {
			client.getPacketListener().onLogin();
		}
	}
}
