package com.hp.tis.ewo.clienttools.connectivity.http;

import java.net.HttpURLConnection;

public class ClientPerformanceLogger {
	
	private ClientPerformanceLoggingData clientPerformanceLoggingData = new ClientPerformanceLoggingData();	
	/**
	 * Static flags: only the first processRequest call in the whole runtime reads the headers,
	 * whichever instance makes it; later connections never turn logging on or off.
	 */
	private static boolean firstCall = true;
	private static boolean isClientLoggingEnabled = false;	
	
	protected void addInputStreamBytes(long inputBytes) {		
		clientPerformanceLoggingData.addInputBytes(inputBytes);
	}	
	
	protected void addOutputStreamBytes(long outputBytes) {	
		clientPerformanceLoggingData.addOutputBytes(outputBytes);
	}	

	/**
	 * Takes care of enabling the client performance logging. The response headers
	 * are only evaluated on the first call.
	 * 
	 * @param conn the connection whose response headers are evaluated
	 */
	public void processRequest(HttpURLConnection conn) {		
		
		if(firstCall) {			
			firstCall = false;
			String logEnabled = conn.getHeaderField(ClientPerformanceLoggingParameters.isClientPerformanceLoggingEnabled);
			// Only the exact, case-sensitive header value "true" enables logging; a missing or
			// other value leaves it disabled for the rest of the runtime.
			if((logEnabled != null) && (logEnabled.equals("true"))) {
				isClientLoggingEnabled = true;
				setClientPerformanceLoggingConfiguration(conn);
			}
		}
		
		// Enabled logging currently triggers no further action here.
		if(isClientLoggingEnabled) {
		}
	}
	
	/**
	 * Only at the start of a dynamic session the header information are evaluated. Those headers force 
	 * a special action on the client.
	 * 
	 * @param conn the connection whose response headers are evaluated
	 */
	private void setClientPerformanceLoggingConfiguration(HttpURLConnection conn) {
		
		// A non-numeric interval header makes Long.parseLong throw NumberFormatException out of
		// processRequest after firstCall is already false, so the headers are never read again.
		if(conn.getHeaderField(ClientPerformanceLoggingParameters.loggingInterval) != null) {
			long interval = Long.parseLong(conn.getHeaderField(ClientPerformanceLoggingParameters.loggingInterval));
			clientPerformanceLoggingData.setLogging_interval(interval);
		}
		
		String path = conn.getURL().getPath();
		
		// "WIS" is checked before "EPC", so a path containing both is classified as WIS; a path
		// with neither keeps client type 0.
		if(path.indexOf("WIS") > -1) {
			clientPerformanceLoggingData.setClientType(ClientPerformanceLoggingData.WIS_CLIENT);
		} else {
			if(path.indexOf("EPC") > -1) {
				clientPerformanceLoggingData.setClientType(ClientPerformanceLoggingData.EPC_CLIENT);
			}
		}
	}
	
	public boolean isClientPerformanceLoggingEnabled() {
		return ClientPerformanceLogger.isClientLoggingEnabled;
	}
}
