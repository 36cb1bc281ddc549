package com.solnetro.utils.sequence;

/**
 * Sequence numbers run 0..65000 and wrap; 65001 is kept as a marker ("from the first" / "to the last")
 * and -1 means "unset".
 */
public class SequenceUtils {
    public static final int MIN_SEQUENCE = 0;
    public static final int MAX_SEQUENCE = 65000;
    protected static final int SEQUENCE_SPACE = MAX_SEQUENCE - MIN_SEQUENCE + 1;

    public static int nextSequence(int sequence) {
        // Anything at or past the maximum, the 65001 marker included, wraps to 0.
        return sequence >= MAX_SEQUENCE ? MIN_SEQUENCE : sequence + 1;
    }

    public static int previousSequence(int sequence) {
        // Anything at or below 0, -1 "unset" included, wraps to 65000.
        return sequence <= MIN_SEQUENCE ? MAX_SEQUENCE : sequence - 1;
    }

    /**
     * Signed distance from a forward to b (b - a) across the wrap, within half the sequence space.
     */
    public static int distance(int a, int b) {
        // floorMod keeps d in 0..65000 when b - a is negative; distance(65000, 2) gives 3.
        int d = Math.floorMod(b - a, SEQUENCE_SPACE);
        // Past half the space the backward way is shorter; distance(2, 65000) is 64998 - 65001 =
        // -3.
        return d > SEQUENCE_SPACE / 2 ? d - SEQUENCE_SPACE : d;
    }

    /**
     * Negative when a comes before b, zero when equal, positive when a comes after b.
     */
    public static int compareMin(int a, int b) {
        // Arguments are swapped, so the result carries the sign of a - b.
        return distance(b, a);
    }

    /**
     * The more recent of the two; b when they are equal.
     */
    public static int latestSequence(int a, int b) {
        return distance(a, b) >= 0 ? b : a;
    }

    public static boolean isSequenceInvalid(int sequence) {
        return sequence < MIN_SEQUENCE || sequence > MAX_SEQUENCE;
    }
}
