/*
 * Follows an HTTP redirection for an EwaHttpUrlConnection. It reads the Location header, carries a
 * quit flag over from the current URL, counts the hop on the connection and hands the new URL to
 * conn.reConnect. The hop counter lives on the connection object, so it keeps adding up across
 * repeated calls for the same request chain.
 */
package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.clienttools.connectivity.DeadEndException;
import com.hp.tis.ewo.clienttools.connectivity.RedirectionFollowLimitExceededException;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TemporaryRedirectionHandler implements com.hp.tis.ewo.clienttools.connectivity.http.ResponseHandler {

    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(TemporaryRedirectionHandler.class);
    protected static final int MAX_REDIRECTIONS = 5;

    public HttpURLConnection handleResponse(int responseCode, EwaHttpUrlConnection conn) throws IOException {
        
    	String newLocation = conn.baseConnection.getHeaderField("Location");

        //special case handling: keep the quit flag of the original request on the redirection target
        boolean isQuit = conn.getURL().toString().toLowerCase().indexOf("quit=")>0;
        if (isQuit && newLocation != null && newLocation.toLowerCase().indexOf("quit=") < 0) {
            newLocation += (newLocation.indexOf('?') < 0 ? "?" : "&") + "quit=true";
        }
        
        // The counter is incremented before the check, so with MAX_REDIRECTIONS at 5 the fifth hop
        // still goes ahead and the sixth throws.
        conn.redirectionCount++;

        logger.info("Processing redirection #" + conn.redirectionCount + " from HTTP response code " + responseCode + " to " + newLocation);

        // this limit also prevents an infinite redirection loop
        if (conn.redirectionCount > MAX_REDIRECTIONS) {
            logger.error("Redirection limit (" + MAX_REDIRECTIONS + " exceeded, throwing error!");
            throw new RedirectionFollowLimitExceededException("Redirection limit of " + MAX_REDIRECTIONS + " exceeded, should not happen, seems to be a connection or authentication problem? Giving up.", responseCode, conn);
        }

        // proceed with redirection
        // check the redirection URL
        URL newUrl;
        // A Location that does not parse as a URL ends the chain with DeadEndException instead of
        // a reconnect.
        try {
            newUrl = new URL(newLocation);
        } catch (MalformedURLException e) {
            String msg = "Unable to follow redirection, invalid URL \"" + newLocation + "\" in location field";
            logger.error(msg, e);
            throw new DeadEndException(msg, responseCode, conn.baseConnection);
        }

        // create, configure and connect new connection for redirection
        return conn.reConnect(newUrl);
    }
}
