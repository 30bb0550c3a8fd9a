/*
 * Contract of the client logging API: integer severity levels, where a higher value means more
 * severe, plus log overloads, per-level shortcuts and entering/exiting tracing hooks.
 */
package com.hp.tis.ewo.services.logging.client;

/**
 * Logging services, see runtime dependent implementation
 *
 */
public interface LogService {

	/**
	 * Levels of criticality.
	 */
	int UNKNOWN = Integer.MAX_VALUE;
	
	/**
	 * Levels step by 10000 from DEBUG (10000) to FATAL (50000), and UNKNOWN lies above all of
	 * them.
	 */
	int DEBUG = 10000;
	int INFORMATION = 20000;
	/**
	 * STATE_OK is an alias of INFORMATION, so the two cannot be told apart once logged.
	 */
	int STATE_OK = 20000;
	int WARNING = 30000;
	/**
	 * MINOR, ERROR, MAJOR and CRITICAL all equal 40000 and are treated as one level.
	 */
	int MINOR = 40000;
	int ERROR = 40000;
	int MAJOR = 40000;
	int CRITICAL = 40000;
	int FATAL = 50000;	

    /** 
     * Log method with message, exception and sender class.
     */
    void log(int severity, Object logMessage, Throwable exception, Class sender);
    void log(int severity, Object logMessage);
    void log(int severity, Object logMessage, Class sender);
    void log(int severity, Object logMessage, Throwable exception);

    void debug(Object message);
    void debug(Object message, Throwable t);
    
    void error(Object message);
    void error(Object message, Throwable throwable);

    void fatal(Object message);
    void fatal(Object message, Throwable throwable);

    void info(Object message);
    void info(Object message, Throwable throwable);

    void warn(Object message);
    void warn(Object message, Throwable throwable);
    
    void entering(String message);
    void exiting(String message);
    
    void entering(String clazz, String message);
    void exiting(String clazz, String message);

    void entering(String clazz, String meth, String message);
    void exiting(String clazz, String meth, String message);

    void entering();
    void exiting();
}
