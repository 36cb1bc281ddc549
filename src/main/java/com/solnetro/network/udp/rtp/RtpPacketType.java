/*
 * Type codes stored in the packet header byte that follows the 2-byte media id.
 */
package com.solnetro.network.udp.rtp;

public class RtpPacketType {
    public static final int AUDIO         = 0;
    public static final int SCREEN_VIDEO  = 1;
    public static final int CAM_VIDEO     = 2;
}
