package com.hp.tis.ewo.ewanapi.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This interface is used to include the functionality to check the credentials.
 */
public interface IAuthenticationChecker
{
    /**
     * Fixed request text used by checker implementations.
     */
    static final String REQUEST_INFO = "Send me info";

    /**
     * Performs the authentication check with the given data.
     * @param aCheckData
     *            object containing all data needed for the check.
     * @return the result code of the check
     */
    public int check(AuthenticationCheckData aCheckData);

    /**
     * Returns a Webstart JNLP file name for the application that is going to be started. Will be null if
     * your checker does not use Webstart.
     * @return the JNLP file name or null
     */
    public String getStartJNLPFileName();

    /**
     * Creates an HTTP connection for the given URL.
     * @param aRequestURL
     *            the URL to connect to
     * @return the connection
     * @throws IOException
     *             if the connection cannot be created
     */
    public HttpURLConnection getConnection(URL aRequestURL) throws IOException;

    /**
     * True if starting goes through Webstart, which matches a non-null getStartJNLPFileName.
     */
    public boolean requiresWebStart();

    /**
     * Tells whether the given error code means failed credentials.
     */
    public boolean isAuthenticationError(int anErrorCode);
}
