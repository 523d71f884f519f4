/*
 * Builds one outgoing SNAC frame in two passes. toByteArray first writes the SNAC header, the
 * optional extension block and the data into one buffer. It then wraps that buffer in a FLAP
 * header, because the FLAP length word needs the size of the finished SNAC.
 */
package com.x19.xlive.messenger.services.icq;

import java.io.ByteArrayOutputStream;

/**
 * A SNAC on FLAP channel 2: family, subtype, flags and request id, then the data. Non-empty
 * extData sets flag 0x8000 and goes, length-prefixed, before the data.
 */
public class SnacPacket extends Packet {
	private int family;
	private int subtype;
	private long requestId;
	private byte[] extData;
	private byte[] data;

	public SnacPacket(int flapSeq, int family, int subtype, long requestId, byte[] extData, byte[] data) {
		this.sequence = flapSeq;
		this.family = family;
		this.subtype = subtype;
		this.requestId = requestId;
		this.extData = extData;
		this.data = data;
	}

	@Override
	public byte[] toByteArray() {
		ByteArrayOutputStream snac = new ByteArrayOutputStream();
		// A null extData and a zero-length one both count as absent, so the flags word is 0 and no
		// extension length is written.
		boolean hasExt = extData != null && extData.length > 0;
		Util.writeWord(snac, family, true);
		Util.writeWord(snac, subtype, true);
		Util.writeWord(snac, hasExt ? 0x8000 : 0, true);
		// The long requestId is written as its low 32 bits, high word first.
		Util.writeDWord(snac, requestId, true);
		if (hasExt) {
			Util.writeWord(snac, extData.length, true);
			Util.writeByteArray(snac, extData);
		}
		// data must not be null, because writeByteArray reads its length.
		Util.writeByteArray(snac, data);

		ByteArrayOutputStream flap = new ByteArrayOutputStream();
		Util.writeByte(flap, 0x2A);
		Util.writeByte(flap, 0x02);
		Util.writeWord(flap, sequence, true);
		// The length covers the whole SNAC. For example, 4 data bytes and no extension give 10 + 4
		// = 14.
		Util.writeWord(flap, snac.size(), true);
		Util.writeByteArray(flap, snac.toByteArray());
		return flap.toByteArray();
	}
}
