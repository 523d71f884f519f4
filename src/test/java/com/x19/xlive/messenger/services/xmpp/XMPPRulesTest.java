/*
 * Checks, without a server, that XMPPService.makePresence and Util.getStatusFromPresence carry
 * status codes through a Presence and back, and that XMPPService.toContactInfo copies a VCard into
 * ContactInfo, splitting BDAY into year, month and day only when the date parses.
 */
package com.x19.xlive.messenger.services.xmpp;

import static org.junit.Assert.*;

import com.x19.xlive.messenger.ContactInfo;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The status map both ways and the vCard reading.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPRulesTest {

	@Test
	public void ownStatusComesBackAsTheSameCodeAndUnknownCodesGoOutAvailable() {
		for (int code : new int[] { 100, 103, 104, 106, 107, 113 })
			assertEquals(code, Util.getStatusFromPresence(XMPPService.makePresence(code, "text")));
		// Code 102 does not come back as itself: it goes out as an available presence, reads back
		// as 103, and carries no status text.
		Presence invisible = XMPPService.makePresence(102, "");
		assertEquals(Presence.Type.available, invisible.getType());
		assertEquals(103, Util.getStatusFromPresence(invisible));
		assertNull(invisible.getStatus());
		assertEquals("text", XMPPService.makePresence(107, "text").getStatus());
	}

	@Test
	public void vCardBirthdayFillsTheDateOnlyWhenWellFormed() {
		VCard card = new VCard();
		// A time part after the date does not stop the date from being split.
		card.setField("BDAY", "1990-05-17T00:00:00Z");
		card.setAddressFieldHome("LOCALITY", "Tver");
		ContactInfo info = XMPPService.toContactInfo("b@vk.com", card);
		assertEquals(1990, info.birthYear);
		assertEquals(5, info.birthMonth);
		assertEquals(17, info.birthDay);
		assertEquals("Tver", info.homeCity);
		assertEquals("b@vk.com", info.uin);
		assertEquals("", info.nickName);

		// A dotted date is kept as it is in birth but leaves birthYear at 0, and so does a month
		// that is not a number.
		card.setField("BDAY", "17.05.1990");
		info = XMPPService.toContactInfo("b@vk.com", card);
		assertEquals("17.05.1990", info.birth);
		assertEquals(0, info.birthYear);
		card.setField("BDAY", "1990-xx-17");
		assertEquals(0, XMPPService.toContactInfo("b@vk.com", card).birthYear);
	}
}
