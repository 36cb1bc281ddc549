/*
 * Checks sequence arithmetic on numbers 0 to 65000 that wrap around, so 65000 is followed by 0. It
 * also checks that values outside that range count as invalid.
 */
package com.solnetro.utils.sequence;

import com.solnetro.core.util.SequenceUtilsExtend;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SequenceUtilsTest {

    @Test
    void arithmeticAcrossTheWrap() {
        assertEquals(0, SequenceUtils.nextSequence(65000));
        assertEquals(65000, SequenceUtils.previousSequence(0));
        // From 64999, three steps reach 1: 65000, 0, 1. The opposite direction gives -3.
        assertEquals(3, SequenceUtils.distance(64999, 1));
        assertEquals(-3, SequenceUtils.distance(1, 64999));
        assertTrue(SequenceUtils.compareMin(64999, 1) < 0);
        assertEquals(1, SequenceUtils.latestSequence(64999, 1));
        // Four steps back from 1 pass 0, 65000 and 64999 to reach 64998.
        assertEquals(64998, SequenceUtilsExtend.distantSequence(1, -4));
        assertEquals(2, SequenceUtilsExtend.distantSequence(64999, 4));
    }

    @Test
    void distanceFlipsSignPastHalfTheSpace() {
        assertEquals(32500, SequenceUtils.distance(0, 32500));
        // With 65001 values, half the space is 32500.5. A forward distance of 32500 stays
        // positive, but 32501 is counted backwards as 32501 - 65001 = -32500.
        assertEquals(-32500, SequenceUtils.distance(0, 32501));
    }

    @Test
    void sentinelAndUnsetAreInvalid() {
        assertTrue(SequenceUtils.isSequenceInvalid(65001));
        assertTrue(SequenceUtils.isSequenceInvalid(-1));
        assertFalse(SequenceUtils.isSequenceInvalid(65000));
    }
}
