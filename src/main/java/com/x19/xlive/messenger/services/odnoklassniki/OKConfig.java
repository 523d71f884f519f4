/*
 * Supplies fixed XMPP connection settings for the Odnoklassniki service: host, port and domain,
 * with SASL authentication on. The Smack configuration it builds combines these values and allows
 * automatic reconnection.
 */
package com.x19.xlive.messenger.services.odnoklassniki;

import com.x19.xlive.messenger.services.xmpp.IServiceConfig;

import org.jivesoftware.smack.ConnectionConfiguration;

/**
 * Конфиг для Odnoklassniki Service
 */
public class OKConfig extends IServiceConfig {
	String domain = "odnoklassniki.ru";
	String server = "xmpp.odnoklassniki.ru";
	int port = 5222;
	boolean isSASL = true;
	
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
		// SASL follows the isSASL field, which is true here, so login goes through SASL.
		conf.setSASLAuthenticationEnabled(isSASL);
		conf.setReconnectionAllowed(true);
		return conf;
	}

}
