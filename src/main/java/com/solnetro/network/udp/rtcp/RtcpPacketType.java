/*
 * Type codes carried in each control packet's second byte, used by the router and parsers to
 * dispatch.
 */
package com.solnetro.network.udp.rtcp;

public class RtcpPacketType {
    public static final int AUDIO_NACK = 0x00;
    public static final int SCREEN_VIDEO_NACK = 0x01;
    public static final int CAM_VIDEO_NACK = 0x02;
    public static final int KEEP_ALIVE = 0x03;
}
