/*
 * Static helpers for MRIM text and status handling. explode and strToIntDef split and parse
 * fields. The two status lookups each go through indexOf, which finds an xstatus name in a name
 * array. The code at the same position in the paired code array is then returned, or a fallback
 * when the name is absent.
 */
package com.x19.xlive.messenger.services.mrim;

import com.x19.xlive.Utils;

/**
 * Helpers for the MRIM package. getStatusFromMrim and getXStatusFromMrim turn an MRIM status and
 * its xstatus string back into the client's codes, the inverse of MrimStatus.
 */
public final class Util {
	/**
	 * STATUS_URI and STATUS_CODE are parallel: the name at index i maps to the code at index i, so
	 * both arrays must keep the same length and order.
	 */
	private static final String[] STATUS_URI = { "status_dnd", "status_46", "status_10", "status_22",
			"status_6", "status_5", "status_34", "status_38", "status_chat" };
	private static final int[] STATUS_CODE = { Utils.STATUS_DND, Utils.STATUS_OCCUPIED, Utils.STATUS_NA,
			Utils.STATUS_ATJOB, Utils.STATUS_EATING, Utils.STATUS_ATHOME, Utils.STATUS_DEPRESSION, Utils.STATUS_EVIL,
			Utils.STATUS_FREE4CHAT };

	/**
	 * XSTATUS_URI pairs with XSTATUS_CODE by index in the same way; a name listed in both name
	 * arrays yields a status from one lookup and a mood from the other.
	 */
	private static final String[] XSTATUS_URI = { "status_12", "status_37", "status_6", "status_4",
			"status_15", "status_29", "status_40", "status_19", "status_24", "status_49", "status_21",
			"status_16", "status_23", "status_20", "status_53", "status_26", "status_8", "status_27" };
	private static final int[] XSTATUS_CODE = { Utils.CONTACT_X_QUESTION, Utils.CONTACT_X_EVIL,
			Utils.CONTACT_X_FOOD, Utils.CONTACT_X_ILL, Utils.CONTACT_X_DUCK, Utils.CONTACT_X_GREEN,
			Utils.CONTACT_X_HEART, Utils.CONTACT_X_TWO, Utils.CONTACT_X_CELLPHONE, Utils.CONTACT_X_PARTY,
			Utils.CONTACT_X_CUP, Utils.CONTACT_X_JOYSTICK, Utils.CONTACT_X_ZZZ, Utils.CONTACT_X_BEER,
			Utils.CONTACT_X_MUSIC, Utils.CONTACT_X_STUDYING, Utils.CONTACT_X_TOILET, Utils.CONTACT_X_BOOK };

	public static String[] explode(String s, char sep) {
		// Quoting makes the separator literal even when it is a regex metacharacter such as '|' or
		// '.'; String.split drops trailing empty fields, so explode("a|b||", '|') gives ["a",
		// "b"].
		return s.split(java.util.regex.Pattern.quote(String.valueOf(sep)));
	}

	public static int strToIntDef(String s, int def) {
		try {
			// Any unparsable text gives def, including null, for which Integer.parseInt also
			// throws NumberFormatException; strToIntDef("12x", 5) returns 5.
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
		// The invisible flag is tested as a bit before the switch, so it overrides whatever base
		// status is set alongside it.
		if ((status & MrimConnection.STATUS_FLAG_INVISIBLE) != 0) {
			return Utils.STATUS_INVISIBLE;
		}
		switch (status) {
		case MrimStatus.STATUS_ONLINE:
			return Utils.STATUS_ONLINE;
		case MrimStatus.STATUS_AWAY:
			return Utils.STATUS_AWAY;
		case MrimStatus.STATUS_OTHER:
			// An xstatus absent from STATUS_URI falls back to online rather than offline.
			int i = indexOf(STATUS_URI, xstatus);
			return (i < 0) ? Utils.STATUS_ONLINE : STATUS_CODE[i];
		default:
			return Utils.STATUS_OFFLINE;
		}
	}

	public static int getXStatusFromMrim(int status, String xstatus) {
		int i = indexOf(XSTATUS_URI, xstatus);
		// A zero status gives no extra status even when the xstatus name matches; otherwise the
		// name's position in XSTATUS_URI picks the code, and an unknown name also gives none.
		return (status == 0 || i < 0) ? Utils.CONTACT_X_NONE : XSTATUS_CODE[i];
	}

	private static int indexOf(String[] uris, String xstatus) {
		for (int i = 0; i < uris.length; i++) {
			// The match ignores case, and a null xstatus never matches because
			// equalsIgnoreCase(null) is false, so the lookup returns -1.
			if (uris[i].equalsIgnoreCase(xstatus)) {
				return i;
			}
		}
		return -1;
	}
}
