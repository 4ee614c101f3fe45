// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.MgmtBean;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.gen.AbstractMFMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.IAcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;

import java.util.Properties;

/**
 * Adds authorization-policy and broker lookups, plus broker creation and saving. When load returns
 * null, the policy lookup gives null but the broker lookup throws MgmtException. Every view a
 * broker hands out is the broker itself, so each setter writes one attribute, such as
 * ACCEPTOR_URL.
 */
public abstract class AbstractMQMgmtBeanFactory extends AbstractMFMgmtBeanFactory {

    /** Null when the domain holds no such authorization policy. */
    public IAuthorizationPolicyBean getAuthorizationPolicyBean(String name) throws MgmtException {
        Properties attributes = load(name);
        return attributes == null ? null : new AuthorizationPolicyBean(name, attributes);
    }

    /** Throws MgmtException when no such broker is stored. */
    public IBrokerBean getBrokerBean(String name) throws MgmtException {
        Properties attributes = load(name);
        if (attributes == null) {
            throw new MgmtException("Broker " + name + " is not stored", null);
        }
        return new BrokerBean(name, attributes);
    }

    public IBrokerBean createBrokerBean(String name) {
        return new BrokerBean(name, new Properties());
    }

    public void saveBrokerBean(IBrokerBean bean) throws MgmtException {
        save((MgmtBean) bean);
    }

    static class AuthorizationPolicyBean extends MgmtBean implements IAuthorizationPolicyBean {
        AuthorizationPolicyBean(String name, Properties attributes) {
            super(name, attributes);
        }
    }

    /**
     * A broker with exactly one acceptor, a TCP one; its product information, acceptors and
     * security parameters are views of the bean's own attributes.
     */
    static class BrokerBean extends MgmtBean implements IBrokerBean,
        IAbstractBrokerBean.IAbstractProductInformationType, IAbstractBrokerBean.IAbstractSecurityParametersType,
        IAbstractAcceptorsBean, IAbstractAcceptorsBean.IAbstractAcceptorListType, IAcceptorTcpsBean {

        BrokerBean(String name, Properties attributes) {
            super(name, attributes);
        }

        public IAbstractProductInformationType getProductInformation() {
            return this;
        }

        public void setControlNumber(String controlNumber) {
            set("CONTROL_NUMBER", controlNumber);
        }

        public IAbstractAcceptorsBean getAcceptorsBean() {
            return this;
        }

        public IAbstractAcceptorListType getAcceptorList() {
            return this;
        }

        public int getCount() {
            return 1;
        }

        public Object getAcceptorItem(int index) {
            return this;
        }

        public void setAcceptorUrl(String acceptorUrl) {
            set("ACCEPTOR_URL", acceptorUrl);
        }

        public Object getBrokerSecurityParameters() {
            return this;
        }

        public void setEnableSecurity(boolean enableSecurity) {
            set("ENABLE_SECURITY", enableSecurity);
        }

        public void setAuthenticationDomain(String authenticationDomain) {
            set("AUTHENTICATION_DOMAIN", authenticationDomain);
        }

        public void setAuthorizationPolicy(String authorizationPolicy) {
            set("AUTHORIZATION_POLICY", authorizationPolicy);
        }
    }
}
