/*
 * Takes received RTP datagrams from a queue on its own thread and passes each one to a parser
 * thread chosen by the type byte in the packet. The bytes of each stream are counted along the
 * way. Dropped packets go back into a shared, capped pool of DatagramPackets, which
 * getRTPDatagramPacket hands out again. Receivers hand over packets with
 * pushToRTPReceivedPacketsQueue. run starts the three parser threads before routing, and shutdown
 * stops them and empties both queues.
 */
package com.solnetro.network.udp.rtp;

import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.network.util.MonitorThread;
import com.solnetro.network.util.NetworkMonitorThread;

import java.net.DatagramPacket;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpRouterThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(RtpRouterThread.class);

    /**
     * Set to true by run and false by shutdown; the loop also ends when take is interrupted.
     */
    private boolean running;

    /**
     * Buffer size of each newly allocated receive packet; DatagramSocket.receive truncates any
     * datagram longer than this.
     */
    private final static int MAX_RTP_DATAGRAM_PACKET_DATA_SIZE = 2048;
    /**
     * Once the pool holds more than this many packets, returned packets are no longer kept.
     */
    private final static int MAX_FREE_RTP_DATAGRAM_PACKETS = 1000;

    // incoming RTP packets are stored
    private final LinkedBlockingQueue<DatagramPacket> receivedRTPDatagramPacketsQueue = new LinkedBlockingQueue<>();

    // free datagram packets to be used to receive RTP packets
    public final static LinkedBlockingQueue<DatagramPacket> freeRTPDatagramPackets = new LinkedBlockingQueue<>();

    /**
     * One parser for each packet type, created in the constructor but started only by run.
     */
    private RtpParserThread AudioRtpParserThread;
    private RtpParserThread ScreenVideoRtpParserThread;
    private RtpParserThread CamVideoRtpParserThread;

    public RtpRouterThread() {
        super("RtpRouterThread");
        AudioRtpParserThread = new RtpParserThread(RtpPacketType.AUDIO);
        ScreenVideoRtpParserThread = new RtpParserThread(RtpPacketType.SCREEN_VIDEO);
        CamVideoRtpParserThread = new RtpParserThread(RtpPacketType.CAM_VIDEO);
    }

    /**
     * Diagnostic text giving how many packets wait in the router's own queue and in each parser's
     * queue.
     */
    public String getRtpReceivedQueueInfos() {
        StringBuilder stringBuilder = new StringBuilder();

        return stringBuilder.append("NetworkRtpReceiveQueue size : ")
                .append(receivedRTPDatagramPacketsQueue.size())
                .append(" AudioReceiveQueue size : ")
                .append(AudioRtpParserThread.getRtpChannelPacketCount())
                .append(" ScreenVideoReceiveQueue size : ")
                .append(ScreenVideoRtpParserThread.getRtpChannelPacketCount())
                .append(" CamVideoReceiveQueue size : ")
                .append(CamVideoRtpParserThread.getRtpChannelPacketCount()).toString();
    }

    public void pushToRTPReceivedPacketsQueue(DatagramPacket datagramPacket) {
        // The queue is unbounded, so offer always succeeds; from here the router owns the packet.
        receivedRTPDatagramPacketsQueue.offer(datagramPacket);
    }

    public static DatagramPacket getRTPDatagramPacket() {
        // poll does not block; when the pool is empty, a fresh 2048-byte packet is made instead.
        DatagramPacket datagramPacket = freeRTPDatagramPackets.poll();

        if (datagramPacket == null) {
            return new DatagramPacket(new byte[MAX_RTP_DATAGRAM_PACKET_DATA_SIZE], MAX_RTP_DATAGRAM_PACKET_DATA_SIZE);
        }
        // a previous use may have shrunk the length, restore the whole buffer
        datagramPacket.setData(datagramPacket.getData());
        return datagramPacket;
    }

    public static void freeRTPDatagramPackets(DatagramPacket datagramPacket) {
        //don't store so many items
        if (datagramPacket == null || freeRTPDatagramPackets.size() > MAX_FREE_RTP_DATAGRAM_PACKETS) {
            // Past the cap the packet is simply not kept and is left to the garbage collector.
            return;
        }

        freeRTPDatagramPackets.offer(datagramPacket);
    }

    @Override
    public void run() {
        // Registration happens here in run, so only a router that has been started is registered.
        MonitorThread.setRtpRouterThread(this);
        this.running = true;

        // The parsers start on this thread before the first packet is routed, so none is pushed to
        // a parser that is not running.
        AudioRtpParserThread.start();
        ScreenVideoRtpParserThread.start();
        CamVideoRtpParserThread.start();

        while (this.running) {
            DatagramPacket packet;
            try {
                // take blocks until a packet arrives; the interrupt from shutdown wakes it and
                // ends the loop through the catch.
                packet = receivedRTPDatagramPacketsQueue.take();
            } catch (InterruptedException iex) {
                logger.error("Interrupt Exception during taking at rtp router thread");
                break;
            }

            routeRtpPacket(packet);
        }
    }

    public void routeRtpPacket(DatagramPacket packet) {
        // bytes 0-1 hold the media id, byte 2 the packet type
        int packetType = packet.getLength() < 4 ? -1 : packet.getData()[packet.getOffset() + 2] & 0xFF;

        switch (packetType) {
            case RtpPacketType.AUDIO:
                // The length is counted as downlink bytes of the audio stream; after the push, the
                // parser owns the packet.
                NetworkMonitorThread.stream_AUDIO.addDownBytes(packet.getLength());
                this.AudioRtpParserThread.pushToRtpChannelQueue(packet);
                break;
            case RtpPacketType.SCREEN_VIDEO:
                NetworkMonitorThread.stream_SCREEN_VIDEO.addDownBytes(packet.getLength());
                this.ScreenVideoRtpParserThread.pushToRtpChannelQueue(packet);
                break;
            case RtpPacketType.CAM_VIDEO:
                // Camera video packets are logged and returned to the pool here rather than passed
                // to a parser.
                LoggerInterface.DroppedDetails.debug("Dropped 'CAM_VIDEO' type Packet : {} as it is yet to be implemented",
                        packetType);
                freeRTPDatagramPackets(packet);
                break;

            default:
                LoggerInterface.DroppedDetails.debug("invalid rtp Packet Type : {}", packetType);
                freeRTPDatagramPackets(packet);
                break;
        }
    }

    /**
     * running is cleared before the interrupt, so the loop ends even if the interrupt lands
     * between takes. The queues are cleared last, so waiting packets are discarded rather than
     * pooled. Because the pool is static, this empties it for every user.
     */
    public void shutdown() {
        this.running = false;
        this.interrupt();

        AudioRtpParserThread.shutdown();
        ScreenVideoRtpParserThread.shutdown();
        CamVideoRtpParserThread.shutdown();

        receivedRTPDatagramPacketsQueue.clear();
        freeRTPDatagramPackets.clear();
    }
}
