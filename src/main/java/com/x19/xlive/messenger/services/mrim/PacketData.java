package com.x19.xlive.messenger.services.mrim;

/**
 * An MRIM packet body. Not done yet: the MRIM issue finishes it.
 */
public class PacketData {
	public void putDWord(int v) {
	}

	public void putString(String s) {
	}

	public void putUcs2String(String s) {
	}

	public void putContact(int flags, int groupId, String userId, String name, String phones) {
	}

	public void putSearchParam(int key, String value) {
	}

	public long getDWord() {
		return 0;
	}

	public String getString() {
		return null;
	}
}
