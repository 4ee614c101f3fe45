// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mx.config.ConfigServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Properties;

import javax.management.ObjectName;

/**
 * The directory service of a domain kept in a folder: the folder named as the domain inside the
 * folder that the system property mf.domains names. Each element is a properties file at its
 * name, so /Containers/Container1 is Containers/Container1.properties.
 */
public class DirectoryServiceProxy implements IDirectoryAdminService {

    private static final String VERSION = "VERSION";
    private final File domainFolder;

    /** The domain is the one that the service's name, "<domain>.DIRECTORY SERVICE:...", gives. */
    public DirectoryServiceProxy(JMSConnectorClient client, ObjectName name) throws ConnectException {
        String domain = name.getDomain();
        domain = domain.substring(0, domain.lastIndexOf(".DIRECTORY SERVICE"));
        String domains = System.getProperty("mf.domains");
        domainFolder = new File(String.valueOf(domains), domain);
        if (domains == null || !domainFolder.isDirectory()) {
            throw new ConnectException("Management domain " + domain + " cannot be reached");
        }
    }

    public IDirElement getElement(final String name, boolean forUpdate) throws IOException {
        File file = file(name);
        if (!file.isFile()) {
            return null;
        }
        final Properties attributes = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            attributes.load(in);
        }
        return new IDirElement() {
            public String getName() {
                return name;
            }

            public Properties getAttributes() {
                return attributes;
            }
        };
    }

    public void setElement(IDirElement element) throws Exception {
        String name = element.getName();
        IDirElement stored = getElement(name, true);
        String version = stored == null ? "0" : stored.getAttributes().getProperty(VERSION, "0");
        Properties attributes = element.getAttributes();
        if (!version.equals(attributes.getProperty(VERSION, "0"))) {
            throw new ConfigServiceException("Cannot store " + name, new VersionOutofSyncException(
                name + " was changed since this version of it was read"));
        }
        attributes.setProperty(VERSION, String.valueOf(Long.parseLong(version) + 1));
        File file = file(name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            attributes.store(out, null);
        } catch (IOException e) {
            attributes.setProperty(VERSION, version);
            throw new ConfigServiceException("Cannot store " + name, e);
        }
    }

    private File file(String name) {
        return new File(domainFolder, name + ".properties");
    }
}
