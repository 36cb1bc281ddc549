package com.solnetro.audio.model;

/**
 * Decoded PCM of one frame: samples data[0, len).
 */
public class AudioFrameShort {
    public final short[] data;
    public int len;

    /**
     * data never grows past capacity, so len must stay at or below data.length.
     */
    public AudioFrameShort(int capacity) {
        this.data = new short[capacity];
    }
}
