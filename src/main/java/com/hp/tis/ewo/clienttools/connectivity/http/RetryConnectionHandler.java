/*
 * Asks the user whether to retry after a connection error. In interactive mode,
 * ResponseErrorHandler maps the connection-error code 999 to this handler and creates it through
 * its public no-args constructor. If the details dialog returns RETRY_OPTION, a connection from
 * getBaseHttpConnection for the same URL is returned; any other choice throws
 * UserCanceledException.
 */
package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.clienttools.CommonDialog;
import com.hp.tis.ewo.clienttools.connectivity.UserCanceledException;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Handler for connection errors: offers the user a retry and opens a new base connection,
 * otherwise throws UserCanceledException with the captured Response Code.
 *
 */
public class RetryConnectionHandler implements ResponseHandler {

	private static final UniversalLogService logger = UniversalLoggerFactory
		.getLogger(RetryConnectionHandler.class);
	
	public HttpURLConnection handleResponse(int responseCode,EwaHttpUrlConnection conn) throws IOException {
			
		logger.warn("Received a HTTP " + responseCode + " (connection not possible), displaying retry option to user");
		
		if(CommonDialog.showDetailsDialog(null, responseCode) == CommonDialog.RETRY_OPTION){
			logger.info("User selected to retry, retrying...");
			// The new connection is handed back through ResponseErrorHandler.handleResponse to its
			// caller, which carries on with it.
			return conn.getBaseHttpConnection(conn.getURL());
		}else{
			throw new UserCanceledException("User has canceled the connection retry which was caused by HTTP error " + responseCode, responseCode, conn.baseConnection);			
		}
		
			
	}
}
