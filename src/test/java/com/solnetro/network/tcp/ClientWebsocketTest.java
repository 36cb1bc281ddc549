/*
 * Checks that ClientWebsocket.createSSLSocket completes a TLS handshake with ServerWebsocket when
 * the server's self-signed certificate is in the JVM trust store. keytool writes the key pair to a
 * temporary keystore. That keystore is the server's keystore and, through the javax.net.ssl system
 * properties, also the client's trust store. A single byte sent by the client must reach the
 * socket the server accepted.
 */
package com.solnetro.network.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solnetro.utils.ip.NetworkAddress;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientWebsocketTest {

    @Test
    void connectsToAServerWhoseCertificateIsInTheConfiguredTrustStore(@TempDir Path dir) throws Exception {
        String keystore = dir.resolve("keystore.jks").toString();
        // The subject alternative name gives the certificate the IP address the client connects
        // to; the certificate is valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1",
                "-validity", "2", "-keystore", keystore, "-storetype", "JKS", "-storepass", "changit",
                "-keypass", "changit").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Exit code 0 means keytool wrote the keystore.
        assertEquals(0, keytool.waitFor());
        // The default SSL context reads these properties when it is first created, so they are set
        // before any socket is made. They stay set for the rest of the JVM.
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changit");

        // Port 0 binds a free port, which is read back once the server is bound.
        ServerWebsocket server = new ServerWebsocket(new NetworkAddress("127.0.0.1", 0), keystore, "JKS", "changit");
        server.bind();
        int port = ((InetSocketAddress) server.getLocalSocketAddress()).getPort();
        // accept blocks until a client connects, so it runs on a pool thread while this thread
        // connects. The future carries the first byte read, or the I/O error wrapped as unchecked.
        CompletableFuture<Integer> received = CompletableFuture.supplyAsync(() -> {
            try (SSLSocket accepted = server.accept()) {
                return accepted.getInputStream().read();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        try (SSLSocket socket = ClientWebsocket.createSSLSocket(new NetworkAddress("127.0.0.1", port))) {
            socket.getOutputStream().write(42);
            socket.getOutputStream().flush();
            // Waits up to 10 s for the server side; a failed accept or read comes out as an
            // exception from get.
            assertEquals(42, received.get(10, TimeUnit.SECONDS));
        } finally {
            // The server is closed even when the assert fails.
            server.close();
        }
    }
}
