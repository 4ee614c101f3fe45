// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.ma.mgmtapi.config;

public interface IMgmtBase {
    /** The name of the element that stores the bean: its view path. */
    String getConfigBeanName();
}
