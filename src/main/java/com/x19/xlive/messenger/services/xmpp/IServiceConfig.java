/*
 * Abstract contract for a server connection's settings: domain, server, port, SASL flag, and the
 * Smack ConnectionConfiguration to connect with.
 */
package com.x19.xlive.messenger.services.xmpp;

import org.jivesoftware.smack.ConnectionConfiguration;

public abstract class IServiceConfig 
{
	
	public abstract String getDomain();
	
	public abstract String getServer();
	
	public abstract int getPort();
	
	public abstract boolean isSASL();
	
	public abstract ConnectionConfiguration getConnectionConfiguration();
	
	
	
}
