package com.solnetro.core.util;

import java.util.Arrays;

public class ArraysUtil {

    /**
     * Compares the first length elements of both arrays.
     */
    public static boolean isEqual(int[] a, int[] b, int length) {
        // Throws if length exceeds either array; length 0 gives true.
        return Arrays.equals(a, 0, length, b, 0, length);
    }
}
