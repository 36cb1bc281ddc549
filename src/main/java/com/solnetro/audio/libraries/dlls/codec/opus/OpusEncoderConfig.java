package com.solnetro.audio.libraries.dlls.codec.opus;

/**
 * Encoder settings for speech over a lossy network: variable bit rate, in-band FEC sized for the
 * expected loss, no DTX.
 */
public class OpusEncoderConfig {
    /**
     * Opus complexity runs 0–10. Higher values cost more CPU.
     */
    private int complexity = 5;
    private boolean vbr = true;
    private boolean inbandFec = true;
    /**
     * Percent. Opus uses it to size the in-band FEC.
     */
    private int expectedPacketLoss = 10;
    /**
     * With DTX off, a packet is produced for every frame, silence included.
     */
    private boolean dtx = false;

    public int getComplexity() {
        return complexity;
    }

    public boolean isVbr() {
        return vbr;
    }

    public boolean isInbandFec() {
        return inbandFec;
    }

    public int getExpectedPacketLoss() {
        return expectedPacketLoss;
    }

    public boolean isDtx() {
        return dtx;
    }
}
