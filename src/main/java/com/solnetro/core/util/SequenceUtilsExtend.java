package com.solnetro.core.util;

import com.solnetro.utils.sequence.SequenceUtils;

public class SequenceUtilsExtend extends SequenceUtils {

    /**
     * The sequence n steps after seq (before it when n is negative), wrapping.
     */
    public static int distantSequence(int seq, int n) {
        // floorMod keeps the result in range even when n is negative.
        return MIN_SEQUENCE + Math.floorMod(seq - MIN_SEQUENCE + n, SEQUENCE_SPACE);
    }
}
