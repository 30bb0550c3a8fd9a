package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.clienttools.connectivity.UserCanceledException;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * handler that will retry the originally desired connection but up to a fixed maximum number of times.
 */
public class AutoRetryResponseHandler implements ResponseHandler {
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(AutoRetryResponseHandler.class);
	private static final int MAX_RETRIES = 5;
	/**
	 * Retries made for each connection (a new handler is made for every response, so the count is
	 * kept here); a finished connection's entry goes with it.
	 */
	private static final Map<EwaHttpUrlConnection, Integer> retries = Collections.synchronizedMap(new WeakHashMap<EwaHttpUrlConnection, Integer>());

	public HttpURLConnection handleResponse(final int responseCode, EwaHttpUrlConnection conn) throws IOException	{
		logger.warn("Received a HTTP " + responseCode + " , displaying handling this problem");
		if (retries.merge(conn, 1, Integer::sum) <= MAX_RETRIES) {
			logger.info("Maximum number of problems not seen so far, retrying...");
			// Reconnects to the same URL without any delay; each call uses up one of this
			// connection's retries.
			return conn.reConnect(conn.getURL());
		} else {
			// After the limit is reached, the failure is reported as a user cancel even though no
			// user was asked.
			throw new UserCanceledException("Connection attempt was aborted due to error " + responseCode, responseCode, conn.baseConnection);
		}	
	}
	

}
