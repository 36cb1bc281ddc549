package com.solnetro.core.audio.codecs;

/**
 * Stream settings a codec is created with; the frame duration is in milliseconds.
 */
public class AudioCodecGlobalConfig {
    private final int sampleRate;
    private final int channels;
    private final int bitRate;
    private final int frameDuration;

    public AudioCodecGlobalConfig(int sampleRate, int channels, int bitRate, int frameDuration) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitRate = bitRate;
        this.frameDuration = frameDuration;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitRate() {
        return bitRate;
    }

    /**
     * Samples per channel in one frame.
     */
    public int getFrameSamples() {
        // Multiplying first keeps the result exact: 48000 Hz at 20 ms gives 960, and 44100 at 10
        // ms gives 441.
        return sampleRate * frameDuration / 1000;
    }
}
