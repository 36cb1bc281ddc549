/*
 * Reuses fixed 100-byte buffers through a pool: getInstance takes a free one or allocates a new
 * one, and freePacket clears the length and returns it. The pool holds at most 1000 packets, and
 * offer drops any extra.
 */
package com.solnetro.core.protocol;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Pooled buffer an RTCP packet is built into before the sender thread sends it.
 */
public class RtcpPacket {
    // same as Configurations.rtcpDatagramPacketMaxLength
    private static final int MAX_LENGTH = 100;

    private static final LinkedBlockingQueue<RtcpPacket> freePackets = new LinkedBlockingQueue<>(1000);

    /**
     * The size is fixed, and nothing here checks setLength against it, so callers must keep the
     * length at or below 100.
     */
    private final byte[] data = new byte[MAX_LENGTH];
    private int length;

    private RtcpPacket() {
    }

    public static RtcpPacket getInstance() {
        RtcpPacket packet = freePackets.poll();
        return packet != null ? packet : new RtcpPacket();
    }

    public static void freePacket(RtcpPacket packet) {
        if (packet == null) {
            return;
        }
        packet.length = 0;
        freePackets.offer(packet);
    }

    public byte[] getData() {
        return data;
    }

    public int getOffset() {
        // A packet always starts at byte 0 of data.
        return 0;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
