/*
 * Reads the address of the user who granted authorization and passes it to onAuthorized when a
 * listener is set.
 */
package com.x19.xlive.messenger.services.mrim;

/**
 * A user has authorized this account.
 */
public class MRIM_CS_AUTHORIZE_ACK implements RreceivedPacket {
	private String user;

	public void parser(Packet packet) {
		user = packet.getData().getString();
	}

	public void execute(MrimConnection client) {
	}

	public void notifyEvent(MrimConnection client) {
		if (client.getPacketListener() != null) {
			client.getPacketListener().onAuthorized(user);
		}
	}
}
