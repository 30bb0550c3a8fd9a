package com.hp.tis.ewo.ewanapi.api;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.siteminder.ISiteMinderSettings;
import com.hp.tis.ewo.siteminder.forms.SimpleCookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class offers functionality to check, whether a certain authentication
 * scheme is successful. Use this class prior to launching the other
 * applications.<br/>
 * The start JNLP file is downloaded from the server and stored in a temporary
 * file. If the server redirects to a SiteMinder login, the SiteMinder login
 * is performed and the request is repeated.
 * 
 *  @see IAuthenticationChecker
 *
 */
public class AuthenticationChecker implements IAuthenticationChecker
{
	/**
	 * Logger.
	 */
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(AuthenticationChecker.class);

    /**
     * Authentication data, determining the procedure.
     */
    private AuthenticationCheckData authData = null;

    /**
     * Temporary file location of the JNLP file downloaded.
     */
    private String jnlp = null;

    /**
     * Starts with an empty AuthenticationCheckData so getAuthData never returns null before the
     * first check.
     */
    public AuthenticationChecker()
    {
        super();

        setAuthData(new AuthenticationCheckData());
    }

    /**
     * Replaces the stored data with the argument and returns the HTTP status of the JNLP download.
     * Only a 200 means getStartJNLPFileName points to a freshly written file.
     */
    public int check(AuthenticationCheckData anAuthCheckData)
    {
        // Update authData content
        setAuthData(anAuthCheckData);

        // get jnlp file first
        return getStartJNLP();
    }

    /**
     * Null until a download has succeeded with a JNLP content type. A later failed check does not
     * reset it, so it can still name an earlier file.
     */
    public String getStartJNLPFileName()
    {
        return jnlp;
    }

    /**
     * This method can be used to override the instantiation of the HTTP connection or change its properties.<br>
     * Redirects are not followed automatically by the returned connection.
     * @param aUrl URL to connect to.
     * @return The newly created connection object.
     * @throws IOException
     */
    public HttpURLConnection getConnection(URL aUrl) throws IOException
    {
        HttpURLConnection aConn;

        aConn = (HttpURLConnection) aUrl.openConnection();
        // Redirects must surface as 302 so getStartJNLP can hand them to the SiteMinder login or
        // follow them itself.
        aConn.setInstanceFollowRedirects(false);

        return aConn;
    }

    public boolean requiresWebStart()
    {
        return false;
    }

    /**
     * This method creates the http calls. Up to two calls are carried out here:<DL>
     * <DT>1. Try to read the WebStart JNLP file using the system's single sign-on functionality (if an SSO URL is set)</DT>
     * <DT>2. Try to read the WebStart JNLP file using the user name and password provided</DT>
     * </DL>
     * @return HTTP status code.
     */
    protected int getStartJNLP()
    {
        // Kept if building the URL or the request throws before any response code is read.
        int code = HttpURLConnection.HTTP_INTERNAL_ERROR; // 500
        URL url = null;

        try
        {
            // First, we try the SSO classes / System single sign-on functionality
            if (getAuthData().getApplicationStartSSOUrl() != null)
            {
                url = new URL(getAuthData().getApplicationStartSSOUrl());
                code = getStartJNLP(url);

                logger.debug("Trying to authenticate via system based SSO (i.e. NTLM)");
                // The SSO attempt only ends the method on 200. Any other code falls through, and
                // the credential request's code replaces it.
                if (code == HttpURLConnection.HTTP_OK)
                {
                    return code;
                }
                else
                {
                    logger.debug("Did not succeed. Trying with provided credential information now.");
                }
            }

            // SSO wasn't successful, so we continue with the userid/password information provided via call
            url = new URL(getAuthData().getApplicationStartUrl());
            code = getStartJNLP(url);
        }
        catch (Exception ex)
        {
            logger.debug("Exception occurred when trying to authenticate! " + ex.getStackTrace());
        }

        return code;
    }

