// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mf.mgmtapi.config;

public interface IAuthenticationDomainBean {
}
