/*
 * Supplies fixed connection settings for the Google Talk XMPP service: domain gmail.com, host
 * talk.google.com, port 5222, with SASL enabled.
 */
package com.x19.xlive.messenger.services.gtalk;

import com.x19.xlive.messenger.services.xmpp.IServiceConfig;

import org.jivesoftware.smack.ConnectionConfiguration;

public class GTalkConfig extends IServiceConfig{

    public GTalkConfig() {
        super();
    }

    public String getDomain() {
        return "gmail.com";
    }
    
    public String getServer() {
        return "talk.google.com";
    }

    public int getPort() {
        return 5222;
    } 

    public boolean isSASL() {
        return true;
    }

    public ConnectionConfiguration getConnectionConfiguration() {
        // The Smack configuration is built from the three getters above, so a subclass overriding
        // any of them changes this config too.
        ConnectionConfiguration config = new ConnectionConfiguration(getServer(), getPort(), getDomain());

        // TLS is required: a server that offers none is refused.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setSASLAuthenticationEnabled(true);
        // Lets Smack reconnect on its own after the connection drops.
        config.setReconnectionAllowed(true);

        return config;
    }

}
