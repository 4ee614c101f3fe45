// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractBrokerBean;

public interface IBrokerBean extends IAbstractBrokerBean {
}
