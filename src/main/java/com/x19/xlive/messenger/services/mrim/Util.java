package com.x19.xlive.messenger.services.mrim;

/**
 * Helpers for the MRIM package. getStatusFromMrim and getXStatusFromMrim turn an MRIM status and
 * its xstatus string back into the client's codes, the inverse of MrimStatus.
 */
public final class Util {
	private static final String[] STATUS_URI = { "status_dnd", "status_46", "status_10", "status_22",
			"status_6", "status_5", "status_34", "status_38", "status_chat" };
	private static final int[] STATUS_CODE = { 104, 105, 106, 108, 109, 110, 111, 112, 113 };

	private static final String[] XSTATUS_URI = { "status_12", "status_37", "status_6", "status_4",
			"status_15", "status_29", "status_40", "status_19", "status_24", "status_49", "status_21",
			"status_16", "status_23", "status_20", "status_53", "status_26", "status_8", "status_27" };
	private static final int[] XSTATUS_CODE = { 145, 146, 147, 149, 152, 154, 157, 159, 162, 164, 165,
			166, 168, 170, 171, 172, 174, 175 };

	public static String[] explode(String s, char sep) {
		return s.split(java.util.regex.Pattern.quote(String.valueOf(sep)));
	}

	public static int strToIntDef(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * An invisible flag gives 102. Status 4 is looked up by its xstatus; an xstatus that is no
	 * status of its own (a mood) counts as online.
	 */
	public static int getStatusFromMrim(int status, String xstatus) {
		if ((status & MrimConnection.STATUS_FLAG_INVISIBLE) != 0) {
			return 102;
		}
		switch (status) {
		case MrimStatus.STATUS_ONLINE:
			return 103;
		case MrimStatus.STATUS_AWAY:
			return 107;
		case MrimStatus.STATUS_OTHER:
			int i = indexOf(STATUS_URI, xstatus);
			return (i < 0) ? 103 : STATUS_CODE[i];
		default:
			return 100;
		}
	}

	public static int getXStatusFromMrim(int status, String xstatus) {
		int i = indexOf(XSTATUS_URI, xstatus);
		return (status == 0 || i < 0) ? 140 : XSTATUS_CODE[i];
	}

	private static int indexOf(String[] uris, String xstatus) {
		for (int i = 0; i < uris.length; i++) {
			if (uris[i].equalsIgnoreCase(xstatus)) {
				return i;
			}
		}
		return -1;
	}
}
