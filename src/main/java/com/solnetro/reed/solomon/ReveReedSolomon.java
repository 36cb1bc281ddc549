package com.solnetro.reed.solomon;

import com.solnetro.reed.solomon.shard.Shard;
import com.solnetro.reed.solomon.shard.ShardMetadata;

import java.util.Arrays;

/**
 * Systematic Reed-Solomon erasure code over GF(2^8). Parity row i of a block with k data rows is
 * the sum of data row j times 1 / ((k + i) xor j), a Cauchy matrix, so any k of the rows give the
 * data back.
 */
public class ReveReedSolomon {
    private static final ReveReedSolomon instance = new ReveReedSolomon();
    /** Keeps the matrix inverted on decode small. */
    private static final int MAX_DATA_SHARDS = 128;

    /**
     * Full 256x256 product table, so a multiply is one lookup. Row and column 0 stay zero.
     */
    private static final byte[][] MUL = new byte[256][256];
    private static final byte[] INV = new byte[256];

    static {
        int[] exp = new int[255];
        int[] log = new int[256];
        // Builds exp and log by repeated doubling, reducing by 0x11D on overflow. exp has period
        // 255, which is why the indices below are taken mod 255.
        for (int i = 0, x = 1; i < 255; i++, x = (x << 1) ^ ((x & 0x80) != 0 ? 0x11D : 0)) {
            exp[i] = x;
            log[x] = i;
        }
        for (int a = 1; a < 256; a++) {
            // For example, a = 1 has log 0 and gives exp[0] = 1. INV[0] stays 0.
            INV[a] = (byte) exp[(255 - log[a]) % 255];
            for (int b = 1; b < 256; b++) {
                MUL[a][b] = (byte) exp[(log[a] + log[b]) % 255];
            }
        }
    }

    private ReveReedSolomon() {
    }

    public static ReveReedSolomon getInstance() {
        return instance;
    }

    /**
     * Cuts data[offset, offset + len) into equal data shards and adds parity shards. When one
     * block would need more than the allowed data shards, the data is split evenly into
     * consecutive sub-slices returned through getSubSlices().
     */
    public Shard encodeParity(byte[] data, int offset, int len, int lossPercentage) {
        int maxData = MAX_DATA_SHARDS;
        // Lowers the data count until data plus parity fit in 256 rows. For example, at 60% loss,
        // 128 shrinks to 102: 102 + 153 = 255.
        while (maxData + ShardMetadata.parityShardCount(maxData, lossPercentage) > Shard.MAX_SHARDS) {
            maxData--;
        }
        // For example, len 200,000 needs 143 rows of 1400 bytes. At 128 rows per block, that makes
        // 2 slices.
        int slices = ceil(ceil(len, Shard.MAX_SHARD_LEN), maxData);
        if (slices <= 1) {
            // A length of zero or less gives k = 0 and an empty block.
            return encodeBlock(data, offset, Math.max(len, 0), lossPercentage);
        }
        Shard shard = Shard.getInstance();
        for (int i = 0; i < slices; i++) {
            // Computed in long so len * i cannot overflow. Slice lengths differ by at most one
            // byte, e.g. len 10 in 3 slices gives 3, 3 and 4.
            int start = (int) ((long) len * i / slices);
            int end = (int) ((long) len * (i + 1) / slices);
            Shard part = encodeBlock(data, offset + start, end - start, lossPercentage);
            part.setSliceSequence(i);
            part.setTotalSlices(slices);
            shard.getSubSlices().add(part);
        }
        return shard;
    }

    private Shard encodeBlock(byte[] data, int offset, int len, int lossPercentage) {
        Shard shard = Shard.getInstance();
        // Rows are as even as possible. Len 3000 gives k = 3, shardLen 1000 and padding 0; len
        // 3001 gives shardLen 1001 and padding 2.
        int k = ceil(len, Shard.MAX_SHARD_LEN);
        int shardLen = k == 0 ? 0 : ceil(len, k);
        shard.setTotalSlices(1);
        shard.setDataShardCount(k);
        shard.setLossPercentage(lossPercentage);
        shard.setPaddingLen(k * shardLen - len);
        shard.setShardLen(shardLen);

        byte[][] rows = shard.getData();
        for (int i = 0; i < k; i++) {
            int n = Math.min(shardLen, len - i * shardLen);
            System.arraycopy(data, offset + i * shardLen, rows[i], 0, n);
            // Pooled rows keep old bytes, so the tail of a short last row is zeroed.
            Arrays.fill(rows[i], n, shardLen, (byte) 0);
        }
        for (int p = k; p < shard.getTotalShardsCount(); p++) {
            // Cleared first because mulAdd accumulates into the row.
            Arrays.fill(rows[p], 0, shardLen, (byte) 0);
            for (int j = 0; j < k; j++) {
                mulAdd(rows[p], rows[j], coefficient(p, j, k), shardLen);
            }
        }
        return shard;
    }

