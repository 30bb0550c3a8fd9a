/*
 * Reads the server host, HTTPS flag and port from a StarMode instance created reflectively from a
 * supplied class, and maps a requested application id to a preferred WIS net instance. The
 * constructor creates the wrapper and then calls readConfig, so the getters return whatever
 * readConfig managed to read from the wrapper's server config for id 101. getPreferredApplication
 * asks the wrapper again on every call and falls back to online WIS net on unknown answers or
 * errors. main is a manual check that prints the resolved server name.
 */
package com.hp.tis.ewo.ewanapi.api;

import com.beltefen.starmode.api.ServerConfig;
import com.beltefen.starmode.api.StarMode;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.net.URL;
import java.util.logging.Level;

public class SDnetControlAccessor
{
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(SDnetControlAccessor.class);
    
    protected StarMode wrapper = null;
    private String serverName = null;
    private boolean isSecureHttp = false;
    /**
     * Kept when readConfig does not set it, for example when the wrapper returns no server config
     * or the address is not a valid URL.
     */
    private int port = 80;
    /**
     * Creates the accessor by instantiating the given StarMode wrapper class and reading the server
     * configuration from it.
     */
    public SDnetControlAccessor(Class aWrapper)
    {
        // A null class is rejected before instantiation; any failure in newInstance or readConfig
        // is logged and rethrown as IllegalArgumentException, so a constructed accessor always
        // holds a wrapper.
        if (aWrapper == null) throw new IllegalArgumentException(
            "No StarModeWrapper reference provided. Illegal initialization!");
        try
        {
            // Needs an accessible no-argument constructor, and the class must implement StarMode
            // or the cast throws; both failures are caught below.
            wrapper = (StarMode) aWrapper.newInstance();
            readConfig();
            logger.debug("Initialized StarMode Wrapper and successfully loaded runtime information from there.");
        }
        catch (Throwable ex)
        {
            logger.debug("Cannot instantiate the StarModeWrapper, but the class was found. "
                + "Illegal API changes? Access Exception? The the next line for clarification:");
            logger.debug("Exception Details: " + ex, ex);
            throw new IllegalArgumentException("Cannot initialize the StarModeWrapper class!");
        }
    }

    public void readConfig()
    {
        int appId = 101;
        ServerConfig serverConfig = null;
        // A null result leaves every field at its current value without logging.
        serverConfig = wrapper.getServerConfig(appId);
        if (serverConfig != null)
        {
            try
            {
                String serverAddress = serverConfig.getAddress();
                logger.debug("Read server address from SDnetControl API: " + serverAddress);
                URL url = new URL(serverConfig.getAddress());
                serverName = url.getHost();
                isSecureHttp = url.getProtocol().toLowerCase().startsWith("https");
                logger.debug("Read HTTPS flag from server address URL: " + isSecureHttp);
                logger.debug("Read HTTPS flag from SDnetControl API (not used!): " + serverConfig.useSSL());
                String portString = serverConfig.getPort();
                logger.debug("Read server port from SDnetControl API: " + portString);
                // With a missing or empty port the protocol decides: an https address gives 443,
                // an http address gives 80. An explicit port wins regardless of protocol; a
                // non-numeric one throws NumberFormatException, caught below.
                if (portString == null || portString.length() == 0)
                {
                    // Port was not set, so we use the defaults.
                    if(isSecureHttp)
                    {
                        port = 443;                        
                    }
                    else
                    {
                        port = 80;                        
                    }
                }
                else
                {
                    // A port has explicitely been set, so we take this one - 
                    // regardless which protocol was chosen by the user.
                    port = Integer.parseInt(portString);
                }
                logger.debug("Final server port: " + port);
            }
            catch (Exception ex)
            {
                // Both URL and port parsing failures end here; fields assigned before the failure
                // keep their new values, so host and HTTPS flag may be set while port stays
                // unchanged.
                logger.debug("Malformed URL - cannot resolve servername from address in SDnetControl: "+ serverConfig.getAddress());
            }
        }
    }

    public String getServername()
    {
        return serverName;
    }

    public int getPort()
    {
        return port;
    }

    public boolean isSecureHttp()
    {
        return isSecureHttp;
    }

    public int getPreferredApplication(int anAppId)
    {
        logger.debug("Calling getPreferredApplication()");
        // EPC ids are returned unchanged without asking the wrapper.
        if (anAppId == ICallInterface.APP_ID_EPC_NET || anAppId == ICallInterface.APP_ID_EPC_NET_SD)
        {
            logger.debug("EPC net is not supported offline. So expecting online configuration.");
            return anAppId;
        }
        else
        {
            int appId = 101;
            try
            {
                logger.debug("Calling StarModeWrapper.getPreferredAppId()");
                // The wrapper's answer replaces the local id; for example a request for
                // APP_ID_WIS_NET with answer 0 returns APP_ID_WIS_NET_SD, while answer 2 returns
                // the requested id as given.
                appId = wrapper.getPreferredAppInstance(appId);
                logger.debug("Result from getPreferredAppInstance(): " + appId);
                // 2: no preference, 0: local instance, 1: central instance
                if (appId == 2)
                {
                    logger.debug("PREF_INSTANCE_NO_PREFERENCE: " + appId);
                    return anAppId;
                }
                else if (appId == 0)
                {
                    logger.debug("PREF_INSTANCE_LOCAL: " + appId);
                    return ICallInterface.APP_ID_WIS_NET_SD;
                }
                else if (appId == 1)
                {
                    logger.debug("PREF_INSTANCE_CENTRAL: " + appId);
                    return ICallInterface.APP_ID_WIS_NET;
                }
                else
                {
                    logger.debug("UNKNWON Preferred Application: StarModeWrapper returned: " + appId);
                    // Any answer other than 0, 1 or 2 is treated like the central instance.
                    return ICallInterface.APP_ID_WIS_NET;
                }
            }
            catch (Throwable ex)
            {
                logger.debug("Could not find out about preferred application for WIS net, so going online as default.");
                logger.debug(ex);
                return ICallInterface.APP_ID_WIS_NET;
            }
        }
    }

    public static void main(String[] args)
           {
        UniversalLoggerFactory.setAppName("SDnetControlAccessor");
        UniversalLoggerFactory.setLogLevel(Level.ALL);
        SDnetControlAccessor accessor = null;
        try{
            // A missing class or a failing constructor both end the process with status 1.
            accessor = new SDnetControlAccessor(Class.forName("com.gigatronik.starmode.api.StarModeWrapper"));
        }
        catch(Exception ex){
            logger.fatal("The following error occured:", ex);
            System.exit(1);
            return;
        }
        String serverName = accessor.getServername();
        logger.info("Server name: "+serverName);
        logger.info("");
        System.exit(0);
    }
}
