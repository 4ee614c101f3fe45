// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.ma.mgmtapi.config;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.Properties;

/**
 * Reads and stores beans through the domain's directory service; every store failure is a
 * MgmtException linked to its cause.
 */
public class MgmtBeanFactory {

    private IDirectoryAdminService directoryService;

    public void connect(IDirectoryAdminService directoryService) {
        this.directoryService = directoryService;
    }

    /** The stored attributes of the named element, or null when none is stored. */
    protected Properties load(String name) throws MgmtException {
        try {
            IDirElement element = directoryService.getElement(name, false);
            return element == null ? null : element.getAttributes();
        } catch (Exception e) {
            throw new MgmtException("Cannot read " + name, e);
        }
    }

    protected void save(MgmtBean bean) throws MgmtException {
        try {
            directoryService.setElement(bean);
        } catch (Exception e) {
            throw new MgmtException("Cannot store " + bean.getConfigBeanName(), e);
        }
    }
}
