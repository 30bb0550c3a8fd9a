package com.hp.tis.ewo.setup;

import com.hp.tis.ewo.clienttools.services.UserAttributeReader;
import com.hp.tis.ewo.common.win32.Environment;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.setup.ewanapi.EWANAPIServerIniFileReader;

import java.io.File;
import java.net.URL;
import java.util.Locale;

/**
 * Reads EWANAPI version, host and settings from two ini files: the client's, under the install
 * directory, and the server's, for a workshop. Each parsed context is cached after its first
 * successful load.
 */
public class ContextController
    {
    private final static UniversalLogService logger = UniversalLoggerFactory.getLogger(ContextController.class);    

    private String clientInstallDir = null;
    private final String userId;
    private final String serverUrl;
    private SetupContext serverContext = null;
    private SetupContext clientContext = null;

    protected final static String RESOURCE_BUNDLE_NAME = "coreClient_Res";

    public ContextController(String userId, String serverUrl)
        {
        this.userId = userId;
        this.serverUrl = serverUrl;

        try
            {
            // Throwable is caught so that a failed registry lookup leaves clientInstallDir null
            // instead of aborting construction. The client methods treat null as "not installed".
            clientInstallDir = Environment.getEnvironmentVariableFromRegistry("EWANAPI_DIR");
            }
        catch (Throwable ex)
            {
            logger.fatal("Problems executing fetch of an environment variable.", ex);
            }
        logger.info("Autodeployment installdir initialized with: " + clientInstallDir);
        logger.info("Autodeployment url initialized with: " + serverUrl);
        }

    /**
     * Built only once. Later calls ignore their workshopID, so every server lookup uses the ini of
     * the first workshop asked for.
     */
    private SetupContext getServerContext(String workshopID)
        {
        IniFile iniFile = null;
        if (serverContext == null)
            {
            EWANAPIServerIniFileReader iniReader = new EWANAPIServerIniFileReader(userId, serverUrl, workshopID);
            iniFile = iniReader.getIniFile();
            Locale setupLocale = Locale.getDefault();
            serverContext = new SetupContext(setupLocale, RESOURCE_BUNDLE_NAME, null, null, iniFile, 0);
            }
        return serverContext;
        }

    private SetupContext getClientContext()
        {
        IniFile iniFile = null;

        if (clientContext == null)
            {
            try
                {
                iniFile = new IniFile("file://" + clientInstallDir + "/EWANAPI.ini");
                Locale setupLocale = Locale.getDefault();
                clientContext = new SetupContext(setupLocale, RESOURCE_BUNDLE_NAME, null, null, iniFile, 0);
                }
            catch (Exception ex)
                {
                logger.info("ewanapi.ini on client not found - giving up");
                return null;
                }
            }
        return clientContext;
        }

    /**
     * Checks if EWANAPI already has been installed.
     * @return true if a previous instance of EWANAPI was found on the system. False otherwise.
     */
    public boolean isEWANAPIinstalled()
        {
        // Only the presence of ewanapi.exe counts; the ini file is not consulted here.
        if(clientInstallDir != null && new File(clientInstallDir + File.separator +"ewanapi.exe").exists())
            return true;
        return false;

        }

    /**
     * Will return the locally installed version of EWANAPI.
     * @return the locally installed version of EWANAPI.
     */
    public String getEWANAPIClientVersion()
        {
        try
            {
            logger.info("Old install dir is: " + clientInstallDir);
            if (clientInstallDir == null)
                {
                return "0.0.0.0";
                }
            clientContext = getClientContext();
            String version;
            if (clientContext == null)
                {
                version = "0.0.0.0";
                }
            else
                {
                version = clientContext.getEWANAPIVersion();
                }
            logger.info("Autodeployment client version is: " + version);
            return version;
            }
        catch (Exception e)
            {
            logger.debug(e.getCause());
            logger.debug(e.getMessage());
            return "0.0.0.0";
            }
        }

    /**
     * Will return the server's version of EWANAPI.
     * @return the server's version of EWANAPI.
     */
    public String getEWANAPIServerVersion(String workshopID)
        {
        try
            {
            serverContext = getServerContext(workshopID);
            String version;
            if (serverContext == null)
                {
                version = "0.0.0.0";
                }
            else
                {
                version = serverContext.getEWANAPIVersion();
                }
            logger.info("Autodeployment server version is: " + version);
            return version;
            }
        catch (Exception e)
            {
            logger.debug(e.getCause());
            logger.debug(e.getMessage());
            return "0.0.0.0";
            }
        }

    /**
     * Retrieves the AutoDeployment setting from the server's EWANAPI.ini file
     * for the given workshop.
     * @return The value of the parm AutoDeployment or "None" if not found.
     */
    public String getAutoDeployment(String workshopID)
        {
        try
            {
            // A missing server context or any exception yields "None", matching the documented
            // default.
            serverContext = getServerContext(workshopID);
            String autoDep;
            if (serverContext == null)
                {
                autoDep = "None";
                }
            else
                {
                autoDep = serverContext.getAutoDeployment();
                }
            logger.info("Autodeployment setting is: " + autoDep);
            return autoDep;
            }
            catch(Exception e)
                {
                logger.debug(e.getCause());
                logger.debug(e.getMessage());
                return "None";
                }
        }

    /**
     * Gets the workshop ID for the current user.
     * @return the Workshop ID.
     */
    public String fetchWorkshopID()
        {
        logger.debug("Calling Workshop Handler with: " + serverUrl);
        logger.debug("Login name is: " + userId);
        UserAttributeReader wHandler = new UserAttributeReader();
        // Asks the server for the "user.workshop" attribute of userId. The result is the
        // workshopID the server-side methods expect.
        return wHandler.getValue(serverUrl,userId,"user.workshop");
        }

    /**
     * Functions that retrieves the EWANAPIServer from the current URL.
     * @return The hostname of the current server.
     */
    public String getEWANAPIServerHost()
        {
        URL u;
        try
            {
            // A malformed serverUrl yields null rather than an exception.
            u = new URL(serverUrl);
            }
        catch (Exception ex)
            {
            return null;
            }
        return u.getHost();
      }

    /**
     * Retrieves/fetches the setting of EWANAPIServer in the users EWANAPI.ini file.
     * @return The hostname of the EWANAPISever in use by the client.
     */
    public String getEWANAPIClientHost()
        {
        try
            {
            if (clientInstallDir == null)
                {
                return null;
                }
            clientContext = getClientContext();
            String host;
            if(clientContext == null)
                {
                host = null;
                }
            else
                {
                // Null is returned for a missing install dir, a missing client ini or any error.
                host = clientContext.getEWANAPIServer();
                }
            return host; 
            }
        catch (Exception e)
            {
            logger.debug(e.getCause());
            logger.debug(e.getMessage());
            return null;
            }
        }

    /**
     * Retrieves the cookie settings from the servers ini file for the specic workshop.
     * @param workshopID the workshop id from which the settings are fetched.
     * @return the cookie settings. true if cookies are allowed.
     */
    public boolean getCookieInfo(String workshopID)
        {
        try
            {
            serverContext = getServerContext(workshopID);
            // Cookies count as not allowed whenever the server ini is unavailable.
            if(serverContext == null) return false;
            return serverContext.getCookieInfo();
            }
        catch (Exception e)
            {
            logger.debug(e.getCause());
            logger.debug(e.getMessage());
            return false;
            }

        }

}
