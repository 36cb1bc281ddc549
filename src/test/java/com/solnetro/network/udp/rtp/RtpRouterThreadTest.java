/*
 * Tests how RtpRouterThread routes packets by type and how its static pool of free DatagramPackets
 * hands back buffers. The pool is shared across tests, so it is cleared before each one, after the
 * NetworkMonitorThread instance is obtained.
 */
package com.solnetro.network.udp.rtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solnetro.network.util.NetworkMonitorThread;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RtpRouterThreadTest {

    @BeforeEach
    void emptyPool() {
        NetworkMonitorThread.getInstance();
        RtpRouterThread.freeRTPDatagramPackets.clear();
    }

    private static DatagramPacket packet(int type, int length) {
        byte[] data = new byte[32];
        // The type byte sits two bytes after the packet's offset, so with offset 5 it is written
        // at index 7.
        data[5 + 2] = (byte) type;
        return new DatagramPacket(data, 5, length);
    }

    @Test
    void audioAndScreenGoToTheirParsersAndTheRestIsFreed() {
        RtpRouterThread router = new RtpRouterThread();
        DatagramPacket cam = packet(RtpPacketType.CAM_VIDEO, 10);
        DatagramPacket unknown = packet(7, 10);
        // Though typed as audio, this packet of length 3 is expected back in the pool, so the
        // router needs more than 3 bytes before it will route.
        DatagramPacket tooShort = packet(RtpPacketType.AUDIO, 3);

        router.routeRtpPacket(packet(RtpPacketType.AUDIO, 10));
        router.routeRtpPacket(packet(RtpPacketType.SCREEN_VIDEO, 10));
        router.routeRtpPacket(cam);
        router.routeRtpPacket(unknown);
        router.routeRtpPacket(tooShort);

        // Only the audio and screen packets are queued; the camera packet is freed like the
        // unknown one.
        assertEquals("NetworkRtpReceiveQueue size : 0 AudioReceiveQueue size : 1 ScreenVideoReceiveQueue size : 1"
                + " CamVideoReceiveQueue size : 0", router.getRtpReceivedQueueInfos());
        // Freed packets enter the pool in the order they were routed.
        assertEquals(List.of(cam, unknown, tooShort), new ArrayList<>(RtpRouterThread.freeRTPDatagramPackets));
    }

    @Test
    void reusedPacketGetsItsWholeBufferBack() {
        DatagramPacket packet = RtpRouterThread.getRTPDatagramPacket();
        // Narrows offset and length, so the next take from the pool shows that they are reset to 0
        // and the full 2048 bytes.
        packet.setData(packet.getData(), 3, 4);
        RtpRouterThread.freeRTPDatagramPackets(packet);

        DatagramPacket reused = RtpRouterThread.getRTPDatagramPacket();

        assertSame(packet, reused);
        assertEquals(0, reused.getOffset());
        assertEquals(2048, reused.getLength());
    }
}
