/*
 * Handles a login rejection: parser reads the reason string from the body, execute drops the
 * connection, and notifyEvent passes the reason to the listener and prints it.
 */
package com.x19.xlive.messenger.services.mrim;

public class MRIM_CS_LOGIN_REJ implements RreceivedPacket {
	private String msg;

	public void parser(Packet packet) {
		PacketData data = packet.getData();
		msg = data.getString();
	}

	public void execute(MrimConnection client) {
		client.disconnect();
	}

	/**
	 * Uses the msg that parser stored, so parser must run first or the listener gets null.
	 */
	public void notifyEvent(MrimConnection client) {
		if (client.getPacketListener() != null) {
			client.getPacketListener().onAuthorizationError(msg);
		}
		System.out.println(client.getEmail() + " On Authorization Error " + msg);
	}
}
