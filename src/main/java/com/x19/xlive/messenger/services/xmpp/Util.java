/*
 * Holds one stateless static helper that reduces an XMPP presence's type and mode to a single
 * status constant from Utils.
 */
package com.x19.xlive.messenger.services.xmpp;

import com.x19.xlive.Utils;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;

public class Util
{
	// Maps an XMPP presence to the internal user status code
	public static int getStatusFromPresence(Presence presence)
	{
		// Type is checked before mode, so an unavailable presence reports offline whatever mode it
		// carries.
		if(presence.getType() == Presence.Type.unavailable)
			return Utils.STATUS_OFFLINE;
		Mode mode = presence.getMode();
		// A presence with no mode counts as plain online, the same as Mode.available; any mode not
		// listed below falls through to offline.
		if (mode == null)
			return Utils.STATUS_ONLINE;
		else if (mode == Mode.chat)
			return Utils.STATUS_FREE4CHAT;
		else if(mode == Mode.available)
			return Utils.STATUS_ONLINE;
		else if(mode == Mode.away)
			return Utils.STATUS_AWAY;
		else if(mode == Mode.xa)
			return Utils.STATUS_NA;
		else if(mode == Mode.dnd)
			return Utils.STATUS_DND;
		else
			return Utils.STATUS_OFFLINE;
	}
	

}
