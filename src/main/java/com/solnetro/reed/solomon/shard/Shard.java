package com.solnetro.reed.solomon.shard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Pooled Reed-Solomon block: data rows followed by parity rows, each a fixed buffer of
 * MAX_SHARD_LEN bytes, plus which rows are present. A block too large for one code holds its
 * parts as sub-slices instead.
 */
public class Shard extends ShardMetadata {
    /** GF(2^8) allows at most 256 shards in one block. */
    public static final int MAX_SHARDS = 256;
    /** Same as Configurations.reedSolomonMaxShardLen. */
    public static final int MAX_SHARD_LEN = 1400;

    /**
     * Static pool shared by all threads. LinkedBlockingQueue makes poll and offer thread-safe.
     */
    private static final LinkedBlockingQueue<Shard> freeShards = new LinkedBlockingQueue<>();

    private byte[][] data;
    private final boolean[] presence = new boolean[MAX_SHARDS];
    private int shardLen;
    private final List<Shard> subSlices = new ArrayList<>();

    private Shard() {
    }

    public static Shard getInstance() {
        Shard shard = freeShards.poll();
        return shard == null ? new Shard() : shard;
    }

    /**
     * Clears metadata, presence, length and the sub-slice list, but keeps the row buffers. That is
     * why encodeBlock zero-fills every row byte it uses.
     */
    public static void freeInstance(Shard shard) {
        shard.reset();
        Arrays.fill(shard.presence, false);
        shard.shardLen = 0;
        shard.subSlices.clear();
        freeShards.offer(shard);
    }

    /** Rows are allocated on first use, so a block split into sub-slices never holds any. */
    public byte[][] getData() {
        if (data == null) {
            // 256 x 1400 = 358,400 bytes, allocated once and then reused by the pool.
            data = new byte[MAX_SHARDS][MAX_SHARD_LEN];
        }
        return data;
    }

    public boolean[] getPresence() {
        return presence;
    }

    public void setPresence(int index) {
        presence[index] = true;
    }

    public boolean isDecodable() {
        int present = 0;
        // Counts only rows within the block's total and the 256-row array.
        for (int i = 0; i < Math.min(getTotalShardsCount(), MAX_SHARDS); i++) {
            if (presence[i]) {
                present++;
            }
        }
        return present >= getDataShardCount();
    }

    public int getShardLen() {
        return shardLen;
    }

    public void setShardLen(int shardLen) {
        this.shardLen = shardLen;
    }

    public List<Shard> getSubSlices() {
        return subSlices;
    }

    public String getMetaData() {
        return toString() + " shardLen: " + shardLen;
    }
}
