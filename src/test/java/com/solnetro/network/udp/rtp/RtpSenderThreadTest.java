/*
 * Sends one RtpPacket through RtpSenderThread over the SimulatedNetwork, then checks that the
 * sender frees it. It also checks that its bytes show up in the router's free-packet pool, where
 * the router puts packets of a type it does not route.
 */
package com.solnetro.network.udp.rtp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnetro.core.protocol.RtpPacket;
import com.solnetro.network.udp.debug_simulated.SimulatedNetwork;
import com.solnetro.network.util.NetworkMonitorThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RtpSenderThreadTest {

    @Test
    void queuedPacketIsFreedAndComesBackThroughTheSimulatedNetwork() throws Exception {
        NetworkMonitorThread.getInstance();
        SimulatedNetwork.InitSimulatedRtpNetwork();
        CountDownLatch freed = new CountDownLatch(1);
        // free counts down the latch, so the test can see when the sender releases the packet.
        RtpPacket packet = new RtpPacket() {
            @Override
            public void free() {
                freed.countDown();
            }

            @Override
            public int compareTo(RtpPacket other) {
                return 0;
            }
        };
        // an unknown type, so the router frees it back to the pool
        packet.data = new byte[]{9, 9, 0, 5, 7, 0, 1, 2};
        packet.offset = 2;
        packet.len = 6;

        // spare packets for the receiver's next takes from the pool, so the routed packet stays in it
        DatagramPacket first = RtpRouterThread.getRTPDatagramPacket(), second = RtpRouterThread.getRTPDatagramPacket();
        RtpRouterThread.freeRTPDatagramPackets(first);
        RtpRouterThread.freeRTPDatagramPackets(second);
        // Gives the sender a real local address and port; the test never reads from this socket.
        try (DatagramSocket mediaServer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            RtpSenderThread sender = new RtpSenderThread("127.0.0.1", mediaServer.getLocalPort());
            sender.start();
            sender.pushRtpFrameToBeSent(packet);

            assertTrue(freed.await(5, TimeUnit.SECONDS));
            boolean routed = false;
            // Polls up to 100 times, 20 ms apart, about two seconds, since the routing happens
            // asynchronously.
            for (int i = 0; i < 100 && !routed; i++) {
                // The routed copy starts at index 0 of its buffer: its six bytes are 0, 5, 7, 0,
                // 1, 2, so index 2 holds the type 7 and index 5 the last byte 2.
                routed = RtpRouterThread.freeRTPDatagramPackets.stream()
                        .anyMatch(p -> p.getLength() == 6 && p.getData()[2] == 7 && p.getData()[5] == 2);
                Thread.sleep(20);
            }
            sender.shutDown();
            assertTrue(routed);
        }
    }
}
