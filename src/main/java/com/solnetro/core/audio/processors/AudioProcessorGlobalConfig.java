/*
 * Immutable sample rate and channel count held by a processing chain and passed to a module's
 * init, as VadLite.init receives it.
 */
package com.solnetro.core.audio.processors;

public class AudioProcessorGlobalConfig {
    private final int sampleRate;
    private final int channels;

    public AudioProcessorGlobalConfig(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }
}
