package com.x19.xlive.messenger.services.xmpp;

import org.jivesoftware.smack.ConnectionConfiguration;

/**
 * All values come from these fields: a config made without arguments keeps the values below, one
 * made with them takes the given server, domain, port and SASL setting. There are no setters.
 */
public class XMPPConfig extends IServiceConfig 
{
	String domain = "jabber.ru";
	String server = "mrim.mail.ru";
	int port = 2042;
	boolean isSASL = true;	
	
	public XMPPConfig()
	{
	}
	
	public XMPPConfig(String server, String domain, int port, boolean isSASL)
	{
		this.server = server;
		this.domain = domain;
		this.port = port;
		this.isSASL = isSASL;
	}
	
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
		return isSASL;
	}

	@Override
	public int getPort() 
	{
		return port;
	}

	@Override
	public ConnectionConfiguration getConnectionConfiguration()
	{
		// Each call returns a new configuration, whose service name is the domain. With SASL on,
		// both security mode and SASL are enabled. Reconnection is always allowed.
		ConnectionConfiguration config = new ConnectionConfiguration(getServer(), getPort(), getDomain());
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
