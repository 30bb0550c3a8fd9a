package com.hp.tis.ewo.ewanapi.api;

/**
 * Thrown if the platform under this JVM is not one of the supported StarDiagnosis platforms.
 */
public class UnsupportedPlatformException extends Exception
{
    public UnsupportedPlatformException()
    {
        // No message or cause is carried; the type alone names the failure.
        super();
    }
}
