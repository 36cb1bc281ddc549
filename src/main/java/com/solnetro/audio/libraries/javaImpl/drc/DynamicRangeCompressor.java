/*
 * Compresses 16-bit samples in place, one sample at a time. The envelope is kept in a field, so it
 * carries over between chunks and frames.
 */
package com.solnetro.audio.libraries.javaImpl.drc;

import com.solnetro.audio.libraries.AudioProcessorModule;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;

/**
 * Feed-forward compressor: an envelope follower (5 ms attack, 100 ms release) drives the gain
 * reduction above the threshold.
 */
public class DynamicRangeCompressor implements AudioProcessorModule {
    private double thresholdDb;
    private double ratio;
    private double attack;
    private double release;
    private double envelope;

    @Override
    public void init(AudioProcessorGlobalConfig globalConfig, Object config) {
        // A config is required; null fails on the first getter.
        DynamicRangeCompressionConfig compressionConfig = (DynamicRangeCompressionConfig) config;
        thresholdDb = compressionConfig.getThresholdDb();
        ratio = compressionConfig.getRatio();
        // One-pole coefficients: at 48 kHz, attack spans 240 samples, exp(-1/240) ≈ 0.9958, and
        // release spans 4800, ≈ 0.99979.
        attack = Math.exp(-1.0 / (globalConfig.getSampleRate() * 0.005));
        release = Math.exp(-1.0 / (globalConfig.getSampleRate() * 0.1));
    }

    @Override
    public void process(short[] pcm, int offset, int len, AudioFrameBytePacket frame, int echoDelayMs) {
        for (int i = offset; i < offset + len; i++) {
            double level = Math.abs(pcm[i]) / 32768.0;
            // A rising level uses the faster attack coefficient.
            double coefficient = level > envelope ? attack : release;
            envelope = coefficient * envelope + (1 - coefficient) * level;
            // The small offset keeps log10 finite when the envelope is zero.
            double levelDb = 20 * Math.log10(envelope + 1e-9);
            if (levelDb > thresholdDb) {
                // Gain in dB is (threshold − level)(1 − 1/ratio): threshold −20, ratio 4 and
                // envelope −8 give −9 dB, a factor of about 0.355.
                pcm[i] = (short) (pcm[i] * Math.pow(10, (thresholdDb - levelDb) * (1 - 1 / ratio) / 20));
            }
        }
    }
}
