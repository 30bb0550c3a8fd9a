/*
 * Writes or deletes an INI-style cookie file in the user's home directory holding server, port and
 * HTTPS settings. The constructor loads the workshop's server INI. writeCookie fills that INI's
 * placeholders from the current connection and writes an HTTP-Config section, and removeCookie
 * deletes the file. main picks one of the two based on shouldLeaveCookie.
 */
package com.hp.tis.ewo.setup.cookie;

import com.hp.tis.ewo.clienttools.services.UrlHelper;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.setup.ContextController;
import com.hp.tis.ewo.setup.ewanapi.EWANAPIServerIniFile;
import com.hp.tis.ewo.setup.ewanapi.EWANAPIServerIniFileReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;

public class CookieEngine {
    
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(CookieEngine.class);
	
	/**
	 * Appended to the user.home directory by both writeCookie and removeCookie; it is a non-final
	 * static, so changing it moves the file for both.
	 */
	public static String COOKIE_FILE = ".ewanapi_cookie";
	
	private final UrlHelper urlInfo;
    
    private EWANAPIServerIniFile iniFile = null;

    /**
     * The server INI is fetched once here; writeCookie handles a null result by writing null
     * values.
     */
    public CookieEngine(final UrlHelper urlInfo, String aWorkshopId) {
        super();
        this.urlInfo = urlInfo;
        
        EWANAPIServerIniFileReader iniReader = new EWANAPIServerIniFileReader(urlInfo.enquireUser(), urlInfo.getApplicationURLString(), aWorkshopId);
        iniFile = iniReader.getIniFile();
    }
    
    /**
     * Uses String.replaceAll, so the source is a regular expression and the target a replacement
     * string in which $ and \ have special meaning. Returns null when any argument is null, so a
     * missing Server key ends up as the text "Server=null" in the cookie.
     */
    private String replacePattern(String aText, String aSourcePattern, String aTargetPattern) {
  		if(aText != null && aSourcePattern != null && aTargetPattern != null) {
  			return aText.replaceAll(aSourcePattern, aTargetPattern);
  		}
  		return null;
    }
    
  	/**
  	 * Builds a new ContextController on each call from the same user and application URL as the
  	 * constructor; nothing is cached here.
  	 */
  	public boolean shouldLeaveCookie(String workshopId) {
    		ContextController cCtrl = new ContextController(
    		      this.urlInfo.enquireUser(),
    		          this.urlInfo.getApplicationURLString()
    		      );
    		return cCtrl.getCookieInfo(workshopId);
	}

  	/**
  	 * A missing file is only logged at debug level. A failed delete or any exception is logged as
  	 * an error and never reaches the caller.
  	 */
  	public void removeCookie() {
  		String fStr	= null;
  		String homeDir = System.getProperty("user.home");
  		try {
  			fStr = homeDir + (File.separator + COOKIE_FILE);
  			// remove cookie
  			logger.debug("Trying to remove an EWANAPI cookie at: " + fStr);
				File cookieFile = new File(fStr);
  			if(cookieFile.exists()) {
  				boolean success = new File(fStr).delete();
  				logger.debug("EWANAPI Cookie could be deleted: " + success);
  				if(!success)
  					logger.error("EWANAPI Cookie should have been deleted but could not!");
  			}
  			else
  				logger.debug("EWANAPI Cookie did not exist so nothing done.");
  		} catch (Throwable ex) {
  			logger.error("Cookie deletion exception for: " + fStr, ex);
  		}
  	}
  	
