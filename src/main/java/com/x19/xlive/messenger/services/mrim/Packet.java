/*
 * Holds one MRIM packet for either direction. An outgoing packet is built with a command and a
 * PacketData body and serialised by toByteArray. An incoming one comes from parseHeader, and the
 * reader then sets its body. All outgoing packets take their seq from one counter shared by every
 * instance.
 */
package com.x19.xlive.messenger.services.mrim;

/**
 * An MRIM packet: the 44-byte little-endian header (magic, protocol version, seq, command, data
 * length, from, fromport, 16 reserved bytes) and the body. A seq set with setSeq is kept; only an
 * unset one is taken from the running counter when the packet is first sent.
 */
public class Packet {
	public static final int MAGIC = 0xDEADBEEF;
	public static final int PROTO_VERSION = 0x00010016;
	public static final int HEADER_SIZE = 44;

	/**
	 * This class-wide counter is guarded by the Packet class lock. It starts at 1 and wraps past
	 * Integer.MAX_VALUE.
	 */
	private static int nextSeq = 1;

	private int command;
	private int seq;
	private boolean seqSet = false;
	private int dataLength;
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

	public int getCommand() {
		return command;
	}

	public void setSeq(int seq) {
		this.seq = seq;
		seqSet = true;
	}

	public synchronized int getSeq() {
		// The seq is assigned lazily: the first call on an unset packet takes the next counter
		// value, and every later call returns that same value.
		if (!seqSet) {
			synchronized (Packet.class) {
				seq = nextSeq++;
			}
			seqSet = true;
		}
		return seq;
	}

	public PacketData getData() {
		return data;
	}

	public byte[] toByteArray() {
		byte[] body = data.toByteArray();
		PacketData h = new PacketData();
		h.putDWord(MAGIC);
		h.putDWord(PROTO_VERSION);
		// Calling getSeq here fixes the seq on first serialisation, so outgoing packets are
		// numbered in the order the writer sends them.
		h.putDWord(getSeq());
		h.putDWord(command);
		h.putDWord(body.length);
		// Five DWORDs plus these six make 11 × 4 = 44 bytes, which is HEADER_SIZE.
		for (int i = 0; i < 6; i++) {
			h.putDWord(0); // from, fromport, reserved
		}
		byte[] header = h.toByteArray();
		byte[] b = new byte[header.length + body.length];
		System.arraycopy(header, 0, b, 0, header.length);
		System.arraycopy(body, 0, b, header.length, body.length);
		return b;
	}

	/**
	 * Reads the header; returns null when the magic is wrong. The body is set with setBody.
	 */
	public static Packet parseHeader(byte[] header) {
		PacketData h = new PacketData(header);
		// The DWORD is cast to int because MAGIC, held as an int, is negative.
		if ((int) h.getDWord() != MAGIC) {
			return null;
		}
		// The protocol version is skipped, not checked.
		h.getDWord();
		Packet p = new Packet();
		// setSeq marks the seq as set, so getSeq later returns the server's value instead of a new
		// one.
		p.setSeq((int) h.getDWord());
		p.setCommand((int) h.getDWord());
		// Only parsed packets set dataLength, and the reader bounds it before use.
		p.dataLength = (int) h.getDWord();
		return p;
	}

	public int getDataLength() {
		return dataLength;
	}

	public void setBody(byte[] body) {
		data = new PacketData(body);
	}
}
