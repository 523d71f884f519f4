/*
 * Reads the reason as a DWORD and disconnects in execute. Only after that does it pass the reason
 * to onLogout, because analyse calls execute before notifyEvent.
 */
package com.x19.xlive.messenger.services.mrim;

/**
 * The server ends the session (the account logged in elsewhere); the socket is closed here so
 * the end is not reported as a connection error.
 */
public class MRIM_CS_LOGOUT implements RreceivedPacket {
	private int reason;

	public void parser(Packet packet) {
		reason = (int) packet.getData().getDWord();
	}

	public void execute(MrimConnection client) {
		client.disconnect();
	}

	public void notifyEvent(MrimConnection client) {
		if (client.getPacketListener() != null) {
			client.getPacketListener().onLogout(reason);
		}
	}
}
