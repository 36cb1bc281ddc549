package com.solnetro.reed.solomon.shard;

/**
 * Reed-Solomon metadata carried by every screen packet. Only the data shard count and the loss
 * percentage travel for the code itself; the parity count is derived from them on both sides.
 */
public class ShardMetadata {
    private int sliceSequence;
    private int totalSlices;
    private int startSequence;
    private int dataShardCount;
    private int lossPercentage;
    private int paddingLen;

    /** Parity shards needed so that lossPercentage of all shards may be lost, e.g. 8 data at 28% give 4. */
    public static int parityShardCount(int dataShardCount, int lossPercentage) {
        // At 100% or more the divisor is zero or negative, so no parity is added.
        if (lossPercentage >= 100) {
            return 0;
        }
        // Integer form of ceil(k * L / (100 - L)). For example, 8 at 28% gives (224 + 71) / 72 =
        // 4. A loss of 0 gives 0.
        return (dataShardCount * lossPercentage + 99 - lossPercentage) / (100 - lossPercentage);
    }

    public int getParityShardCount() {
        return parityShardCount(dataShardCount, lossPercentage);
    }

    public int getTotalShardsCount() {
        return dataShardCount + getParityShardCount();
    }

    /** Copies this metadata into the given target. */
    public void loadShardMetaData(ShardMetadata target) {
        target.sliceSequence = sliceSequence;
        target.totalSlices = totalSlices;
        target.startSequence = startSequence;
        target.dataShardCount = dataShardCount;
        target.lossPercentage = lossPercentage;
        target.paddingLen = paddingLen;
    }

    /**
     * Zeroes all six fields, so the parity count also becomes 0.
     */
    public void reset() {
        sliceSequence = 0;
        totalSlices = 0;
        startSequence = 0;
        dataShardCount = 0;
        lossPercentage = 0;
        paddingLen = 0;
    }

    public int getSliceSequence() { return sliceSequence; }
    public void setSliceSequence(int sliceSequence) { this.sliceSequence = sliceSequence; }
    public int getTotalSlices() { return totalSlices; }
    public void setTotalSlices(int totalSlices) { this.totalSlices = totalSlices; }
    public int getStartSequence() { return startSequence; }
    public void setStartSequence(int startSequence) { this.startSequence = startSequence; }
    public int getDataShardCount() { return dataShardCount; }
    public void setDataShardCount(int dataShardCount) { this.dataShardCount = dataShardCount; }
    public int getLossPercentage() { return lossPercentage; }
    public void setLossPercentage(int lossPercentage) { this.lossPercentage = lossPercentage; }
    public int getPaddingLen() { return paddingLen; }
    public void setPaddingLen(int paddingLen) { this.paddingLen = paddingLen; }

    @Override
    public String toString() {
        return "{ slice: " + sliceSequence + "/" + totalSlices +
                " startSequence: " + startSequence +
                " data: " + dataShardCount +
                " parity: " + getParityShardCount() +
                " loss: " + lossPercentage +
                " padding: " + paddingLen +
                " }";
    }
}
