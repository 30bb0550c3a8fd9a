/*
 * Keeps the certificate-check mode in a JVM system property and reads it again on every query, so
 * a setMode call affects all later checks at once.
 */
package com.hp.tis.ewo.clienttools.connectivity.http.ssl;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

public class InteractiveCertConfig {

    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(InteractiveCertConfig.class);

    public static final String PROPERTY_NAME = "ewa.client.connectivity.certcheck";
    public static final String MODE_ASK = "ask";
    public static final String MODE_IGNORE = "ignore";
    public static final String MODE_DEFAULT = "default";


    public static final boolean isAskMode() {
        return MODE_ASK.equalsIgnoreCase(System.getProperty(PROPERTY_NAME));
    }
    public static final boolean isIgnoreMode() {
        return MODE_IGNORE.equalsIgnoreCase(System.getProperty(PROPERTY_NAME));
    }
    /**
     * Any value other than ask or ignore counts as default mode, compared without regard to case;
     * an unset property counts too.
     */
    public static final boolean isDefaultMode() {
        return !MODE_ASK.equalsIgnoreCase(System.getProperty(PROPERTY_NAME))
                && !MODE_IGNORE.equalsIgnoreCase(System.getProperty(PROPERTY_NAME));
    }
    public static void setMode(String mode) {
        // System.setProperty rejects a null mode with NullPointerException.
        System.setProperty(PROPERTY_NAME, mode);
        logger.info("SSL Certificate check is now set to " + mode);
    }

}
