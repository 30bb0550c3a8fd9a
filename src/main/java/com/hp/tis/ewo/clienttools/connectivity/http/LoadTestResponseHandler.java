package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.clienttools.connectivity.DeadEndException;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * response handler for load tests which terminates a connection due to an error
 * without any user interaction.
 * 
 * <P>
 * This is equivalent to DeadEndResponseHandler but shows no dialog.  
 */
public class LoadTestResponseHandler implements ResponseHandler {
	public HttpURLConnection handleResponse(final int responseCode, EwaHttpUrlConnection conn) throws IOException	{
		// Always throws, never returns a connection and never blocks on a dialog.
		throw new DeadEndException("Connection problem due to HTTP response code " + responseCode, responseCode, conn.baseConnection);
	}	
}
