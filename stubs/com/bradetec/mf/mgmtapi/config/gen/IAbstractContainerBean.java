// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.mf.mgmtapi.config.IContainerBean;

public interface IAbstractContainerBean {

    IAbstractConnectionType getConnection();

    IAbstractComponentsType getComponents();

    /** How the container reaches the management domain. */
    interface IAbstractConnectionType {
        void setConnectionURLs(String connectionURLs);

        void setDefaultUser(String defaultUser);

        void setDefaultPassword(String defaultPassword);

        void setManagementNode(String managementNode);
    }

    /** The components that the container hosts, each under its own key. */
    interface IAbstractComponentsType {
        IContainerBean.IStartupParams createEntry();

        void addEntry(String key, IContainerBean.IStartupParams entry);
    }
}
