/*
 * Supplies fixed connection settings: domain and server hold one host and the port is fixed.
 * getConnectionConfiguration builds a Smack ConnectionConfiguration from getServer and getPort.
 */
package com.x19.xlive.messenger.services.mrim;

import com.x19.xlive.messenger.services.xmpp.IServiceConfig;

import org.jivesoftware.smack.ConnectionConfiguration;

public class MMPConfig extends IServiceConfig {

	String domain = "94.100.187.38";
	String server = "94.100.187.38";
	int port = 2041;
	boolean isSASL = true;

	public String getDomain() {
		return domain;
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	public boolean isSASL() {
		return true;
	}

	/**
	 * Goes through the getters rather than the fields, so a subclass that overrides them changes
	 * the result.
	 */
	public ConnectionConfiguration getConnectionConfiguration() {
		return new ConnectionConfiguration(getServer(), getPort());
	}
}
