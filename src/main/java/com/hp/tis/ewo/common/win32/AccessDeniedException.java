/*
 * An IOException subtype that Win32File throws when shortcut creation is refused for access
 * reasons.
 */
package com.hp.tis.ewo.common.win32;

import java.io.IOException;

public class AccessDeniedException extends IOException {
    public AccessDeniedException() {
        super();
    }

    public AccessDeniedException(String aMessage) {
        super(aMessage);
    }
}
