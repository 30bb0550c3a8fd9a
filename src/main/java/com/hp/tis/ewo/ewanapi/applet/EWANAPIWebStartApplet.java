package com.hp.tis.ewo.ewanapi.applet;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.UIManager;

/**
 * Implementation of a Web Start Java application which uses the same applet logic as the original
 * Applet-Container solution would use.<br/>
 * This implementation uses the delegate {@link EWANAPIAppletDelegate} to reuse all logic from the 
 * common EWANAPIApplet implementation.
 * @see EWANAPIAppletDelegate
 */
public class EWANAPIWebStartApplet implements IAppletProxy {
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(EWANAPIWebStartApplet.class);
	
	protected Map<String, String> params = null;
	protected EWANAPIAppletDelegate appletHandler = null;
	
	/**
	 * Starting point of the application - this is called by the JVM default startup mechanism.
	 * @param args - JVM command line arguments to Java application
	 */
	public static void main(String[] args) {
		UniversalLoggerFactory.setAppName("EWANAPI_WebStart_Applet");
		// This level applies only until start() reads the Debug parameter, which then sets it to
		// FINEST or OFF.
		UniversalLoggerFactory.setLogLevel(Level.ALL);
		
		new EWANAPIWebStartApplet(args).start();
		
		// Exits the JVM as soon as start() returns, so the run ends once the call and any error
		// reporting have finished.
		System.exit(0);
	}
	
	/**
	 * Static initializer is only used to set up the default look and feel
	 * regarding the current operation system and default Java look and feel. 
	 */
	static {
		logger.debug("Calling the UI Manager from 'static initializer'");
			
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e) {}
	}
	
	/**
	 * Constructs the applet instance.<br/>
	 * Especially converting the command line arguments into a parameter map.
	 * This map is doing the same job as the applet parameters inside a HTML site.
	 * @param args - Parameters from Java command line.
	 */
	public EWANAPIWebStartApplet(String[] args) {
		params = new HashMap<String, String>();
		// transform what ever we receive as arguments into a map object
		// which we will reuse later via the delegate
		String key = null;
		String value = null;
		String[] split = null;
		// Arguments without '=' are ignored. Only the first '=' splits, so "Xml=a=b" gives key
		// "xml" and value "a=b". A repeated key keeps the last value.
		for(int i = 0; i < args.length; i++) {
			// split arguments like 'name=value'
			split = args[i].split("=", 2);
			if(split.length == 2) {
				// Keys are stored in lower case so lookups ignore case, matching applet parameter
				// behaviour.
				key = split[0].toLowerCase();
				value = split[1];
				params.put(key, value);
			}
		}
		
		// get us the delegate to be used at the start-up of the application
		appletHandler = new EWANAPIAppletDelegate(this);
	}

	/**
	 * Runs the delegate 'start' handling.
	 */
	public void start() {
		appletHandler.start();
	}
	
	/**
	 * Implementation of 'parameter' access via the parameter map.<br/>
	 * Used by the delegate to implement all parameters handling.
	 * @param aName - Name of parameter
	 * @return Parameter value or null if not set
	 */
	public String getParameter(String aName) {
		// A null or empty name always gives null and never reaches the map.
		if(aName == null || aName.length() == 0) {
			return null;
		}
		
		aName = aName.toLowerCase();
		if(!params.containsKey(aName)) {
			return null;
		}
		
		return params.get(aName);
	}
}
