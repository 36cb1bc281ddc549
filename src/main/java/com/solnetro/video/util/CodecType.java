/*
 * Integer identifiers for the VP8, VP9 and H264 video codecs.
 */
package com.solnetro.video.util;

public class CodecType {
    public static final int VP8 = 0;
    public static final int VP9 = 1;
    public static final int H264 = 2;
}
