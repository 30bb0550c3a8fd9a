package com.hp.tis.ewo.ewanapi.api;

/**
 * Thrown if no runtime configuration can be found or read.
 */
public class ConfigurationNotFoundException extends Exception
{
    public ConfigurationNotFoundException()
    {
        // No message or cause is carried; the type alone names the failure.
        super();
    }
}
