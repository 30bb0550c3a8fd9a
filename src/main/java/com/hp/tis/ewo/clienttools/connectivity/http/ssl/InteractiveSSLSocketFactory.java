/*
 * Passes every socket-factory call to one SSL socket factory, built once in a static block from an
 * SSLContext whose only trust manager is an InteractiveTrustManager. Server certificates of
 * sockets made here are therefore judged by that manager, which follows InteractiveCertConfig and
 * may ask the user. Because the manager instance is shared, a certificate a user has accepted
 * stays accepted for all sockets of this class.
 */
package com.hp.tis.ewo.clienttools.connectivity.http.ssl;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * custom SSLSocketFactory implementation which allows to interactively let users decide
 * about whether certificat validation errors should lead to a connection abort.
 */
public class InteractiveSSLSocketFactory extends SSLSocketFactory {

    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(InteractiveSSLSocketFactory.class);

    /**
     * Shared by all instances of this class and set only by the static initializer.
     */
    private static SSLSocketFactory interactiveFactory;
    static {
        try {
            //prepare native custom SSLSocketFactory
            TrustManager[] interactiveTrustMan = new TrustManager[] { new InteractiveTrustManager() };
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, interactiveTrustMan, new SecureRandom());
            interactiveFactory = sslContext.getSocketFactory();
            logger.debug("Interactive SSL socket factory was initialized successfully.");
        } catch (GeneralSecurityException e) {
            //well, something is wrong with the environment
            //this should never happen!
            logger.error("Problem during initialization of interactive SSL layer: " + e, e);
        }
    }

    // All following methods just delegates to our custom SSLSocketFactory implementation.

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // Each socket created here does its handshake through the shared interactive trust
        // manager.
        return interactiveFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return interactiveFactory.createSocket(address, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
        return interactiveFactory.createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return interactiveFactory.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers SSL over a socket that is already connected; autoClose decides whether closing
        // the SSL socket also closes the underlying one.
        return interactiveFactory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // The cipher suite lists come from the same SSLContext, so they match the sockets this
        // factory actually creates.
        return interactiveFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return interactiveFactory.getSupportedCipherSuites();
    }
}
