/*
 * Encodes random bytes with ReveReedSolomon and decodes them from a fresh Shard that receives
 * copies of every shard except the chosen lost ones. The tests check recovery when the losses
 * equal the parity count and a result of 0 beyond that. They also check that large input is split
 * into numbered sub-slices that decode back to back. The Random is seeded with 7, so the input is
 * the same on every run.
 */
package com.solnetro.reed.solomon;

import com.solnetro.reed.solomon.shard.Shard;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ReveReedSolomonTest {
    private final Random random = new Random(7);

    @Test
    void restoresDataWhenAsManyShardsAsParityAreLost() {
        byte[] input = randomBytes(10_000);
        Shard sent = ReveReedSolomon.getInstance().encodeParity(input, 0, input.length, 28);
        // Encoding 10,000 bytes with 28 gives 8 data and 4 parity shards, 12 in all.
        assertEquals(8, sent.getDataShardCount());
        assertEquals(4, sent.getParityShardCount());

        byte[] out = new byte[input.length];
        // Losing 4 of the 12 shards (data 0 and 5, parity 8 and 11) leaves 8, just enough to
        // restore all 10,000 bytes.
        assertEquals(input.length, receive(sent, out, 0, 0, 5, 8, 11));
        assertArrayEquals(input, out);
        // A fifth loss leaves 7 shards, fewer than the 8 data shards, and decoding returns 0.
        assertEquals(0, receive(sent, out, 0, 0, 3, 5, 8, 11));
    }

    @Test
    void largeBlockIsSplitIntoSubSlicesDecodedBackToBack() {
        byte[] input = randomBytes(300_001);
        List<Shard> slices = ReveReedSolomon.getInstance().encodeParity(input, 0, input.length, 28).getSubSlices();
        assertEquals(2, slices.size());

        byte[] out = new byte[input.length];
        int len = 0;
        for (int i = 0; i < slices.size(); i++) {
            assertEquals(i, slices.get(i).getSliceSequence());
            assertEquals(2, slices.get(i).getTotalSlices());
            // Each slice decodes into out right after the bytes of the slices before it, each time
            // with data shard 1 lost.
            len += receive(slices.get(i), out, len, 1);
        }
        assertEquals(input.length, len);
        assertArrayEquals(input, out);
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    /** Delivers every shard of the sent block except the lost ones (sorted) into a fresh shard and decodes it. */
    private static int receive(Shard sent, byte[] out, int outOffset, int... lost) {
        Shard received = Shard.getInstance();
        received.setDataShardCount(sent.getDataShardCount());
        received.setLossPercentage(sent.getLossPercentage());
        received.setPaddingLen(sent.getPaddingLen());
        received.setShardLen(sent.getShardLen());
        for (int i = 0; i < sent.getTotalShardsCount(); i++) {
            // binarySearch needs lost to be sorted, as it is in every call.
            if (Arrays.binarySearch(lost, i) >= 0) {
                // Lost slots are filled with 0x5A and never marked present, so decoding cannot get
                // by on whatever the slot held before.
                Arrays.fill(received.getData()[i], (byte) 0x5A);
            } else {
                System.arraycopy(sent.getData()[i], 0, received.getData()[i], 0, sent.getShardLen());
                received.setPresence(i);
            }
        }
        // Returns the number of bytes written into out from outOffset, which the tests sum to find
        // the next offset.
        int n = ReveReedSolomon.getInstance().decodeParity(received, received.getLossPercentage(), out, outOffset);
        Shard.freeInstance(received);
        return n;
    }
}
