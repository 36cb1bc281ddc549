package com.solnetro.core.audio.codecs;

/**
 * A codec instance works in one direction; the other direction is unsupported.
 */
public interface AudioCodecInterface {

    /**
     * The type of config depends on the implementation.
     */
    void setParam(Object config);

    /**
     * Encodes samples pcm[offset, offset+samples) into out at outOffset, writing at most maxBytes;
     * returns the encoded length.
     */
    default int encode(short[] pcm, int offset, int samples, byte[] out, int outOffset, int maxBytes) {
        // Both defaults throw, so an implementation overrides only its own direction. A call in
        // the other direction fails at run time.
        throw new UnsupportedOperationException("encode");
    }

    /**
     * Decodes one frame into pcm at pcmOffset and returns the sample count. A null input conceals a
     * lost frame; fec recovers the frame before the given one from its redundancy data.
     */
    default int decode(byte[] in, int offset, int len, short[] pcm, int pcmOffset, boolean fec) {
        throw new UnsupportedOperationException("decode");
    }
}
