/*
 * Turns Opus packets into 16-bit PCM with Concentus, rethrowing its checked OpusException as
 * unchecked exceptions.
 */
package com.solnetro.audio.libraries.dlls.codec.opus;

import com.solnetro.core.audio.codecs.AudioCodecGlobalConfig;
import com.solnetro.core.audio.codecs.AudioCodecInterface;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Opus decoder (Concentus, pure Java) with packet loss concealment and in-band FEC recovery of one
 * frame.
 */
public class OPUSDecoder implements AudioCodecInterface {
    private final OpusDecoder decoder;
    private final int frameSamples;

    public OPUSDecoder(AudioCodecGlobalConfig config) {
        try {
            decoder = new OpusDecoder(config.getSampleRate(), config.getChannels());
        } catch (OpusException e) {
            throw new IllegalArgumentException(e);
        }
        // This frame size is passed to every decode call and bounds how many samples per channel
        // one call may produce.
        frameSamples = config.getFrameSamples();
    }

    @Override
    public void setParam(Object config) {
    }

    @Override
    public int decode(byte[] in, int offset, int len, short[] pcm, int pcmOffset, boolean fec) {
        try {
            // ClientAudioMiddleware passes null data for loss concealment, or fec true with the
            // following packet to rebuild the missing frame. The result is the decoded sample
            // count per channel.
            return decoder.decode(in, offset, len, pcm, pcmOffset, frameSamples, fec);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }
}
