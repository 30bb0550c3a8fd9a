package com.hp.tis.ewo.clienttools.connectivity.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A ResponseHandler must implement this interface and must have a public no args constructor in order to properly
 * work with the ResponseErrorHandler.registerHandler method.
 *
 */
public interface ResponseHandler {

	/**
	 * Code passed to handlers when the end point cannot be reached at all.
	 */
	public static final int CONNECTION_ERROR_RESPONSE = 999;
	
	/**
	 * @param responseCode The HTTP Response Code that caused the call to this method.
	 * @param conn The EwaHttpUrlConnection object which (an existing HTTP connection may already be established
	 * to the end point).
	 * @return The new connection that is established as a result of what ever activity was performed in this method (i.e., a redirection).
	 * This method may return "null" to cause the caller to assume that it should throw whatever Exception they normally would on an "invalid" HTTP Response Code.
	 * @throws IOException if there is a network error while handling the response code.
	 */
	public HttpURLConnection handleResponse(int responseCode, EwaHttpUrlConnection conn) throws IOException;
	
}
