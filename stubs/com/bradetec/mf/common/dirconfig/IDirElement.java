// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mf.common.dirconfig;

import java.util.Properties;

public interface IDirElement {
    /** The element's name: its view path, such as /Containers/Container1. */
    String getName();

    /** The element's attributes; VERSION among them once stored. */
    Properties getAttributes();
}
