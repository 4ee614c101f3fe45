// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mq.mgmtapi.config.gen;

public interface IAbstractBrokerBean {

    IAbstractProductInformationType getProductInformation();

    IAbstractAcceptorsBean getAcceptorsBean();

    /** An IAbstractSecurityParametersType. */
    Object getBrokerSecurityParameters();

    void setAuthenticationDomain(String authenticationDomain);

    void setAuthorizationPolicy(String authorizationPolicy);

    interface IAbstractProductInformationType {
        void setControlNumber(String controlNumber);
    }

    interface IAbstractSecurityParametersType {
        void setEnableSecurity(boolean enableSecurity);
    }
}
