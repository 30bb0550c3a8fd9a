/*
 * Client-side logger that turns each log call into a TransferObject stamped with the local IP
 * address, application name and user name, and hands it to a LogSendThread for delivery to a
 * server. Without a connection, it writes to a local UniversalLogService instead. One shared
 * instance is created by getLogService, and its constructor first scans the network interfaces
 * into the static localIPAddress. All public log, level and entering/exiting overloads funnel into
 * the synchronized private four-argument log method, which chooses between the remote path and the
 * local path.
 */
package com.hp.tis.ewo.services.logging.client;

import com.hp.tis.ewo.global.logging.SimpleLoggerImpl;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.global.transferobjects.logging.TransferObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * This class is used to communicate with the server side logging
 */
public class LogClientServiceImpl implements LogService{

	/**
	 * Shared instance; stays null until a constructor call inside getLogService succeeds.
	 */
	private static LogClientServiceImpl instance = null;
    private LogSendThread logSendThread = null;
    private String applicationName = "NULL";
    private String userName = "NULL";
    /**
     * Static, so every instance and every call of retrieveLocalIPAddress share it; keeps "UNKNOWN"
     * if no non-loopback address is reached or the interface scan throws.
     */
    private static String localIPAddress = "UNKNOWN";

    
    /**
     * The Logger of this class.
     */
    private static UniversalLogService logger = null;
    /**
     * Runs once at class load, so logger is set before any constructor or static method uses it.
     */
    static
    {
        logger = UniversalLoggerFactory.getLogger(LogClientServiceImpl.class);
        if (logger instanceof SimpleLoggerImpl) {
        	((SimpleLoggerImpl)logger).setCallStackIndirectionLevel(3);
        }
    }
    
    /**
     * 
     * constructor
     * 
     * @param applicationName
     * @param urlConnection
     * @param userName
     * @throws IOException
     */
	private LogClientServiceImpl(String applicationName, HttpURLConnection urlConnection, String userName ) throws IOException {
		// Runs before the sender thread is created, so the address is already in place for the
		// first TransferObject built in log; the return value is dropped because the method writes
		// the static field itself.
		this.retrieveLocalIPAddress();
		// A null connection leaves logSendThread null, which sends every later log call down the
		// local debug path.
		if (urlConnection != null) {
			logSendThread = new LogSendThread(urlConnection );
		}
		// Null names keep the "NULL" defaults, so TransferObject never receives a null application
		// or user name from this class.
		if (applicationName != null) {
			this.applicationName = applicationName;
		}
		if (userName != null) {
			this.userName = userName;
		}
	}

	/**
	 * It is only possible to retrieve the local ip when the client computer
	 * is connected to a network !!
	 * 
	 * @return
	 */
	private static String retrieveLocalIPAddress() {
		Enumeration enumerationIA = null, enumerationNI = null;
		NetworkInterface networkInterface;
		InetAddress inetAddress = null;

		try {
			enumerationNI = NetworkInterface.getNetworkInterfaces();
			// Every interface is visited in order, and each non-loopback address reached
			// overwrites localIPAddress, so the last one reached wins.
			while (enumerationNI.hasMoreElements()) {
				networkInterface = ((NetworkInterface) enumerationNI.nextElement());
				enumerationIA = networkInterface.getInetAddresses();
				while (enumerationIA.hasMoreElements()) {
					inetAddress = ((InetAddress) enumerationIA.nextElement());
					if (inetAddress.getHostAddress().equalsIgnoreCase("127.0.0.1") || inetAddress.getHostName().equalsIgnoreCase("127.0.0.1"))
						break;
					localIPAddress = inetAddress.getHostAddress();
					logger.debug("RETRIVE local ip adress: " + inetAddress.getHostAddress());
					logger.debug("RETRIVE local host name: " + inetAddress.getHostName());
				}
			}
		} 
		catch (SocketException e) {
			// The exception is only logged, so localIPAddress keeps whatever value it had before
			// the scan or was set to before the failure.
			logger.debug("Error receiving the local adress " + e.toString());
		}

		return getLocalIPAddress();
	}

    /**
     * 
     * @return
     */
	private static String getLocalIPAddress() {
		return localIPAddress;
	}

