/*
 * The central stage of control-packet handling. The receiver thread pushes packets into a static
 * received queue, and run takes each one and routes it by its type byte to one of four
 * RtcpParserThread workers. A static pool of DatagramPackets is shared by the receiver
 * (getRTCPDatagramPacket), the parsers (freeRTCPDatagramPackets) and any sender. Both queues are
 * static, so they are shared across every instance. run registers this thread with MonitorThread
 * and starts the parsers before routing begins.
 */
package com.solnetro.network.udp.rtcp;

import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.network.util.MonitorThread;
import com.solnetro.network.util.NetworkMonitorThread;

import java.net.DatagramPacket;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtcpRouterThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(RtcpRouterThread.class);

    private boolean running;

    private final static int MAX_RTCP_DATAGRAM_PACKET_DATA_SIZE = 2048;
    /**
     * Caps the free pool. The check below uses >, so the pool can reach 501 before packets are
     * discarded.
     */
    private final static int MAX_FREE_RTCP_DATAGRAM_PACKETS = 500;

    // incoming RTCP packets are stored
    private static final LinkedBlockingQueue<DatagramPacket> receivedRTCPDatagramPacketsQueue = new LinkedBlockingQueue<>();

    // free datagram packets to be used to send and receive RTCP nacks
    public final static LinkedBlockingQueue<DatagramPacket> freeRTCPDatagramPackets = new LinkedBlockingQueue<>();

    private RtcpParserThread AudioNackRtcpParserThread;
    private RtcpParserThread ScreenNackRtcpParserThread;
    private RtcpParserThread CamNackRtcpParserThread;
    private RtcpParserThread KeepAliveRtcpParserThread;

    public RtcpRouterThread() {
        AudioNackRtcpParserThread = new RtcpParserThread(RtcpPacketType.AUDIO_NACK);
        ScreenNackRtcpParserThread = new RtcpParserThread(RtcpPacketType.SCREEN_VIDEO_NACK);
        CamNackRtcpParserThread = new RtcpParserThread(RtcpPacketType.CAM_VIDEO_NACK);
        KeepAliveRtcpParserThread = new RtcpParserThread(RtcpPacketType.KEEP_ALIVE);
    }

    public String getRtcpReceivedQueueInfos() {
        StringBuilder stringBuilder = new StringBuilder();

        return stringBuilder.append("NetworkRtcpReceiveQueue size : ")
                .append(RtcpRouterThread.receivedRTCPDatagramPacketsQueue.size())
                .append(" AudioNackReceiveQueue size : ")
                .append(AudioNackRtcpParserThread.getRtcpChannelPacketCount())
                .append(" ScreenNackReceiveQueue size : ")
                .append(ScreenNackRtcpParserThread.getRtcpChannelPacketCount())
                .append(" CamNackReceiveQueue size : ")
                .append(CamNackRtcpParserThread.getRtcpChannelPacketCount())
                .append(" KeepAliveReceiveQueue size : ")
                .append(KeepAliveRtcpParserThread.getRtcpChannelPacketCount()).toString();
    }

    public static void pushToRTCPReceivedPacketsQueue(DatagramPacket datagramPacket) {
        receivedRTCPDatagramPacketsQueue.offer(datagramPacket);
    }


    /**
     * Takes a packet from the free pool or, if the pool is empty, allocates a new 2048-byte one,
     * so this never returns null and the pool grows only through returns.
     */
    public static DatagramPacket getRTCPDatagramPacket() {
        DatagramPacket datagramPacket = freeRTCPDatagramPackets.poll();

        if (datagramPacket == null) {
            datagramPacket = new DatagramPacket(new byte[MAX_RTCP_DATAGRAM_PACKET_DATA_SIZE], MAX_RTCP_DATAGRAM_PACKET_DATA_SIZE);
        }

        return datagramPacket;
    }

    public static void freeRTCPDatagramPackets(DatagramPacket datagramPacket) {
        if (datagramPacket == null) {
            return;
        }

        //don't store so many items
        if (freeRTCPDatagramPackets.size() > MAX_FREE_RTCP_DATAGRAM_PACKETS) {
            datagramPacket = null;
            return;
        }

        freeRTCPDatagramPackets.offer(datagramPacket);
    }


    @Override
    public void run() {
        MonitorThread.setRtcpRouterThread(this);
        this.running = true;

        AudioNackRtcpParserThread.start();
        ScreenNackRtcpParserThread.start();
        CamNackRtcpParserThread.start();
        // The parsers must be running before packets are routed to them, or their queues would
        // fill with no consumer.
        KeepAliveRtcpParserThread.start();

        while (this.running) {
            DatagramPacket packet = null;
            try {
                // Blocks on the shared queue. The interrupt from shutdown breaks the loop.
                packet = receivedRTCPDatagramPacketsQueue.take();
            } catch (InterruptedException iex) {
                logger.error("Interrupt Exception during taking at rtcp router thread");
                break;
            } catch (NullPointerException npe) {
                logger.error("NULL pointer Exception during taking at rtcp router thread");
                break;
            }

            routeRtcpPacket(packet);
        }
    }

    public void routeRtcpPacket(DatagramPacket packet) {

        int index = 0;
        try {
            index = packet.getOffset();
        } catch (Exception e) {
            logger.error("Error during getting the packet offset ", e);
        }
        // The type is the second byte, after the fixed first byte that the builders write.
        index++;
        // type
        int packetType = -1;

        try {
            // & 0xFF maps the byte to 0–255. If the read fails, the type stays -1 and the packet
            // goes to the default branch.
            packetType = (int) packet.getData()[index] & 0xFF;
        } catch (Exception e) {
            logger.error("Error during getting packet type ", e);
        }
        switch (packetType) {
            case RtcpPacketType.AUDIO_NACK:
                // Only audio and screen requests are counted toward the monitor's downstream
                // bytes, using the packet's received length.
                NetworkMonitorThread.stream_AUDIO_NACK.addDownBytes(packet.getLength());
                this.AudioNackRtcpParserThread.pushToRtcpChannelQueue(packet);
                break;
            case RtcpPacketType.SCREEN_VIDEO_NACK:
                NetworkMonitorThread.stream_SCREEN_VIDEO_NACK.addDownBytes(packet.getLength());
                this.ScreenNackRtcpParserThread.pushToRtcpChannelQueue(packet);
                break;
            // Camera requests are dropped at this point and never reach CamNackRtcpParserThread.
            case RtcpPacketType.CAM_VIDEO_NACK:
                LoggerInterface.DroppedDetails.debug("Dropped 'CAM_VIDEO_NACK' type Packet : {} as it is yet to be implemented",
                        packetType);
                break;

            default:
                // KEEP_ALIVE has no case here, so keep-alive packets are also logged and dropped,
                // and KeepAliveRtcpParserThread receives nothing.
                LoggerInterface.DroppedDetails.debug("invalid rtcp Packet Type : {}", packetType);
                break;
        }
    }

    public void shutdown() {
        this.running = false;

        try {
            this.interrupt();
        } catch (Exception ex) {
            logger.error("", ex);
        }

        AudioNackRtcpParserThread.shutdown();
        ScreenNackRtcpParserThread.shutdown();
        CamNackRtcpParserThread.shutdown();
        KeepAliveRtcpParserThread.shutdown();

        // Clears the static queues shared by all instances. After this, the next
        // getRTCPDatagramPacket allocates fresh packets.
        receivedRTCPDatagramPacketsQueue.clear();
        freeRTCPDatagramPackets.clear();

        // Once nulled, getRtcpReceivedQueueInfos and shutdown can no longer be called on this
        // instance.
        AudioNackRtcpParserThread = null;
        ScreenNackRtcpParserThread = null;
        CamNackRtcpParserThread = null;
        KeepAliveRtcpParserThread = null;
    }
}
