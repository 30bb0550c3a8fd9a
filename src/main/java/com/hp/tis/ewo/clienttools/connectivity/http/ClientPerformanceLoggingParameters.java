/*
 * Response header names the logger reads: logging is enabled only when the flag equals true, and
 * the interval is parsed as a long.
 */
package com.hp.tis.ewo.clienttools.connectivity.http;

public interface ClientPerformanceLoggingParameters {
    
     public static final String isClientPerformanceLoggingEnabled = "isClientPerformanceLoggingEnabled";
     public static final String sendStaticConfiguration = "sendStaticConfiguration";
     public static final String loggingInterval = "clientPerformanceLoggingInterval";
}
