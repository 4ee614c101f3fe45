// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mf.jmx.client;

/**
 * No domain manager is dialled: the domain is reached through its folder, which
 * DirectoryServiceProxy checks.
 */
public class JMSConnectorClient {

    private JMSConnectorAddress address;

    public void connect(JMSConnectorAddress address, long timeout) {
        this.address = address;
    }
}
