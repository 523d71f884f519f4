/*
 * Handles the server's hello reply. parser sets the shared Connection.PING_INTERVAL, which the
 * ping thread reads, and execute then sends the login.
 */
package com.x19.xlive.messenger.services.mrim;

public class MRIM_CS_HELLO_ACK implements RreceivedPacket {
	private int time = 1;

	public void parser(Packet packet) {
		PacketData data = packet.getData();
		// server sends the ping interval in seconds
		Connection.PING_INTERVAL = (int) data.getDWord() * 1000;
		System.out.println("Set ping time " + Connection.PING_INTERVAL);
	}

	/**
	 * Login is sent only after the server answers hello.
	 */
	public void execute(MrimConnection client) {
		client.login();
	}

	public void notifyEvent(MrimConnection client) {

	}
}
