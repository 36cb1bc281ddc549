/*
 * Holds the audio stream parameters and derives frame sizes and the javax.sound AudioFormat from
 * them. loadFromPreference overwrites sample rate, bits, channels and frame duration with stored
 * values and uses the current ones as defaults. A key missing from preferences keeps whatever the
 * object held before the call. The bit rate has no preference key, so it keeps its in-memory
 * value. Each setter changes only this object, and writes to PreferenceManager only when persist
 * is true.
 */
package com.solnetro.audio.configs;

import com.solnetro.conference.configuration.PreferenceManager;

import javax.sound.sampled.AudioFormat;

/**
 * Audio stream settings: signed little-endian PCM, by default 48 kHz, 16-bit, mono, in 60 ms
 * frames encoded at 32 kbps. Values set with persist are kept through PreferenceManager.
 */
public class AudioConfigurations {

    /**
     * Preference keys; the bit rate has none.
     */
    private static final String SAMPLE_RATE = "AUDIO_SAMPLE_RATE";
    private static final String BITS_PER_SAMPLE = "AUDIO_BITS_PER_SAMPLE";
    private static final String CHANNELS = "AUDIO_CHANNELS";
    private static final String FRAME_DURATION = "AUDIO_FRAME_DURATION";

    /**
     * Room before the encoded data for the audio packet header.
     */
    private static final int FRAME_HEADER_SIZE = 16;

    private int sampleRate = 48000;
    private int bitsPerSample = 16;
    private int channels = 1;
    private int frameDuration = 60;
    private int bitRate = 32000;

    /**
     * Copies all five values, the bit rate included, unlike loadFromPreference.
     */
    public void copy(AudioConfigurations other) {
        sampleRate = other.sampleRate;
        bitsPerSample = other.bitsPerSample;
        channels = other.channels;
        frameDuration = other.frameDuration;
        bitRate = other.bitRate;
    }

    public void loadFromPreference() {
        PreferenceManager preferences = PreferenceManager.getInstance();
        sampleRate = preferences.getInt(SAMPLE_RATE, sampleRate);
        bitsPerSample = preferences.getInt(BITS_PER_SAMPLE, bitsPerSample);
        channels = preferences.getInt(CHANNELS, channels);
        frameDuration = preferences.getInt(FRAME_DURATION, frameDuration);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate, boolean persist) {
        this.sampleRate = sampleRate;
        if (persist) PreferenceManager.getInstance().put(SAMPLE_RATE, sampleRate);
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample, boolean persist) {
        this.bitsPerSample = bitsPerSample;
        if (persist) PreferenceManager.getInstance().put(BITS_PER_SAMPLE, bitsPerSample);
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels, boolean persist) {
        this.channels = channels;
        if (persist) PreferenceManager.getInstance().put(CHANNELS, channels);
    }

    public int getFrameDuration() {
        return frameDuration;
    }

    public void setFrameDuration(int frameDuration, boolean persist) {
        this.frameDuration = frameDuration;
        if (persist) PreferenceManager.getInstance().put(FRAME_DURATION, frameDuration);
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /**
     * Integer division: 16 bits give 2, 24 give 3, and anything under 8 gives 0.
     */
    public int getBytesPerSample() {
        return bitsPerSample / 8;
    }

    /**
     * The int rate times the long milliseconds is computed as a long before dividing, so 48000 Hz
     * and 60 ms give 2880000 / 1000 = 2880 samples per channel without int overflow. Any fraction
     * is truncated.
     */
    public int getSampleCountInBetween(long milliseconds) {
        return (int) (sampleRate * milliseconds / 1000);
    }

    /**
     * Bytes of raw PCM in one frame: with the defaults, 2880 samples × 2 bytes × 1 channel = 5760.
     */
    public int getFrameSizeInByte() {
        return getSampleCountInBetween(frameDuration) * getBytesPerSample() * channels;
    }

    /**
     * With the defaults, 5760 + 16 = 5776.
     */
    public int getFrameMaxSize() {
        return getFrameSizeInByte() + FRAME_HEADER_SIZE;
    }

    public AudioFormat getAudioFormat() {
        return getCustomAudioFormat(sampleRate);
    }

    /**
     * Signed, little-endian PCM (bigEndian false) with this object's bits and channels, at
     * whatever rate is given.
     */
    public AudioFormat getCustomAudioFormat(int sampleRate) {
        return new AudioFormat(sampleRate, bitsPerSample, channels, true, false);
    }

    @Override
    public String toString() {
        return sampleRate + " Hz, " + bitsPerSample + " bit, " + channels + " ch, " + frameDuration + " ms, " + bitRate + " bps";
    }
}
