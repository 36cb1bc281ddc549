/*
 * Enumerates seven constants, Record through UDP, for selecting a video debug mode.
 */
package com.solnetro.conference.configuration.video_debug_modes;

public enum MirrorMode {
    Record,
    Resize,
    YUVConversion,
    Encoding,
    DivideAndSend,
    ReedSolomon,
    UDP
}
