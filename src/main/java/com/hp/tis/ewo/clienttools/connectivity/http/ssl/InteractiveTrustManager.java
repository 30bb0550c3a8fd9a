package com.hp.tis.ewo.clienttools.connectivity.http.ssl;

import com.hp.tis.ewo.clienttools.CommonDialog;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * implementation of the custom trust manager, which allows certificate error to be ignored interactively by user
 */
public class InteractiveTrustManager implements X509TrustManager {

    /**
     * Wraps the JVM default X509 trust manager. In ask mode a failed server check is passed to the
     * user, and accepted leaf certificates are remembered by SHA-256 fingerprint for this
     * instance.
     */
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(InteractiveTrustManager.class);

    private X509TrustManager baseTrustManager;
    private final Set<BigInteger> acceptedCertificateChains = new HashSet<BigInteger>();

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client checks always go to the base manager; the mode is never consulted here.
        getBaseTrustManager().checkClientTrusted(chain, authType);
    }

    /**
     * Order matters: ignore mode returns before any check, then the base check runs, and only its
     * failure leads to the mode-dependent handling.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        
        //ignore mode, accept without any check
        if (InteractiveCertConfig.isIgnoreMode()) {
            logger.debug("Ignoring request for certificate check as ignore mode is active.");
            return;
        }

        try {

            logger.debug("Starting to check server SSL certificate.");
            //use the base trust manager to check for the certificate
            //this is exactly the same as the native SSL trust manager
            getBaseTrustManager().checkServerTrusted(chain, authType);;
            
        } catch (CertificateException e) {
            //base trust manager has rejected this certificate

            if (!InteractiveCertConfig.isAskMode()) {
                //we are not in interactive mode, so explode..
                logger.debug("non interactive certificate check failed, blocking access.", e);
                // In default mode this behaves exactly like the base trust manager and rethrows
                // its original exception.
                throw e;
            }

            //check if access to this server was already accepted or ask the user
            if (!isCertificateAccepted(chain, e)) {
                //user explicitly rejected the certificate
                logger.debug("User interactively rejected access to server, blocking.", e);
                // Returning normally is how an X509TrustManager signals trust, so only a rethrow
                // blocks the connection.
                throw e;
            }

            logger.debug("Access to server is accepted even though certificate is not valid.");
            //access is granted, user has approved
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return getBaseTrustManager().getAcceptedIssuers();
    }
    
    public boolean isCertificateAccepted(X509Certificate[] chain, CertificateException e) {
        // Only the leaf certificate is fingerprinted, so an accepted leaf passes again even if the
        // rest of the chain differs.
        BigInteger fingerprint = certificateFingerprint(chain[0]);
        // A null fingerprint never matches and is never stored, so the user is asked on every
        // connection.
        if (fingerprint != null && acceptedCertificateChains.contains(fingerprint)) {
            logger.debug("Access was already granted interactively by user, passing request.");
            return true;
        }

        // ask user what to do (blocks)
        int choice = CommonDialog.showDetailsDialog(null,
                "common.http.error.sslcert.title",
                "common.http.error.sslcert.message",
                "common.http.error.sslcert.details",
                "common.http.error.sslcert.action",
                "common.http.error.sslcert.type",
                new Object[]{e, chain, chain[0].getSubjectDN()});

        // Only choice 0 counts as acceptance.
        if (choice == 0) {
            //add certificate to our collection to avoid asking on this certificate again
            logger.debug("User interactively accepted access to server with invalid certificate.");
            if (fingerprint != null) {
                acceptedCertificateChains.add(fingerprint);
            }
            return true;
        }

        logger.debug("User interactively rejected access to server.");
        return false;
    }

    private static BigInteger certificateFingerprint(X509Certificate cert) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Signum 1 makes the digest a non-negative number, so a digest starting with byte 0xFF
            // still gives the same positive value each time. CertificateEncodingException from
            // getEncoded is a GeneralSecurityException and is caught here too.
            return new BigInteger(1, md.digest(cert.getEncoded()));
        } catch (GeneralSecurityException ex) {
            logger.error("Unable to compute certificate fingerprint.", ex);
            return null;
        }
    }

    public X509TrustManager getBaseTrustManager() {
        // Built lazily on first use; if building fails the field stays null and the next call
        // tries again.
        if (baseTrustManager == null) {
            try {
                //initialize default TrustManager, this should use the JVM native logic.
                //this logic will do for instance the native certificate trust list checking.
                String algorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
                // A null KeyStore makes the factory use the JVM default trust store.
                tmf.init((KeyStore) null);
                // The cast relies on the first manager from the default factory being an
                // X509TrustManager.
                baseTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                logger.info("Successfully initiated base trust manager instance for interactive mode.");
            } catch  (Exception e) {
                //this should never happen!
                logger.error("Unable to generate a base trust manager of standard SSL layer, SSL access check not possible!", e);
            }
        }
        return baseTrustManager;
    }
}
