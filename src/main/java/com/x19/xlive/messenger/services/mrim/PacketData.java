/*
 * An object is either a writer or a reader. The no-argument constructor leaves in null, so only
 * out is used. The byte[] constructor sets in, and pos walks through it. Every string getter goes
 * through getLps and then getDWord, so their rules for short input cover every read.
 */
package com.x19.xlive.messenger.services.mrim;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * An MRIM packet body: little-endian DWORDs and LPS strings (a DWORD length, then the bytes),
 * CP1251 or UCS-2LE. Built with the put methods, or read from received bytes with the get
 * methods.
 */
public class PacketData {
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private byte[] in;
	private int pos = 0;

	public PacketData() {
	}

	public PacketData(byte[] body) {
		in = body;
	}

	public void putDWord(int v) {
		// The bytes are written little-endian, so 0x1038 becomes 38 10 00 00.
		out.write(v & 0xFF);
		out.write((v >> 8) & 0xFF);
		out.write((v >> 16) & 0xFF);
		out.write((v >> 24) & 0xFF);
	}

	public void putLps(byte[] b) {
		putDWord(b.length);
		out.write(b, 0, b.length);
	}

	public void putString(String s) {
		putLps(encode(s, "windows-1251"));
	}

	public void putUcs2String(String s) {
		putLps(encode(s, "UTF-16LE"));
	}

	/**
	 * The record of ADD_CONTACT and MODIFY_CONTACT after the contact id: flags, group, address,
	 * name (UCS-2) and phones.
	 */
	public void putContact(int flags, int groupId, String userId, String name, String phones) {
		putDWord(flags);
		putDWord(groupId);
		putString(userId);
		putUcs2String(name);
		putString(phones);
	}

	public void putSearchParam(int key, String value) {
		putDWord(key);
		putString(value);
	}

	public byte[] toByteArray() {
		// For a received body the array itself is returned, not a copy, and anything put is
		// ignored.
		return (in != null) ? in : out.toByteArray();
	}

	public boolean hasMore() {
		// This is always false for a writer, so a loop on hasMore runs zero times there.
		return in != null && pos < in.length;
	}

	/**
	 * Reads past the end give 0.
	 */
	public long getDWord() {
		if (in == null || pos + 4 > in.length) {
			// A short read also moves pos to the end, so later reads give 0 as well and hasMore
			// turns false. With 2 bytes left, this returns 0 and skips both bytes.
			pos = (in == null) ? 0 : in.length;
			return 0;
		}
		// The bytes 01 00 00 80 give 0x80000001 as a positive long.
		long v = (in[pos] & 0xFFL) | ((in[pos + 1] & 0xFFL) << 8) | ((in[pos + 2] & 0xFFL) << 16)
				| ((in[pos + 3] & 0xFFL) << 24);
		pos += 4;
		return v;
	}

	/**
	 * A length running past the end is cut to what is there.
	 */
	public byte[] getLps() {
		// For example, a declared length of 10 with 4 bytes left yields those 4 bytes, and an
		// empty or null body yields an empty array.
		int len = (int) Math.min(getDWord(), (in == null) ? 0 : in.length - pos);
		byte[] b = new byte[len];
		if (len > 0) {
			System.arraycopy(in, pos, b, 0, len);
			pos += len;
		}
		return b;
	}

	public String getString() {
		return decode(getLps(), "windows-1251");
	}

	public String getUcs2String() {
		return decode(getLps(), "UTF-16LE");
	}

	static byte[] encode(String s, String charset) {
		try {
			// A null string encodes as a length-0 LPS.
			return (s == null) ? new byte[0] : s.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset falls back to the platform default encoding.
			return s.getBytes();
		}
	}

	static String decode(byte[] b, String charset) {
		try {
			return new String(b, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}
}
