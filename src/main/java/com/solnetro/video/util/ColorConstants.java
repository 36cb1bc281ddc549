/*
 * Bit shifts of each 8-bit channel in a packed ARGB int pixel, with blue lowest.
 */
package com.solnetro.video.util;

public class ColorConstants {

    public static final int BLUE_POSITION = 0;
    public static final int GREEN_POSITION = 8;
    public static final int RED_POSITION = 16;
    public static final int ALPHA_POSITION = 24;
}
