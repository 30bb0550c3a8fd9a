package com.hp.tis.ewo.ewanapi.api;

import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;

/**
 * Main interface to start, stop and query the EWA applications, defining the result codes and the application
 * ids.
 */
public interface ICallInterface
{

    // Result codes
    public static final int SUCCESS = 0;
    /**
     * Error codes start at 1000; SUCCESS is 0 and command line parse errors are negative.
     */
    public static final int ERR_CONFIG_FILE_NOT_FOUND = 1000;
    public static final int ERR_CONFIG_ILLEGAL_VALUE = 1001;
    public static final int ERR_COMMUNICATION = 1003;
    public static final int ERR_AUTHENTICATION = 1004;
    public static final int ERR_APPLICATION_START = 1005;
    public static final int ERR_APPLICATION_LICENSE_IN_USE = 1006;
    public static final int ERR_ACCOUNT_LOCKED = 1007;
    /**
     * 1002 has no constant here, so the sequence has a gap.
     */
    public static final int ERR_PASSWORD_CHANGE_DUE = 1008;
    public static final int ERR_ACCOUNT_DISABLED = 1009;
    public static final int ERR_VERSION_CONFLICT = 1010;

    /**
     * Negative, so it cannot clash with the 1000-range error codes.
     */
    public static final int ERR_COMMANDLINE_PARSE_ERROR = -2;

    // Application ids
    public static final int APP_ID_WIS_NET = 1;
    /**
     * Ids 1 to 4 are the only values the implementation accepts. Odd ids are online and even ids
     * are their standalone variants.
     */
    public static final int APP_ID_WIS_NET_SD = 2;
    public static final int APP_ID_EPC_NET = 3;
    public static final int APP_ID_EPC_NET_SD = 4;

    /**
     * True once an ini file name can be determined.
     */
    public boolean isConfigured();

    /**
     * Checks if the application can be started, including checking the user authentication. The return value is
     * true if the application can be started, false otherwise.
     * @param anApplicationId
     *            the application id that should be started. Values from 1 to 4 are allowed.
     * @param aConfig
     *            the runtime configuration delegator
     * @param anAuthentication
     *            the authentication delegator that must be filled with somehow received credentials (via GUI or
     *            SSO).
     */
    public boolean isStartable(int anApplicationId, IRuntimeConfiguration aConfig,
        IAuthentication anAuthentication);

    /**
     * Simple variant of starting the application without a command line.
     * @param anApplicationId
     *            the ID to start the application. Values from 1 to 4 are allowed.
     * @param aConfig
     *            the runtime configuration delegator
     * @param aAuthentication
     *            the authentication delegator that must be filled with somehow received credentials (via GUI or
     *            SSO).
     * @return SUCCESS or ERR code in case anything went wrong (e.g. user authentication problems, EWA could
     *         not load on server, no application type found...)
     */
    public int startApplication(int anApplicationId, IRuntimeConfiguration aConfig,
        IAuthentication aAuthentication);

    /**
     * Variant of starting the application with a command line. This string will be parsed in a naive manner,
     * splitting at spaces and keeping text in ' or " quotes together. This means asd werr as parameter will
     * result in a String array with two Strings: "asd" and "werr", while 'asd werr' results in one String.
     * If you need something else, use your own logic to parse the command line before passing it.
     * @param anApplicationId
     *            the ID to start from. Values from 1 to 4 are allowed
     * @param aConfig
     *            the runtime configuration delegator
     * @param aAuthentication
     *            the authentication delegator that must be filled with somehow received credentials (via GUI or
     *            SSO).
     * @param aCommandLine
     *            String with command line to be sent to EWA
     * @return SUCCESS (0) or any other ERR code (i.e. the task has not been done) you might need
     */
    public int startApplication(int anApplicationId, IRuntimeConfiguration aConfig,
        IAuthentication aAuthentication, String aCommandLine);

    /**
     * Same as the command line variant, with extra list items passed on to the start.
     */
    public int startApplication(int anApplicationId, IRuntimeConfiguration aConfig,
            IAuthentication aAuthentication, String aCommandLine, IListItem[] items);

    /**
     * Advanced variant of starting the application with a command line that already has been parsed to an
     * array. Null can be passed as command line in which case only the authentication and starting stuff are
     * handled.
     * @param anApplicationId
     *            the ID to start from. Values from 1 to 4 are allowed
     * @param aConfig
     *            the runtime configuration delegator
     * @param aAuthentication
     *            the authentication delegator that must be filled with somehow received credentials (via GUI or
     *            SSO).
     * @param args
     *            the already parsed String array with parameters to be sent to EWA
     * @return SUCCESS (0) or any other ERR code (i.e. the task has not been done) you might need
     */
    public int startApplication(int anApplicationId, IRuntimeConfiguration aConfig,
        IAuthentication aAuthentication, String[] args);

    /**
     * Items may be null; the other variants pass null.
     */
    public int startApplication(int anApplicationId, IRuntimeConfiguration aConfig,
            IAuthentication aAuthentication, String[] args, IListItem[] items);

    /**
     * Checks whether the given application is running.
     * @param anApplicationId
     *            one of the constants, identifying the application that should be checked if it's running. If
     *            the parameter is not one of the given constants, an IllegalArgumentException is thrown.
     */
    public boolean isRunning(int anApplicationId);

    /**
     * Stops a given application by sending it a terminate request.
     * @param anApplicationId
     *            one of the constants, identifying the application that should be stopped.
     * @param forced
     *            whether the application should be stopped forcibly
     * @return whether the application was successfully stopped
     */
    public boolean stop(int anApplicationId, boolean forced);

    /**
     * Brings the specified application (if it was started) to front by sending it a request.
     * @param applicationId
     *            the application id that should be brought to front
     */
    public void bringToFront(int applicationId);

    /**
     * Returns the current EWA-net version.
     * @return the EWA-net version number
     */
    public String getVersion();
}
