/*
 * Asks the user whether to retry after an HTTP error code. In interactive mode,
 * ResponseErrorHandler maps 403, 404, 408, 409, 451, 453, 455, 500 to 504 and several 55x codes
 * here. On RETRY_OPTION the request is redone through conn.reConnect on the same URL; on any other
 * choice UserCanceledException ends it with the code.
 */
package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.clienttools.CommonDialog;
import com.hp.tis.ewo.clienttools.connectivity.UserCanceledException;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Retry Handler: offers the user a retry and reconnects, otherwise throws
 * UserCanceledException with the captured Response Code.
 *
 */
public class RetryResponseHandler implements ResponseHandler {

	private static final UniversalLogService logger = UniversalLoggerFactory
		.getLogger(RetryResponseHandler.class);
	
	public HttpURLConnection handleResponse(int responseCode,EwaHttpUrlConnection conn) throws IOException {
			
		logger.warn("Received a HTTP " + responseCode + " , displaying retry option to user");
		
		if(CommonDialog.showDetailsDialog(null, responseCode) == CommonDialog.RETRY_OPTION){
			logger.info("User selected to retry, retrying...");
			// This uses reConnect, not getBaseHttpConnection, which RetryConnectionHandler calls
			// for connection errors.
			return conn.reConnect(conn.getURL());
		}else{
			throw new UserCanceledException("User has canceled the connection retry which was caused by HTTP error " + responseCode, responseCode, conn.baseConnection);			
		}
		
			
	}
}
