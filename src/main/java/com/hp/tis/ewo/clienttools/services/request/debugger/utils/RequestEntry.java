/*
 * Holds a request's display text, which toString returns unchanged for the debugger panels.
 */
package com.hp.tis.ewo.clienttools.services.request.debugger.utils;

public class RequestEntry {

    private String text;

    public RequestEntry(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
