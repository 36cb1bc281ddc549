/*
 * Sends queued RTP packets over one UDP socket to a fixed destination. Whenever nothing is queued
 * for the keep-alive interval, it sends a keep-alive packet instead. The same socket feeds an
 * RtpReceiverThread, which run starts, so replies come back to the port the remote side sees.
 * Producers call pushRtpFrameToBeSent, and each packet is freed after its send attempt. In UDP
 * mirror debug mode, packets go to a simulated network instead of the socket.
 */
package com.solnetro.network.udp.rtp;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.video_debug_modes.MirrorMode;
import com.solnetro.core.protocol.RtpPacket;
import com.solnetro.network.udp.debug_simulated.SimulatedNetwork;
import com.solnetro.network.util.NetworkMonitorThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpSenderThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(RtpSenderThread.class);
    private boolean running;

    // sender and receiver related info
    private DatagramSocket socket;
    private InetAddress destAddress;
    private RtpReceiverThread rtpReceiverThread;  // receives Rtp packets on the same socket
    private int destPort;

    // this is the packet that is sent when no other rtp packet is queued within the keep alive interval
    private DatagramPacket keepAliveRtpDatagramPacket;

    // rtp packets queued to be sent as soon as possible
    private final LinkedBlockingQueue<RtpPacket> RtpFrameTobeSent = new LinkedBlockingQueue<>();

    public RtpSenderThread(String destAddress, int destPort) {
        super("RtpSenderThread[" + destAddress + ":" + destPort + "]");
        // If the socket or the address lookup fails, rtpReceiverThread stays null and run returns
        // at once without sending anything.
        try {
            socket = new DatagramSocket();
            this.destAddress = InetAddress.getByName(destAddress);
            this.destPort = destPort;
            rtpReceiverThread = new RtpReceiverThread(socket);
        } catch (Exception e) {
            logger.error("Exception while creating the rtp socket", e);
            if (socket != null) {
                socket.close();
            }
        }
    }

    public void pushRtpFrameToBeSent(RtpPacket packet) {
        RtpFrameTobeSent.offer(packet);
    }

    @Override
    public void run() {
        if (rtpReceiverThread == null) {
            return;
        }
        running = true;
        // This one DatagramPacket is pointed at each packet's bytes with setData, so sending
        // allocates nothing per packet.
        DatagramPacket reusableRtpDatagramPacket = new DatagramPacket(new byte[0], 0, destAddress, destPort);
        byte[] simulatedData = new byte[Configurations.getInstance().rtpDatagramPacketMaxLength];

        rtpReceiverThread.start();

        byte[] keepAliveData = new byte[Configurations.getInstance().rtpDatagramPacketMaxLength];
        // The keep-alive is built once, into its own buffer; the returned value is used as the
        // packet length.
        int keepAliveLength = RtpPacketFactory.buildNullAudioDatagramPacket(keepAliveData, 0);
        keepAliveRtpDatagramPacket = new DatagramPacket(keepAliveData, keepAliveLength, destAddress, destPort);

        while (running) {
            try {
                // A keep-alive goes out at the start of each outer pass: first, then each time the
                // inner loop ends because nothing arrived within the interval, and after each
                // exception.
                sendKeepAlive();
                RtpPacket rtpPacket;
                // poll waits up to the keep-alive interval. The inner loop keeps sending while
                // packets arrive inside that window, so under steady traffic no keep-alive is
                // sent.
                while ((rtpPacket = RtpFrameTobeSent.poll(Configurations.getInstance().rtpKeepAliveIntervalInSeconds, TimeUnit.SECONDS)) != null) {
                    try {
                        if (Configurations.debugScreenMode == MirrorMode.UDP) {
                            // the simulated network copies from index 0
                            System.arraycopy(rtpPacket.data, rtpPacket.offset, simulatedData, 0, rtpPacket.len);
                            SimulatedNetwork.sendSimulatedUdpPacket(simulatedData, rtpPacket.len);
                        } else {
                            reusableRtpDatagramPacket.setData(rtpPacket.data, rtpPacket.offset, rtpPacket.len);
                            socket.send(reusableRtpDatagramPacket);
                        }
                    } finally {
                        // Freed in finally, so the packet is returned even when sending throws.
                        rtpPacket.free();
                    }
                }
            } catch (InterruptedException | IOException e) {
                // After shutDown, the interrupt or the closed socket raises an exception here.
                // running is already false then, so nothing is logged and the loop exits.
                if (running) {
                    logger.error("Exception in RtpSenderThread", e);
                }
            }
        }
    }

    private void sendKeepAlive() throws IOException {
        NetworkMonitorThread.stream_RTP_KEEP_ALIVE.addUpBytes(keepAliveRtpDatagramPacket.getLength());
        socket.send(keepAliveRtpDatagramPacket);
    }

    /**
     * Order: running is cleared, the receiver is stopped, the interrupt wakes a waiting poll,
     * packets still queued are freed, and the socket is closed last.
     */
    public void shutDown() {
        running = false;
        try {
            rtpReceiverThread.shutDown();
        } catch (Exception e) {
            logger.error("", e);
        }
        rtpReceiverThread = null;
        interrupt();

        RtpPacket rtpPacket;
        while ((rtpPacket = RtpFrameTobeSent.poll()) != null) {
            rtpPacket.free();
        }
        socket.close();
        logger.warn("{} stopped successfully", getName());
    }
}
