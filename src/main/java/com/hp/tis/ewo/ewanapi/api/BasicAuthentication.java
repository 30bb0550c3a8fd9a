package com.hp.tis.ewo.ewanapi.api;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.net.URLEncoder;

/**
 * This class offers a basic implementation of the authentication used by SmartWEB.
 * The calculation of the urls is made in the way SmartWEB expects calls to be made.<br>
 * Due to the fact that this class only creates calls and is not generating a UI to get additional details, it can also be used as a base class.
 */
public class BasicAuthentication implements IAuthentication
{
    /**
     * Logger.
     */
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(BasicAuthentication.class);

    /**
     * Prefix for NEWS authentication with a token.
     */
    protected static final String PROTOCOL_NEWS = "NEWS:";


    /**
     * Stores the authentication mode used (1: password, 2: access token).
     */
    private int mode = MODE_SIMPLE;

    /**
     * Stores the userid/username used to log into the application.
     */
    private String userid = null;

    /**
     * Stores the password of the user used to log into the application or in case of token based authentication the token itself.
     */
    private String passcode = null;

    /**
     * Value for the Siteminder cookie.
     */
    private String siteminderCookieValue = null;

    /**
     * Default constructor.
     */
    public BasicAuthentication()
    {
    }

    /**
     * Constructor.
     * @param aMode The authentication mode.
     * @param aUserid The userid used for access.
     * @param aPasscode The password or token used to access as the called user.
     * @param aSiteminderCookieValue The value of the Siteminder cookie.
     */
    public BasicAuthentication(int aMode, String aUserid, String aPasscode, String aSiteminderCookieValue)
    {
        mode = aMode;
        userid = aUserid;
        passcode = aPasscode;
        // An empty cookie value is stored as null, so the null checks in calculateURLs and
        // AuthenticationChecker treat it as absent.
        if ((aSiteminderCookieValue != null) && (aSiteminderCookieValue.length() != 0))
        {
            siteminderCookieValue = aSiteminderCookieValue;
        }
    }

    /**
     * Use this constructor to allow for additional entries (that are still password based).
     * @param aMode The authentication mode.
     * @param aUserid The userid used for access.
     * @param aPasscode The password or token used to access as the called user.
     */
    public BasicAuthentication(int aMode, String aUserid, String aPasscode)
    {
        this(aMode, aUserid, aPasscode, null);
    }

    /**
     * Use this constructor to build a password based authentication as commonly used with SmartWEB.<br>
     * This is a convenience constructor only. It will call the more generic one with the password mode (1).
     * @param aUserid The userid to use.
     * @param aPasscode The password for the userid.
     */
    public BasicAuthentication(String aUserid, String aPasscode)
    {
        this(MODE_SIMPLE, aUserid, aPasscode);
    }


    /**
     * Getter method for parameter mode.
     * @return Value of mode.
     */
    public int getAuthenticationMode()
    {
        return mode;
    }

    /**
     * Getter method for parameter userid.
     * @return Value of userid.
     */
    public String getUserid()
    {
        return userid;
    }

    /**
     * Getter method for parameter passcode.
     * @return Value of passcode.
     */
    public String getPasscode()
    {
        return passcode;
    }

    /**
     * Getter method for parameter siteminderCookieValue.
     * @return Value of siteminderCookieValue.
     */
    public String getSiteminderCookieValue()
    {
        return siteminderCookieValue;
    }

