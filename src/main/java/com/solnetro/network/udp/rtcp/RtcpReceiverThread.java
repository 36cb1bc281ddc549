/*
 * Reads datagrams from one socket and hands them to an RtcpRouterThread that it owns. Each
 * datagram is received into a packet borrowed from the router's shared free pool, then pushed onto
 * the router's static received queue. run starts the router before the receive loop, and shutDown
 * stops the loop and shuts the router down.
 */
package com.solnetro.network.udp.rtcp;

import com.solnetro.conference.configuration.Configurations;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtcpReceiverThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(RtcpReceiverThread.class);

    private final DatagramSocket socket;
    private RtcpRouterThread rtcpRouterThread;
    private boolean running;

    public RtcpReceiverThread(DatagramSocket socket) {
        // The socket's local address goes into the thread name, which shutDown later logs.
        super("RtcpReceiverThread[" + socket.getLocalSocketAddress() + "]");
        this.socket = socket;
        this.rtcpRouterThread = new RtcpRouterThread();
    }

    @Override
    public void run() {
        if (Configurations.getInstance().isDebug())
            logger.debug("Starting control packet receiver thread.....");

        this.running = true;

        // The router, and through it the parser threads, start only when this thread runs, not at
        // construction.
        this.rtcpRouterThread.start();

        byte[] data = new byte[2048];

        while (this.running) {
            try {
                // packets are taken from the router's pool of free packets
                DatagramPacket packet = RtcpRouterThread.getRTCPDatagramPacket();

                // Blocks until a datagram arrives, and overwrites the borrowed packet's data and
                // length.
                this.socket.receive(packet);

                RtcpRouterThread.pushToRTCPReceivedPacketsQueue(packet);

            } catch (Exception e) {
                // Errors while running are logged only in debug mode and the loop carries on.
                // Errors after shutDown, such as a closed socket, are silent.
                if (running) {
                    if (Configurations.getInstance().isDebug())
                        logger.debug("Exception in receiver", e);
                }
            }
        }

        if (Configurations.getInstance().isDebug())
            logger.debug("Control packet receiver has stopped successfully.");
    }

    public void shutDown() {
        this.running = false;

        try {
            this.interrupt();
        } catch (Exception ex) {
            logger.error("", ex);
        }

        try {
            this.rtcpRouterThread.shutdown();
        } catch (Exception ex) {
            logger.error("", ex);
        }

        // After this, calling shutDown again would fail on the null router.
        this.rtcpRouterThread = null;
        logger.warn("{} stopped successfully", getName());
    }
}
