package com.solnetro.network.udp.rtcp;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.core.protocol.RtcpPacket;
import com.solnetro.network.util.NetworkMonitorThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends RTCP packets to one destination from its own socket, which an RtcpReceiverThread also
 * reads. A queued packet goes out as soon as it is taken from the queue. When nothing is queued
 * for a full keep-alive interval, a prebuilt keep-alive packet is sent instead.
 */
public class RtcpSenderThread extends Thread{

    private static final Logger logger = LoggerFactory.getLogger(RtcpSenderThread.class);
    private boolean running;

    // sender and receiver related info
    private DatagramSocket socket;
    private InetAddress destAddress;
    private RtcpReceiverThread rtcpReceiverThread;  // receives Rtcp packets on the same socket
    private int destPort;

    // this is the packet that is sent when no other rtcp packet is queued within the keep alive interval
    private DatagramPacket keepAliveRtcpDatagramPacket ;

    // rtcp packets queued to be sent as soon as possible
    private final LinkedBlockingQueue<RtcpPacket> RtcpFrameTobeSent = new LinkedBlockingQueue<>();

    /**
     * If any step fails, the socket is closed and rtcpReceiverThread stays null, so run() returns
     * at once without sending anything.
     */
    public RtcpSenderThread(String destAddress, int destPort){
        super("RtcpSenderThread[" + destAddress + ":" + destPort+"]");
        running = false;
        try{
            socket = new DatagramSocket();
            this.destAddress = InetAddress.getByName(destAddress);
            this.destPort = destPort;
            // Sharing the socket lets replies sent to this socket's local port reach the receiver.
            rtcpReceiverThread = new RtcpReceiverThread(socket );
        }catch(Exception e){
            e.printStackTrace();
            if(socket != null){
                socket.close();
            }
        }
    }

    // This method is dedicated for adding time critical rtcp packets - those can be instantly sent
    public void pushRtcpFrameToBeSent(RtcpPacket packet){
        // The queue is unbounded, so offer never blocks the caller. The sender thread frees each
        // packet after sending it.
        RtcpFrameTobeSent.offer(packet);
    }


    // Sends queued rtcp packets to the destination, or a keep alive packet when none is queued
    // within the keep alive interval
    @Override
    public void run() {
        logger.debug("Starting  Control reusableRtcpDatagramPacket sender thread......" );
        // Construction failed, so there is no receiver and the socket may already be closed.
        if(rtcpReceiverThread == null){
            return;
        }

        running = true;

        // Address and port are set once here. Each queued packet only swaps its own data buffer
        // in.
        DatagramPacket reusableRtcpDatagramPacket = new DatagramPacket(
                new byte[Configurations.getInstance().rtcpDatagramPacketMaxLength],
                Configurations.getInstance().rtcpDatagramPacketMaxLength
        );
        reusableRtcpDatagramPacket.setAddress(destAddress);
        reusableRtcpDatagramPacket.setPort(destPort);

        // starting the rtcpReceiverThread which is responsible for receiving the server rtcpDatagramPackets
        rtcpReceiverThread.start();

        // Initializing the keep_alive rtcpDatagramPacket, no need to initialize each time inside the infinite loop
        initializeKeepAliveRtcpDatagramPacket();

        // send alive packet at thread startup
        try {
            // Sent before the first wait so the destination hears from this socket right away, not
            // after one full interval.
            socket.send(keepAliveRtcpDatagramPacket);
            if(Configurations.getInstance().isDebug()){
                logger.debug("Sending RTCP Keep Alive message to: {}:{} size:{}",
                        reusableRtcpDatagramPacket.getAddress().getHostAddress(),
                        reusableRtcpDatagramPacket.getPort(),
                        reusableRtcpDatagramPacket.getData().length
                        );
            }
        }catch (IOException e ){
            logger.error("Exception while sending initial keep alive reusableRtcpDatagramPacket.",e);
        }

        // the client will send a keep_alive RTCP packet to the server
        // if more than Configurations.rtcpKeepAliveIntervalInSeconds have passed without a queued packet

        while (running) {
            try {

                // first we try to wait for Configurations.getInstance().rtcpKeepAliveIntervalInSeconds seconds
                RtcpPacket rtcpPacket = RtcpFrameTobeSent.poll(Configurations.getInstance().rtcpKeepAliveIntervalInSeconds, TimeUnit.SECONDS);

                // a queued rtcpPacket is sent right away
                if(rtcpPacket != null) {
                    // This points at the packet's own buffer without copying, so the packet may be
                    // freed only after send returns.
                    reusableRtcpDatagramPacket.setData(
                            rtcpPacket.getData(),
                            rtcpPacket.getOffset(),
                            rtcpPacket.getLength()
                    );
                    NetworkMonitorThread.stream_RTCP_KEEP_ALIVE.addUpBytes(reusableRtcpDatagramPacket.getLength());
                    socket.send(reusableRtcpDatagramPacket);
                    RtcpPacket.freePacket(rtcpPacket);
                }
                // No rtcpPacket to be sent immediately, so we send keep_alive packet
                else {
                    NetworkMonitorThread.stream_RTCP_KEEP_ALIVE.addUpBytes(keepAliveRtcpDatagramPacket.getLength());
                    socket.send(keepAliveRtcpDatagramPacket);
                    if(Configurations.getInstance().isDebug()){
                        logger.debug("Sending RTCP Keep Alive message to: {}:{} ",
                                reusableRtcpDatagramPacket.getAddress().getHostAddress(),
                                reusableRtcpDatagramPacket.getPort()
                        );
                    }
                }

            } catch (InterruptedException | IOException e) {
                // shutDown sets running to false before it interrupts the thread and closes the
                // socket, so the exceptions those cause are not logged.
                if(running){
                    logger.error("Exception in RTPPacketSender", e);
                }
            }
        } // end of while loop
    }

    /**
     * Built once. The buffer is sized to the maximum datagram length, then trimmed to the length
     * the factory returns.
     */
    private void initializeKeepAliveRtcpDatagramPacket(){
        byte[] data = new byte[Configurations.getInstance().rtcpDatagramPacketMaxLength];
        keepAliveRtcpDatagramPacket = new DatagramPacket(
                data,
                Configurations.getInstance().rtcpDatagramPacketMaxLength
        );
        keepAliveRtcpDatagramPacket.setAddress(destAddress);
        keepAliveRtcpDatagramPacket.setPort(destPort);
        int len = RtcpPacketFactory.buildKeepAlivePacket(
                data,
                0,
                Configurations.getInstance().getMediaID()
        );
        keepAliveRtcpDatagramPacket.setData(data, 0, len);
    }

    /**
     * Order matters: running goes false first so the loop exits without logging, interrupt wakes a
     * waiting poll, and closing the socket makes further sends throw. Failures from the receiver
     * or the socket are caught so the remaining steps still run.
     */
    public void shutDown() {
        running = false;
        try{
            rtcpReceiverThread.shutDown();
        }catch(Exception e){
            logger.error("",e);
        }

        rtcpReceiverThread = null;
        interrupt();
        RtcpFrameTobeSent.clear();
        try{
            socket.close();
        }catch (Exception e ){

        }
        logger.warn(getName()+" stopped successfully");
    }
}
