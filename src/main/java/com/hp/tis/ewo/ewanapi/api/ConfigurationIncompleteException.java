package com.hp.tis.ewo.ewanapi.api;

/**
 * This exception is thrown if any readouts of the configuration fail.
 */
public class ConfigurationIncompleteException extends Exception
{
    /**
     * Constant indicating that this exception indicates a general problem with the given configuration.
     */
    public static final int INCOMPLETE = 1;

    /**
     * Constant indicating that this exception indicates a problem with the given configuration stating that ewanet is missing.
     */
    public static final int EWANET_MISSING = 2;

    /**
     * Constant indicating that this exception indicates a problem with the given configuration stating that there are parameters unprocessable.
     */
    public static final int CONFIG_INVALID = 3;

    /**
     * The type of exception thrown indicating the cause.
     * One of the types: INCOMPLETE, CONFIG_INVALID, EWANET_MISSING
     */
    private int type = INCOMPLETE;


    /**
     * Convenience constructor to signal general problems in the configuration.
     * @param aType The type of the exception
     */
    public ConfigurationIncompleteException(int aType)
    {
        super();
        // aType is not checked against INCOMPLETE, EWANET_MISSING or CONFIG_INVALID. Any int is
        // stored as given.
        type = aType;
    }

    /**
     * Constructor to indicate the problem and specify an additional message.
     * @param aType The type of the exception
     * @param message The detailed message
     */
    public ConfigurationIncompleteException(int aType, String message)
    {
        super(message);
        type = aType;
    }

    /**
     * Constructor to specify the exception along with an additional message and further information.
     * @param aType The type of the exception
     * @param message The message
     * @param cause The cause, originating in another method.
     */
    public ConfigurationIncompleteException(int aType, String message, Throwable cause)
    {
        super(message, cause);
        type = aType;
    }

    /**
     * Constructor to specify the origin of this exception: an internal one or something encountered from somewhere else.
     * @param aType The type of the exception
     * @param cause The cause, originating in another method.
     */
    public ConfigurationIncompleteException(int aType, Throwable cause)
    {
        super(cause);
        type = aType;
    }

    /**
     * Returns the type of exception thrown.
     *  @return The type of this exception to be able to decide on the appropriate handling
     */
    public int getType()
    {
        // Callers branch on this value rather than on the message, which may be null with the
        // first or last constructor.
        return type;
    }
}
