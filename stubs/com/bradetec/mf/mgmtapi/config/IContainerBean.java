// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractContainerBean;

public interface IContainerBean extends IAbstractContainerBean {

    /** How the container starts one of its components. */
    interface IStartupParams {
        /** The component's configuration: a stored bean. */
        void setConfigRef(Object configBean);

        void setAutoStart(boolean autoStart);
    }
}
