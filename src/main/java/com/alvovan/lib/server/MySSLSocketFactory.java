/*
 * Fits the platform's default SSL socket factory into Apache HttpClient's socket-factory type. The
 * superclass is still built from the given trust store, but every socket comes from the default
 * factory. Layered sockets pass the inherited hostname check before they are returned.
 */
package com.alvovan.lib.server;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Https sockets for ConnectionManager's HttpClient, made by the platform's default SSL socket factory,
 * so the server is checked against the default trust store (javax.net.ssl.trustStore when set).
 */
public class MySSLSocketFactory extends SSLSocketFactory {
    private final javax.net.ssl.SSLSocketFactory mDefaultFactory =
            (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();

    public MySSLSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
    }

    @Override
    public Socket createSocket() throws IOException {
        return mDefaultFactory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) mDefaultFactory.createSocket(socket, host, port, autoClose);
        // Runs before the socket is handed back, so a certificate that does not match host makes
        // the verifier throw and the client never gets the socket.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
