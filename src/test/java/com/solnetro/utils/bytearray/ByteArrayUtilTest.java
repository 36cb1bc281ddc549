/*
 * Checks ByteArrayUtil's writes and reads at an offset. Each putValue returns the index just after
 * the bytes it wrote, and it stores the most significant byte first.
 */
package com.solnetro.utils.bytearray;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ByteArrayUtilTest {

    @Test
    void valuesRoundTripBigEndianAndUnsigned() {
        byte[] data = new byte[8];
        int index = ByteArrayUtil.putValue(data, 1, 0xFFFE, 2);
        assertEquals(3, index);
        assertEquals(4, ByteArrayUtil.putValue(data, index, 0xAB, 1));
        // Four bytes from index 4 fill the array to its end. 0xF0000001 does not fit in a positive
        // int, so it is read back with getLongValue.
        ByteArrayUtil.putValue(data, 4, 0xF0000001L, 4);

        assertEquals((byte) 0xFF, data[1]);
        assertEquals((byte) 0xFE, data[2]);
        assertEquals(0xFFFE, ByteArrayUtil.getIntValue(data, 1, 2));
        assertEquals(0xAB, ByteArrayUtil.getIntValue(data, 3, 1));
        assertEquals(0xF0000001L, ByteArrayUtil.getLongValue(data, 4, 4));
    }
}
