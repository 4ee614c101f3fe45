// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.ma.mgmtapi.config;

import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.Properties;

/**
 * A configuration bean: the named element it is stored as, with its attributes (VERSION among
 * them once stored).
 */
public class MgmtBean implements IMgmtBase, IMgmtBeanBase, IDirElement {

    private final String name;
    private final Properties attributes;

    public MgmtBean(String name, Properties attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public Properties getAttributes() {
        return attributes;
    }

    public String getConfigBeanName() {
        return name;
    }

    public String getViewNameTail() {
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /** A null value unsets the attribute. */
    protected void set(String key, Object value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.setProperty(key, String.valueOf(value));
        }
    }
}
