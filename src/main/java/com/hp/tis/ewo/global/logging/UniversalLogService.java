package com.hp.tis.ewo.global.logging;

/**
 * A logger interface enabling easy refactoring of various logging packages.
 * Intentionally replicates the methods of the Apache Log4j log service.<br>
 * 
 * <br>
 * 
 * <H2>Special attention should be paid to meta data logging.</H2><br>
 * <br>
 * 
 * Since the log statement gets minimal information added by the log4j system,
 * there should be always relevant meta data added to the log message. At the
 * moment, this will be limited to the class or the resource name (if the source
 * is not a .java file, than we might live with this limitation).<br>
 * Such sources have to be specially handled:<br>
 * <ul>
 * <li>Provide the region of the code the logmessage was produced .e.g
 * 
 * <code>/amstl/stllib/ALb/htmlLib.mc</code></li>
 * </ul>
 * 
 * <br>
 * <br>
 * 
 * <H2>Logging level</H2> The logging statements are plotted against leading to
 * a unique level consideration to enable or NOT the logging of
 * unconsequentiated/unimportant stuff.
 * 
 */
public interface UniversalLogService {

	/**
	 * This is the largest int, so it falls above every named band and range checks on these bounds
	 * treat it like FATAL.
	 */
	int UNKNOWN = Integer.MAX_VALUE;
	/**
	 * Each constant is the inclusive upper bound of its band: 10000 is still DEBUG and 10001 is
	 * INFORMATION. Values below zero also fall into DEBUG.
	 */
	int DEBUG = 10 * 1000; // DEBUG is an integer enum: 0-10k
	int INFORMATION = 20 * 1000; // 10-20k
	int WARNING = 30 * 1000; // 20-30k
	int ERROR = 40 * 1000; // 30-40k
	/**
	 * Severities above ERROR, FATAL included, share a single band in SimpleLoggerImpl.toLevel.
	 */
	int FATAL = 50 * 1000; // 40-50k

	/**
	 * 
	 * Log a message with a known severity and document the occurence of the
	 * event.
	 * 
	 * @param severity
	 *            one of the predefined DEBUG, INFORMATION, WARNING, ERROR,
	 *            FATAL or UNKNOWN log levels
	 * @param logMessage
	 *            the message to log
	 */
	void log(int severity, String logMessage);

	/**
	 * 
	 * Log a message given a severity, a throwable exeption and the class of an
	 * entity. If the severity is unknown the result is undefined.
	 * 
	 * @param severity
	 *            one of the predefined DEBUG, INFORMATION, WARNING, ERROR,
	 *            FATAL or UNKNOWN log levels
	 * @param logMessage
	 *            the message to log
	 * @param exception
	 *            a throwble exception to log along with the message, this can
	 *            be null
	 * @param senderId
	 *            the class of the entity who produced the log
	 */
	void log(int severity, Object logMessage, Throwable exception,
			Class senderId);

	/**
	 * 
	 * Log a message with a known severity and document the occurence of the
	 * event.
	 * 
	 * @param severity
	 *            one of the predefined DEBUG, INFORMATION, WARNING, ERROR,
	 *            FATAL or UNKNOWN log levels
	 * @param logMessage
	 *            the message to log
	 */
	void log(int severity, Object logMessage, Class sender);

	/**
	 * The severity is one of the constants above or any value within their bands, and the
	 * exception may be null.
	 */
	void log(int severity, Object logMessage, Throwable exception);

	/**
	 * 
	 * Assert a condition against a message and log it as FATAL.
	 * 
	 * @param assertion
	 *            the condition to test
	 * @param msg
	 *            the message to log
	 */
	void assertLog(boolean assertion, String msg);

	/**
	 * Log a message with FATAL severity.
	 * 
	 * @param Object
	 *            - message object to log; the ojb.toString() method will be
	 *            invoked to render it.
	 */
	void fatal(Object message);

	/**
	 * Log a message with FATAL severity with what thowable exception caused the
	 * error.
	 * 
	 * @param Object
	 *            - message object to log; the obj.toString() method will be
	 *            invoked to render it.
	 */
	void fatal(Object message, Throwable t);

	/**
	 * Log a message with ERROR severity.
	 * 
	 * @param Object
	 *            - message object to log; the obj.toString() method will be
	 *            invoked to render it.
	 */
	void error(Object message);

	/**
	 * Log a message with ERROR severity with what thowable exception caused the
	 * error.
	 * 
	 * @param Object
	 *            - message object to log; the obj.toString() method will be
	 *            invoked to render it.
	 */
	void error(Object message, Throwable t);

	/**
	 * Log a message with INFORMATION severity.
	 * 
	 * @param Object
	 *            - message object to log; the obj.toString() method will be
	 *            invoked to render it.
	 */
	void info(Object message);

	/**
	 * Log a message with INFORMATION severity with what a thowable exception
	 * caused the error.
	 * 
	 * @param Object
	 *            - message object to log; the obj.toString() method will be
	 *            invoked to render it.
	 */
	void info(Object message, Throwable t);

