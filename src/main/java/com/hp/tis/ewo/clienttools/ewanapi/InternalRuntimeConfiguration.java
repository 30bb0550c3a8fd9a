package com.hp.tis.ewo.clienttools.ewanapi;

import com.hp.tis.ewo.ewanapi.api.BasicRuntimeConfiguration;

import java.net.URL;

/**
 * <b>Class purpose</b>:<br>
 * A default implemenation for the IRuntimeConfiguration.
 * Does not provide additional options but only setters for the
 * defaults @see BasicRuntimeConfiguration.
 * 
 */
public class InternalRuntimeConfiguration extends BasicRuntimeConfiguration {
    
    /**
     * Creates a new instance of InternalRuntimeConfiguration.
     * It is initialized to connect to the host of the given
     * AccessGatewayURL, falling back to the default
     * ports (80 default, 443 secure) when none is given.
     */
    public InternalRuntimeConfiguration(URL anAccessGatewayURL) {
        // A null URL is rejected up front because host, port and protocol are all read from it.
        if (anAccessGatewayURL==null) {
            throw new IllegalArgumentException("AccessGatewayURL must be provided for initialization.");
        }
        
        this.setOnline(true);
        
        this.setServername(anAccessGatewayURL.getHost());
        int port = anAccessGatewayURL.getPort();
        boolean isSecure = anAccessGatewayURL.getProtocol().toLowerCase().startsWith("https");
        
        if (port==-1) {
            if (isSecure) {
                port = 443;
            } else {
                port = 80;
            }
        }
        
        this.setPort(port);
        this.setSecureHttp(isSecure);
    }
}
