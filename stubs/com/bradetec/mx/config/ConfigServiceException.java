// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mx.config;

public class ConfigServiceException extends Exception {

    private final Exception linkedException;

    public ConfigServiceException(String msg, Exception linkedException) {
        super(msg);
        this.linkedException = linkedException;
    }

    public Exception getLinkedException() {
        return linkedException;
    }
}
