/*
 * Creates the RTP and RTCP sender threads for the media address from the network extension, and
 * starts and stops them together. An extension other than UDP_HEADER only draws a warning; the
 * same address and port are used either way. In UDP mirror debug mode, start first initializes the
 * simulated network, unless its free-packet queue already holds packets.
 */
package com.solnetro.network.util;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.video_debug_modes.MirrorMode;
import com.solnetro.network.udp.debug_simulated.SimulatedNetwork;
import com.solnetro.network.udp.rtcp.RtcpSenderThread;
import com.solnetro.network.udp.rtp.RtpSenderThread;
import com.solnetro.utils.ip.NetworkAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media transport of a conference: RTP and RTCP are both sent to the media address the server
 * signaled, each from its own socket that also receives the replies.
 */
public class MediaManager {

    private static final Logger logger = LoggerFactory.getLogger(MediaManager.class);

    private final RtpSenderThread rtpSenderThread;
    private final RtcpSenderThread rtcpSenderThread;

    public MediaManager(NetworkExtensions networkExtension) {
        if (networkExtension.getExtension() != NetworkExtensions.UDP_HEADER) {
            logger.warn("No media transport for extension {}, using UDP", networkExtension.getExtension());
        }
        NetworkAddress mediaAddress = networkExtension.getIpPort();
        // RtpSenderThread opens its socket and resolves the address in its constructor, so this
        // happens when the manager is built, not at start.
        rtpSenderThread = new RtpSenderThread(mediaAddress.getHostIp(), mediaAddress.getPort());
        rtcpSenderThread = new RtcpSenderThread(mediaAddress.getHostIp(), mediaAddress.getPort());
    }

    public void start() {
        // The emptiness check keeps the simulated network from being initialized again while it
        // still has free packets.
        if (Configurations.debugScreenMode == MirrorMode.UDP && SimulatedNetwork.simulateFreedRtpNetworkPacketQueue.isEmpty()) {
            SimulatedNetwork.InitSimulatedRtpNetwork();
        }
        rtpSenderThread.start();
        rtcpSenderThread.start();
    }

    public void shutDown() {
        // RTP is stopped before RTCP; RtpSenderThread.shutDown closes its own socket.
        rtpSenderThread.shutDown();
        rtcpSenderThread.shutDown();
    }

    public RtpSenderThread getRtpSenderThread() {
        return rtpSenderThread;
    }

    public RtcpSenderThread getRtcpSenderThread() {
        return rtcpSenderThread;
    }
}
