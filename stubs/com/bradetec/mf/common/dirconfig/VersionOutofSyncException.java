// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mf.common.dirconfig;

public class VersionOutofSyncException extends Exception {

    public VersionOutofSyncException(String msg) {
        super(msg);
    }
}
