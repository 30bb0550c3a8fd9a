/*
 * Ends a connection on an error response: it logs the code, shows the details dialog with no
 * parent window, then always throws DeadEndException carrying the code and the underlying
 * connection, so handleResponse never returns a connection.
 */
package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.clienttools.CommonDialog;
import com.hp.tis.ewo.clienttools.connectivity.DeadEndException;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * a class that performs the core steps of a dead-end response handler using alert boxes for feedback.
 */
public class DeadEndResponseHandler implements ResponseHandler {
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(DeadEndResponseHandler.class);

	public HttpURLConnection handleResponse(final int responseCode, EwaHttpUrlConnection conn) throws IOException	{
		logger.error("Received a HTTP " + responseCode + " , displaying dead end error to user");
		// The dialog's result is ignored; the exception follows whatever the user chooses.
		CommonDialog.showDetailsDialog(null, responseCode);
		throw new DeadEndException("Connection problem due to HTTP response code " + responseCode, responseCode, conn.baseConnection);
	}
	
}
