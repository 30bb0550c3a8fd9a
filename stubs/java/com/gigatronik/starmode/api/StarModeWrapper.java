/*
 * Stand-in for the diagnosis device's StarMode API wrapper. It answers from a properties file named
 * by the system property starmode.config or the environment variable STARMODE_CONFIG:
 *   server.<appId>.address = http://host[:port]/...   (no entry: no configuration)
 *   server.<appId>.port    = port text, may be empty
 *   server.<appId>.ssl     = true|false
 *   preferredAppInstance.<appId> = 0 (local) | 1 (central) | 2 (no preference, the default)
 */
package com.gigatronik.starmode.api;

import com.beltefen.starmode.api.ServerConfig;
import com.beltefen.starmode.api.StarMode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class StarModeWrapper implements StarMode {
    private final Properties settings = new Properties();

    public StarModeWrapper() throws IOException {
        String file = System.getProperty("starmode.config", System.getenv("STARMODE_CONFIG"));
        if (file == null) {
            throw new IOException("no StarMode settings file (starmode.config / STARMODE_CONFIG)");
        }
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
    }

    public ServerConfig getServerConfig(int appId) {
        String address = settings.getProperty("server." + appId + ".address");
        if (address == null) {
            return null;
        }
        return new ServerConfig(address, settings.getProperty("server." + appId + ".port", ""),
                Boolean.parseBoolean(settings.getProperty("server." + appId + ".ssl")));
    }

    public int getPreferredAppInstance(int appId) {
        return Integer.parseInt(settings.getProperty("preferredAppInstance." + appId, "2").trim());
    }
}
