/*
 * Encodes 16-bit PCM to Opus with Concentus, tuned for voice. setParam applies an
 * OpusEncoderConfig after construction, and codec errors come out as unchecked exceptions.
 */
package com.solnetro.audio.libraries.dlls.codec.opus;

import com.solnetro.core.audio.codecs.AudioCodecGlobalConfig;
import com.solnetro.core.audio.codecs.AudioCodecInterface;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

/**
 * Opus voice encoder (Concentus, pure Java) at the configured rate, channels and bit rate.
 */
public class OPUSEncoder implements AudioCodecInterface {
    private final OpusEncoder encoder;

    public OPUSEncoder(AudioCodecGlobalConfig config) {
        try {
            encoder = new OpusEncoder(config.getSampleRate(), config.getChannels(), OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new IllegalArgumentException(e);
        }
        // The bit rate is set only here; setParam does not change it.
        encoder.setBitrate(config.getBitRate());
        encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
    }

    @Override
    public void setParam(Object config) {
        // config must be an OpusEncoderConfig; anything else throws ClassCastException, and null
        // fails with NullPointerException on the first getter.
        OpusEncoderConfig encoderConfig = (OpusEncoderConfig) config;
        encoder.setComplexity(encoderConfig.getComplexity());
        encoder.setUseVBR(encoderConfig.isVbr());
        encoder.setUseInbandFEC(encoderConfig.isInbandFec());
        // The expected loss tells the encoder how much in-band FEC to spend, which matters only
        // with FEC on.
        encoder.setPacketLossPercent(encoderConfig.getExpectedPacketLoss());
        encoder.setUseDTX(encoderConfig.isDtx());
    }

    @Override
    public int encode(short[] pcm, int offset, int samples, byte[] out, int outOffset, int maxBytes) {
        try {
            // Returns the number of bytes written at out[outOffset], never more than maxBytes;
            // ClientAudioMiddleware passes a third of the free room.
            return encoder.encode(pcm, offset, samples, out, outOffset, maxBytes);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }
}
