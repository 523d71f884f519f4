/*
 * Builds a packet with command 0x1020 whose body is only the given user id written as a string,
 * and returns it without sending it.
 */
package com.x19.xlive.messenger.services.mrim;

public class MRIM_CS_AUTHORIZE {

	private static final int MRIM_CS_AUTHORIZE = 0x1020;

	public Packet push(String userId) {
		PacketData data = new PacketData();
		data.putString(userId);

		return new Packet(MRIM_CS_AUTHORIZE, data);
	}
}
