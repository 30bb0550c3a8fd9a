package com.hp.tis.ewo.global.logging;

import com.hp.tis.ewo.global.runtime.SystemPropertiesFileWatcher;
import com.hp.tis.ewo.global.runtime.SystemPropertyChangeListener;

import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * This class is meant to provide a simple logging framework, even if the 
 * supporting services are not up or running. It is based on java.util.logging
 * and writes to a log file whose name can be configured.
 * The methods are designed to be near analogues of the log4j interface.
 *
 */
public class SimpleLoggerImpl implements UniversalLogService,
		SystemPropertyChangeListener {

	/**
	 * Null until set from a property or by the first constructor. It is compared
	 * case-insensitively before switching files.
	 */
	private static String logfileName = null;

	private static String appName = null;

	/**
	 * Guards the one-time listener registration. It is read and written only under the class lock
	 * in the constructor.
	 */
	private static boolean changeListenerRegistered = false;

	private final Logger logger;

	/**
	 * Testing of logger service.
	 */
	public static void main(String[] args) {

		UniversalLogService logger = new SimpleLoggerImpl(SimpleLoggerImpl.class);
		logger.info("This is a test message");
	}

	// Index of the stack frame whose class, line and method are logged as source
	private int callStackIndirectionLevel = 2;

	static {
		// Use log file name per application
		try {
			// Probing for known classes picks the application name used in the log file name. A
			// missing class is ignored, and if both are found the later probe wins.
			Class.forName("com.proquest.epc.view.impl.MBEPCApplication");
			// EPC net: show log in EPC net dir
			setAppName("EPC-net");
			System.out.println("Found application EPC net");
		}
		catch (Throwable ex) {}

		try {
			Class.forName("dcx.wis_online.client.app.WorkshopAppImpl");
			// WIS net: show log in WIS net dir
			setAppName("WIS-net");
			System.out.println("Found application WIS net");
		}
		catch (Throwable ex) {}

		// initialize anything with the default formatter
		setLevel(Level.INFO);
	}
	
	/**
	 * Only use this constructor !! It will always return an class to come
	 * up with an logger. It will only be changed after the client has set 
	 * its values initiall (which will affect everyone, then).
	 * 
	 * @param clazz
	 *            The class this logger will get messages from. Use "this.getClass()" to provide this.
	 */
	protected SimpleLoggerImpl(Class clazz) {
		this.logger = Logger.getLogger(clazz.getName());
		// Only the first instance registers the property listener and applies the properties.
		// Later instances just wrap their own named logger. All instances share the root logger's
		// level and file handler.
		synchronized(SimpleLoggerImpl.class) {
			if (changeListenerRegistered==false) {
				// register for changes of the system properties
				SystemPropertiesFileWatcher.getInstance().addListener(this);
				// trigger it the first time, later will happen automatically
				initializeFromProperties();
				changeListenerRegistered=true;
			}
			
			// A file name taken from the properties keeps precedence. Otherwise the default is for
			// example "%h/ewa_client_%u.log", which FileHandler expands to the user home and a
			// unique number.
			if (getLogfileName()==null) {
				if (getAppName()==null) {
					setAppName("ewa_client");
				}
				setLogfileName("%h/" + appName + "_%u.log");
			}
		}
	}

	/**
	 * The name is used as the pattern of a FileHandler.
	 * So you can pass %h ==> userhome or other patterns
	 * supported by FileHandler.
	 * 
	 * @param aLogfileName The full name (mask) of the logfile.
	 */
	public static void setLogfileName(String aLogfileName) {
		if (aLogfileName==null) {
			return;
		}
		// The case-insensitive match avoids reopening the file on every property refresh that
		// carries the same name.
		if (aLogfileName.equalsIgnoreCase(getLogfileName())) {
			// already set
			return;
		}
		// The name is stored before the handler is created, so if creation fails the same name is
		// later skipped as already set.
		logfileName = aLogfileName;
		
		try {
			/* Remove a previous file handler, forces using the new logfilename */
			final java.util.logging.Handler[] handlers = java.util.logging.Logger.getLogger("").getHandlers();
			// Every FileHandler on the root logger is removed, not only one added here.
			if (handlers != null) {
				for (int i = 0; i < handlers.length; i++) {
					if (handlers[i] instanceof java.util.logging.FileHandler) {
							java.util.logging.Logger.getLogger("").removeHandler(handlers[i]);
					}
				}
			}
			Handler fh = new FileHandler(logfileName);
			fh.setFormatter(new SimpleFormatter());
			// Takes the root level current at this moment. Later setLevel calls update it too.
			fh.setLevel(Logger.getLogger("").getLevel());
			Logger.getLogger("").addHandler(fh);
			Logger.getLogger("").getHandlers();
		} catch (Exception ex){
			
		}
	}

	/**
	 * Sets the level of the root logger
	 * 
	 * @param aLevel
	 *            the level to set. This is done at the root logger and its
	 *            handlers. If the logger you get is in another package,
	 *            disabling it without his handlers will not matter much.
	 */
	public static void setLevel(Level aLevel) {
		if (aLevel==null) {
			return;
		}
		
		// Only handlers already attached to the root logger get the new level.
		Handler[] handlers = Logger.getLogger("").getHandlers();
		Logger.getLogger("").setLevel(aLevel);
		if (handlers != null) {
			for (int i = 0; i < handlers.length; i++) {
				handlers[i].setLevel(aLevel);
			}
		}
	}

	public static String getLogfileName() {
		return logfileName;
	}

	public static void setAppName(String anAppName) {
		if (anAppName==null) {
			return;
		}
		appName = anAppName;
	}

	public static String getAppName() {
		return appName;
	}

	public void propertiesChanged() {
		initializeFromProperties();
	
	}
	
		/**
		 * This is the startup lookup of the logging level. Will re-setup with the default
		 * in case any trouble happens.
		 */
		protected void initializeFromProperties() {
	
			// Accepted values, in any case: INFO, DEBUG or FINE, WARNING, SEVERE, OFF, ALL.
			// Anything else, or no property, gives INFO. A missing filename property keeps the
			// current file.
			String levelString = System.getProperty("ewa.client.logging.level");
			Level level = Level.INFO;
			if (levelString==null || levelString.length()<0) {
				// use default
			} else if (levelString.equalsIgnoreCase("INFO")) {
				level = Level.INFO;
			} else if (levelString.equalsIgnoreCase("DEBUG") || levelString.equalsIgnoreCase("FINE")) {
				level = Level.FINE;
			} else if (levelString.equalsIgnoreCase("WARNING")) {
				level=Level.WARNING;
			} else if (levelString.equalsIgnoreCase("SEVERE")) {
				level=Level.SEVERE;
			} else if (levelString.equalsIgnoreCase("OFF")) {
				level=Level.OFF;
			} else if (levelString.equalsIgnoreCase("ALL")) {
				level=Level.ALL;
			}
			SimpleLoggerImpl.setLevel(level);
		
			String filename = System.getProperty("ewa.client.logging.filename");
			SimpleLoggerImpl.setLogfileName(filename);
			
		}
	
	/**
	 * If the assertion is true, this method is logging the message with the
	 * highest level (SEVERE). If the assertion is false, no action is performed.
	 * 
	 * @param assertion
	 *            predicate
	 * @param msg
	 *            logging message in case the assertion is true
	 */
	public void assertLog(boolean assertion, String msg) {
		if (assertion) {
			logWithMethodAndSource(Level.SEVERE, msg, null);
		}
	}

	/**
	 * The start time is returned even when debug is off, so callers can always pass it to endSQL.
	 */
	public long beginSQL(String sqlString) {
		if (isDebugEnabled()) {
			debug("Query start: " + sqlString);
		}
		return System.currentTimeMillis();
	}

	public long beginSQL(String sqlString, Object[] params) {
		if (isDebugEnabled()) {
			debug("Query start: " + sqlString);
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					Object o = params[i];
					if (o != null) {
						debug("Parameter " + i + ": '" + o.toString() + "'");
					} else {
						debug("Parameter " + i + ": null");
					}
				}
			}
		}
		return System.currentTimeMillis();
	}

	public void endSQL(String sqlString, long millis) {
		endSQL(sqlString, millis, -1);
	}

	public void endSQL(String sql, long start, int numRows) {
		if (isDebugEnabled()) {
			long duration = System.currentTimeMillis() - start;
			debug("Query finished: " + sql);
			// Negative row counts, such as the -1 from the two-argument form, are not reported.
			if (numRows >= 0) {
				debug("Affected rows: " + numRows);
			}
			debug("Execution time was " + duration + " ms.");
		}
	}

	public void debug(Object message) {
		if (message == null) {
			return;
		}
		logWithMethodAndSource(Level.FINE, message.toString(), null);
	}

	public void debug(Object message, Throwable t) {
		if (message == null) {
			return;
		}
		logWithMethodAndSource(Level.FINE, message.toString(), t);
	}

	/**
	 * 
	 * Log the entering of a code block or of a method to Debug level. This is a
	 * convenience method to simplify logging of converted code from the ejbs.
	 * 
	 * @param message
	 *            the region able to log (filename, method name, etc)
	 */
	public void entering(String message) {
		debug("Entering ... " + message);
	}

	public void entering() {
		debug("Entering ...");
	}

	/**
	 * Unlike the other methods, this logs without the caller's class, method and line.
	 */
	public void error(Object message) {
		if (message != null)
			logger.log(Level.SEVERE, message.toString());
	}

	public void error(Object message, Throwable t) {
		if (message == null)
			return;
		logWithMethodAndSource(Level.SEVERE, message.toString(), t);
	}

	/**
	 * Log the exiting of a code block or of a method to Debug level. This is a
	 * convenience method to simplify logging of converted code from the ejbs.
	 * 
	 * @param message
	 *            the region able to log (filename, method name, etc)
	 */
	public void exiting(String message) {
		debug("Exiting ... " + message);
	}

	public void exiting() {
		debug("Exiting ...");
	}

	public void fatal(Object message) {
		if (message == null)
			return;
		logWithMethodAndSource(Level.SEVERE, message.toString(), null);
	}

	public void fatal(Object message, Throwable t) {
		if (message == null)
			return;
		logWithMethodAndSource(Level.SEVERE, message.toString(), t);
	}

	public void info(Object message) {
		if (message == null)
			return;
		logWithMethodAndSource(Level.INFO, message.toString(), null);
	}

	public void info(Object message, Throwable t) {
		if (message == null)
			return;
		logWithMethodAndSource(Level.INFO, message.toString(), t);
	}

	/**
	 * Returns true when the logger is in debug mode.
	 */
	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	/**
	 * Returns true when the logger is in info mode.
	 */
	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public void log(int severity, String logMessage) {
		// metadata cannot be filled with a string-only.Need to take metadata,
		// then.
		logWithMethodAndSource(toLevel(severity), logMessage, null);
	}

	public void log(int severity, Object logMessage, Throwable exception,
			Class senderId) {
		// senderId must not be null. Its name is used as the source class, and no method name is
		// given.
		if (logMessage == null)
			return;
		// The log level is required by this method
		logger.logp(toLevel(severity), senderId.getName(), null, logMessage.toString(),
				exception);
	}

	/**
	 * Logs a message with the given severity, using the name of the sender
	 * class as source.
	 * 
	 * @param message
	 *            the message to log
	 */
	public void log(int severity, Object logMessage, Class sender) {
		if (logMessage == null)
			return;
		logger.logp(toLevel(severity), sender.getName(), null, logMessage.toString());
	}

	public void log(int severity, Object logMessage, Throwable exception) {
		if (logMessage == null)
			return;
		logWithMethodAndSource(toLevel(severity), logMessage.toString(),
				exception);
	}

	public void warn(Object message) {
		if (message == null)
			return;
		logWithMethodAndSource(Level.WARNING, message.toString(), null);
	}

	public void warn(Object message, Throwable t) {
		if (message == null)
			return;
		logWithMethodAndSource(Level.WARNING, message.toString(), t);
	}

	private Level toLevel(int priority) {
		// Severity bands: up to 10000 is FINE, up to 20000 INFO, up to 30000 WARNING, up to 40000
		// SEVERE. Anything higher, including FATAL and UNKNOWN, is ALL. Example: 25000 gives
		// WARNING.
		if (priority <= DEBUG)
			return Level.FINE;
		if (priority <= INFORMATION)
			return Level.INFO;
		if (priority <= WARNING)
			return Level.WARNING;
		if (priority <= ERROR)
			return Level.SEVERE;
		return Level.ALL;
	}

	private void logWithMethodAndSource(Level aLevel, Object message, Throwable t) {
		// Checked first so that the stack capture below is only paid for messages that will be
		// logged.
		if (logger.isLoggable(aLevel) == false) {
			return;
		}

		// The stack trace of a fresh exception reveals the calling class and method
		try {
			throw new Exception();
		} catch (Exception e) {
			StackTraceElement[] stackTrace = e.getStackTrace();
			if (stackTrace != null
					&& stackTrace.length >= callStackIndirectionLevel) {
				// Frame 0 is this method, frame 1 the public logging method, frame 2 its caller.
				// Methods that go through debug(), such as entering() or beginSQL(), therefore
				// report themselves as the source. If the trace is shorter than the level, nothing
				// is logged.
				StackTraceElement s = stackTrace[callStackIndirectionLevel];
				if (s != null) {
					logger.logp(aLevel, "(" + s.getClassName() + ".java:"
									+ s.getLineNumber() + ")",
							s.getMethodName() + "()", message.toString(), t);
				} else {
					logger.log(aLevel, message.toString(), t);
				}
			}
		}
	}

	public int getCallStackIndirectionLevel() {
		return callStackIndirectionLevel;
	}

	/**
	 * Raise this by one for each extra wrapper method that calls pass through.
	 */
	public void setCallStackIndirectionLevel(int callStackIndirectionLevel) {
		this.callStackIndirectionLevel = callStackIndirectionLevel;
	}

}
