// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.ma.mgmtapi.config;

public class MgmtException extends Exception {

    private final Exception linkedException;

    public MgmtException(String msg, Exception linkedException) {
        super(msg);
        this.linkedException = linkedException;
    }

    public Exception getLinkedException() {
        return linkedException;
    }
}
