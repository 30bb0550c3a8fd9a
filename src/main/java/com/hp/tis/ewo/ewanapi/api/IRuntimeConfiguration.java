package com.hp.tis.ewo.ewanapi.api;

/**
 * This delegate interface is used to provide the configuration information in the form needed for the
 * application.
 * <p>
 * The implementation as an interface leaves it open to any developer to decide how to access the
 * configuration.
 */
public interface IRuntimeConfiguration
{
    /**
     * Returns the primary server name. A fallback server can be retrieved with the fallback methods.
     * @return the primary server name.
     */
    public String getServername();

    /**
     * Server to use when the primary server answers with one of getFallbackErrorCodes.
     */
    public String getFallbackServername();

    public boolean isSecureHttp();

    public boolean isFallbackSecureHttp();

    /**
     * Returns the server port.
     * @return the network port for the main EWA server
     */
    public int getPort();

    /**
     * Port for the fallback server, used together with getFallbackServername.
     */
    public int getFallbackPort();

    /**
     * HTTP codes from the primary server that switch to the fallback server.
     */
    public int[] getFallbackErrorCodes();

    /**
     * @return true if a proxy should be used
     */
    public boolean useProxy();

    public String getProxyServer();

    /**
     * Returned as a String, unlike getPort.
     */
    public String getProxyPort();

    public String getProxyUser();

    public String getProxyPassword();

    /**
     * URL used for the credential check.
     */
    public String getAuthenticationUrl();

    /**
     * Start URL for the given application id.
     */
    public String getStartUrl(int anApplicationId);

    /**
     * Name of the application to start for the given application id.
     */
    public String getStartApplication(int anApplicationId);

    /**
     * @return whether single sign on is preferred
     */
    public boolean isSSOPreferred();

    /**
     * @return the SITEMINDER cookie name, to be used in SSO mode
     */
    public String getSiteminderCookieName();

    /**
     * Stores the cookie name later read back by getSiteminderCookieName.
     */
    public void setSiteminderCookieName(String aCookieName);

    /**
     * @param anApplicationId
     *            the application id
     * @return the standalone executable path of the given application
     */
    public String getStandalonePath(int anApplicationId);

    /**
     * Retrieves the EWA Webstart JNLP file location.
     * @return the Webstart path
     */
    public String getWebStartPath();

    /**
     * Timeout value for connections.
     */
    public int getTimeout();

    /**
     * True when debug output is enabled.
     */
    public boolean isDebugEnabled();

    /**
     * Stores the version returned by getVersion.
     */
    public void setVersion(String aVersion);

    /**
     * @return the version
     */
    public String getVersion();

    /**
     * Stores the codebase returned by getCodebase.
     */
    public void setCodebase(String aCodebase);

    public String getCodebase();

    /**
     * Checks whether the given version of the application is installed.
     * @param aVersion
     *            the version to check for
     */
    public boolean isVersionInstalled(String aVersion);
}