	/**
	 * Start the precise logging of a SQL. We are logging at the debug logging
	 * level. The method is using information only for the "trace" information
	 * presentation. This will be active only for the development and is
	 * considered to be inactive in runtime.
	 * 
	 * The same sql or signature should be used with the endSQL call which will
	 * report on success or failure.
	 * 
	 * @param sqlString
	 *            the SQL string. It can be exactly the form of which was
	 *            originating from the caller, but if it contains parameters, we
	 *            recommend to use the signature '? represents a parameter'
	 * @return timeStamp the timeStamp, when the debugging of the signature was
	 *         started
	 */
	long beginSQL(String sqlString);

	/**
	 * Start the precise logging of a SQL. We are logging at the debug logging
	 * level. The method is using information only for the "trace" information
	 * presentation. This will be active only for the development and is
	 * considered to be inactive in runtime.
	 * 
	 * The same sql or signature should be used with the endSQL call which will
	 * report on success or failure.
	 * 
	 * @param sqlString
	 *            the SQL string. It can be exactly the form of which was
	 *            originating from the caller, but if it contains parameters, we
	 *            recommend to use the signature '? represents a parameter'
	 * @param params
	 *            the actual parameter that was bound to the SQL string. A place
	 *            holder '?' is expected in the actual sqlString passed at the
	 *            prepare statement
	 * @return timeStamp the timeStamp, when the debugging of the signature was
	 *         started
	 */
	long beginSQL(String sqlString, Object[] params);

	/**
	 * End the precise logging of a SQL. We are logging at the debug logging
	 * level. The method is using information only for the "trace" information
	 * presentation. This will be active only for the development and is
	 * considered to be inactive in runtime.
	 * 
	 * @param sqlString
	 *            the SQL string. It can be exactly the form of which was
	 *            originating from the caller, but if it contains parameters, we
	 *            recommend to use the signature '? represents a parameter'
	 * @param unixStartTime
	 *            the startTime which was captured from the <code>beginSQL</code>
	 *            call
	 */
	void endSQL(String sqlString, long unixStartTime);

	// --------------------------------------------------------------------------------------------------------------
	/**
	 * End the precise logging of a SQL. We are logging at the debug logging
	 * level. The method is using information only for the "trace" information
	 * presentation. This will be active only for the development and is
	 * considered to be inactive in runtime. As opposed to the
	 * <code>endSQL</code> signature, you can provide here the number of
	 * affected rows which the callee may provide.
	 * 
	 * The same sql or signature should be used as with the beginSQL call.
	 * 
	 * @param sql
	 *            the SQL string. It can be exactly the form of which was
	 *            originating from the caller, but if it contains parameters, we
	 *            recommend to use the signature '? represents a parameter'
	 * @param start
	 *            the startTime which was captured from the <code>beginSQL</code>
	 *            call
	 * @param numRows
	 *            number of affected rows due to this SQL statement. -1 will be
	 *            interpreted as 'could not be determined due to driver
	 *            restrictions'.
	 */
	void endSQL(String sql, long start, int numRows);

	/**
	 * Checks whether this logger has debug enabled, in case you need to know.
	 */
	boolean isDebugEnabled();

	/**
	 * Checks whether this logger has info enabled, in case you need to know.
	 */
	boolean isInfoEnabled();

	/**
	 * Log a message with 'debug' level.
	 * 
	 * @param Object
	 *            - message object to log; the obj.toString() method will be
	 *            invoked to render it.
	 */
	void debug(Object message);

	/**
	 * Log a message with 'debug' level, including the entire exception stack.
	 * 
	 * @param message
	 *            object to log; the Object.toString() method will be invoked to
	 *            render it.
	 * @param t
	 *            exception to log including traceback.
	 */
	void debug(Object message, Throwable t);

	/**
	 * Log a message with WARNING severity.
	 * 
	 * @param Object
	 *            - message object to log; the obj.toString() method will be
	 *            invoked to render it.
	 */
	void warn(Object message);

	/**
	 * Log a message with WARNING severity.
	 * 
	 * @param Object
	 *            - message object to log; the obj.toString() method will be
	 *            invoked to render it.
	 * @param Throwable
	 *            - exception to log including traceback.
	 */
	void warn(Object message, Throwable t);

	/**
	 * Log the entering of a code block or of a method to Debug level. This is a
	 * convenience method to simplify logging of converted code from the ejbs.
	 * 
	 * @param message
	 *            the region able to log (filename, method name, etc)
	 */
	void entering(String message);

	/**
	 * Log the exiting of a code block or of a method to Debug level. This is a
	 * convenience method to simplify logging of converted code from the ejbs.
	 * 
	 * @param message
	 *            the region able to log (filename, method name, etc)
	 */
	void exiting(String message);

	/**
	 * Log the entering of a code block or of a method to Debug level. This is a
	 * convenience method to simplify logging of converted code from the ejbs.
	 */
	void entering();

	/**
	 * Log the exiting of a code block or of a method to Debug level. This is a
	 * convenience method to simplify logging of converted code from the ejbs.
	 */
	void exiting();
	
}
