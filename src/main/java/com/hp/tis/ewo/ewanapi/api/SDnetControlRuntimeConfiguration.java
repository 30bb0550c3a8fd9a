/*
 * Loads the StarModeWrapper class by name and wraps it in an SDnetControlAccessor, which then
 * supplies the server name, port, HTTPS flag and preferred application on each call. Any failure
 * while loading the class or building the accessor reaches the caller as an InstantiationException
 * from the constructor. The main method builds one instance and logs each value it reports.
 */
package com.hp.tis.ewo.ewanapi.api;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.launcher.Debug;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is responsible for getting access to configuration information
 * provided by SDnetControl through the StarModeWrapper API.
 */
public class SDnetControlRuntimeConfiguration extends BasicRuntimeConfiguration
{
	private static final UniversalLogService logger = 
		UniversalLoggerFactory.getLogger( SDnetControlRuntimeConfiguration.class );
	
	/**
	 * Resolved with Class.forName, so the wrapper only has to be on the classpath at run time, not
	 * at compile time.
	 */
	protected final static String SDNETCONTROL_CLASSNAME = "com.gigatronik.starmode.api.StarModeWrapper";
	
	protected SDnetControlAccessor accessor 			= null;
	
	
	public SDnetControlRuntimeConfiguration() throws IOException, FileNotFoundException, InstantiationException {
		super( null );
		
		try {
			Class wrapper = Class.forName( SDNETCONTROL_CLASSNAME );
			if ( wrapper != null ) {
				logger.debug( "Successfully loaded StarModeWrapper API for " +
						"access to SDnetControl." );
				// Class.forName either returns a class or throws, so once the constructor returns,
				// the accessor is set and the getters below call it without a null check.
				accessor = new SDnetControlAccessor( wrapper );
			}
		} catch ( Throwable ex ) {
			logger.debug( "Exception occured trying to load class: " + SDNETCONTROL_CLASSNAME );
			logger.debug( ex );
			// The cause is only logged, not attached, so callers see nothing but the class name in
			// the message.
			throw new InstantiationException ( "Exception occured trying to load class: " + SDNETCONTROL_CLASSNAME );
		}
	}
	



	@Override
	public String getServername() {
		return accessor.getServername();
	}


	@Override
	public int getPort() {
		return accessor.getPort();
	}


	@Override
	public boolean isSecureHttp() {
		return accessor.isSecureHttp();
	}
	

	public int getPreferredApplication ( int anAppId ) {
		return accessor.getPreferredApplication( anAppId );
	}
	
	
	
	/**
	 * Test the SDnetControl configuration access.
	 */
	public static void main( String[] args )
	{
		try {
			Debug.debug = true;
			SDnetControlRuntimeConfiguration conf = new SDnetControlRuntimeConfiguration();
			logger.debug( "Servername: " + conf.getServername() );
			logger.debug( "Port: " + conf.getPort() );
			logger.debug( "IsSecure: " + conf.isSecureHttp() );
			logger.debug( "Preferred AppId: " + conf.getPreferredApplication( ICallInterface.APP_ID_WIS_NET ) );
		} catch (Exception ex) {
			logger.debug( ex );
		}
	}
	
	

}
