package com.hp.tis.ewo.services.logging.client;

import com.hp.tis.ewo.clienttools.ServiceFactory;
import com.hp.tis.ewo.global.transferobjects.logging.RemoteLoggingConfigData;
import com.hp.tis.ewo.global.transferobjects.logging.TransferObject;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Collects transfer objects from any thread and posts them in batches from one background daemon
 * thread.
 */
public class LogSendThread implements Runnable {
	
	/**
	 * Path on the same protocol, host and port as the connection passed in; the original path is
	 * discarded.
	 */
	private final static String file = "/EWA-net/ClientLoggingServlet"; 
	
	/**
	 * Connection for the client logging  to the server logging servlet
	 */
	private HttpURLConnection newURLConnection = null;
	
	private ObjectOutputStream oos = null;
	private ObjectInputStream ois = null;

	/**
	 * This Vector save the message to send the of logging call to the server
	 * between the sending interval.
	 */
	private Vector<TransferObject> outgoing = new Vector<TransferObject>(2);

	/**
	 * The thread wit the http connection to the server wait 2 seconds between the
	 * sending process.
	 */
	private static long waitForLoggingPool = 2000;

	/**
	 * dont send messages to much messages to the servlet.
	 * 
	 * Only messages with a severity at or above this threshold are sent to the
	 * server. The value is set by the server after each sending.
	 */
	private int priorityThreshold = 0;
	
	/**
	 * Constructor
	 * @param urlConnection
	 * @throws IOException 
	 */
	public LogSendThread(HttpURLConnection urlConnection) throws IOException {
		// Connects before the thread starts, so an IOException here means no thread is ever
		// created.
		initConnection(urlConnection);
		
		Thread t2 = new Thread(this);
		// Daemon so the endless send loop never keeps the JVM alive on shutdown.
		t2.setDaemon(true); // This is a daemon Thread
		t2.setPriority(Thread.MIN_PRIORITY); //send data in background
		t2.setName("ClientLogging Background Thread");
		t2.start();
	}
	
	/**
	 * initializing of the http connection to the logging servlet on the server.
	 * 
	 * @param urlConnection
	 * @throws IOException
	 */
	private void initConnection(HttpURLConnection urlConnection) throws IOException {
		URL oldURL = urlConnection.getURL();
		
		// Port -1 from a URL without an explicit port is passed through, keeping the protocol
		// default.
		URL newURL = new URL(oldURL.getProtocol(), oldURL.getHost(), oldURL.getPort(), file);
		
		ServiceFactory serviceFactory = new ServiceFactory();		
		newURLConnection = serviceFactory.getConnection(newURL);
	    newURLConnection.setDoOutput(true);	    
	    newURLConnection.setRequestMethod("POST");
	    newURLConnection.setDoInput(true);
	    newURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
	    newURLConnection.setAllowUserInteraction(false);
	    newURLConnection.setUseCaches(false);
	    // An HttpURLConnection carries one request, so a new one is built from the old URL before
	    // every batch.
	}
	
	public void run() {
		while ( true ) {
			// The queue is polled without sleeping while non-empty; it sleeps only when the queue
			// is empty.
			if ( outgoing.size() > 0) {
				try {
					// A failure here leaves the queued messages in place, so the next loop retries
					// them at once.
					initConnection(newURLConnection);
					writeHTTPRequest();
					readHTTPRequest();
				} catch ( IOException e) {
					e.printStackTrace();
				}
			}
			else {
				try {
					Thread.sleep(waitForLoggingPool);
				} catch ( Exception e) {
					System.out.println("cant sleep");
				}
			}
		}
	}

	/**
	 * 
	 * @throws IOException
	 */
	private void writeHTTPRequest() throws IOException  {
		oos = new ObjectOutputStream(newURLConnection.getOutputStream());
		TransferObject transferObject;
		
		// renewOutgoing swaps the queue under the lock, so send() can keep adding while this batch
		// is written.
		Enumeration oldOut = renewOutgoing().elements();
		while (oldOut.hasMoreElements()) {
			transferObject = (TransferObject)oldOut.nextElement();	
			// Messages below the threshold are dropped, not kept for later; every message is still
			// printed locally.
			if (transferObject.getSeverity() >= priorityThreshold) {
				oos.writeObject(transferObject);				
			}
			transferObject.logSelf(System.out);
		}
		
		try {
			oos.flush();
			oos.close();
		} catch ( IOException e ) {
			System.out.println("flushing to the server" + e);
		}
	}
	
	/**
	 * Reads the new logging configuration sent back by the server.
	 */
	private void readHTTPRequest( ) {
		int code = -1;
		
		try {
			// If this throws, code stays -1 and ois keeps the previous batch's stream, but the
			// non-2xx branch then skips reading it.
			code = newURLConnection.getResponseCode();
			ois = new ObjectInputStream(newURLConnection.getInputStream()) {
				// Restricts deserialization to the configuration package and java.lang, so the
				// server reply cannot instantiate other classes.
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isConfigClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class in logging configuration");
					}
					return super.resolveClass(desc);
				}
			};
		} catch (IOException e) {
			System.out.println("receiving problems");
			e.printStackTrace();
		}
		
		if (code >= 200  && code < 300) {
			RemoteLoggingConfigData remoteLoggingConfigData = null;
			try {
				remoteLoggingConfigData = (RemoteLoggingConfigData)ois.readObject(); 
				ois.close();
				priorityThreshold = remoteLoggingConfigData.getServerity();
				// The new interval is static and so applies to every LogSendThread instance.
				waitForLoggingPool = remoteLoggingConfigData.getSleepTimeSending();
				System.out.println("new value waitForLoggingPool: " + waitForLoggingPool);
				System.out.println("new value priorityThreshold: " + priorityThreshold);
				System.out.println("server side logging sucessfully finished ... ");
			} catch ( Exception e ) {
				System.out.println("server side logging not sucessfully finished ... ");
				e.printStackTrace();
				
			}						
		}
		else {
			System.out.println("information of server side logging not reachable ");
			System.out.println("HTTP code = " + code);
		}
	}

	/**
	 * Checks whether a class may appear in the logging configuration sent by the server.
	 */
	private static boolean isConfigClass(String name) {
		String configName = RemoteLoggingConfigData.class.getName();
		// Keeps the trailing dot, e.g. "a.b.Config" gives "a.b.", so only direct members of that
		// package match, not subpackages.
		String configPackage = configName.substring(0, configName.lastIndexOf('.') + 1);
		return (name.startsWith(configPackage) && name.indexOf('.', configPackage.length()) < 0)
				|| name.startsWith("java.lang.");
	}

	/**
	 * 
	 * @param transferObject
	 */
	public synchronized void send(TransferObject transferObject) {
		outgoing.add(transferObject);
	}

	/**
	 * Takes the queued messages and starts a new empty queue.
	 * 
	 * @return
	 */
	private synchronized Vector renewOutgoing() {
		// Synchronized with send() so no message is added between the copy and the replacement.
		Vector old = (Vector) outgoing.clone();
		outgoing = new Vector(2);
		return old;
	}


}
