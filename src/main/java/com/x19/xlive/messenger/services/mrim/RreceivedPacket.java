/*
 * Contract for handlers of incoming MRIM commands, each given the received packet and then the
 * MrimConnection to act on.
 */
package com.x19.xlive.messenger.services.mrim;

/**
 * The handler of one received command: parser reads the packet, execute answers the server,
 * notifyEvent tells the listener.
 */
public interface RreceivedPacket {
	void parser(Packet packet);
	void execute(MrimConnection client);
	void notifyEvent(MrimConnection client);
}
