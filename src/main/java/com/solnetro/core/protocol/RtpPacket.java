package com.solnetro.core.protocol;

/**
 * Base of the media packets; the bytes sent are data[offset, offset + len).
 */
public abstract class RtpPacket implements Comparable<RtpPacket> {
    public byte[] data;
    public int offset;
    public int len;
    public int sequenceNumber;
    public long timestamp;

    protected RtpPacket() {
    }

    /**
     * Returns the packet to its pool.
     */
    public abstract void free();
}
