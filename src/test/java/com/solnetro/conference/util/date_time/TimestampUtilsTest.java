package com.solnetro.conference.util.date_time;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TimestampUtilsTest {

    @Test
    void fourByteFieldReadAsIntDecodesBack() {
        long start = 1_700_000_000_000L;
        TimestampUtils utils = new TimestampUtils(start);
        // Past 2^31 ms into the meeting the field read back as int is negative.
        long time = start + 0x9000_0000L;
        long encoded = utils.referenceEncode(time);
        assertEquals(0x9000_0000L, encoded);
        // Casting to int makes this offset negative, yet decoding must still add it to the start
        // as an unsigned 32-bit offset.
        assertEquals(time, utils.referenceDecode((int) encoded));
    }
}