    /**
     * Restores the missing data rows of the shard from any k present rows and writes the payload,
     * padding left off, to out[outOffset...].
     *
     * @return the payload length, or 0 when too few rows are present or the sizes do not fit
     */
    public int decodeParity(Shard shard, int lossPercentage, byte[] out, int outOffset) {
        int k = shard.getDataShardCount();
        int shardLen = shard.getShardLen();
        int total = k + ShardMetadata.parityShardCount(k, lossPercentage);
        int payload = k * shardLen - shard.getPaddingLen();
        if (k == 0 || total > Shard.MAX_SHARDS || shardLen > Shard.MAX_SHARD_LEN || payload < 0 || outOffset + payload > out.length) {
            return 0;
        }
        boolean[] presence = shard.getPresence();
        int[] used = new int[k];
        int found = 0;
        // Takes the lowest-numbered present rows, so present data rows are used before parity
        // rows.
        for (int i = 0; i < total && found < k; i++) {
            if (presence[i]) {
                used[found++] = i;
            }
        }
        if (found < k) {
            return 0;
        }

        byte[][] rows = shard.getData();
        // The first k present rows are 0..k-1 exactly when no data row is missing.
        if (used[k - 1] >= k) {
            // Row r holds the generator row of the r-th used shard. Its inverse maps those rows
            // back to the data rows.
            byte[][] matrix = new byte[k][k];
            for (int r = 0; r < k; r++) {
                for (int c = 0; c < k; c++) {
                    matrix[r][c] = (byte) coefficient(used[r], c, k);
                }
            }
            byte[][] inverse = invert(matrix);
            for (int d = 0; d < k; d++) {
                if (!presence[d]) {
                    // Zeroed because mulAdd accumulates. Only rows in used are read, and a missing
                    // row is never among them, so writing it does not disturb the inputs.
                    Arrays.fill(rows[d], 0, shardLen, (byte) 0);
                    for (int c = 0; c < k; c++) {
                        mulAdd(rows[d], rows[used[c]], inverse[d][c] & 0xff, shardLen);
                    }
                }
            }
        }
        // The copy stops at payload, so the zero padding of the last row is left out.
        for (int i = 0; i < k && i * shardLen < payload; i++) {
            System.arraycopy(rows[i], 0, out, outOffset + i * shardLen, Math.min(shardLen, payload - i * shardLen));
        }
        return payload;
    }

    /** Entry of the code's generator matrix: identity for data rows, Cauchy for parity rows. */
    private static int coefficient(int row, int column, int k) {
        // For a parity row, row >= k > column, so row xor column is never 0 and INV[0] is never
        // read.
        if (row < k) {
            return row == column ? 1 : 0;
        }
        return INV[row ^ column] & 0xff;
    }

    /** Gauss-Jordan inversion; the code guarantees the matrix is invertible. */
    private static byte[][] invert(byte[][] m) {
        int n = m.length;
        byte[][] inv = new byte[n][n];
        for (int i = 0; i < n; i++) {
            inv[i][i] = 1;
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            while (m[pivot][col] == 0) {
                pivot++;
            }
            // Swaps the pivot row into place in both matrices, keeping them in step.
            byte[] t = m[pivot]; m[pivot] = m[col]; m[col] = t;
            t = inv[pivot]; inv[pivot] = inv[col]; inv[col] = t;
            // Scales the pivot row so its pivot becomes 1.
            byte[] scale = MUL[INV[m[col][col] & 0xff] & 0xff];
            for (int c = 0; c < n; c++) {
                m[col][c] = scale[m[col][c] & 0xff];
                inv[col][c] = scale[inv[col][c] & 0xff];
            }
            for (int r = 0; r < n; r++) {
                int f = m[r][col] & 0xff;
                // Adding is xor in GF(2^8), so this clears column col in every other row.
                if (r != col && f != 0) {
                    mulAdd(m[r], m[col], f, n);
                    mulAdd(inv[r], inv[col], f, n);
                }
            }
        }
        return inv;
    }

    /** dst += coefficient * src over the first len bytes. */
    private static void mulAdd(byte[] dst, byte[] src, int coefficient, int len) {
        byte[] product = MUL[coefficient];
        for (int i = 0; i < len; i++) {
            dst[i] ^= product[src[i] & 0xff];
        }
    }

    private static int ceil(int a, int b) {
        // Positive b only. ceil(0, b) is 0.
        return (a + b - 1) / b;
    }
}
