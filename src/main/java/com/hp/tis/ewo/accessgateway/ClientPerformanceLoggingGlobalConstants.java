package com.hp.tis.ewo.accessgateway;

/**
 * Keys of client performance logging values; every key starts with clientPerformancePrefix.
 */
public interface ClientPerformanceLoggingGlobalConstants
{
    /**
     * X-CPL_
     */
    public static final String clientPerformancePrefix = "X-CPL_";

    /**
     * CLIENT_PERFORMANCE_LOGGING_ENABLED 
     * <br>This property denotes, whether a logging should be performed or not.
     */
    public static final String isClientPerformanceLoggingEnabled =
        clientPerformancePrefix
            + "IS_CLIENT_PERFOMANCE_LOGGING_ENABLED";

    /**SEND_STATIC_CONFIGURATION
     * <br>If this property is present, the statatic part of the 
     * configuration is send. Otherwise only the UUID is send 
     * as an unique identifier.
     */
    public static final String sendStaticConfiguration =
        clientPerformancePrefix
            + "SEND_STATIC_CONFIGURATION";

    /**
     * CLIENT_PERFORMANCE_LOGGING_INTERVAL 
     * <br>Dynamic Performance information are send in a seperate log entry after this interval.
     */
    public static final String loggingInterval =
        clientPerformancePrefix
            + "CLIENT_PERFORMANCE_LOGGING_INTERVAL";

    /**
     * RECEIVED_BYTES 
     * <br>Number of received bytes since applet start.
     */
    public static final String receivedBytes =
        clientPerformancePrefix
            + "RECEIVED_BYTES";

    /**
     * SEND_BYTES
     * <br>Number of send bytes since applet start.
     */
    public static final String sendBytes =
        clientPerformancePrefix
            + "SEND_BYTES";

    /**
     * NUMBER_REQUESTS 
     * <br>Number of sended requests since applet start.
     */
    public static final String numberRequests =
        clientPerformancePrefix
            + "NUMBER_REQUESTS";

    /**
     * UPLOAD_BANDWITH 
     * <br>Upload bandwith since last log entry in kbyte/sec.
     */
    public static final String uploadBandwith =
        clientPerformancePrefix
            + "UPLOAD_BANDWITH";

    /**
     * DOWNLOAD_BANDWITH 
     * <br>Download bandwith since last log entry in kbyte/sec.
     */
    public static final String downloadBandwith =
        clientPerformancePrefix
            + "DOWNLOAD_BANDWITH";

    /**
     * RESPONSE_TIME 
     * <br>Mean of response time since last log entry in millisec .
     */
    public static final String responseTime =
        clientPerformancePrefix
            + "RESPONSE_TIME";
    /**
     * RESEND_LOGGING_CONFIGURATION 
     * <br>The given uuid is not knwon. Please resend the client configuration settings.
     */
    public static final String resendLoggingConfiguration =
        clientPerformancePrefix
            + "_RESEND_LOGGING_CONFIGURATION";

    /**
     * CLIENTARCHITECTURE
     * <br>The architecture of the client.
     */
    public static final String clientArchitecture =
        clientPerformancePrefix
            + "CLIENTARCHITECTURE";

    /**
     * JAVAVERSION
     * <br>The version of Java.
     */
    public static final String javaVersion =
        clientPerformancePrefix
            + "JAVAVERSION";
    /**
     * CLIENTS_FREE_DISKSPACE
     * <br>Free disk space on client in MByte.
     */
    public static final String clientsFreeDiskSpace =
        clientPerformancePrefix
            + "CLIENTS_FREE_DISKSPACE";

    /**
     * CLIENTS_LANGUAGE
     * <br>Language of client.
     */
    public static final String clientsLanguage =
        clientPerformancePrefix
            + "CLIENTS_LANGUAGE";

    /**
     * USED_SERVER_TIME
     * <br>Used server time on first client start.
     */
    public static final String usedServerTime =
        clientPerformancePrefix
            + "USED_SERVER_TIME";

    /**
     * OPERATING_SYSTEM
     * <br>The name of the operating system.
     */
    public static final String operatingSystem =
        clientPerformancePrefix
            + "OPERATING_SYSTEM";
}
