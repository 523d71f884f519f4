/*
 * Parses a search reply into ContactInfo rows during parser and reports them only in notifyEvent;
 * execute does nothing. The header's list of field names decides, for each value in a row, whether
 * it is decoded as CP1251 or UCS-2 and which field it fills.
 */
package com.x19.xlive.messenger.services.mrim;

import com.x19.xlive.messenger.ContactInfo;

import java.util.Vector;

/**
 * The answer to a search (WP_REQUEST): status, the number of fields, max rows, server time, the
 * field names, then one row of values per user found. Nickname, FirstName, LastName and Location
 * are UCS-2. Each row goes to the listener as a ContactInfo.
 */
public class MRIM_CS_ANKETA_INFO implements RreceivedPacket {
	private static final int MRIM_ANKETA_INFO_STATUS_OK = 1;
	/**
	 * The names are padded with spaces so that the contains test in parser matches whole names
	 * only. For example, "Name" would not match inside "Nickname".
	 */
	private static final String UCS2_FIELDS = " Nickname FirstName LastName Location status_title status_desc ";

	private Vector<ContactInfo> rows = new Vector<ContactInfo>();

	public void parser(Packet packet) {
		PacketData data = packet.getData();
		// Any status other than 1 leaves rows empty, so the listener gets nothing.
		if ((int) data.getDWord() != MRIM_ANKETA_INFO_STATUS_OK) {
			return;
		}
		int fieldsNum = (int) data.getDWord();
		data.getDWord(); // max rows
		data.getDWord(); // server time
		String[] names = new String[fieldsNum];
		for (int i = 0; i < fieldsNum; i++) {
			names[i] = data.getString();
		}
		// Rows are read until the body ends. A cut-off last row still gives an entry, because
		// reads past the end return 0 and empty strings.
		while (data.hasMore()) {
			ContactInfo info = new ContactInfo();
			String user = "";
			String domain = "";
			for (int i = 0; i < fieldsNum; i++) {
				// A field that is not named below is still read, so the position stays aligned
				// with the next value.
				String v = UCS2_FIELDS.contains(" " + names[i] + " ") ? data.getUcs2String() : data.getString();
				String name = names[i];
				if (name.equals("Username")) {
					user = v;
				} else if (name.equals("Domain")) {
					domain = v;
				} else if (name.equals("Nickname")) {
					info.nickName = v;
				} else if (name.equals("FirstName")) {
					info.firstName = v;
				} else if (name.equals("LastName")) {
					info.lastName = v;
				} else if (name.equals("Sex")) {
					info.gender = Util.strToIntDef(v, 0);
				} else if (name.equals("Birthday")) {
					setBirth(info, v);
				} else if (name.equals("Location")) {
					info.homeCity = v;
				} else if (name.equals("Phone")) {
					info.cellPhone = v;
				}
			}
			info.uin = user + "@" + domain;
			info.email = info.uin;
			rows.add(info);
		}
	}

	/**
	 * The birthday comes as YYYY-MM-DD.
	 */
	private static void setBirth(ContactInfo info, String v) {
		info.birth = v;
		String[] d = Util.explode(v, '-');
		// A value that is not three dash-separated parts keeps only the raw string. For example,
		// "1990-05-17" gives year 1990, month 5 and day 17.
		if (d.length == 3) {
			info.birthYear = Util.strToIntDef(d[0], 0);
			info.birthMonth = Util.strToIntDef(d[1], 0);
			info.birthDay = Util.strToIntDef(d[2], 0);
		}
	}

	public void execute(MrimConnection client) {
	}

	public void notifyEvent(MrimConnection client) {
		if (client.getPacketListener() == null) {
			return;
		}
		for (ContactInfo info : rows) {
			client.getPacketListener().contactInfo(info.uin, info);
		}
	}
}
