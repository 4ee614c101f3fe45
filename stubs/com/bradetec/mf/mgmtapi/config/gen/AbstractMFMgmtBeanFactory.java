// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBean;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.IContainerBean;

import java.util.Properties;

public abstract class AbstractMFMgmtBeanFactory extends MgmtBeanFactory {

    /** Null when the domain holds no such authentication domain. */
    public IAuthenticationDomainBean getAuthenticationDomainBean(String name) throws MgmtException {
        Properties attributes = load(name);
        return attributes == null ? null : new AuthenticationDomainBean(name, attributes);
    }

    public IContainerBean createContainerBean(String name) {
        return new ContainerBean(name, new Properties());
    }

    public void saveContainerBean(IContainerBean bean) throws MgmtException {
        save((MgmtBean) bean);
    }

    static class AuthenticationDomainBean extends MgmtBean implements IAuthenticationDomainBean {
        AuthenticationDomainBean(String name, Properties attributes) {
            super(name, attributes);
        }
    }

    /** A container; its connection and components are views of the bean's own attributes. */
    static class ContainerBean extends MgmtBean implements IContainerBean,
        IAbstractContainerBean.IAbstractConnectionType, IAbstractContainerBean.IAbstractComponentsType {

        ContainerBean(String name, Properties attributes) {
            super(name, attributes);
        }

        public IAbstractConnectionType getConnection() {
            return this;
        }

        public IAbstractComponentsType getComponents() {
            return this;
        }

        public void setConnectionURLs(String connectionURLs) {
            set("CONNECTION_URLS", connectionURLs);
        }

        public void setDefaultUser(String defaultUser) {
            set("DEFAULT_USER", defaultUser);
        }

        public void setDefaultPassword(String defaultPassword) {
            set("DEFAULT_PASSWORD", defaultPassword);
        }

        public void setManagementNode(String managementNode) {
            set("MANAGEMENT_NODE", managementNode);
        }

        public IContainerBean.IStartupParams createEntry() {
            return new StartupParams();
        }

        /** Each parameter is kept as COMPONENTS.<key>.<parameter>. */
        public void addEntry(String key, IContainerBean.IStartupParams entry) {
            Properties params = (StartupParams) entry;
            for (String param : params.stringPropertyNames()) {
                set("COMPONENTS." + key + "." + param, params.getProperty(param));
            }
        }
    }

    static class StartupParams extends Properties implements IContainerBean.IStartupParams {
        public void setConfigRef(Object configBean) {
            setProperty("CONFIG_REF", ((IMgmtBase) configBean).getConfigBeanName());
        }

        public void setAutoStart(boolean autoStart) {
            setProperty("AUTO_START", String.valueOf(autoStart));
        }
    }
}
