/*
 * Stands in for an application's own server side of the request service (the
 * ApplicationSpecificServerStandalone that the application hands in): the smallest handler, used by
 * the README's library example through the server stand-in (setting request.handler) and through
 * "class:com.hp.tis.ewo.standin.ExampleHandler". No settings.
 *
 * It answers an Echo with its text in capitals and the number of requests this handler has
 * answered so far; an Echo with an empty text throws.
 */
package com.hp.tis.ewo.standin;

import com.hp.tis.ewo.services.request.ApplicationSpecificServerStandalone;
import com.hp.tis.ewo.services.request.ResponseEnvelope;

import java.io.Serializable;

public class ExampleHandler implements ApplicationSpecificServerStandalone {
    /** The smallest request: equal texts are the same request (the cache's key). */
    public record Echo(String text) implements Serializable {
    }

    private int answered = 0;

    public synchronized ResponseEnvelope request(Serializable request) throws Exception {
        String text = ((Echo) request).text();
        if (text.isEmpty()) {
            throw new IllegalArgumentException("empty text");
        }
        return new ResponseEnvelope(text.toUpperCase() + " #" + ++answered);
    }
}
