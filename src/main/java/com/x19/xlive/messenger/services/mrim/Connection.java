package com.x19.xlive.messenger.services.mrim;

import com.x19.xlive.XException;

/**
 * The socket to the MRIM server. Not done yet: the MRIM issue finishes it.
 */
public class Connection {
	public static int PING_INTERVAL = 30000;

	public Connection(MrimConnection client, PacketAnalyser analyser) {
	}

	public void connect() throws XException {
	}

	public void disconnect() throws XException {
	}

	public void sendPacket(Packet packet) {
	}
}
