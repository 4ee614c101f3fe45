// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mf.jmx.client;

import java.util.Hashtable;

public class JMSConnectorAddress {

    /** BrokerURL, DefaultUser and DefaultPassword of the management connection. */
    private final Hashtable properties;

    public JMSConnectorAddress(Hashtable properties) {
        this.properties = properties;
    }
}
