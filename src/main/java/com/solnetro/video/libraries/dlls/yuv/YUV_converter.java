/*
 * Loads the yuv native library at class initialization and exposes native conversions from RGB to
 * YUV and back, over byte arrays with offsets.
 */
package com.solnetro.video.libraries.dlls.yuv;

import com.solnetro.core.util.LibraryLoader;

public class YUV_converter {

    static {
        LibraryLoader.loadLibrary("lib/video/yuv");
    }
    
    public native int rgbToYuv(byte[] rgb, int rgb_offset, byte[] yuv, int yuv_offset, int width, int height);

    public native int yuvToRgb(byte[] yuv, int yuv_offset, byte[] rgb, int rgb_offset, int width, int height);
    
}