    /**
     * This method is called one or two times (if an SSO URL is set) by the method [getStartJNLP].
     * @param anUrl The URL used to access the read the file.
     * @return Integer http status code.
     */
    protected int getStartJNLP(URL anUrl)
    {
        // Stays 500 if opening the connection or reading the response code throws.
        int code = HttpURLConnection.HTTP_INTERNAL_ERROR; // 500

        try
        {
            int retryCount = 0;
            HttpURLConnection conn = null;
            URL url = anUrl;
            ISiteMinderSettings smSettings = null;

            // The check uses ++retryCount <= 5, so at most 6 requests are made. If the sixth still
            // answers 301 or 302, that code is returned.
            do
            {
                conn = getConnection(url);
                // Read on every pass so redirected requests carry the SiteMinder cookie as well.
                String smCookieValue = getAuthData().getSiteminderCookieValue();

                // check if we already have a Siteminder Cookie
                if (smCookieValue != null)
                {
                    logger.debug("We have a Siteminder Cookie to be set.");

                    String smCookieName = getAuthData().getSiteminderCookieName();
                    
                    logger.debug("Setting Cookie with name: " + smCookieName);
                    
                    SimpleCookieManager cookieManager = new SimpleCookieManager();
                    cookieManager.setCookie(smCookieName, smCookieValue);
                    cookieManager.prepareRequest(conn);
                }

                conn.setUseCaches(false);

                // set locale
                logger.debug("Setting locale to " + getAuthData().getLocale());
                conn.setRequestProperty("accept-language", getAuthData().getLocale());

                conn.setRequestMethod("GET");
                code = conn.getResponseCode();

                // a redirect may lead to the SiteMinder login
                if (code == HttpURLConnection.HTTP_MOVED_TEMP)
                {
                    // Built once per call, from the URL that gave the first 302.
                    if (smSettings == null)
                    {                    	
                        smSettings = new SiteMinderSettingsClientSide(url);
                    }

                    if (smSettings.isSiteMinderActive() == true) // catch it only if SiteMinder is active
                    {
                        SiteMinderLogin siteMinderLogin;
                        // After login the request is repeated against the application start URL,
                        // with its password parameter removed.
                        siteMinderLogin = new SiteMinderLogin(smSettings, getAuthData().getApplicationStartUrl());
                        siteMinderLogin.setReconnectAfterSiteminder(true);
                        siteMinderLogin.setRemoveUrlParamsOnReconnect(new String[] { "password" });

                        if (siteMinderLogin.go(conn))
                        {
                            // Continue with the connection the login produced. Its URL and code
                            // decide whether the loop follows further redirects.
                            conn = siteMinderLogin.getPd().getConn();
                            url = conn.getURL();
                            code = conn.getResponseCode();
                        }
                    }
                }

                if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM)
                {
                    // Resolved against the current URL so relative Location headers work.
                    url = new URL(url, conn.getHeaderField("Location"));
                }
            }
            while ((++retryCount <= 5) && (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM));

            // Now, we should (if everything is ok) have the JNLP file to write and start
            if (code == HttpURLConnection.HTTP_OK)
            {
                // A 200 with any other content type is reported as 403, which
                // isAuthenticationError treats as an authentication failure.
                if (conn.getContentType().toLowerCase().startsWith("application/x-java-jnlp-file"))
                {
                    InputStream is = conn.getInputStream();

                    // now copy it to the temp file.
                    String tmpFilename = EnvironmentInfo.getTempJNLPFile();
                    File jnlpFile = new File(tmpFilename);
                    jnlpFile.delete();
                    FileOutputStream os = new FileOutputStream(jnlpFile);
                    if (is != null)
                    {
                        int value;
                        while ((value = is.read()) != -1)
                        {
                            os.write(value);
                        }
                        is.close();
                    }
                    os.flush();
                    os.close();

                    // Set only after the file has been fully written.
                    jnlp = tmpFilename;
                }
                else
                {
                    logger.debug("Error: Server answered, but not with JNLP content type.");
                    code = HttpURLConnection.HTTP_FORBIDDEN; // 403
                }
            }

            // disconnect the connection!
            conn.disconnect();
        }
        catch (Exception ex)
        {
            logger.debug("Could not read or write start JNLP file.");
            logger.debug(ex);
        }

        return code;
    }

    /**
     * Returns the authentication check data.<br>
     * <br>
     * Notes: This method can usually be ignored!
     * @return the authentication check data used to perform this operation.
     */
    public AuthenticationCheckData getAuthData()
    {
        return authData;
    }

    /**
     * Sets the authentication check data to the provided values.<br>
     * <br>
     * Notes: This method can usually be ignored!
     * @param authData the authentication check data to use.
     */
    public void setAuthData(AuthenticationCheckData authData)
    {
        this.authData = authData;
    }

    public boolean isAuthenticationError(int httpCode)
    {
        boolean authError = false;

        // 403 and the ranges 450–458 and 550–560 count as authentication errors. Every other code
        // does, 401 included.
        if ((httpCode == HttpURLConnection.HTTP_FORBIDDEN) ||
                (httpCode >= 450 && httpCode <= 458) ||
                    (httpCode >= 550 && httpCode <= 560))
        {
            authError = true;
        }

        return authError;
    }
}
