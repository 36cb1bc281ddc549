package com.solnetro.network.tcp;

import com.solnetro.utils.ip.NetworkAddress;

import java.io.IOException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the TLS connection to the signaling server, trusting the JVM's configured trust store.
 */
public class ClientWebsocket {

    public static SSLSocket createSSLSocket(NetworkAddress remoteAddress) throws IOException {
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault()
                .createSocket(remoteAddress.getIpAsInet(), remoteAddress.getPort());
        // Handshaking here makes certificate or protocol failures surface as an IOException from
        // this call, not on the first write.
        socket.startHandshake();
        return socket;
    }
}
