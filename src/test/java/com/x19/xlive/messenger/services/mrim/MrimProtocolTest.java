/*
 * Checks the MRIM translation rules without any network: status codes must round-trip through
 * MrimStatus and Util, a Packet must serialise to the little-endian header plus body, and
 * PacketAnalyser must build a MrimRoster from a hand-built contact-list body. The contact-list
 * test writes the body field by field with PacketData, including the group and contact masks.
 * putContact then appends each contact's fields in exactly the order its mask declares.
 */
package com.x19.xlive.messenger.services.mrim;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the MRIM layer: the status maps, the header and the contact list parser.
 */
@RunWith(RobolectricTestRunner.class)
public class MrimProtocolTest {

	@Test
	public void statusMapsInvertMrimStatus() {
		// Each status from 100 to 113 except 101 goes into MrimStatus with xstatus 140 and must
		// come back unchanged from Util.getStatusFromMrim.
		for (int status = 100; status <= 113; status++) {
			if (status == 101) {
				continue;
			}
			MrimStatus m = new MrimStatus(status, 140, null);
			assertEquals(status, Util.getStatusFromMrim(m.getStatus(), m.getXStatus()));
		}
		// These xstatus values are checked under status 103 only, so each one must map to its own
		// MRIM string and back again.
		for (int x : new int[] { 145, 146, 147, 149, 152, 154, 157, 159, 162, 164, 165, 166, 168, 170, 171, 172, 174, 175 }) {
			MrimStatus m = new MrimStatus(103, x, null);
			assertEquals(x, Util.getXStatusFromMrim(m.getStatus(), m.getXStatus()));
		}
		// Fallbacks: an xstatus string under STATUS_OTHER decides the status, and a missing or
		// unmatched string gives xstatus 140. Status 0 with no string gives 100.
		assertEquals(103, Util.getStatusFromMrim(MrimStatus.STATUS_OTHER, "status_12"));
		assertEquals(140, Util.getXStatusFromMrim(MrimStatus.STATUS_ONLINE, null));
		assertEquals(140, Util.getXStatusFromMrim(0, "status_12"));
		assertEquals(100, Util.getStatusFromMrim(0, null));
	}

	@Test
	public void headerIsLittleEndianAndKeepsASetSeq() {
		PacketData data = new PacketData();
		data.putString("я");
		Packet p = new Packet(0x1008, data);
		p.setSeq(-5);
		byte[] b = p.toByteArray();
		// The header is 44 bytes. The body is 5 bytes: putString writes a 4-byte length and then
		// the one byte of 'я'.
		assertEquals(44 + 5, b.length);
		PacketData h = new PacketData(b);
		// The dwords are read back in header order: the magic value, a dword the test skips, the
		// seq, the message code and the body length.
		assertEquals(0xDEADBEEFL, h.getDWord());
		h.getDWord();
		// The seq set to -5 must survive toByteArray unchanged, read back through an int cast.
		assertEquals(-5, (int) h.getDWord());
		assertEquals(0x1008, h.getDWord());
		assertEquals(5, h.getDWord());
		assertEquals((byte) 0xFF, b[44 + 4]); // 'я' in CP1251

		Packet a = new Packet(0x1006), c = new Packet(0x1006);
		// Each new Packet takes the next seq, and getSeq returns the same value each time it is
		// called.
		assertEquals(a.getSeq() + 1, c.getSeq());
		assertEquals(a.getSeq(), a.getSeq());
	}

	@Test
	public void contactListSkipsRemovedEntriesAndUnknownFieldsButKeepsIds() {
		PacketData d = new PacketData();
		// The dword 0 comes first, then the group count 2, then the group mask "us" and the
		// contact mask "uussuussssus".
		d.putDWord(0);
		d.putDWord(2);
		d.putString("us");
		d.putString("uussuussssus");
		d.putDWord(MrimConnection.CONTACT_FLAG_GROUP);
		d.putUcs2String("Семья");
		// The second group carries the removed flag, so the roster keeps only "Семья", at id 0.
		d.putDWord(MrimConnection.CONTACT_FLAG_GROUP | MrimConnection.CONTACT_FLAG_REMOVED);
		d.putUcs2String("Old");
		putContact(d, MrimConnection.CONTACT_FLAG_REMOVED, "gone@mail.ru", "Gone", 0, "");
		putContact(d, 0, "mama@mail.ru", "Мама", MrimStatus.STATUS_OTHER, "status_dnd");
		Packet p = new Packet(0x1037);
		p.setSeq(1);
		p.setBody(d.toByteArray());

		MrimConnection client = new MrimConnection("me@mail.ru", "");
		new PacketAnalyser(client).analyse(p);
		MrimRoster roster = client.getRoster();
		assertEquals(1, roster.groups.size());
		assertEquals("Семья", roster.getGroupById(0).name);
		assertNull(roster.getContact("gone@mail.ru"));
		MrimContact mama = roster.getContact("mama@mail.ru");
		// The removed contact still takes a position, so mama, the second contact, is expected at
		// id 21.
		assertEquals(21, mama.getContactId());
		assertEquals("Мама", mama.getName());
		// STATUS_OTHER with "status_dnd" must map to 104, and the ucs2 field after the xstatus
		// becomes the title.
		assertEquals(104, Util.getStatusFromMrim(mama.status, mama.xstatus));
		assertEquals("занят", mama.title);
	}

	/**
	 * Writes one contact as the twelve fields of the mask "uussuussssus". The fields after the
	 * title, including 0x3FF and the client string, are ones the parser must skip.
	 */
	private static void putContact(PacketData d, int flags, String email, String nick, int status, String xstatus) {
		d.putDWord(flags);
		d.putDWord(0);
		d.putString(email);
		d.putUcs2String(nick);
		d.putDWord(0);
		d.putDWord(status);
		d.putString("");
		d.putString(xstatus);
		d.putUcs2String("занят");
		d.putUcs2String("");
		d.putDWord(0x3FF);
		d.putString("client=\"other\"");
	}
}
