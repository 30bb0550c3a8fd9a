/*
 * Takes any Serializable request and returns a ResponseEnvelope, declaring any Exception.
 */
package com.hp.tis.ewo.services.request;

import java.io.Serializable;

public interface ApplicationSpecificServerStandalone {

    public ResponseEnvelope request(Serializable request) throws Exception;
}
