/*
 * Starts a MediaManager that NetworkExtensions points at a local UDP socket, and waits until both
 * an RTCP and an RTP keep-alive arrive there. It then shuts the manager down and checks that its
 * two sender threads, and every thread whose name starts with Rtp or Rtcp, have ended.
 */
package com.solnetro.network.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnetro.network.udp.rtcp.RtcpPacketType;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MediaManagerTest {

    @Test
    void keepAlivesReachTheMediaAddressAndEverythingStops() throws Exception {
        NetworkMonitorThread.getInstance();
        try (DatagramSocket mediaServer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // With a five-second timeout, receive throws instead of hanging if a keep-alive never
            // arrives.
            mediaServer.setSoTimeout(5000);
            NetworkExtensions extension = new NetworkExtensions();
            extension.parseFromJSON(new JSONObject().put("mExt", NetworkExtensions.UDP_HEADER)
                    .put("medIP", "127.0.0.1").put("medPort", mediaServer.getLocalPort()));
            MediaManager mediaManager = new MediaManager(extension);
            mediaManager.start();

            boolean rtcpKeepAlive = false, rtpKeepAlive = false;
            DatagramPacket received = new DatagramPacket(new byte[256], 256);
            while (!rtcpKeepAlive || !rtpKeepAlive) {
                // Each receive shrinks the length to the datagram's size, so it is reset to the
                // whole buffer before the next one.
                received.setLength(256);
                mediaServer.receive(received);
                byte[] data = received.getData();
                // A first byte of 0x81 is taken as RTCP, and its second byte must be the
                // keep-alive type; any other datagram counts as the RTP keep-alive and must be 4
                // bytes long.
                if ((data[0] & 0xFF) == 0x81) {
                    assertEquals(RtcpPacketType.KEEP_ALIVE, data[1]);
                    rtcpKeepAlive = true;
                } else {
                    assertEquals(4, received.getLength());
                    rtpKeepAlive = true;
                }
            }

            mediaManager.shutDown();
            mediaManager.getRtpSenderThread().join(2000);
            mediaManager.getRtcpSenderThread().join(2000);
            assertFalse(mediaManager.getRtpSenderThread().isAlive());
            assertFalse(mediaManager.getRtcpSenderThread().isAlive());
            // Besides the two senders, any other thread whose name starts with Rtp or Rtcp must
            // also end.
            assertTrue(waitForMediaThreadsToEnd());
        }
    }

    private static boolean waitForMediaThreadsToEnd() throws InterruptedException {
        // Checks up to 40 times, 50 ms apart, about two seconds in all.
        for (int i = 0; i < 40; i++) {
            if (Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().startsWith("Rtp") || t.getName().startsWith("Rtcp"))) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
