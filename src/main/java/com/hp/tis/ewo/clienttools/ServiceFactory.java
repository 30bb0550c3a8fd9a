package com.hp.tis.ewo.clienttools;

import com.hp.tis.ewo.clienttools.connectivity.CommunicationException;
import com.hp.tis.ewo.clienttools.connectivity.UserCanceledException;
import com.hp.tis.ewo.clienttools.connectivity.http.CookieAwareEwaHttpUrlConnection;
import com.hp.tis.ewo.clienttools.connectivity.http.EwaHttpUrlConnection;
import com.hp.tis.ewo.clienttools.ewanapi.InternalCallInterface;
import com.hp.tis.ewo.clienttools.feedback.FeedbackSubmission;
import com.hp.tis.ewo.clienttools.services.request.RequestService;
import com.hp.tis.ewo.clienttools.services.request.client.requester.RequestServiceImpl;
import com.hp.tis.ewo.ewanapi.api.ICallInterface;
import com.hp.tis.ewo.ewanapi.api.SiteMinderSettingsClientSide;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.services.logging.client.LogClientServiceImpl;
import com.hp.tis.ewo.services.logging.client.LogService;
import com.hp.tis.ewo.services.usermanagement.UserManagementUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Creates client-side services and connections. Each call returns a new object, except
 * getExternalBrowser, which returns the shared singleton.
 */
public class ServiceFactory
{

    private static final UniversalLogService logger =
        UniversalLoggerFactory.getLogger(ServiceFactory.class);

    public ServiceFactory()
    {
        logger.debug("New ServiceFactory object was created.");

    }


    /**
     * @return the client token handler for the client
     */
    public ClientTokenHandler getClientTokenHandler()
    {

        return new ClientTokenHandlerClientTCPTransfer();

    }


    public LogService getClientLogService(String applicationName,
        HttpURLConnection urlConn, String userId)
    {
        // The normalized id is used for both the service and the log message.
        String normalizedUserId = UserManagementUtils.normalizeLogin(userId);
        LogService result =
            LogClientServiceImpl.getLogService(applicationName, urlConn,
                normalizedUserId);
        logger.debug("Client Log Service was created for application " +
            applicationName + " and user " + normalizedUserId);
        return result;
    }


    /**
     * @param ewaServerUrl
     *            the URL to connect
     * @throws IOException
     *             in case of connection problems
     * @return an open synchronous http connection
     */
    public HttpURLConnection getConnection(URL ewaServerUrl) throws IOException
    {
        logger.info("Creating new EWA net specific HTTP Connection to " +
            ewaServerUrl);
        HttpURLConnection result;
        // When SiteMinder is active for this URL, a cookie-aware connection is used instead of the
        // plain one.
        if (new SiteMinderSettingsClientSide(ewaServerUrl).isSiteMinderActive())
        {
            result = new CookieAwareEwaHttpUrlConnection(ewaServerUrl);
        }
        else
        {
            result = new EwaHttpUrlConnection(ewaServerUrl);
        }

        logger.info("Connection to EWA net Server successfully created!");
        return result;
    }


    /**
     * Terminates a openend connection by the server
     * 
     * @param ewaServerUrl
     *            the URL to connect
     */
    public void terminateConnection(URL ewaServerUrl)
    {

        logger.info("Notifying termination to EWA net Server " + ewaServerUrl);

        // A null URL still logs the notice above but sends nothing.
        if (ewaServerUrl == null)
            return;

        String quitUrl = ewaServerUrl.toString();
        if (quitUrl.indexOf('?') == -1)
            quitUrl += "?quit=true";
        else
            quitUrl += "&quit=true";
        URL callUrl = null;
        try
        {
            callUrl = new URL(quitUrl);
        }
        catch (Exception ex)
        {
            callUrl = ewaServerUrl;
        }

        // Goes through the overload that swallows every failure, so termination never throws.
        processServerRequest(callUrl);
        logger.info("Termination call was done.");

    }


    /**
     * Processes the given requested object to the given {@code URL} and returns
     * the getting response to it.
     * 
     * @param ewaServerUrl
     *            the url to use for the request
     * @param request
     *            the object to send to the url as request
     * @return the getting object as response
     * @throws CommunicationException
     */
    public Object processServerRequest(URL ewaServerUrl, Object request)
        throws Exception, CommunicationException
    {
        logger.info("Issuing server request to EWA net Server " + ewaServerUrl);
        // The measured time includes any time the user spends in retry dialogs.
        long start = System.currentTimeMillis();
        Object result = processServerRequest(ewaServerUrl, request, true);
        logger.info("Request was processed, execution time: " +
            (System.currentTimeMillis() - start) + "ms");
        return result;
    }


    /**
     * send a request or just termination call (if no request is given)
     * 
     * @param ewaServerUrl
     */
    protected void processServerRequest(URL ewaServerUrl)
    {
        try
        {
            // An empty string serves as the request because it is Serializable and passes the
            // check below.
            processServerRequest(ewaServerUrl, "", false);
        }
        catch (Throwable ex)
        {
            ; // nothing, no expectation of a value
        }
    }


