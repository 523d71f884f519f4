package com.x19.xlive.messenger.services.xmpp;

import org.jivesoftware.smack.ConnectionConfiguration;

/**
 * All values come from these fields, and there are no setters to change them.
 */
public class XMPPConfig extends IServiceConfig 
{
	String domain = "jabber.ru";
	String server = "mrim.mail.ru";
	int port = 2042;
	boolean isSASL = true;	
	
	@Override
	public String getDomain() 
	{
		return domain;
	}
	
	@Override
	public String getServer() 
	{
		return server;
	}

	@Override
	public boolean isSASL() 
	{
		return false;
	}

	@Override
	public int getPort() 
	{
		return port;
	}

	@Override
	public ConnectionConfiguration getConnectionConfiguration()
	{
		// Each call returns a new configuration. It branches on the isSASL field, not on isSASL().
		// With the field true, both security mode and SASL are enabled. Reconnection is always
		// allowed.
		ConnectionConfiguration config = new ConnectionConfiguration(getServer(), getPort());
		if(isSASL)
		{		
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled); 
			config.setSASLAuthenticationEnabled(true);
		}
		else
		{
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled); 
			config.setSASLAuthenticationEnabled(false);
		}
		config.setReconnectionAllowed(true);
		return config;
	}
	
	
}
