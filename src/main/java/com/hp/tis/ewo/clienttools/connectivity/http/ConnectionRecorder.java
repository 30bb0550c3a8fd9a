package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.global.runtime.SystemPropertiesFileWatcher;
import com.hp.tis.ewo.global.runtime.SystemPropertyChangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;

/**
 * This class allows a client to record the accesses.
 */
public class ConnectionRecorder implements SystemPropertyChangeListener {

	// --------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------
	/**
	 * Fully qualified name of system property that contains the current
	 * settings file name used to store captured request/responses.
	 */
	protected static final String PROPERTY_CAPTURE = "ewa.client.connectivity.capture";
	
	// --------------------------------------------------------------
	// Data members
	// --------------------------------------------------------------
	/**
	 * Caches the last file name provided by the configuration setting Only
	 * useful during a live configuration change in the system properties file.
	 */
	private String logFileName = null;

	/**
	 * Current logging file stream, if recording is enabled.
	 */
	private ObjectOutputStream log = null;

	/**
	 * controls the actual recording process via visualization in a small dialog.
	 */
	private ConnectionRecorderControl crc = null;

	/**
	 * Check point id written with each recorded request.
	 */
	private int currentCheckPointId = 0;

	// --------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------

	/**
	 * Creates a connection recorder instance.
	 */
	public ConnectionRecorder() {
		// Registers before initialize runs, so a property change during construction may call
		// initialize concurrently; initialize is synchronized for this.
		SystemPropertiesFileWatcher.getInstance().addListener(this);
		initialize();
	}

	// --------------------------------------------------------------
	// Functionality
	// --------------------------------------------------------------

	/**
	 * called from the constructor and on property changes; evaluates the
	 * current capture setting in the system properties.
	 */
	protected synchronized void initialize() {
		String newFileName = System.getProperty(PROPERTY_CAPTURE);
		// An unchanged non-null file name returns early, so a reload does not truncate the running
		// capture file; a null name always falls through.
		if (logFileName != null && newFileName != null
				&& logFileName.equals(newFileName)) {
			return;
		}
		logFileName = newFileName;
		// An empty property value counts as off, the same as a missing one.
		if (logFileName != null && logFileName.length() != 0) {
			// start capturing
			startRecording(new File(logFileName));
			// A new control window is opened every time the file name changes; the previous one is
			// not disposed first.
			crc = new ConnectionRecorderControl(this);
			crc.setVisible(true);
		} else if (crc != null) {
			stopRecording();
			// delete capture instance
			crc.setVisible(false);
			crc.dispose();
		}
	}

	/**
	 * @see com.hp.tis.ewo.global.runtime.SystemPropertyChangeListener#propertiesChanged()
	 */
	public void propertiesChanged() {
		initialize();
	}

	/**
	 * called by a connection object to indicate an HTTP request to be recorded
	 * 
	 * @param u
	 *            the url requested.
	 * @param requestData
	 *            the associated request data
	 */
	public void logRequest(final URL u, final RequestSettings requestData) {
		synchronized (this) {
			// Checked under the lock, so log cannot become null before the writes.
			if (!isRecording()) {
				return;
			}
			try {
				// Record layout per request: timestamp long, URL object, request settings object,
				// check point int; a reader must use the same order.
				log.writeLong(System.currentTimeMillis());
				log.writeObject(u);
				log.writeObject(requestData);			

				log.writeInt(getCurrentCheckPointId());
				// Flushed per record so the file holds all completed requests if the process ends
				// without closing the stream.
				log.flush();
			} catch (IOException e) {				
				e.printStackTrace();
				// Any write failure ends recording for the rest of the session until recording is
				// restarted.
				stopRecording();
			}
		}
	}

	/**
	 * factored out functionality that starts the recording to a
	 * previously-defined recording stream.
	 * 
	 * @param logFile
	 *            the file to record into
	 */
	protected void startRecording(final File logFile) {
		// Closes any open stream first, so restarting never leaves two streams open on files.
		stopRecording();
		try {
			// FileOutputStream truncates an existing file; the stream header is written here.
			log = new ObjectOutputStream(new FileOutputStream(logFile));			
			// Check points restart at 0 for each new file.
			currentCheckPointId = 0;
		} catch (IOException e) {			
			e.printStackTrace();
			// On failure isRecording stays false, which callers test to decide the UI state.
			log = null;
		}
	}

	/**
	 * Indicates if if the connection recorder is in connection recording mode.
	 * 
	 * @return boolean true if an ObjectOutputStream is open and records data
	 *         into a file.
	 */
	protected boolean isRecording() {
		return log != null;
	}

	/**
	 * factored out functionality that stops the recording to a previously
	 * open recording stream.
	 */
	protected void stopRecording() {
		if (log != null) {
		    
			try {
				log.close();
				
			} catch (IOException e) {				
				e.printStackTrace();
			}
			// Cleared even if close failed, so the recorder is treated as stopped.
			log = null;
		}
	}

	/**
	 * Ensures that an open log file is closed upon garbage collection.
	 * 
	 * @throws Throwable
	 *             if the superclass finalization fails
	 */
	@Override
	protected void finalize() throws Throwable {
		// Closes the file if the recorder is collected while still recording.
		stopRecording();
		super.finalize();
	}
	/**
	 * Returns the current check point ID.
	 */
	protected synchronized int getCurrentCheckPointId() {
		return currentCheckPointId;
	}
	/**
	 * Increments the current check point ID.
	 */
	protected synchronized void incrementCurrentCheckPointId() {
		currentCheckPointId++;
	}

}
