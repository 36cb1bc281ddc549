package com.solnetro.core.util;

/**
 * Renders bytes as hex for logs. The requested range is clamped to the array instead of throwing,
 * and a null array gives an empty string.
 */
public class SimpleByteArrayPrinter {

    /**
     * Each byte as two upper-case hex digits and one separator: a space after every group bytes,
     * a newline after every perLine bytes. The range is clamped to the array, so it never throws.
     */
    public static String printHexArray(byte[] data, int offset, int length, int group, int perLine) {
        if (data == null) {
            return "";
        }
        int start = Math.max(0, offset);
        // The sum is taken in long so a large length cannot wrap negative. For example, offset 2
        // and length 10 on a 6-byte array print bytes 2 to 5.
        int end = (int) Math.min(data.length, (long) start + Math.max(0, length));
        StringBuilder sb = new StringBuilder(Math.max(0, end - start) * 3);
        for (int i = start; i < end; i++) {
            int count = i - start + 1;
            sb.append(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0xF, 16)))
              .append(Character.toUpperCase(Character.forDigit(data[i] & 0xF, 16)));
            // A newline takes the place of the group space, so a byte never gets both.
            if (perLine > 0 && count % perLine == 0) {
                sb.append('\n');
            } else if (group <= 1 || count % group == 0) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
