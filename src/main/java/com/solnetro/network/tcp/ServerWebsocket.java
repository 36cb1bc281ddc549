/*
 * Wraps a TLS server socket. The constructors only record the bind address, keystore path,
 * keystore type and password; bind() builds an SSLContext from that keystore and opens the
 * listening socket on the address. accept(), close() and getLocalSocketAddress() all delegate to
 * that socket, so each needs a bind() that returned first, since until then sslServerSocket is
 * null.
 */
package com.solnetro.network.tcp;

import com.solnetro.utils.ip.NetworkAddress;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class ServerWebsocket
{
    private static final String TLS = "TLS";

    private static final String SUNX509 = "SunX509";
    private SSLServerSocket sslServerSocket;
    private String keyStorePath;
    private String keyStorePassword;
    private NetworkAddress bindAddress;
    private String fileType;

    /**
     * Leaves bindAddress null, so bind() on an instance built this way fails; only the
     * four-argument constructor supplies an address.
     */
    public ServerWebsocket()
    {
        sslServerSocket = null;
        keyStorePath = "keystore.jks";
        keyStorePassword = "changit";
        this.fileType = "JKS";
        bindAddress = null;
    }

    public ServerWebsocket(NetworkAddress bindAddress, String keyStorePath, String fileType, String keyStorePass)
    {

        this.bindAddress = bindAddress;
        this.keyStorePath = keyStorePath;
        this.fileType = fileType;
        keyStorePassword = keyStorePass;
    }

    public boolean bind() throws UnknownHostException, IOException, UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        SSLContext sslContext;
        sslContext = createSSLContext();
        SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();
        // A backlog of 0 lets the socket implementation choose its default queue length for
        // pending connections.
        sslServerSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket(bindAddress.getPort(),0, bindAddress.getIpAsInet());
        return true;
    }
    /**
     * The keystore is opened with keyStorePassword, and the same password unlocks its private keys
     * in KeyManagerFactory.init, so both must match. The trust managers are built from this same
     * keystore, so it serves as both the server identity and the set of trusted certificates.
     */
    private SSLContext createSSLContext() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException
    {
        KeyStore keyStore = KeyStore.getInstance(fileType);
        keyStore.load(new FileInputStream(keyStorePath), keyStorePassword.toCharArray());
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(SUNX509);
        keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
        KeyManager[] km = keyManagerFactory.getKeyManagers();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(SUNX509);
        trustManagerFactory.init(keyStore);
        TrustManager[] tm = trustManagerFactory.getTrustManagers();
        SSLContext sslContext = SSLContext.getInstance(TLS);
        // Passing null for the random source makes the context use the platform default.
        sslContext.init(km, tm, null);
        return sslContext;
    }

    /**
     * Blocks until a client connects; the TLS handshake is not done here but on the returned
     * socket's first read or write.
     */
    public SSLSocket accept() throws IOException
    {
        return (SSLSocket) sslServerSocket.accept();
    }

    public void close() throws IOException
    {
        sslServerSocket.close();
    }

    public SocketAddress getLocalSocketAddress()
    {
        return sslServerSocket.getLocalSocketAddress();
    }

}
