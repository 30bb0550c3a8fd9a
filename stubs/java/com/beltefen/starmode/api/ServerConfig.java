/*
 * Stand-in for the diagnosis device's StarMode API: one application's server settings.
 */
package com.beltefen.starmode.api;

public class ServerConfig {
    private final String address;
    private final String port;
    private final boolean ssl;

    public ServerConfig(String address, String port, boolean ssl) {
        this.address = address;
        this.port = port;
        this.ssl = ssl;
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    public boolean useSSL() {
        return ssl;
    }
}
