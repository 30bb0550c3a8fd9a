/*
 * Stand-in for the diagnosis device's StarMode API (the device is a host these machines lack).
 * StarModeWrapper in com.gigatronik.starmode.api answers from a settings file.
 */
package com.beltefen.starmode.api;

public interface StarMode {

    /** The server configuration for an application id; null when none is configured. */
    ServerConfig getServerConfig(int appId);

    /** 0: local instance, 1: central instance, 2: no preference. */
    int getPreferredAppInstance(int appId);
}
