/*
 * A worker thread bound to one packet type. The router pushes packets into its private queue, and
 * run blocks on that queue and hands each packet to the RtcpPacketFactory parser for its type. The
 * type is fixed at construction, so the switch in run always takes the same branch for a given
 * thread. shutdown stops the loop and discards whatever is still queued.
 */
package com.solnetro.network.udp.rtcp;

import com.solnetro.core.util.logUtils.LoggerInterface;

import java.net.DatagramPacket;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtcpParserThread extends Thread{

    private static final Logger logger = LoggerFactory.getLogger(RtcpParserThread.class);
    private boolean running;
    private final int rtcpPacketType;
    private final LinkedBlockingQueue<DatagramPacket> rtcpChannelPacketsQueue ;

    public RtcpParserThread(int rtcpPacketType) {
        // An invalid type is only logged, and the thread is still built. KEEP_ALIVE is not in the
        // accepted list, so it is logged here and later falls to the default branch in run.
        if (this.isRtcpPacketTypeOk(rtcpPacketType) == false) {
            LoggerInterface.DroppedDetails.debug("invalid rtcp Packet Type : {}", rtcpPacketType);
        }

        this.rtcpPacketType =  rtcpPacketType;
        rtcpChannelPacketsQueue = new LinkedBlockingQueue<>();
    }

    private boolean isRtcpPacketTypeOk(int type) {
        return (type == RtcpPacketType.AUDIO_NACK
                || type == RtcpPacketType.SCREEN_VIDEO_NACK
                || type == RtcpPacketType.CAM_VIDEO_NACK);
    }

    public int getRtcpChannelPacketCount() {
        return this.rtcpChannelPacketsQueue.size();
    }

    public void pushToRtcpChannelQueue(DatagramPacket packet){
        this.rtcpChannelPacketsQueue.offer(packet);
    }

    @Override
    public void run(){
        this.running = true;

        while (this.running){

            DatagramPacket packet = null;
            try {
                // Blocks until a packet arrives. An interrupt from shutdown lands in the catch
                // below and ends the loop.
                packet = this.rtcpChannelPacketsQueue.take();
            } catch (InterruptedException iex) {
                logger.error("Interrupt Exception during taking packet in rtcp parser thread");
                break;
            } catch (NullPointerException npe) {
                logger.error("NULL pointer Exception during taking packet in rtcp parser thread");
                break;
            }

            switch (this.rtcpPacketType) {
                case RtcpPacketType.AUDIO_NACK:
                    // Each parse is wrapped separately, so a malformed packet is logged and the
                    // thread keeps serving the queue.
                    try{
                        RtcpPacketFactory.parseAudioNackPacket(packet);
                    } catch (Exception e) {
                        logger.error("Exception during parsing audio packet ", e);
                    }
                    break;

                case RtcpPacketType.SCREEN_VIDEO_NACK:
                    try{
                        RtcpPacketFactory.parseScreenVideoNackPacket(packet);
                    } catch (Exception e) {
                        logger.error("Exception during parsing screen video packet ", e);
                    }
                    break;

                case RtcpPacketType.CAM_VIDEO_NACK:
                    break;

                default:
                    LoggerInterface.DroppedDetails.debug("invalid rtcp Packet Type : {},shouldnt reach here ..!", this.rtcpPacketType);
                    break;
            }
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * The interrupt wakes a thread blocked in take. Clearing running stops the loop if the thread
     * is between iterations.
     */
    public void shutdown() {
        this.running = false;
        this.interrupt();

        // Queued packets are dropped here, not returned to the router's free pool.
        this.rtcpChannelPacketsQueue.clear();
    }

}
