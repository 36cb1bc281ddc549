package com.solnetro.audio.middleware.client.recordedDataProcessing;

/**
 * Announces one recorded 10 ms chunk: where it sits in the frame already queued, the echo delay at
 * that moment, whether the frame is muted and whether the chunk completes the frame.
 */
public class RecordedDataState {
    private final int readOffset;
    private final int echoDelay;
    private final boolean muted;
    private final boolean lastChunk;

    /**
     * Instances come only from getRecordedData. Because every field is final, a state can be read
     * by another thread once it has been handed over.
     */
    private RecordedDataState(int readOffset, int echoDelay, boolean muted, boolean lastChunk) {
        this.readOffset = readOffset;
        this.echoDelay = echoDelay;
        this.muted = muted;
        this.lastChunk = lastChunk;
    }

    public static RecordedDataState getRecordedData(int readOffset, int echoDelay, boolean muted, boolean lastChunk) {
        return new RecordedDataState(readOffset, echoDelay, muted, lastChunk);
    }

    /**
     * Position in the queued frame where this chunk starts; 0 is the first chunk of a frame.
     */
    public int getReadOffset() {
        return readOffset;
    }

    public int getEchoDelay() {
        return echoDelay;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isLastChunk() {
        return lastChunk;
    }
}