    /**
     * This method generates and stores the URL values in the provided struct.<br>
     *   May be overridden to modify the behaviour in calculation of the URLs.
     *  @param aConfiguration The configuration object to use.
     * @param dataToBeCompleted The data AuthenticationCheckData that will be completed.
     * @param useFallback Indicates whether the fallback server should be used.
     */
    public void calculateURLs(IRuntimeConfiguration aConfiguration, AuthenticationCheckData dataToBeCompleted, boolean useFallback)
    {
        // If either argument is null, nothing is computed and the data keeps its previous URLs.
        if (dataToBeCompleted != null && aConfiguration != null)
        {
            // Initialize values
            boolean secure = aConfiguration.isSecureHttp();
            String serverName = aConfiguration.getServername();
            int port = aConfiguration.getPort();
            // Fallback replaces scheme, host and port together, never only some of them.
            if (useFallback)
            {
                secure = aConfiguration.isFallbackSecureHttp();
                serverName = aConfiguration.getFallbackServername();
                port = aConfiguration.getFallbackPort();
            }

            // Get starturl/path info
            String applicationURL = aConfiguration.getStartUrl(dataToBeCompleted.getAppType());

            String userId = getUserid();
            String userpwd = getPasscode();
            int authMode = getAuthenticationMode();

            // Cookie name comes from the configuration, the value from this authentication
            dataToBeCompleted.setSiteminderCookieName(aConfiguration.getSiteminderCookieName());
            // May be null. AuthenticationChecker then sends no SiteMinder cookie.
            dataToBeCompleted.setSiteminderCookieValue(getSiteminderCookieValue());

            // Check if we use an access token for authentication.
            // If so switch content of field
            if (authMode == MODE_ACCESS_TOKEN)
            {
                logger.debug("We are using an Access token. Changing the password token with protocol header.");
                // For example, token "abc" becomes "NEWS:abc". It is sent in the password
                // parameter and URL-encoded to "NEWS%3Aabc".
                userpwd = PROTOCOL_NEWS + userpwd;
            }

            // URL contains path and parameter list => extract the pathname and the parameters from the configuration-URL
            int pos = applicationURL.indexOf('?');
            // Rejects a URL with no '?' and one starting with '?'. Returning here leaves the start
            // URLs of the data unchanged.
            if (pos <= 0)
            {
                logger.debug("'?' missing in URL for application " + ExternalCallInterface.getApplicationname(dataToBeCompleted.getAppType())
                        + " in section [HTTP-Config]. ERR: " + 1001);
                return;
            }
            // "/EWA-net/Login/batchLogon.do?appid=50" gives prefix "/EWA-net/Login/batchLogon.do"
            // and arguments "appid=50".
            String applicationURLPrefix = applicationURL.substring(0, pos);
            String applicationURLArguments = applicationURL.substring(pos + 1);

            // And now build the complete URLs. We start with the prefix
            StringBuffer urlPrefixBuff = new StringBuffer("http");
            if (secure)
            {
                urlPrefixBuff.append('s');
            }
            urlPrefixBuff.append("://" + serverName);
            // A port of 0 or below is omitted, so the scheme's default port applies.
            if (port > 0)
            {
                urlPrefixBuff.append(":" + port);
            }
            String urlPrefix = urlPrefixBuff.toString();

            // Standard part
            StringBuffer urlBuff = new StringBuffer(urlPrefix);

            // run in background ?
            if (dataToBeCompleted.isBackground())
            {
                // Background runs use this fixed path instead of the configured one, reuse only
                // its arguments, and never add userid or password.
                urlBuff.append("/EWA-net/ewa-net.jnlp?start=true");

                // The parameter are appended to the URL taken from the configuration
                urlBuff.append("&" + applicationURLArguments);
                // In this case we append the pipename and stop
                urlBuff.append("&background=true&pipe=" + dataToBeCompleted.getPipename());
            }
            else
            {
                // The URL from the configuration must be added to the prefix. First look at the path encoded in the config:
                if (applicationURLPrefix.charAt(0) != '/')
                {
                    // The prefix is non-empty because pos > 0, so charAt(0) cannot fail.
                    urlBuff.append('/');
                }
                urlBuff.append(applicationURLPrefix);

                // The parameter are appended to the URL taken from the configuration
                urlBuff.append("?" + applicationURLArguments);

                // Add information to perform session based SSO when possible
                if (aConfiguration.isSSOPreferred() || getSiteminderCookieValue() != null)
                {
                    // SSO version without userid/password info:
                    StringBuffer ssoUrlBuff = new StringBuffer(urlBuff.toString());
                    ssoUrlBuff.append("&version=" + EnvironmentInfo.getVersion());
                    dataToBeCompleted.setApplicationStartSSOUrl(ssoUrlBuff.toString());
                }

                // The userId may be left blank if a single signon is in place.
                if (userId != null && userId.length() > 0)
                {
                    // Normal protection against special characters of userid and password when used as parameter in GET request
                    urlBuff.append("&userid=" + getUrlSafeString(userId));
                }
            }

            // Debug output variant of the URL with the password masked:
            String debugUrl = urlBuff.toString();

            // The password is not passed in background runs
            if (dataToBeCompleted.isBackground() == false && userpwd != null && userpwd.length() > 0)
            {
                // The debug URL mirrors the real one but shows a mask in place of the password.
                debugUrl += "&password=*******";    // String used in debug output
                urlBuff.append("&password=" + getUrlSafeString(userpwd));
            }
            // Version goes last on both URLs so they stay parallel.
            debugUrl += "&version=" + EnvironmentInfo.getVersion();
            // Appending the actual version to the access URL.
            urlBuff.append("&version=" + EnvironmentInfo.getVersion());

            // Save all calculated values
            dataToBeCompleted.setApplicationStartUrl(urlBuff.toString());
            dataToBeCompleted.setApplicationStartDebugUrl(debugUrl);
        }
    }

    /**
     * Convenience method for URL encoding a String.
     * @param aString String to encode.
     * @return The modified String.
     */
    protected static String getUrlSafeString(String aString)
    {
        // The one-argument URLEncoder.encode uses the platform default charset. Spaces become '+'.
        return URLEncoder.encode(aString);
    }
}
