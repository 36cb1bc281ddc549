/*
 * Mutable record of one lost run. LinkedPriorityQueue.getMissingRange creates these with
 * timestamp, resolution and slice set to 0, so there only the sequence bounds carry meaning.
 */
package com.solnetro.core.util;

/**
 * A run of lost sequences, inclusive at both ends, as asked for in a NACK.
 */
public class LossPacketRange {
    public long timestamp;
    public int resolution;
    public int slice;
    public int startSequenceNumber;
    public int endSequenceNumber;
    /**
     * The constructor does not set it, so it stays 0 until assigned.
     */
    public int mediaID;

    public LossPacketRange(long timestamp, int resolution, int slice, int startSequenceNumber, int endSequenceNumber) {
        this.timestamp = timestamp;
        this.resolution = resolution;
        this.slice = slice;
        this.startSequenceNumber = startSequenceNumber;
        this.endSequenceNumber = endSequenceNumber;
    }

    @Override
    public String toString() {
        return "LossPacketRange{t=" + timestamp + ", res=" + resolution + ", slice=" + slice
                + ", seq=" + startSequenceNumber + "->" + endSequenceNumber + ", mediaID=" + mediaID + '}';
    }
}
