package com.solnetro.utils.shortarray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Little-endian 16-bit PCM conversions. */
public class ShortArrayUtil {

    /** Returns the number of shorts written (byteLen / 2). */
    public static int convertByteToShort(byte[] src, int srcOffset, int byteLen, short[] dst, int dstOffset) {
        // An odd byteLen drops its last byte.
        int count = byteLen / 2;
        ByteBuffer.wrap(src, srcOffset, byteLen).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(dst, dstOffset, count);
        return count;
    }

    /** Returns the number of bytes written (shortLen * 2). */
    public static int convertShortToByte(short[] src, int srcOffset, int shortLen, byte[] dst, int dstOffset) {
        // dst needs shortLen * 2 bytes from dstOffset; 2880 samples take 5760 bytes.
        ByteBuffer.wrap(dst, dstOffset, shortLen * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(src, srcOffset, shortLen);
        return shortLen * 2;
    }
}
