package com.solnetro.audio.libraries.javaImpl.drc;

/**
 * Level above thresholdDb (dBFS) is reduced by ratio, e.g. -10 dB and 2.0 turn -4 dBFS into -7.
 */
public class DynamicRangeCompressionConfig {
    private final double thresholdDb;
    private final double ratio;

    /**
     * ratio 1 leaves the level unchanged. ratio must be above 0.
     */
    public DynamicRangeCompressionConfig(double thresholdDb, double ratio) {
        this.thresholdDb = thresholdDb;
        this.ratio = ratio;
    }

    public double getThresholdDb() {
        return thresholdDb;
    }

    public double getRatio() {
        return ratio;
    }
}
