/*
 * A packet with an empty body whose command is set to 0x1001 when it is constructed.
 */
package com.x19.xlive.messenger.services.mrim;

public class MRIM_CS_HELLO extends Packet {

	private static final int MRIM_CS_HELLO = 0x1001;

	public MRIM_CS_HELLO() {
		setCommand(MRIM_CS_HELLO);
	}
}
