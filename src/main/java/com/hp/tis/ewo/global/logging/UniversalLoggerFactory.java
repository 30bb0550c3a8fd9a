package com.hp.tis.ewo.global.logging;

import java.lang.reflect.Method;
import java.util.logging.Level;

/**
 * To be retrieved via this factory. The returned class will automatically figure out 
 * what to do.
 */
public class UniversalLoggerFactory {

	
	// static/ class initializer. Looks up the server log service with reflection
	private static boolean serverContext = false;
	/**
	 * Set only when the server services were found by reflection. getLogger uses it to fetch
	 * server loggers.
	 */
	private static Object coreServicesInstance;
	private static Method loggerMethod;

	public static final String PROPTAG_HP_ROOTDIR = "hp.ewo.rootdir";

	static {
		// "core" or "system" properties are in the hp.ewo.* namespace
		
		try {
			// Server logging is chosen only when this property is set and the services factory
			// class can be loaded and instantiated. Any failure, including a missing class, keeps
			// client logging.
			String rootDir = System.getProperty(PROPTAG_HP_ROOTDIR); 
			if (rootDir!= null) {
				Class<?> csf = Class.forName("com.hp.tis.ewo.services.CoreServicesFactory");	// get the class									
				Method instanceM = csf.getMethod("getInstance"); 													// get the instance from it
				coreServicesInstance = instanceM.invoke(null);																// this is the core services
				loggerMethod = csf.getMethod("getLogService", Class.class);
				serverContext = true;
			} else {
				// leave a hint that we don't have the hp.ewo.rootdir
				serverContext = false;
			}			 
		} catch (Throwable e) {
			serverContext = false;
		}
	}
	
	/**
	 * Only applicable on the contexts of the client "EPC-net" or "WIS-net".
	 * Is a void operation on the server.
	 */
	public static void setAppName(String anAppName) {
		if (serverContext==false) {
			SimpleLoggerImpl.setAppName(anAppName);
		}
	}
	
	/**
	 * Only applicable on the contexts of the client "EPC-net" or "WIS-net".
	 * Is a void operation on the server.
	 */
	public static void setLogLevel(Level aLevel) {
		if (serverContext==false) {
			SimpleLoggerImpl.setLevel(aLevel);
		}
	}
	
	/**
	 * Only applicable on the contexts of the client "EPC-net" or "WIS-net".
	 * Is a void operation on the server.
	 */
	public static void setLogfileName(String aLogfileName) {
		if (serverContext==false) {
			SimpleLoggerImpl.setLogfileName(aLogfileName);
		}
	}	
	
	/**
	 * Retrieve an universal logger
	 * @param clazz the class you want to get the static logger for
	 * @return the logger. <b>always</b>
	 */
	public static UniversalLogService getLogger(Class clazz) {
		// On the client each call returns a new SimpleLoggerImpl, and all of them share the root
		// logger settings.
		if (serverContext) {
			try {
				// On any reflection failure the factory switches to client logging for all later
				// calls as well.
				return (UniversalLogService)loggerMethod.invoke(coreServicesInstance, new Object[] { clazz });
			} catch (Throwable t) {
				// trouble: if we have a problem with reflections -> switch back to the client impl 
				serverContext = false;
			}
		}
		// client based one
		return new SimpleLoggerImpl(clazz);
	}
	
	/**
	 * Just for testing: logs messages every 10 seconds so that changes of the
	 * logging configuration can be watched.
	 */
	public static void main(String[] args) {
		UniversalLogService logger = getLogger(UniversalLoggerFactory.class);
		logger.info("Starting log service. Please see me changing by copying a ewa_client.properties file.");
		// Loops until the process is stopped. Interrupts and other errors are swallowed.
		while (true) {
			try {
				logger.info("INFO: Put a valid ewa_client.properties file into C:\\ and wait max. 10 seconds. Watch this output.");
				logger.debug("DEBUG:This is only a debug message. Should not be seen by default.");
				logger.warn("WARNING");
				Thread.sleep(10 * 1000);
			}
			catch (Throwable ex) {
			}
		}
	}
}
