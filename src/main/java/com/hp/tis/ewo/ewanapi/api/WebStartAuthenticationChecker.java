package com.hp.tis.ewo.ewanapi.api;

import com.hp.tis.ewo.common.communication.CommChannel;
import com.hp.tis.ewo.common.communication.CommChannelException;
import com.hp.tis.ewo.common.communication.CommChannelListener;
import com.hp.tis.ewo.global.ObjectSerializationHelper;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.launcher.Debug;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Class to be spawned through WebStart to perform user authentication
 * in case the user needs to authenticate.<br><br>
 * 
 * It asks the EWANAPI main process for the authentication data over a
 * communication channel, performs the check and sends the result together
 * with the JNLP file name back over the channel.<br><br>
 * 
 * Usage:<br>
 * WebStartAuthenticationChecker &lt;PipeName&gt; [PipeTimeout] [debug] [ApplicationStartUrl]
 */
public class WebStartAuthenticationChecker extends AuthenticationChecker implements IAuthenticationChecker
{
	private static final UniversalLogService logger = 
		UniversalLoggerFactory.getLogger( WebStartAuthenticationChecker.class );
	
	private String ewanapiPipeName = null;
	int timeout = 0;
	boolean debug = false;


	private CommChannel channel = null;
	private boolean enforcedRequiresWebStart = false;
	
	public static void main ( String[] args ) {
		UniversalLoggerFactory.setAppName( "EWANAPI_WebStart_AuthenticationChecker" );
		UniversalLoggerFactory.setLogLevel( Level.ALL );
		
		WebStartAuthenticationChecker ac = new WebStartAuthenticationChecker( args );
		
		ac.check();
		
		try {
			// With a start URL this process also hosts the serving channel. The pause gives its
			// listener time to handle the result before exit.
			if ( args.length >= 4 ) {
				Thread.sleep( 2000 );
			}
		} catch ( Throwable ignored ) {  }
		System.exit( 0 );
	}
	
	public WebStartAuthenticationChecker () {
		// nothing to do
	}
	
	public WebStartAuthenticationChecker ( boolean isEnforcedRequiresWebStart ) {
		enforcedRequiresWebStart = isEnforcedRequiresWebStart;
	}
	
	/**
	 * Initialize this static process with the commandline parameters 
	 * telling its proper communication pipe.
	 * 
	 * @param args
	 */
	public WebStartAuthenticationChecker ( final String[] args ) {
		this();
        if( args != null ) {
            if( args.length >= 1 && args[ 0 ] != null ) {
                ewanapiPipeName = args[ 0 ];
            }
            if( args.length >= 2 && args[ 1 ] != null ) {
                // A non-numeric timeout throws NumberFormatException out of the constructor.
                timeout = Integer.parseInt( args[ 1 ] );
            }
            if( args.length >= 3 && args[ 2 ] != null ) {
                // Only "true", in any case, turns debugging on.
                debug = Boolean.valueOf( args[ 2 ] ).booleanValue();
            }
            // Set whenever args is non-null, so a missing flag resets debugging to false.
            Debug.debug = debug;
            
            if( args.length > 3 ) {
            	// With a start URL given, also act as the serving side of the channel.
            	this.getAuthData().setApplicationStartUrl( args[3] );
        		
        		// Waiting connection / server part
                CommChannel channel = null;
                try {
                	// This local channel shadows the field, so check() opens and closes its own
                	// channel independently. It differs from openCommunicationChannel only in the
                	// second argument.
                	channel = new CommChannel( ewanapiPipeName, true, true, timeout, 1, true, null );
                	channel.addChannelListener( new CommChannelListener () {
						public void messageSent ( String aMessage, CommChannel aCallerChannel ) throws IOException, CommChannelException {
							// REQUEST_INFO is answered with the serialized auth data. Any other
							// message is taken as a serialized AuthenticationCheckResponse and
							// acknowledged with "OK" before it is decoded.
							if ( aMessage != null && aMessage.equals( REQUEST_INFO ) ) {
								logger.debug( "Start URL authenticator step." );
								getAuthData( ).setLocale( "fr" );
								String message = ObjectSerializationHelper.serializeObject( getAuthData( ) ); 
								aCallerChannel.write( message );
							} else {
								logger.debug( "Received authentication result: " + aMessage );
								aCallerChannel.write( "OK" );
								
								AuthenticationCheckResponse response = (AuthenticationCheckResponse)
									ObjectSerializationHelper.deserializeObject( aMessage );
								logger.debug( "Result: " + response.getResult( ) );
								logger.debug( "JNLP File Location: " + response.getJnlpFileName() );
							}
						} } );
                	
                	Thread.sleep( 1000 );
                } catch ( Exception ex ) {
                	logger.debug( ex );
                }
            }
        }
	}
	
