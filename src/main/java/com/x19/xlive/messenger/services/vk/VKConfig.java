/*
 * Supplies fixed XMPP connection settings for the VK service and builds the Smack configuration
 * from them.
 */
package com.x19.xlive.messenger.services.vk;

import com.x19.xlive.messenger.services.xmpp.IServiceConfig;

import org.jivesoftware.smack.ConnectionConfiguration;

/**
 * Конфиг для VK Service
 */
public class VKConfig extends IServiceConfig {
	String domain = "vk.com";
	String server = "vkmessenger.com";
	int port = 5222;
	boolean isSASL = false;
	
	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public String getServer() {
		return server;
	}

	@Override
	public int getPort() {
		return 5222;
	}
	
	@Override
	public boolean isSASL() {
		return isSASL;
	}
	
	@Override
	public ConnectionConfiguration getConnectionConfiguration() {
		ConnectionConfiguration conf = new ConnectionConfiguration(getServer(), getPort(), getDomain());
		// Transport security is turned on while SASL authentication is switched off explicitly,
		// matching the false isSASL field; reconnection is allowed.
		conf.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		conf.setSASLAuthenticationEnabled(false);
		conf.setReconnectionAllowed(true);
		return conf;
	}

}
