/*
 * Static helpers for building and reading ICQ packets. They put and read words and dwords in byte
 * arrays, write them to a ByteArrayOutputStream in either byte order, turn strings into bytes, and
 * write TLVs as a type word, a length word and the value.
 */
package com.x19.xlive.messenger.services.icq;

import java.io.ByteArrayOutputStream;

/**
 * Byte helpers for the OSCAR wire format; words and dwords are big-endian unless a writer is told
 * otherwise.
 */
public final class Util {

	public static void putByte(byte[] buf, int off, int v) {
		buf[off] = (byte) v;
	}

	public static void putWord(byte[] buf, int off, int v) {
		buf[off] = (byte) (v >> 8);
		buf[off + 1] = (byte) v;
	}

	public static int getWord(byte[] buf, int off) {
		// Masking each byte with 0xFF undoes sign extension, so the bytes 0x12, 0xFF give 0x12FF
		// rather than a negative value.
		return ((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF);
	}

	public static long getDWord(byte[] buf, int off) {
		// The high word is widened to long before the shift, so a set top bit stays positive. For
		// example, FF FF FF FF gives 4294967295.
		return ((long) getWord(buf, off) << 16) | getWord(buf, off + 2);
	}

	public static int getWordLE(byte[] buf, int off) {
		return (buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8);
	}

	public static long getDWordLE(byte[] buf, int off) {
		return getWordLE(buf, off) | ((long) getWordLE(buf, off + 2) << 16);
	}

	/**
	 * One byte per char.
	 */
	public static byte[] stringToByteArray(String s) {
		byte[] b = new byte[s.length()];
		// A char above 0xFF keeps only its low byte.
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) s.charAt(i);
		return b;
	}

	public static byte[] stringToUcs2beByteArray(String s) {
		try {
			return s.getBytes("UTF-16BE");
		} catch (java.io.UnsupportedEncodingException e) {
			return new byte[0];
		}
	}

	/**
	 * Line ends are first made bare LF so that existing CRLF pairs are not doubled. For example,
	 * "a\r\nb\nc" becomes "a\r\nb\r\nc".
	 */
	public static String restoreCrLf(String s) {
		return s.replace("\r\n", "\n").replace("\n", "\r\n");
	}

	public static void writeByte(ByteArrayOutputStream out, int v) {
		out.write(v);
	}

	public static void writeWord(ByteArrayOutputStream out, int v, boolean bigEndian) {
		if (bigEndian) {
			// ByteArrayOutputStream.write keeps only the low 8 bits, so v >> 8 gives the high byte
			// without a mask, and bits above 16 are dropped.
			out.write(v >> 8);
			out.write(v);
		} else {
			out.write(v);
			out.write(v >> 8);
		}
	}

	public static void writeDWord(ByteArrayOutputStream out, long v, boolean bigEndian) {
		if (bigEndian) {
			// The high word goes first when big-endian. 0x00010002 is written as 00 01 00 02, and
			// little-endian as 02 00 01 00.
			writeWord(out, (int) (v >> 16), true);
			writeWord(out, (int) v, true);
		} else {
			writeWord(out, (int) v, false);
			writeWord(out, (int) (v >> 16), false);
		}
	}

	public static void writeByteArray(ByteArrayOutputStream out, byte[] b) {
		out.write(b, 0, b.length);
	}

	/**
	 * A null value is written with length 0.
	 */
	public static void writeTLV(ByteArrayOutputStream out, int type, byte[] value, boolean bigEndian) {
		writeWord(out, type, bigEndian);
		writeWord(out, (value == null) ? 0 : value.length, bigEndian);
		if (value != null)
			writeByteArray(out, value);
	}
}
