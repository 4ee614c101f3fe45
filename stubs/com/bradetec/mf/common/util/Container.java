// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mf.common.util;

import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.Properties;
import java.util.TreeSet;

public class Container {

    /** Plain XML of a stored container: its name, its domain and each stored attribute. */
    public static String exportContainerBootConfiguration(IDirElement element, String domainName) {
        Properties attributes = element.getAttributes();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<Container name=\"")
            .append(escape(element.getName())).append("\" domain=\"")
            .append(escape(domainName)).append("\">\n");
        for (String key : new TreeSet<String>(attributes.stringPropertyNames())) {
            xml.append("    <Attribute name=\"").append(escape(key)).append("\">")
                .append(escape(attributes.getProperty(key))).append("</Attribute>\n");
        }
        return xml.append("</Container>\n").toString();
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;");
    }
}