	@Override
	public boolean requiresWebStart () {
		// The enforced flag overrides the applet and WebStart checks below.
		if ( enforcedRequiresWebStart ) {
			logger.debug( "Application requested enforced WebStart launching." );
			return true;
		}

		// Only the presence of the property matters, not its value.
		boolean isApplet = System.getProperty( "browser", null ) != null;
		if ( isApplet ) {
			// running in an applet therefore no need for WebStart Authentication handling
			logger.debug( "Detected 'browser' property. Assuming running as applet. No need " +
					"to spawn WebStart Authenticator.");
			return false;
		}
		
		boolean isWebStart = System.getProperty( "javawebstart.version", null ) != null;
		if ( isWebStart ) {
			// already running in webstart therefore no need for WebStart Authentication handling
			logger.debug( "Detected 'javawebstart.version' property. Assuming running " +
					"inside WebStart. No need to spawn WebStart Authenticator.");
			return false;
		}
		
		return true;
	}
	
	protected void check () {
		
		// open pipe and wait for user and authentication data sent to show an authentication page.
		openCommunicationChannel();
		// The channel is closed after receiving and reopened to send the result. If opening fails,
		// channel stays null and reading and writing are skipped, but getStartJNLP still runs.
		waitForInfoOnChannel();
		closeReceivingPipe();

		// present for the user and ask for authentication
		int result = getStartJNLP();
		
		// reopen the channel to send the result
		openCommunicationChannel();
		writeResultToPipe( result );
		closeReceivingPipe();
	}
	
	protected void openCommunicationChannel () {
		try {
			channel = new CommChannel( ewanapiPipeName, false, true, timeout, 1, true, null );
		} catch ( Exception ex ) {
			logger.debug( ex );
		}
	}
	
	protected void waitForInfoOnChannel () {
		if ( channel != null ) {
			try {
				channel.write( REQUEST_INFO );
				String authDataSerialized = channel.readString();
				AuthenticationCheckData authData = (AuthenticationCheckData)ObjectSerializationHelper.deserializeObject( authDataSerialized );
				// On any failure the previous auth data stays in place.
				setAuthData( authData );
			} catch ( Exception ex ) {
				logger.debug( "Cannot talk to EWANAPI main process and ask for credentials" );
				logger.debug( ex );
			}

		}
	}
	
	protected void closeReceivingPipe () {
		try {
			if ( channel != null ) {
				channel.close ();
				// Clearing the field makes later reads and writes no-ops until the channel is
				// reopened.
				channel = null;
			}
		} catch ( Exception ex ) {
			// ignore
		}
	}
	
	protected void writeResultToPipe ( final int aResult ) {
		// Send the authentication result and the JNLP file name back to the main process.
		try {
			// The response is built even without a channel, but it is only sent when one is open.
			AuthenticationCheckResponse response = new AuthenticationCheckResponse( aResult, getStartJNLPFileName() );
			String message = ObjectSerializationHelper.serializeObject( response );
			if ( channel != null ) {
				channel.write( message );
			}
		} catch ( Exception ex ) {
			logger.debug( ex );
		}
	}
}
