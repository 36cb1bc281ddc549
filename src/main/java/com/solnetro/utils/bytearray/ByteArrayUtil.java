package com.solnetro.utils.bytearray;

/** Big-endian (network order) reads and writes of n-byte values. */
public class ByteArrayUtil {

    /** Writes the low n bytes of value, most significant first; returns index + n. */
    public static int putValue(byte[] data, int index, long value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            // The cast keeps the low 8 bits; for example 0x1234 with n = 2 writes 0x12, then 0x34.
            data[index + i] = (byte) value;
            value >>>= 8;
        }
        return index + n;
    }

    public static long getLongValue(byte[] data, int index, int n) {
        long value = 0;
        for (int i = 0; i < n; i++) {
            // The mask stops negative bytes from sign-extending into the value.
            value = (value << 8) | (data[index + i] & 0xff);
        }
        return value;
    }

    public static int getIntValue(byte[] data, int index, int n) {
        return (int) getLongValue(data, index, n);
    }
}
