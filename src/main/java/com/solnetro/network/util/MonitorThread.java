/*
 * Measures traffic once per second and writes it to debug logs. Senders push byte counts through
 * the static addEncodedBytes methods into two shared calculators. Slot 0 counts payload only, and
 * slot 1 adds a fixed per-packet header allowance. Each pass of run turns the running totals into
 * per-interval deltas and logs raw, per-layer, redundant, header and network rates in Kbit/s. It
 * then logs the RTP receive queue details, so setRtpRouterThread must be called before the thread
 * starts. The calculators, router references and running flag are static, so every instance shares
 * them.
 */
package com.solnetro.network.util;

import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.network.udp.rtcp.RtcpRouterThread;
import com.solnetro.network.udp.rtp.RtpRouterThread;

import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorThread extends Thread {
    /**
     * Extra bytes charged per packet when a calculator counts headers: 46 bytes, or 368 bits.
     */
    public static final int INTERNET_HEADER_SIZE_BYTES = 20 + 8 + 12 + 6;
    public static final int BITS_PER_BYTE = 8;
    /**
     * Divisor for turning bits into the Kbit/s figures; it is 1024 rather than 1000, so 10240 bits
     * in one interval reads as 10 Kbit/s.
     */
    public static final double BITS_PER_KILOBITS = 1024;
    private final Logger logger = LoggerFactory.getLogger(this.getName());
    private static RtpRouterThread rtpRouterThread_instance;
    private static RtcpRouterThread rtcpRouterThread_instance;

    /**
     * Keeps running totals of bits and packets that never reset. On each update it turns them into
     * the amount added since the previous update, and the prev_ fields hold the totals as of that
     * last update.
     */
    private class BandwidthCalculator {
        private boolean isInternetHeader;
        private int encodedBits;
        private int prev_encodedBits;
        /**
         * Three per-layer totals, filled only by the four-argument addEncodedBytes; layers never
         * include the header allowance.
         */
        private int[] encoded_bits_layer;
        private int[] prev_encoded_bits_layer;
        private double bandwidth;
        private double[] bandwidth_layer;
        private int prev_packet_count;
        private int cur_packet_count;
        private int pps;
        /**
         * Leaves isInternetHeader at its default false, so it behaves like the payload-only
         * calculator.
         */
        public BandwidthCalculator() {
            this.encodedBits = 0;
            this.prev_encodedBits = 0;
            this.encoded_bits_layer = new int[3];
            this.prev_encoded_bits_layer = new int[3];
            this.bandwidth = 0;
            this.bandwidth_layer = new double[3];
            this.prev_packet_count = 0;
            this.cur_packet_count = 0;
        }

        public BandwidthCalculator(boolean isInternetHeader_input) {
            this.isInternetHeader = isInternetHeader_input;
            this.encodedBits = 0;
            this.prev_encodedBits = 0;
            this.encoded_bits_layer = new int[3];
            this.prev_encoded_bits_layer = new int[3];
            this.bandwidth = 0;
            this.bandwidth_layer = new double[3];
            this.prev_packet_count = 0;
            this.cur_packet_count = 0;
        }

        public boolean getIsInternetHeader() {
            return this.isInternetHeader;
        }

        public void setIsInternetHeader(boolean isInternetHeader) {
            this.isInternetHeader = isInternetHeader;
        }

        /**
         * Counts one packet. With the header flag on, 100 bytes adds 800 + 368 = 1168 bits; with
         * it off, it adds 800 bits.
         */
        public void addEncodedBytes(int bytes) {
            if(!this.isInternetHeader) {
                this.encodedBits += bytes * BITS_PER_BYTE;
            }
            else {
                this.encodedBits += bytes * BITS_PER_BYTE + INTERNET_HEADER_SIZE_BYTES * BITS_PER_BYTE;
            }
            this.cur_packet_count += 1;
        }

        /**
         * The total in bytes is passed separately from the three layer sizes and is not checked
         * against their sum.
         */
        public void addEncodedBytes(int bytes, int bytes0, int bytes1, int bytes2) {
            this.encoded_bits_layer[0] += bytes0 * BITS_PER_BYTE;
            this.encoded_bits_layer[1] += bytes1 * BITS_PER_BYTE;
            this.encoded_bits_layer[2] += bytes2 * BITS_PER_BYTE;
            if(!this.isInternetHeader) {
                this.encodedBits += bytes * BITS_PER_BYTE;
            }
            else {
                this.encodedBits += bytes * BITS_PER_BYTE + INTERNET_HEADER_SIZE_BYTES * BITS_PER_BYTE;
            }
            this.cur_packet_count += 1;
        }


        /**
         * Bits added between the last two updates, divided into Kbit.
         */
        public double getBandwidth() {
            return this.bandwidth / BITS_PER_KILOBITS;
        }

        public double getBandwidth(int i) {
            return this.bandwidth_layer[i] / BITS_PER_KILOBITS;
        }

        /**
         * The header share comes from the last interval's packet count, not from stored bits: 10
         * packets give 10 * 368 / 1024 ≈ 3.59 Kbit.
         */
        public double getBandwidthHeader() {
            return (this.pps * INTERNET_HEADER_SIZE_BYTES * BITS_PER_BYTE) / BITS_PER_KILOBITS;
        }

        /**
         * Removes the header allowance only when headers were counted. For example, 10 packets of
         * 100 bytes give 11680 bits, which is 11.41 Kbit; minus 3.59 leaves 7.81 Kbit, the payload
         * alone.
         */
        public double getBandwidthActual() {
            if(!this.isInternetHeader) {
                return this.getBandwidth();
            }
            else {
                return this.getBandwidth() - this.getBandwidthHeader();
            }
        }

        public int getPPS() {
            return this.pps;
        }

        /**
         * This must be called at a fixed interval for the values to be rates; run calls it once
         * per second, so bandwidth is bits per second and pps is packets per second. Each delta is
         * taken before its snapshot moves forward.
         */
        public void update() {
            this.bandwidth = this.encodedBits - this.prev_encodedBits;
            this.prev_encodedBits = this.encodedBits;

            this.pps = this.cur_packet_count - this.prev_packet_count;
            this.prev_packet_count = this.cur_packet_count;

            for(int i = 0; i < 3; ++i) {
                this.bandwidth_layer[i] = this.encoded_bits_layer[i] - this.prev_encoded_bits_layer[i];
                this.prev_encoded_bits_layer[i] = this.encoded_bits_layer[i];
            }
        }
    }

    private static final int num_bandwidthCalculators = 2;
    /**
     * Shared by all instances and by the static add methods. Entries stay null until a
     * MonitorThread is constructed, and constructing another one replaces both calculators,
     * dropping their totals.
     */
    private static BandwidthCalculator[] bandwidthCalculators = new BandwidthCalculator[num_bandwidthCalculators];
    private static Boolean running = false;

    public MonitorThread() {
        // Slot 0 counts payload only and slot 1 adds the header allowance; the logged redundant
        // and header figures depend on this order.
        bandwidthCalculators[0] = new BandwidthCalculator(false);
        bandwidthCalculators[1] = new BandwidthCalculator(true);
    }

    @Override
    public void run() {
        DecimalFormat df = new DecimalFormat("#.##");

        // The loop reads the shared flag once per pass, so after shutDown it ends only once the
        // current pass and its one-second sleep complete.
        running = true;
        while(running) {
            update_bandwidth_calc_per_second();
            print_bandwidth_infos(df);
            log_bandwidth_infos(df);
            //print queue infos
            printRtpReceivePacketQueueInfos();
            try {
                // Sets the measuring interval. An interruption ends the thread with a
                // RuntimeException wrapping the InterruptedException.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static Boolean getRunningStatus() {
        return running;
    }
    /**
     * Returns without counting while the calculator for id is not yet created, so bytes reported
     * before construction are lost; id must be 0 or 1, or the array index throws.
     */
    public static void addEncodedBytes(int id, int bytes) {
        if(bandwidthCalculators[id] == null) {
            return;
        }
        bandwidthCalculators[id].addEncodedBytes(bytes);
    }

    /**
     * Same null guard; it forwards the layer sizes, which the logs show only for slot 0.
     */
    public static void addEncodedBytes(int id, int bytes, int bytes0, int bytes1, int bytes2) {
        if(bandwidthCalculators[id] == null) {
            return;
        }
        bandwidthCalculators[id].addEncodedBytes(bytes, bytes0, bytes1, bytes2);
    }

    private void update_bandwidth_calc_per_second() {
        for(int i = 0; i < num_bandwidthCalculators; ++i) {
            bandwidthCalculators[i].update();
        }
    }

    /**
     * layer must be 0, 1 or 2.
     */
    private static double getBandwidth(int id, int layer) {
        return bandwidthCalculators[id].getBandwidth(layer);
    }

    /**
     * Redundant is slot 1 minus slot 0 after header removal, the payload slot 1 counted beyond
     * slot 0. Network is slot 1 with headers included.
     */
    private void print_bandwidth_infos(DecimalFormat df) {
        logger.debug("***********************************************************************************************************************");
        logger.debug("| " +
                df.format(bandwidthCalculators[0].getBandwidth()) + " Kbit/s (raw) -> (" +
                df.format(getBandwidth(0, 0)) + "," +
                df.format(getBandwidth(0, 1)) + "," +
                df.format(getBandwidth(0, 2)) + ") ->+" +
                df.format(bandwidthCalculators[1].getBandwidthActual() - bandwidthCalculators[0].getBandwidthActual()) + " Kbit/s (redundant) -> +" +
                df.format(bandwidthCalculators[1].getBandwidthHeader()) + " Kbit/s (header) -> " +
                df.format(bandwidthCalculators[1].getBandwidth()) + " Kbit/s (network) |");
        logger.debug("***********************************************************************************************************************");
    }

    private void log_bandwidth_infos(DecimalFormat df) {
        // Logs the same figures through the BandWidth logger, led by slot 0's packets in the last
        // interval in the FPS field.
        LoggerInterface.BandWidth.debug("FPS:{} {} Kbit/s (raw) ({},{},{}) -> {} Kbit/s (redundant) -> {} Kbit/s (header) -> {} Kbit/s (network)",
                bandwidthCalculators[0].getPPS(),
                df.format(bandwidthCalculators[0].getBandwidth()),
                df.format(getBandwidth(0, 0)),
                df.format(getBandwidth(0, 1)),
                df.format(getBandwidth(0, 2)),
                df.format(bandwidthCalculators[1].getBandwidthActual() - bandwidthCalculators[0].getBandwidthActual()),
                df.format(bandwidthCalculators[1].getBandwidthHeader()),
                df.format(bandwidthCalculators[1].getBandwidth())
                );
    }
    /**
     * Must be set before run reaches printRtpReceivePacketQueueInfos, which calls the stored
     * instance directly.
     */
    public static void setRtpRouterThread(RtpRouterThread rtpRouterThread) {
        rtpRouterThread_instance = rtpRouterThread;
    }

    public static void setRtcpRouterThread(RtcpRouterThread rtcpRouterThread) {
        rtcpRouterThread_instance = rtcpRouterThread;
    }
    private void printRtpReceivePacketQueueInfos() {
        LoggerInterface.QueueDetails.debug(rtpRouterThread_instance.getRtpReceivedQueueInfos());
    }
    private void printRtcpReceiveQueueInfos() {
        LoggerInterface.QueueDetails.debug(rtcpRouterThread_instance.getRtcpReceivedQueueInfos());
    }
    /**
     * Clears the static flag, so it stops whichever instance is running, not only this one.
     */
    public void shutDown() {
        running = false;
    }
}
