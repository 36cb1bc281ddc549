package com.solnetro.network.udp.debug_simulated;

import com.solnetro.conference.util.date_time.TimeHelper;
import com.solnetro.video.SubVideoFrame;

import java.net.DatagramPacket;
import java.util.concurrent.LinkedBlockingQueue;

public class SimulatedNetwork {

    //rtp
    public static LinkedBlockingQueue<SimulatedNetworkPacket> simulateFreedRtpNetworkPacketQueue = new LinkedBlockingQueue<>();
    public static LinkedBlockingQueue<SimulatedNetworkPacket> simulatedRtpNetworkPacketQueue = new LinkedBlockingQueue<>();

    //rtcp
    public static LinkedBlockingQueue<SimulatedNetworkPacket> simulateFreedRtcpNetworkPacketQueue = new LinkedBlockingQueue<>();
    public static LinkedBlockingQueue<SimulatedNetworkPacket> simulatedRtcpNetworkPacketQueue = new LinkedBlockingQueue<>();

    // sub video frames
    public static LinkedBlockingQueue<SubVideoFrame> simulatedSubVideoFrameQueue = new LinkedBlockingQueue<>();

    /**
     * Fills the RTP free pool with 1000 packets, which caps how many sends can be outstanding
     * before receives drain them.
     */
    public static void InitSimulatedRtpNetwork() {
        for (int i = 0; i < 1000; i++) {
            simulateFreedRtpNetworkPacketQueue.offer(new SimulatedNetworkPacket());
        }
    }

    public static void InitSimulatedRtcpNetwork() {
        for (int i = 0; i < 100; i++) {
            simulateFreedRtcpNetworkPacketQueue.offer(new SimulatedNetworkPacket());
        }
    }

    public static void sendSimulatedUdpPacket(byte[] data, int len) {
        // publisher
        SimulatedNetworkPacket debugPacket =
                simulateFreedRtpNetworkPacketQueue.poll();
        // With assertions disabled, an empty free pool gives a null here and a
        // NullPointerException on the next line.
        assert debugPacket != null;
        debugPacket.Set_SimulatedNetworkPacket(data, len);
        simulatedRtpNetworkPacketQueue.offer(debugPacket);
        TimeHelper.logger.debug("send simulated packet, len " + len);
    }

    public static void receiveSimulatedUdpPacket(DatagramPacket packet) throws InterruptedException {
        SimulatedNetworkPacket debugPacket =
                simulatedRtpNetworkPacketQueue.take();
        // Copies into the packet's existing buffer, so that buffer must hold at least the stored
        // length, up to 2048 bytes.
        debugPacket.Get_SimulatedNetworkPacketData(packet.getData());
        packet.setLength(debugPacket.Get_SimulatedNetworkPacketLength());
        TimeHelper.logger.debug("receive simulated packet, len " + debugPacket.Get_SimulatedNetworkPacketLength());
        // The packet is reset and handed back to the free queue only after its data and length
        // have been read, so a sender cannot overwrite it mid-copy.
        debugPacket.reset();
        simulateFreedRtpNetworkPacketQueue.offer(debugPacket);
    }

    public static void sendSimulatedRtcpPacket(byte[] data, int len) {
        // publisher
        SimulatedNetworkPacket debugPacket =
                simulateFreedRtcpNetworkPacketQueue.poll();
        assert debugPacket != null;
        debugPacket.Set_SimulatedNetworkPacket(data, len);
        simulatedRtcpNetworkPacketQueue.offer(debugPacket);
    }

    /**
     * Unlike the RTP variant, this one replaces the packet's buffer with the caller's array, which
     * must hold the stored length.
     */
    public static void receiveSimulatedRtcpPacket(DatagramPacket packet, byte[] data) throws InterruptedException {
        SimulatedNetworkPacket debugPacket =
                simulatedRtcpNetworkPacketQueue.take();
        debugPacket.Get_SimulatedNetworkPacketData(data);
        packet.setData(data);
        packet.setLength(debugPacket.Get_SimulatedNetworkPacketLength());
        debugPacket.reset();
        simulateFreedRtcpNetworkPacketQueue.offer(debugPacket);
    }
}