	/**
	 * FileWriter truncates an existing cookie. If the file cannot be opened, the method logs at
	 * debug level and returns, and the finally block still runs.
	 */
	public void writeCookie() {
		BufferedWriter br = null;
	    FileWriter f = null;
	    try {
        	String fStr	= null;
        	String homeDir = System.getProperty("user.home");
          try {
        		fStr = homeDir + (File.separator + COOKIE_FILE);
  				logger.debug("Trying to leave an EWANAPI cookie at: " + fStr);
				f = new FileWriter(fStr);
			} catch (Exception ex) {
				logger.debug("no FileWriter available for: " + fStr);
				return;
			}
          
          br = new BufferedWriter(f);
          
  		  // These connection values replace the %EWA_HOST%, %EWA_PORT% and %EWA_SECURE%
  		  // placeholders: a Server entry of %EWA_HOST% with connection host h1 becomes h1. Port
  		  // and the HTTPS flag become text through string concatenation.
  		  String serverFromConnection = urlInfo.enquireHost();
  		  String portFromConnection = "" + urlInfo.enquireWebApplicationPort();
  		  String httpsFromConnection = "" + urlInfo.enquireSSLForWebEnabled();
          
          String server = null;
          String port = null;
          String https = null;
          String fallbackServer = null;
          String fallbackPort = null;
          String fallbackHttps = null;
          String fallbackErrorCodes = null;  
          String siteminderCookieName = null;
          
          if(null != iniFile){
	          server = replacePattern(iniFile.getServer(), "%EWA_HOST%", serverFromConnection);
	          port = replacePattern(iniFile.getPort(), "%EWA_PORT%", portFromConnection);
	          https = replacePattern(iniFile.getSecureHttp(), "%EWA_SECURE%", httpsFromConnection);
	          
	          fallbackServer = replacePattern(iniFile.getFallbackServer(), "%EWA_HOST%", serverFromConnection);
	          fallbackPort = replacePattern(iniFile.getFallbackPort(), "%EWA_PORT%", portFromConnection);
	          fallbackHttps = replacePattern(iniFile.getFallbackSecureHttp(), "%EWA_SECURE%", httpsFromConnection);
  
	          fallbackErrorCodes= iniFile.getFallbackErrorCodes();
	          siteminderCookieName = iniFile.getSiteminderCookieName();
          }
          
          // Server, Port and Secure-HTTP are always written. The three fallback entries are
          // written together and only when the fallback server is non-empty. The error codes and
          // the cookie name are each written only when non-empty.
          try {
              br.write("[HTTP-Config]\n");
              br.write("Server=" + server + "\n");
    		  logger.debug("Cookie: Server is: " + server);
              br.write("Port=" + port + "\n");
    		  logger.debug("Cookie: Port is: " + port);
              br.write("Secure-HTTP=" + https + "\n");
    		  logger.debug("Cookie: Secure-HTTP is: " + https);
              
              if(fallbackServer != null && fallbackServer.length() > 0) {
	              br.write("FallbackServer=" + fallbackServer + "\n");
	    		  logger.debug("Cookie: FallbackServer is: " + fallbackServer);
	              br.write("FallbackPort=" + fallbackPort + "\n");
	    		  logger.debug("Cookie: FallbackPort is: " + fallbackPort);
	              br.write("FallbackSecure-HTTP=" + fallbackHttps + "\n");
	    		  logger.debug("Cookie: FallbackSecure-HTTP is: " + fallbackHttps);
              }

              if(fallbackErrorCodes != null && fallbackErrorCodes.length() > 0) {
	              br.write("FallbackErrorCodes=" + fallbackErrorCodes + "\n");
	    		  logger.debug("Cookie: FallbackErrorCodes is: " + fallbackErrorCodes);
              }
              
              if(siteminderCookieName != null && siteminderCookieName.length() > 0) {
            	  br.write("SiteminderCookieName=" + siteminderCookieName + "\n");
            	  logger.debug("Cookie: SiteminderCookieName is: " + siteminderCookieName);
              }
            } catch (Exception ex) {
          	  // A write failure returns without the success log; the finally block still closes
          	  // both writers.
          	  return;
            }

          logger.debug("Successfully left cookie.");
          
        } 
        catch (Throwable ex) {
          logger.warn("Problems while writing cookie. Continuing - as this is not critical. Could be a race condition.");
        }
        finally {
          // Always close files.
          try { if(br != null)br.close(); } catch(Exception ex) { logger.error("Problems during cleanup of trigger: " + ex, ex); }
          try { if(f != null)f.close(); } catch(Exception ex) { logger.error("Problems during cleanup of trigger: " + ex, ex); }
        }
	}
    
	/**
	 * Takes an optional application URL and workshop id as arguments. The process exits with
	 * status 0 even after a fatal error is logged.
	 */
	public static void main(String[]arg) {
      String url = "http://localhost:9000/EWA-net?userid=admin";
      String workshopId = "000000";
      
      if(arg.length > 0)
    	  url = arg[0];
      if(arg.length > 1)
    	  workshopId = arg[1];
     
      try {
      
      CookieEngine c = new CookieEngine(new UrlHelper(new URL(url)), workshopId);

      if(c.shouldLeaveCookie(workshopId))
      	c.writeCookie();
      else
      	c.removeCookie();
      	
      } catch(Throwable ex) {
    	  logger.fatal("Error: ", ex);
      }

      System.exit(0);
    }
}
