package com.x19.xlive.messenger.services.xmpp;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;

public class Util
{
	// Maps an XMPP presence to the internal user status code
	public static int getStatusFromPresence(Presence presence)
	{
		// Unavailable is checked before mode, so an offline presence never reports away or busy.
		if(presence.getType() == Presence.Type.unavailable)
			return 100;
		Mode mode = presence.getMode();
		// A missing mode counts as plain available and gets the same code as Mode.available.
		if (mode == null)
			return 103;
		else if (mode == Mode.chat)
			return 113;
		else if(mode == Mode.available)
			return 103;
		else if(mode == Mode.away)
			return 107;
		else if(mode == Mode.xa)
			return 106;
		else if(mode == Mode.dnd)
			return 104;
		else
			return 100;
	}
	

}
