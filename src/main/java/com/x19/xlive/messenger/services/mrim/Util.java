package com.x19.xlive.messenger.services.mrim;

/**
 * Not done yet: the MRIM issue finishes it.
 */
public final class Util {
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

	public static int getStatusFromMrim(int status, String xstatus) {
		return 100;
	}

	public static int getXStatusFromMrim(int status, String xstatus) {
		return 140;
	}
}
