/*
 * Checked exception that holds either a plain message or another throwable; for a throwable, its
 * toString becomes the message and it can be read back through getLinkedThrowable.
 */
package com.bradetec.mq.install;

public class ConfigUpdateException extends Exception {

    Throwable linkedThrowable = null;
    
    public ConfigUpdateException(String msg) {
        super(msg);
    }
    
    public ConfigUpdateException(Throwable e) {
        super(e.toString());
        linkedThrowable = e;
    }
    
    public Throwable getLinkedThrowable() {
        return linkedThrowable;
    }
    
}
