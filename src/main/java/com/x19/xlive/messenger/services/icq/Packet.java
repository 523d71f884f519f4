/*
 * Base type for outgoing ICQ frames: each subclass builds its bytes in toByteArray and puts the
 * shared sequence value into its header.
 */
package com.x19.xlive.messenger.services.icq;

/**
 * A FLAP frame: 0x2A, the channel byte, the sequence word and the length word, then the data.
 */
public abstract class Packet {
	protected int sequence;

	public abstract byte[] toByteArray();
}
