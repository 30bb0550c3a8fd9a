package com.hp.tis.ewo.setup.ewanapi;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.setup.IniFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * Implenentation of the inifile of the server as used for the client installation.
 */
public class EWANAPIServerIniFile extends IniFile {
    
    //-------------------------------------------------------------------------------------------------------------------
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(EWANAPIServerIniFile.class);
    
    //-------------------------------------------------------------------------------------------------------------------
    /** The name of the section to use for HTTP settings */
    private static final String SECTION_HTTP = "HTTP-Config";
    
    //-------------------------------------------------------------------------------------------------------------------
    /**
     * Create a new ini file based on the URL provided.
     *
     * @param aUrl The URL identifying the source for the file.
     *
     * @exception FileNotFoundException
     *              If and only if the requested file does not exist, is a directory
     *              rather than a regular file, or for some other reason
     *              cannot be opened for reading.
     *
     * @exception  IOException If the first byte cannot be read for any reason other
     *              than the file containing no bytes, if the input stream
     *              has been closed, or if some other I/O error occurs.
     */
    public EWANAPIServerIniFile(String aUrl) throws FileNotFoundException, StreamCorruptedException, IOException {
        // Loads the file from the URL; read failures propagate to the caller.
        super(aUrl);
        logger.debug("Read the EWANAPI Server inifile at: " + aUrl);
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    /**
     * Obtain the pca server name for EWA
     *
     * @return The value of the Server setting in the HTTP section, defaults to localhost.
     */
    public String getServer() {
      // All of these settings come from the HTTP-Config section. Server, Port and Secure-HTTP have
      // defaults, while the fallback entries return null when absent, except FallbackPort.
      return getString(SECTION_HTTP, "Server", "localhost");
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    /**
     * Obtain the fallback server for EWA
     *
     * @return The value of the Fallback server setting in the HTTP section.
     */
    public String getFallbackServer() {
      return getString(SECTION_HTTP, "FallbackServer", null);
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    /**
     * Obtain the pca server port for EWA
     *
     * @return The value of the Port setting in the HTTP section, defaults to 9000.
     */
    public String getPort() {
      return getString(SECTION_HTTP, "Port", "9000");
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    /**
     * Obtain the fallback server port for EWA
     *
     * @return The value of the Fallback port setting in the HTTP section.
     */
    public String getFallbackPort() {
      // "-1" is the value returned when FallbackPort is absent.
      return getString(SECTION_HTTP, "FallbackPort", "-1");
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    /**
     * Obtain the secure http setting for EWA
     *
     * @return The value of the Secure-HTTP setting in the HTTP section, defaults to false.
     */
    public String getSecureHttp() {
      return getString(SECTION_HTTP, "Secure-HTTP", "false");
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    /**
     * Obtain the fallback secure http setting for EWA
     *
     * @return The value of the FallbackSecure-HTTP setting in the HTTP section.
     */
    public String getFallbackSecureHttp() {
      return getString(SECTION_HTTP, "FallbackSecure-HTTP", null);
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    /**
     * Obtain the fallback error codes for EWA
     *
     * @return The value of the FallbackErrorCodes setting in the HTTP section.
     */
    public String getFallbackErrorCodes() {
      return getString(SECTION_HTTP, "FallbackErrorCodes", null);
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    /**
     * Obtain the siteminder cookie name for EWA
     *
     * @return The value of the SiteminderCookieName setting in the HTTP section.
     */
    public String getSiteminderCookieName() {
          return getString(SECTION_HTTP, "SiteminderCookieName", null);
    }
    
    }
