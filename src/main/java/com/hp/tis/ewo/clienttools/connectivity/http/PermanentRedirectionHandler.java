package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * handle permanent redirects using the temporary redirect handler and store it in a {@link RedirectMapper} instance.
 * 
 * <p>
 * Apart from registering the redirection as permanent, the behavior is identical to the
 * reaction to a temporary redirect.
 * 
 */
public class PermanentRedirectionHandler extends TemporaryRedirectionHandler {

    /**
     * local references to the global logger used for logging information.
     */
    private static final UniversalLogService logger = UniversalLoggerFactory
            .getLogger(PermanentRedirectionHandler.class);

    /**
     * Inherit redirection behavior but mark redirects as permanent in the per-URL redirect mapper.
     * 
     * @param responseCode
     *            The http code that must be handled by this instance
     * @param conn
     *            the connection that received the redirection
     * @return the connection returned by the temporary redirection handling
     * @exception IOException
     *                if the redirection fails
     */
    public HttpURLConnection handleResponse(final int responseCode, final EwaHttpUrlConnection conn)
            throws IOException {
        // Read before delegating, because the base handler reconnects; a missing header gives null
        // here.
        String newLocation = conn.baseConnection.getHeaderField("Location");
        logger.info("received permanent redirection with HTTP response code " + responseCode + " marking redirection to "
                + newLocation + " as permanent.");
        // Keyed by the URL the client originally asked for, not the current redirected one, so
        // future requests for that URL skip the redirect.
        RedirectMapper.getInstance().addUrlMapping(conn.getURLSetByClient().toString(), newLocation);
        return super.handleResponse(responseCode, conn);
    }
}
