// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.ma.mgmtapi.config;

public interface IMgmtBeanBase {
    /** The last segment of the bean's view path. */
    String getViewNameTail();
}
