package com.solnetro.audio.util;

import com.solnetro.audio.libraries.AudioProcessorModule;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;

/**
 * Light energy voice detector: sets the frame's rms over the chunks seen so far and flags the frame
 * as silence while that rms stays under about -50 dBFS.
 */
public class VadLite implements AudioProcessorModule {
    private static final int SILENCE_RMS = 100;

    private long sumOfSquares;
    private int sampleCount;

    @Override
    public void init(AudioProcessorGlobalConfig globalConfig, Object config) {
    }

    @Override
    public void process(short[] pcm, int offset, int len, AudioFrameBytePacket frame, int echoDelayMs) {
        // Offset 0 starts a new frame and drops the previous sums, so the chunks of a frame must
        // arrive in order.
        if (offset == 0) {
            sumOfSquares = 0;
            sampleCount = 0;
        }
        for (int i = offset; i < offset + len; i++) {
            // Each square is at most 32768 * 32768 = 2^30, so the int product fits.
            sumOfSquares += pcm[i] * pcm[i];
        }
        sampleCount += len;
        frame.rms = (int) Math.sqrt((double) sumOfSquares / sampleCount);
        frame.silence = frame.rms < SILENCE_RMS;
    }
}