	/**
	 * 
	 * @param applicationName
	 * @param urlConnection
	 * @param userName
	 * @return
	 */
	public static synchronized LogClientServiceImpl getLogService(String applicationName, HttpURLConnection urlConnection, String userName ) {
		// Only the first successful call builds the instance; later calls return it and ignore
		// their arguments, e.g. a second call with another user name still logs under the first
		// name. Being synchronized stops two first calls from both constructing.
		if (instance == null) {
			try {
				instance = new LogClientServiceImpl(applicationName, urlConnection, userName);
			} catch (IOException e) {
				String message = "Client LOGSERVICE CANT BE INITIALIZED";
				logger.error(message, e);
			}
		}
		return instance;
	}

	/**
	 * This method send the information of a logging to the server side logging. The information are saved in a
	 * transfer object.
	 * 
	 * 
	 * @param severity
	 * @param logMessage
	 * @param exception
	 * @param senderID
	 */
	private synchronized void log(int severity, Object logMessage, Throwable exception, String senderID) {
		// Remote path: the message and exception travel unchanged inside the TransferObject, and
		// severity is not filtered here.
		if ( logSendThread != null ) {
			TransferObject transferObject = new TransferObject(getLocalIPAddress(), severity,logMessage,exception,senderID, applicationName, userName);
			logSendThread.send(transferObject);
		}
		else {
			// The local path ignores severity and always writes at debug level, with the exception
			// reduced to its toString text.
			logger.debug(logMessage);
			if (exception != null) {
				logger.debug(exception.toString());
			}
		}
	}
	
	public void log(int severity, String logMessage) {
		// The String cast selects the private three-argument overload, which adds a null Throwable
		// and reaches the four-argument method with a null sender.
		log(severity,logMessage,(String)null);
	}
	
	private void log(int severity, String logMessage, String senderId) {
		log(severity,logMessage,(Throwable)null,senderId);
	}


	public void log(int severity, Object logMessage, String sender) {
		log(severity, logMessage,(Throwable)null,sender);
	}

	/**
	 * sender must be non-null, since its getName() result becomes the sender ID string.
	 */
	public void log(int severity, Object logMessage, Throwable exception, Class senderId) {
		log(severity, logMessage, exception, senderId.getName());
	}
	
	public void log(int severity, Object logMessage) {
		log(severity, logMessage, (Throwable)null, (String)null);
	}

	public void log(int severity, Object logMessage, Class sender) {
		log(severity, logMessage, (Throwable)null, sender.getName());
	}

	public void log(int severity, Object logMessage, Throwable exception) {
		log(severity, logMessage, exception, (String)null);
	}

	public void debug(Object message) {
		// Each level method maps to one LogService constant, e.g. error uses ERROR (40000), and
		// passes a null sender through the three-argument overload.
		log(DEBUG, message,(Throwable)null);
	}

	public void debug(Object message, Throwable t) {
		log(DEBUG, message,t);
	}

	public void error(Object message) {
		log(ERROR, message,(Throwable)null);
	}

	public void error(Object message, Throwable throwable) {
		log(ERROR, message,throwable);
	}

	public void fatal(Object message) {
		log(FATAL, message,(Throwable)null);
	}

	public void fatal(Object message, Throwable throwable) {
		log(FATAL, message,throwable);
	}

	public void info(Object message) {
		log(INFORMATION, message,(Throwable)null);
	}

	public void info(Object message, Throwable throwable) {
		log(INFORMATION, message,throwable);
	}

	public void warn(Object message) {
		log(WARNING, message,(Throwable)null);
	}

	public void warn(Object message, Throwable throwable) {
		log(WARNING, message,throwable);
	}
	
	/**
	 * Entering and exiting calls become debug messages with a fixed prefix.
	 */
	public void entering(String message){debug("Entering ..." + message);}
	public void exiting(String message){debug("Exiting ..." + message);}
	public void entering(){debug("Entering ...");}
	public void exiting(){debug("Exiting ...");}
	/**
	 * The clazz and meth arguments are not used; only message reaches the log.
	 */
	public void entering(String clazz, String message){entering(message);}
	public void exiting(String clazz, String message){exiting(message);}
	public void entering(String clazz, String meth, String message){entering(message);}
	public void exiting(String clazz, String meth, String message){exiting(message);}
}
