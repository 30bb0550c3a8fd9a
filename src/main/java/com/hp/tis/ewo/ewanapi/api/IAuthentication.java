package com.hp.tis.ewo.ewanapi.api;

/**
 * Provides the credential data used to authenticate against EWA and to calculate the URLs needed to start an
 * EWA application. The supported authentication modes are:
 * <ul>
 * <li>MODE_SIMPLE - user id and passcode.</li>
 * <li>MODE_ACCESS_TOKEN - an encrypted access token.</li>
 * <li>MODE_SITEMINDER - single sign on with the help of a SITEMINDER cookie.</li>
 * </ul>
 */
public interface IAuthentication
{
    /** Authentication mode using user id and passcode. */
    public static final int MODE_SIMPLE = 1;

    /** Authentication mode using an access token. */
    public static final int MODE_ACCESS_TOKEN = 2;

    /** Authentication mode using the SITEMINDER single sign on. */
    public static final int MODE_SITEMINDER = 3;

    /**
     * Returns one of the MODE_ constants.
     */
    int getAuthenticationMode();

    String getUserid();

    String getPasscode();

    /**
     * Returns the value of the cookie retrieved by SITEMINDER, or null if there is none.
     * @return the full siteminder string (base64-encoded)
     */
    String getSiteminderCookieValue();

    /**
     * Fills aCheckData with the URLs for this authentication; aPreferSSO selects single sign on
     * where available.
     */
    void calculateURLs(IRuntimeConfiguration aConfig, AuthenticationCheckData aCheckData, boolean aPreferSSO);

}