    /**
     * Implementation of processServerRequest
     * 
     * @param ewaServerUrl
     * @param request
     * @param expectResult
     *            if true, an resonse is expected, a termination call is done
     *            otherwise
     * @return the received response, or null if none was expected
     * @throws Exception
     * @throws CommunicationException
     */
    @SuppressWarnings({"resource", "unused"})
    protected Object processServerRequest(URL ewaServerUrl, Object request,
        boolean expectResult) throws Exception, CommunicationException
    {

        if (logger.isDebugEnabled())
        {
            logger.debug("Processing request to " + ewaServerUrl +
                " with content [" + request + "]");
        }

        // A null request fails this check as well.
        if (!(request instanceof Serializable))
        {
            throw new IllegalArgumentException(
                "requested object must be serializable!");
        }

        HttpURLConnection conn = null;
        Object result = null;
        // Local copy, because a quit URL turns off result reading for this call only.
        boolean resultExpected = expectResult;
        boolean resultRead = false;
        do
        {
            try
            {
                // set up connection and connection properties/settings
                logger.debug("Setting up HTTP connection...");
                conn = getConnection(ewaServerUrl);
                logger.debug("Setting connection properties");
                // Case-insensitive, but a match at position 0 does not count. URLs built by
                // terminateConnection always contain it, so they never wait for a result.
                if (conn.getURL().toString().toLowerCase().indexOf(
                    "quit=true") > 0)
                    resultExpected = false;
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "Application/Octet-Stream");

                // write requested data
                logger.debug("Writing object to request output POST body...");
                // The body is a GZIP-compressed Java serialization stream, and the response is
                // read in the same format. Closing the stream writes the GZIP trailer, so it must
                // happen before the response is read.
                ObjectOutputStream out =
                    new ObjectOutputStream(
                        new GZIPOutputStream(conn.getOutputStream()));
                out.writeObject(request);
                out.flush();
                out.close();

                // read response if expected
                logger.debug("Trying to receive result from request...");
                if (resultExpected)
                {
                    InputStream istream = conn.getInputStream();
                    ObjectInputStream in;
                    in = new ObjectInputStream(new GZIPInputStream(istream));
                    result = in.readObject();
                    resultRead = true;
                    in.close();
                }
                else
                {
                    // With no body to read, asking for the response code makes the request
                    // complete.
                    conn.getResponseCode(); // sends the request
                }
            }
            catch (Throwable t)
            {
                logger.debug("Problem during request cycle: " + t, t);
                // A CommunicationException propagates at once without a dialog. Every other
                // Throwable, including Errors, leads to the retry dialog.
                if (t instanceof CommunicationException)
                {
                    t.printStackTrace();
                    // rethrow to let all upper layers (dialogs etc.) now
                    throw (CommunicationException) t;
                }
                else
                {
                    logger.debug("Displaying IO problem message box to user...");
                    int response =
                        CommonDialog.showDetailsDialog(null,
                            "common.http.error.io.title",
                            "common.http.error.io.message", t,
                            "common.http.error.io.action",
                            "common.http.error.io.type", null, null);
                    // Any answer but retry ends with UserCanceledException carrying the last
                    // connection. Retry builds a fresh connection on the next turn.
                    if (response != CommonDialog.RETRY_OPTION)
                    {
                        logger.warn("User canceled request");
                        throw new UserCanceledException(
                            "User canceled the retry regarding unsuccessful connection",
                            0, conn);
                    }
                    else
                    {
                        logger.debug("Retrying to request...");
                    }
                }
            }
        }
        while (!resultRead && resultExpected);

        // An exception sent back as the response object is thrown to the caller, not returned.
        if (result instanceof Exception)
        {
            logger.error("Response is a Exception, throwing this as result...",
                (Exception) result);
            throw (Exception) result;
        }

        logger.debug("Request complete, received response: [" + result + "]");
        return result;
    }


    /**
     * Returns the {@link FeedbackSubmission} instance for the given
     * {@code accessGatewayUrl}.
     * 
     * @param accessGatewayUrl
     *            the access gateway URL to use for feedback submission
     * @return the {@code FeedbackSubmission} instance
     */
    public FeedbackSubmission getFeedbackInstance(URL accessGatewayUrl)
    {
        logger.info("Feedback submission was requested for URL: " +
            accessGatewayUrl);
        return new FeedbackSubmission(accessGatewayUrl);
    }


    public ICallInterface getCallInterface()
    {
        return new InternalCallInterface();
    }


    public ExternalBrowser getExternalBrowser()
    {
        return ExternalBrowser.getInstance();
    }
    
    public RequestService getRequestService(String applicationName, String url) {
        return new RequestServiceImpl(applicationName, url);
    }
    
    /**
     * Set this to true if the tools should work in a 
     * &quot;silent&quot; or &quot;quiet&quot; mode. For all depending classes 
     * this means to avoid any interaction with the user. This may apply to
     * all kind of user interfaces (dialogs of all kinds), but also to any
     * tty interface. All usual error code mechanisms apply here without
     * extra messages.
     * <p>
     * Clients should call this method on the factory, before any tool is going
     * to be used. 
     *  
     * @param isSilent <tt>true</tt> for silent working mode, <tt>false</tt> by default
     */
    public void setSilentMode(boolean isSilent)
    {
        // This is a JVM-wide system property, so it affects every factory and tool in the process.
        // Set it before any tool reads it.
        if (isSilent)
        {
            System.setProperty("ewa.client.connectivity.interactive", "false");
        }
        else
        {
            System.setProperty("ewa.client.connectivity.interactive", "true");
        }
    }
}
