package com.x19.xlive.messenger.services.mrim;

/**
 * An MRIM packet. Not done yet: the MRIM issue finishes it.
 */
public class Packet {
	private int command;
	private int seq;
	private PacketData data = new PacketData();

	public Packet() {
	}

	public Packet(int command) {
		this.command = command;
	}

	public Packet(int command, PacketData data) {
		this.command = command;
		this.data = data;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public PacketData getData() {
		return data;
	}
}
