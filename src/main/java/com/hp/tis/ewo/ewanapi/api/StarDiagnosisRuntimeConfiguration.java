/*
 * Finds the EWA net server address in StarBrowser's bookmark.ini, but only on a supported
 * StarDiagnosis platform. initConfig walks the numbered entries of the bookmarks section to the
 * one named SD EWA-net and reads its URL. From that URL it derives the server name, the HTTPS flag
 * and the port. It then forces online mode, stores the WebStart path from the registry and rejects
 * a missing or placeholder server name. Read and parse failures are turned into
 * ConfigurationIncompleteException or ConfigurationNotFoundException.
 */
package com.hp.tis.ewo.ewanapi.api;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.launcher.IniFile;
import com.hp.tis.ewo.launcher.NoSuchParameterException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class is responsible for getting access to configuration information
 * based on the settings from the StarDiagnosis product family.
 */
public class StarDiagnosisRuntimeConfiguration extends BasicRuntimeConfiguration
{
	private static final UniversalLogService logger = 
		UniversalLoggerFactory.getLogger(StarDiagnosisRuntimeConfiguration.class);
	
	/**
	 * Fixed Windows install path; initConfig reads no other location.
	 */
	protected final static String BOOKMARK_INI = "C:\\Programme\\StarBrowser\\bookmark.ini";
	protected final static String SECTION_BOOKMARKS = "bookmarks";
	protected final static String VALUE_EWANET = "SD EWA-net";

	
	
	/*
	 * Constructors to initialize the runtime engine.
	 */
	public StarDiagnosisRuntimeConfiguration() throws IOException, 
			ConfigurationIncompleteException, ConfigurationNotFoundException, 
			UnsupportedPlatformException
	{
		super( null );
		
		if ( EnvironmentInfo.isStarDiagnosisSupportedPlatform() ) {
			logger.debug( "This system is one of the officially supported " +
					"StarDiagnosis platforms, so trying to fetch information " +
					"about the EWA net Server to be contacted..." );
			initConfig();
		} else {
			logger.debug( "This system is not one of the officially supported " +
					"StarDiagnosis platforms, thus throwing an exception about " +
					"this fact." );
			// Thrown before any file access, so on other platforms bookmark.ini is never opened.
			throw new UnsupportedPlatformException();
		}
	}
	
	
	
	protected void initConfig() throws ConfigurationIncompleteException, 
			ConfigurationNotFoundException, UnsupportedPlatformException
	{
		try {
			IniFile bookmark_ini = new IniFile( BOOKMARK_INI );
			int i = 1;
			
			// Keys 1o, 2o and onward are tried in order until one equals SD EWA-net, ignoring
			// case. The first missing key ends the search with EWANET_MISSING, so a match placed
			// after a gap in the numbering is never found.
			while ( true ) {
				String entry = bookmark_ini.getString( 
						SECTION_BOOKMARKS, i + "o", null );
				if ( entry == null ) {
					logger.debug( "Scanned through the bookmark.ini, but there " +
							"is no EWA net key!" );
					throw new ConfigurationIncompleteException( ConfigurationIncompleteException.EWANET_MISSING );
				} else if ( entry.equalsIgnoreCase( VALUE_EWANET ) ) {
					String url = bookmark_ini.getString( 
							SECTION_BOOKMARKS, i + "_1_1l", "" );
					URL ewaUrl = new URL( url );
					
					String server = ewaUrl.getHost();
					setServername( server );
					
					String protocol = ewaUrl.getProtocol();
					int port = ewaUrl.getPort();
					if ( protocol.equalsIgnoreCase( "http" ) ) {
						setSecureHttp( false );
						if ( port == -1 )
							port = 80;
						setPort( port );
					} else {
						setSecureHttp( true );
						if ( port == -1 )
							port = 443;
						setPort( port );
					}

					break;
				} else {
					i++;
				}
			}
		} catch ( NullPointerException ex ) {
			logger.debug( "Scanned through the bookmark.ini, but there " +
					"is no EWA net key!" );
			throw new ConfigurationIncompleteException( ConfigurationIncompleteException.EWANET_MISSING );
		} catch ( NoSuchParameterException ex ) {
			logger.debug( "Scanned through the bookmark.ini, but there " +
					"is no EWA net key!" );
			throw new ConfigurationIncompleteException( ConfigurationIncompleteException.EWANET_MISSING );
		} catch ( MalformedURLException ex ) {
			logger.debug( "The configured EWA net URL is not a valid URL." );
			throw new ConfigurationIncompleteException( ConfigurationIncompleteException.CONFIG_INVALID );
		} catch ( FileNotFoundException ex ) {
			// FileNotFoundException and StreamCorruptedException are subclasses of IOException, so
			// their handlers must come before the general one; all three end as
			// ConfigurationNotFoundException.
			logger.debug( "The bookmark.ini file could not be found. Is " +
					"your StarDiagnosis system corrupt? This file *must* " +
					"typically be there at " + BOOKMARK_INI );
			throw new ConfigurationNotFoundException();
		} catch ( StreamCorruptedException ex ) {
			logger.debug( "The bookmark.ini file could not be read completely." );
			throw new ConfigurationNotFoundException();
		} catch ( IOException ex ) {
			logger.debug( "The bookmark.ini file could not be read completely." );
			throw new ConfigurationNotFoundException();
		}
		
		// Always force online mode.
		logger.debug( "Forcing online mode." );
		// Reached only after a bookmark matched, so online mode and the WebStart path are already
		// set when the server name check below rejects the configuration.
		setOnline( true );
		
		String webStart = EnvironmentInfo.getWebStartPathFromRegistry();
		logger.debug( "Setting WebStart Executable from Registry to: " + 
				webStart );
		setWebStartPath( webStart );
		
		
		// Test for error condition
		if ( getServername() == null || 
				getServername().equalsIgnoreCase( "servername" ) ) {
			// A null host, or the literal placeholder servername compared ignoring case, counts as
			// an unfinished configuration.
			logger.debug( "Servername is null or still 'servername'. " +
					"Treating this as incomplete." );
			throw new ConfigurationIncompleteException ( ConfigurationIncompleteException.INCOMPLETE );
		}
	}
	
}
