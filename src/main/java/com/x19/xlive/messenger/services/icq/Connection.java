package com.x19.xlive.messenger.services.icq;

/**
 * A FLAP connection to the ICQ server. Not done yet: the ICQ issue finishes it.
 */
public class Connection {
	public static enum TypeConnection {
		ICQ_MAIN,
		ICQ_AVATAR
	}
}
