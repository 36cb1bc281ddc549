package com.solnetro.audio.model;

import com.solnetro.core.protocol.RtpPacket;
import com.solnetro.utils.sequence.SequenceUtils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Pooled audio frame: PCM while it is recorded or played, encoded data plus packet header while it
 * travels. rms (0..32767) and silence go into the packet header.
 */
public class AudioFrameBytePacket extends RtpPacket {

    /**
     * One pool for every thread, kept in a concurrent queue. Frames come back through free or
     * freeFrame.
     */
    private static final LinkedBlockingQueue<AudioFrameBytePacket> freeFrames = new LinkedBlockingQueue<>();

    public int rms;
    public boolean silence;

    private AudioFrameBytePacket() {
        this.data = new byte[0];
    }

    public static AudioFrameBytePacket getNewFrame(int capacity) {
        return getNewFrame(capacity, 0);
    }

    /**
     * A pooled frame whose buffer holds at least capacity bytes, with every field reset and the
     * given offset.
     */
    public static AudioFrameBytePacket getNewFrame(int capacity, int offset) {
        AudioFrameBytePacket frame = freeFrames.poll();
        if (frame == null) {
            frame = new AudioFrameBytePacket();
        }
        // A reused buffer keeps its old bytes and may be larger than capacity. Only data[offset,
        // offset + len) has meaning.
        if (frame.data.length < capacity) {
            frame.data = new byte[capacity];
        }
        frame.offset = offset;
        frame.len = 0;
        // -1 marks a frame that has no sequence number yet.
        frame.sequenceNumber = -1;
        frame.timestamp = 0;
        frame.rms = 0;
        frame.silence = false;
        return frame;
    }

    /**
     * The pool keeps at most 1000 frames; extras are left to the garbage collector.
     */
    public static void freeFrame(AudioFrameBytePacket frame) {
        if (frame != null && freeFrames.size() < 1000) {
            freeFrames.offer(frame);
        }
    }

    public void copy(byte[] src, int len) {
        copy(src, 0, 0, len);
    }

    /**
     * Copies src[srcOffset, srcOffset+len) to data[dstOffset..], growing data when it is too small.
     */
    public void copy(byte[] src, int srcOffset, int dstOffset, int len) {
        // Growing replaces the buffer, so any header bytes before dstOffset become zero.
        if (data.length < dstOffset + len) {
            data = new byte[dstOffset + len];
        }
        System.arraycopy(src, srcOffset, data, dstOffset, len);
        // offset moves to dstOffset, so after copy(src, len) the payload starts at 0.
        this.offset = dstOffset;
        this.len = len;
    }

    public AudioFrameBytePacket cloneFrame() {
        AudioFrameBytePacket clone = getNewFrame(offset + len, offset);
        // Copies from index 0, so the header bytes before offset come along too.
        System.arraycopy(data, 0, clone.data, 0, offset + len);
        clone.len = len;
        clone.sequenceNumber = sequenceNumber;
        clone.timestamp = timestamp;
        clone.rms = rms;
        clone.silence = silence;
        return clone;
    }

    @Override
    public void free() {
        freeFrame(this);
    }

    @Override
    public int compareTo(RtpPacket that) {
        // Orders by sequence number only, across the wrap; timestamp plays no part.
        return SequenceUtils.compareMin(this.sequenceNumber, that.sequenceNumber);
    }

    @Override
    public String toString() {
        return "{ sequenceNumber: " + sequenceNumber + " timestamp: " + timestamp + " offset: " + offset + " len: " + len
                + " rms: " + rms + " silence: " + silence + " }";
    }
}
