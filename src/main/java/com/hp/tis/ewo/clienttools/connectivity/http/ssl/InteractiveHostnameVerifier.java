package com.hp.tis.ewo.clienttools.connectivity.http.ssl;

import com.hp.tis.ewo.clienttools.CommonDialog;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * custom host name verifier which allows to interactively check/accept invalid host names
 */
public class InteractiveHostnameVerifier implements HostnameVerifier {

    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(InteractiveHostnameVerifier.class);

    /**
     * remember all accepted hostnames for this verifier instance so that we don't need to ask again and again
     */
    private final Set<String> acceptedHostnames = new HashSet<String>();

    /**
     * callback method when a hostname verification error occurs
     * @param hostname current hostname
     * @param sslsession current sslsession
     * @return true if the host has been positively verified, false eventually raising a SSL exception
     */
    public boolean verify(String hostname, SSLSession sslsession) {
        
        //ignore mode, always return true
        if (InteractiveCertConfig.isIgnoreMode()) {
            // Only ask mode gets past this point; default mode and anything else other than ignore
            // rejects a mismatching hostname.
            return true;
        } else if (!InteractiveCertConfig.isAskMode()) {
            return false;
        }

        // the name was already accepted, so just pass it
        if (acceptedHostnames.contains(hostname.toLowerCase())) {
            logger.debug("Hostname \"" + hostname + "\" was already accepted, passing request.");
            return true;
        }

        //get the certificate subject to show it to the user
        String subjectDn = null;
        try {
            // When the peer is unverified subjectDn stays null and the dialog is still shown.
            subjectDn = sslsession.getPeerCertificateChain()[0].getSubjectDN().toString();
        } catch (SSLPeerUnverifiedException e) {
            //ignore
        }
        // ask user what to do (blocks)
        int choice = CommonDialog.showDetailsDialog(null,
                "common.http.error.sslhost.title",
                "common.http.error.sslhost.message",
                "common.http.error.sslhost.details",
                "common.http.error.sslhost.action",
                "common.http.error.sslhost.type",
                new Object[]{ hostname, subjectDn });

        // Only choice 0 counts as acceptance; any other value denies.
        if (choice == 0) {
            //insert name into our collection to avoid asking on this name again
            logger.debug("User interactively accepted access to hostname \"" + hostname + "\".");
            acceptedHostnames.add(hostname.toLowerCase());
            return true;
        }

        // user rejected request
        logger.debug("User interactively denied access to hostname \"" + hostname + "\".");
        return false;
    }
}
