package com.hp.tis.ewo.accessgateway;

/**
 *  Holds global constants used by components related to access gateway.
 */
public interface AGGlobalConstants
{
    /**
     * A set of constants exposed for use on client to communicate with DCGW.
     */

    /** Request parameter for userid. */
    public static final String REQUEST_PARAM_USERID = "userid";

    /////////////////
    // Siteminder config parameters
    /////////////////

    /** Configuration section for SiteMinder parameters. */
    public static final String SITEMINDER_SECTION =
        "core_cfg.AccessGateway.SiteMinder";

    /** If checkSiteminderEnabled = true is checked against SiteMinder. */
    public static final String SITEMINDER_SITEMINDER_ENABLED =
        SITEMINDER_SECTION + ".siteMinderEnabled";

    /** 
     * The pattern we define for the special case authentication at
     * which all actions are triggered from the client application.
     */
    public static final String SITEMINDER_AUTH_URL_PATTERN =
        SITEMINDER_SECTION + ".authURLPattern";

    /**
     *  The name of the form which we use to authenticate
     *  with SiteMinder (SM). The REQUEST_PARAM_SITEMINDER_FORMCRED must hold
     *  the form in a hidden form field with this name.
     *  The REQUEST_PARAM_SITEMINDER_FORMCRED may be submitted
     *  in a session in which setCredentials was called before.
     *  This feature is used to support a bulk of requests in one HTTP
     *  session with one authentication.
     *  We can use the existing SM session cookie which may be
     *  send to us by the client or if not so we may demand another
     *  authentication by an extra FORM in A2_FORM format which results in
     *  one SMSESSION but no FORMCRED cookie.
     */
    public static final String SITEMINDER_FORM =
        SITEMINDER_SECTION + ".form";

    /** Name of form field holding the SiteMinder user id. */
    public static final String SITEMINDER_FORM_USER =
        SITEMINDER_SECTION + ".formUser";

    /** Name of form field holding the SiteMinder password. */
    public static final String SITEMINDER_FORM_PASSWORD =
        SITEMINDER_SECTION + ".formPassword";

    /** Name of the form submit button. */
    public static final String SITEMINDER_FORM_SUBMIT =
        SITEMINDER_SECTION + ".formSubmit";

    /** The name of the SiteMinder form credential cookie. */
    public static final String SITEMINDER_FORMCRED_COOKIE =
        SITEMINDER_SECTION + ".formCredCookie";

    /** The name of the SiteMinder session cookie. */
    public static final String SITEMINDER_SESSION_COOKIE =
        SITEMINDER_SECTION + ".sessionCookie";

    /** Default value for SITEMINDER_FORM_USER.*/
    public static final String SITEMINDER_FORM_USER_DEFAULT = "USER";

    /** Default value for SITEMINDER_FORM_PASSWORD.*/
    public static final String SITEMINDER_FORM_PASSWORD_DEFAULT = "PASSWORD";

    /** Default value for SITEMINDER_SESSION_COOKIE.*/
    public static final String SITEMINDER_SESSION_COOKIE_DEFAULT = "SMSESSION";

    /** Default value for SITEMINDER_FORMCRED_COOKIE.*/
    public static final String SITEMINDER_FORMCRED_COOKIE_DEFAULT = "FORMCRED";

    /** <p><code>REQUEST_PARAM_SITEMINDER_SESSION</code>.</p>*/
    public static final String REQUEST_PARAM_SITEMINDER_SESSION = "smsdata";

    /** <p><code>REQUEST_PARAM_SITEMINDER_SESSION_COOKIE_NAME</code>.</p>*/
    public static final String REQUEST_PARAM_SITEMINDER_SESSION_COOKIE_NAME =
        "smscn";

    /** Configuration section for all parameters controlling client EWA launch.*/
    public static final String CONFIG_CLIENT_SETTINGS_SECTION =
        "core_cfg.ClientSettings";

/** 
 * Configuration parameter for client browser to define (by toolname) 
 * the default browser for launching the clients from action directory.
 * This parameter overrides the default MIME browser settings 
 * given in the properties file. If no valid value 
 * the platform browser will be used.
 * This parameter is needed for EWA clients running on Java1.2
 * to get the web browser by name instead of by MIME type.
 */
    public static final String CONFIG_CLIENT_BROWSER =
        CONFIG_CLIENT_SETTINGS_SECTION + ".Browser";

    /** 
     *  Configuration parameter for client browser to define (by toolname) 
     * the default browser for launching the clients from action directory
     * on termnial client.
     * This parameter overrides the default MIME browser settings 
     * given in the properties file. If no valid entry is given the browser 
     * given in "Browser" parameter is taken. If this is not valid no browser 
     * is taken and the platform  browser will be used. This parameter is 
     * needed for EWA clients running on Java1.2
     * to get the web browser by name instead of by MIME type.
     */
    public static final String CONFIG_CLIENT_BROWSER_FOR_TERMINAL_SERVER =
        CONFIG_CLIENT_SETTINGS_SECTION + ".BrowserForTerminalServer";

    /** Configuration parameters for RequestService to launch via server.*/

    /** Configuration section for all parameters controlling launch via server.*/
    public static final String CONFIG_LAUNCH_SECTION =
        CONFIG_CLIENT_SETTINGS_SECTION + ".LaunchViaServer";

    /** Enabled launching clients via server when checked is true. */
    public static final String CONFIG_CLIENT_LAUNCH_VIA_SERVER_ENABLED =
        CONFIG_LAUNCH_SECTION + ".enabled";

    /** Configuration section for all parameters controlling request service.*/
    public static final String CONFIG_REQUEST_SERVICE_SECTION =
        CONFIG_CLIENT_SETTINGS_SECTION + ".RequestService";

    /** 
     * Configuration parameter which defines the number of worker
     * threads in the pool available to send actions by threaded 
     * requests.
     */
    public static final String CONFIG_CLIENT_REQUEST_SERVICE_WORKER_POOL_SIZE =
        CONFIG_REQUEST_SERVICE_SECTION + ".workerPoolSize";

    /**
     * Configuration parameter which defines the maximum size of read ahead
     * cache in kiloBytes the client may use and keep in memory.
     */
    public static final String CONFIG_CLIENT_REQUEST_SERVICE_MAX_MEMORY_CACHE_SIZE_KB =
        CONFIG_REQUEST_SERVICE_SECTION + ".maxMemoryCacheSizeKB";

    /**
     * Configuration parameter which defines the maximum size of a cached 
     * diquest data file in kiloBytes the client may use.
     */
    public static final String CONFIG_CLIENT_REQUEST_SERVICE_MAX_DISK_CACHE_SIZE_KB =
        CONFIG_REQUEST_SERVICE_SECTION + ".maxDiskCacheSizeKB";

    /** Request parameter for launching client applet.*/
    public static final String REQUEST_PARAM_LAUNCH_TARGET = "target";

}
