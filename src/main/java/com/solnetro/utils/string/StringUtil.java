package com.solnetro.utils.string;

public class StringUtil {

    /** s repeated count times; "" when count is not positive. */
    public static String getRepeatedString(String s, int count) {
        // A negative count would make repeat throw; clamping turns it into "".
        return s.repeat(Math.max(0, count));
    }
}
