// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mf.common;

import com.bradetec.mf.common.dirconfig.IDirElement;

public interface IDirectoryAdminService {
    /** The stored element of that name, or null when there is none. */
    IDirElement getElement(String name, boolean forUpdate) throws Exception;

    /**
     * Stores the element when its VERSION is the stored one and raises it; otherwise stores
     * nothing and throws a ConfigServiceException linked to a VersionOutofSyncException.
     */
    void setElement(IDirElement element) throws Exception;
}
