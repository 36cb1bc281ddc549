package com.solnetro.audio.libraries;

import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;

/**
 * One stage of an AudioProcessorEngine. Modules are built with their no-argument constructor, then
 * initialised with the chain's settings and their own config (which may be null).
 */
public interface AudioProcessorModule {

    /**
     * Called once, before any process call. config is null when the chain gives none.
     */
    void init(AudioProcessorGlobalConfig globalConfig, Object config);

    /**
     * Processes one 10 ms chunk pcm[offset, offset+len) in place; offset 0 starts a new frame.
     */
    void process(short[] pcm, int offset, int len, AudioFrameBytePacket frame, int echoDelayMs);

    /**
     * Takes one 10 ms chunk of the audio just played, as little-endian PCM bytes.
     */
    default void feedPlayed(byte[] data, int offset, int len) {
    }

    /**
     * Called once by AudioProcessorEngine.release. The engine calls the module no more after that.
     */
    default void release() {
    }
}
