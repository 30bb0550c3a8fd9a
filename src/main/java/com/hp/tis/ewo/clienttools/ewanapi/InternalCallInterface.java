/*
 * Builds an ExternalCallInterface whose authentication checks run through a new
 * InternalAuthenticationChecker.
 */
package com.hp.tis.ewo.clienttools.ewanapi;

import com.hp.tis.ewo.ewanapi.api.ExternalCallInterface;

public class InternalCallInterface extends ExternalCallInterface {

    public InternalCallInterface() {
        super (new InternalAuthenticationChecker());
    }
}
