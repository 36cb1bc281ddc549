/*
 * Keeps a fixed tree of traffic counters, one leaf per traffic kind under TCP and UDP branches,
 * and logs per-second rates and running totals from a background thread. Callers add byte and
 * packet counts to leaf Stream objects through atomic counters. getInstance builds the singleton
 * and the tree but does not start the thread. Each cycle of run empties the shared report buffer,
 * points every leaf's current saved slot at its live counters, then walks the tree computing each
 * leaf's change since the previous cycle and summing the changes upward. The report is built by
 * inserting lines at the front of one static buffer and is logged at debug level about once per
 * second.
 */
package com.solnetro.network.util;

import com.solnetro.core.util.logUtils.LoggerInterface;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Singleton worker: the private constructor is reached only through getInstance, which also wires
 * the named nodes, and shutDown clears the instance so a later getInstance builds a fresh tree.
 */
public class NetworkMonitorThread extends Thread{


    /**
     * Root node named NETWORK; its child array is sized by the constructor argument, 2 here, for
     * the TCP and UDP branches.
     */
    public Stream stream;
    private static NetworkMonitorThread networkMonitorThread;
    /**
     * Holds the eight leaves built by getInstance, in creation order; shutDown empties this same
     * list.
     */
    private static ArrayList<Stream> leafNodeStreams;
    private static Stream stream_TCP;
    private static Stream stream_UDP;
    private static Stream stream_CHAT;
    /**
     * The public fields are the leaves built by getInstance, and only leaves accept counts; the
     * private TCP, UDP, RTP and RTCP fields are branches that only sum their children.
     */
    public static Stream stream_SIGNALING;
    private static Stream stream_RTP;
    private static Stream stream_RTCP;
    public static Stream stream_AUDIO;
    public static Stream stream_SCREEN_VIDEO;
    public static Stream stream_AUDIO_NACK_REPLY;
    public static Stream stream_SCREEN_VIDEO_NACK_REPLY;
    public static Stream stream_RTP_KEEP_ALIVE;
    public static Stream stream_AUDIO_NACK;
    public static Stream stream_SCREEN_VIDEO_NACK;
    public static Stream stream_RTCP_KEEP_ALIVE;





    /**
     * A node of the traffic tree: leaves own live counters and saved snapshots, while branches own
     * a fixed-size child array and hold only rates summed from their children. Layer is the depth
     * from the root, starting at 1, and sets the indentation of report lines.
     */
    public class Stream{

        /**
         * Up, down and total bit counters; each add raises total by the same amount as the chosen
         * direction, so total tracks up plus down.
         */
        public class Bits {
            public String name;
            public Bits(String input_name)
            {
                this.name = input_name;
            }
            private AtomicLong upBitCount = new AtomicLong(0);
            private AtomicLong downBitCount = new AtomicLong(0);
            private AtomicLong totalBitCount = new AtomicLong(0);

            public void addUpBits(long bits) {
                upBitCount.addAndGet(bits);
                totalBitCount.addAndGet(bits);
            }

            public void addDownBits(long bits) {
                downBitCount.addAndGet(bits);
                totalBitCount.addAndGet(bits);
            }

            /**
             * Copies references, not values: afterwards the target reads and writes the very same
             * AtomicLong objects, so later adds to this instance show up in the target too.
             */
            public void copyTo(Bits bits)
            {
                bits.upBitCount = this.upBitCount;
                bits.downBitCount = this.downBitCount;
                bits.totalBitCount = this.totalBitCount;
            }

            public AtomicLong getUpBitCount() {
                return upBitCount;
            }

            public AtomicLong getDownBitCount() {
                return downBitCount;
            }

            public AtomicLong getTotalBitCount() {
                return totalBitCount;
            }


        }
        public class PacketCounts
        {
            public String name;

            public PacketCounts(String input_name)
            {
                this.name = input_name;
            }

            private AtomicLong upPacketCount = new AtomicLong(0);
            private AtomicLong downPacketCount = new AtomicLong(0);
            private AtomicLong totalPacketCount = new AtomicLong(0);

            public void addUpPackets(long packets)
            {
                upPacketCount.addAndGet(packets);
                totalPacketCount.addAndGet(packets);
            }

            public void addDownPackets(long packets)
            {
                downPacketCount.addAndGet(packets);
                totalPacketCount.addAndGet(packets);
            }

            /**
             * Same reference sharing as Bits.copyTo, applied to the packet counters.
             */
            public void copyTo(PacketCounts packetCounts)
            {
                packetCounts.upPacketCount = this.upPacketCount;
                packetCounts.downPacketCount = this.downPacketCount;
                packetCounts.totalPacketCount = this.totalPacketCount;
            }

            public AtomicLong getUpPacketCount() {
                return upPacketCount;
            }

            public AtomicLong getDownPacketCount() {
                return downPacketCount;
            }

            public AtomicLong getTotalPacketCount() {
                return totalPacketCount;
            }
        }


        String name;
        /**
         * One report buffer shared by every Stream; reset_string empties it each cycle,
         * calculate_bandwidth prepends lines and getGlobalString reads the result.
         */
        private static  StringBuilder sb_global = new StringBuilder();
        /**
         * Reused by getRateValues and getTotalValues, which return this same builder, so its
         * contents must be copied before the next call; sb_local2 plays the same role for the unit
         * converters.
         */
        StringBuilder sb_local = new StringBuilder();
        StringBuilder sb_local2 = new StringBuilder();
        private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.##");


        /**
         * Live counters updated by addUpBytes and addDownBytes.
         */
        Bits bits_ongoing ;
        PacketCounts packets_ongoing ;
        /**
         * After each save, slot 1 shares the live counters, while slot 0 keeps its own counters
         * holding the values seen in the previous cycle; their difference is one cycle's traffic.
         */
        Bits[] bits_saved ;
        PacketCounts[] packets_saved ;

        /**
         * For a leaf, the change over the last cycle; for a branch, the sum over its children.
         */
        private double upBitRate;
        private double downBitRate;
        private double totalBitRate;
        private double upPacketRate;
        private double downPacketRate;
        private double totalPacketRate;


        /**
         * Null for leaves; childAddIndex is the next free slot and reaches streams.length once the
         * branch is full.
         */
        Stream[] streams = null;
        int childAddIndex = 0;
        boolean isLeaf;
        int layer = 1;

        /**
         * Leaf constructor, and the only one that creates the saved snapshot slots read by
         * calculate_bandwidth and getTotalValues.
         */
        public Stream(String input_name)
        {
            this.name = input_name;
            this.isLeaf = true ;
            bits_ongoing = new Bits("bits_curr_ongoing");
            packets_ongoing = new PacketCounts("packets_curr_ongoing");
            bits_saved = new Bits[2];
            bits_saved[0] = new Bits("bits_prev_saved");
            bits_saved[1] = new Bits("bits_curr_saved");
            packets_saved = new PacketCounts[2];
            packets_saved[0] = new PacketCounts("packets_prev_saved");
            packets_saved[1] = new PacketCounts("packets_curr_saved");


        }

        /**
         * A child_count of zero or less makes a leaf with only live counters; a positive count
         * makes a branch with that many empty child slots.
         */
        public Stream(String input_name , int child_count)
        {
            this.name = input_name;
            this.isLeaf = child_count <= 0;
            if(this.isLeaf)
            {
                bits_ongoing = new Bits("bits_curr_ongoing");
                packets_ongoing = new PacketCounts("packets_curr_ongoing");
            }
            else {
                streams = new Stream[child_count];
            }

        }

        /**
         * Adds a leaf child whose layer is the parent's plus one, e.g. a leaf under TCP (layer 2)
         * gets layer 3. Logs and returns null when called on a leaf or when every slot is taken.
         */
        private Stream addChildStream(String input_name)
        {
            if(this.isLeaf)
            {
                LoggerInterface.BandWidth.error("Adding child stream {} on child stream {}", input_name ,  this.getName());
                return null;
            }

            if(childAddIndex == streams.length)
            {
                LoggerInterface.BandWidth.error("{} stream has already enough child stream by the length it was initialized" ,  this.getName() );
                return  null;
            }
            streams[childAddIndex] = new Stream(input_name);
            streams[childAddIndex].layer +=  this.layer ;
            childAddIndex++;
            return streams[childAddIndex -1];
        }

        /**
         * Adds a branch child with child_count slots under the same layer and capacity rules; on a
         * leaf the refusal is logged at debug rather than error level.
         */
        private Stream addChildStream(String input_name , int child_count)
        {
            if(this.isLeaf)
            {
                LoggerInterface.BandWidth.debug("Adding child stream {} on child stream {}", input_name ,  this.getName());
                return null;
            }
            if(childAddIndex == streams.length)
            {
                LoggerInterface.BandWidth.error("{} stream has already enough child stream by the length it was initialized" ,  this.getName() );
                return  null;
            }
            streams[childAddIndex] = new Stream(input_name , child_count);
            streams[childAddIndex].layer +=  this.layer ;
            childAddIndex++;
            return streams[childAddIndex -1];
        }

        // Shares the live counters with the current saved slot.
        private void save_leafNodeStates()
        {
            bits_ongoing.copyTo(bits_saved[1]);
            packets_ongoing.copyTo(packets_saved[1]);
        }
        private void reset_rates()
        {
                upBitRate = 0.0;
                downBitRate = 0.0;
                totalBitRate = 0.0;
                upPacketRate = 0.0;
                downPacketRate = 0.0;
                totalPacketRate = 0.0;
        }
        private void reset_string()
        {
            sb_global.setLength(0);
        }
        /**
         * Walks the tree depth-first so every leaf's slot 1 points at its live counters before
         * rates are computed; branches hold no counters of their own.
         */
        private void traverse_copyReference()
        {
            if(isLeaf)
            {
                save_leafNodeStates();
                return;
            }

            for (Stream value : streams) {
                value.traverse_copyReference();
            }
        }
        /**
         * A leaf's rate is the live count minus the previous snapshot, after which the snapshot
         * takes the live value; e.g. up bits going from 8000 to 24000 gives 16000, shown as 15.62
         * Kbits/s. Because each node prepends, the report lists the root first, then children in
         * reverse order of addition, each parent above its children.
         */
        private void calculate_bandwidth()
        {
            if(isLeaf)
            {
                upBitRate = bits_saved[1].upBitCount.get() - bits_saved[0].upBitCount.get();
                bits_saved[0].upBitCount.set(bits_saved[1].upBitCount.get());

                downBitRate = bits_saved[1].downBitCount.get() - bits_saved[0].downBitCount.get();
                bits_saved[0].downBitCount.set(bits_saved[1].downBitCount.get());

                totalBitRate = bits_saved[1].totalBitCount.get() - bits_saved[0].totalBitCount.get();
                bits_saved[0].totalBitCount.set(bits_saved[1].totalBitCount.get());
                upPacketRate = packets_saved[1].upPacketCount.get() - packets_saved[0].upPacketCount.get();
                packets_saved[0].upPacketCount.set(packets_saved[1].upPacketCount.get());

                downPacketRate = packets_saved[1].downPacketCount.get() - packets_saved[0].downPacketCount.get();
                packets_saved[0].downPacketCount.set(packets_saved[1].downPacketCount.get());

                totalPacketRate = packets_saved[1].totalPacketCount.get() - packets_saved[0].totalPacketCount.get();
                packets_saved[0].totalPacketCount.set(packets_saved[1].totalPacketCount.get());
                // The rate line goes in first and the totals line in front of it, so each leaf
                // shows totals above rates; insert copies sb_local, so the second call may
                // overwrite it.
                sb_global.insert(0,  getRateValues());
                sb_global.insert(0,  getTotalValues());

            }
            else {
                // Rates are zeroed first because the loop below adds into them each cycle.
                this.reset_rates();
                for (int i = 0; i < streams.length; i++) {
                    streams[i].calculate_bandwidth();

                    this.upBitRate += streams[i].upBitRate;
                    this.downBitRate += streams[i].downBitRate;
                    this.totalBitRate += streams[i].totalBitRate;
                    this.upPacketRate += streams[i].upPacketRate;
                    this.downPacketRate += streams[i].downPacketRate;
                    this.totalPacketRate += streams[i].totalPacketRate;
                }
                sb_global.insert(0,  getRateValues());
            }

        }

        /**
         * Counts one packet of the given size, converted to bits by multiplying by 8. Creates the
         * singleton tree if none exists and ignores calls on a branch.
         */
        public void addUpBytes(long bytes) {
            if(networkMonitorThread == null) NetworkMonitorThread.getInstance();
            if(! isLeaf)
                return;
            bits_ongoing.addUpBits(bytes * 8);
            packets_ongoing.addUpPackets(1);
        }


        /**
         * Adds count packets totalling the given bytes in one call.
         */
        public void addUpBytes(long bytes, long count) {
            if(networkMonitorThread == null) NetworkMonitorThread.getInstance();
            if(! isLeaf)
                return;
            bits_ongoing.addUpBits(bytes * 8);
            packets_ongoing.addUpPackets(count);
        }

        /**
         * 8L widens before multiplying: 300,000,000 bytes times an int 8 would leave the int
         * range, while as a long it gives 2,400,000,000 bits.
         */
        public void addDownBytes(int bytes) {
            if(networkMonitorThread==null) NetworkMonitorThread.getInstance();
            if(! isLeaf)
                return;
            bits_ongoing.addDownBits(bytes * 8L);
            packets_ongoing.addDownPackets(1);
        }


        public void addDownBytes(int bytes, long count) {
            if(networkMonitorThread == null) NetworkMonitorThread.getInstance();
            if(! isLeaf)
                return;
            bits_ongoing.addDownBits(bytes * 8L);
            packets_ongoing.addDownPackets(count);
        }

        public String getName() {
            return name;
        }


        /**
         * Picks a binary unit by strict comparison: 1500 bits prints 1.46 Kbits, while exactly
         * 1024 stays 1024 Bits. The text is also left in sb_local2 for the rate variant.
         */
        private String bitConverter(double bits) {
            sb_local2.setLength(0);
            if (bits > 1048576) {
                sb_local2.append(DECIMAL_FORMAT.format(bits / 1048576)).append(" Mbits");
            } else if (bits > 1024) {
                sb_local2.append(DECIMAL_FORMAT.format(bits / 1024)).append(" Kbits");
            } else {
                sb_local2.append(DECIMAL_FORMAT.format(bits)).append(" Bits");
            }
            return sb_local2.toString();
        }
        /**
         * Relies on bitConverter leaving its text in sb_local2, then appends the per-second
         * suffix.
         */
        private String bitRateConverter(double bits) {
            bitConverter(bits);
            sb_local2.append("/s");
            return sb_local2.toString();
        }

        /**
         * Uses decimal thresholds, unlike bitConverter: 2500 packets prints 2.5K p, while 1000
         * stays 1000 p.
         */
        private String packetCountConverter(double count) {
            sb_local2.setLength(0);
            if (count > 1000000) {
                sb_local2.append(DECIMAL_FORMAT.format(count / 1000000)).append("Mil p");
            } else if (count > 1000) {
                sb_local2.append(DECIMAL_FORMAT.format(count / 1000)).append("K p");
            } else {
                sb_local2.append(DECIMAL_FORMAT.format(count)).append(" p");
            }
            return sb_local2.toString();
        }
        private String packetCountRateConverter(double count) {
            packetCountConverter(count);
            sb_local2.append("/s");
            return sb_local2.toString();
        }

        /**
         * Indents by four spaces per layer below the root, then adds a branch marker; layer 3 gets
         * eight spaces and then "|- ". Returns sb_local itself, which the next call overwrites.
         */
        public StringBuilder  getRateValues() {
            sb_local.setLength(0);
            sb_local.append("   ".repeat(Math.max(0, this.layer - 1)));
            sb_local.append(" ".repeat(Math.max(0,this.layer - 1)));
            if (this.layer > 1) sb_local.append("|- ");

            sb_local.append(name).append(" : ")
                    .append("   Up - [ ").append(bitRateConverter(this.upBitRate)).append(" | ")
                    .append(packetCountRateConverter(this.upPacketRate)).append(" ]   ")
                    .append("||   Down - [ ").append(bitRateConverter(this.downBitRate)).append(" | ")
                    .append(packetCountRateConverter(this.downPacketRate)).append(" ]   ")
                    .append("||   Total - [ ").append(bitRateConverter(this.totalBitRate)).append(" | ")
                    .append(packetCountRateConverter(this.totalPacketRate)).append(" ]   ")
                    .append("\n");
            return sb_local;
        }

        /**
         * Same layout as getRateValues, but reads cumulative counts from saved slot 1, which only
         * the leaf constructor creates; calculate_bandwidth calls it for leaves only.
         */
        public StringBuilder  getTotalValues() {
            sb_local.setLength(0);
            sb_local.append("   ".repeat(Math.max(0, this.layer - 1)));
            sb_local.append(" ".repeat(Math.max(0,this.layer - 1)));
            if (this.layer > 1) sb_local.append("|- ");
            sb_local.append(name).append(" : ")
                    .append("   Up - [ ").append(bitConverter(this.bits_saved[1].upBitCount.get())).append(" | ")
                    .append(packetCountConverter(this.packets_saved[1].upPacketCount.get())).append(" ]   ")
                    .append("||   Down - [ ").append(bitConverter(this.bits_saved[1].downBitCount.get())).append(" | ")
                    .append(packetCountConverter(this.packets_saved[1].downPacketCount.get())).append(" ]   ")
                    .append("||   Total - [ ").append(bitConverter(this.bits_saved[1].totalBitCount.get())).append(" | ")
                    .append(packetCountConverter(this.packets_saved[1].totalPacketCount.get())).append(" ]   ")
                    .append("\n");
            return sb_local;
        }


        /**
         * Returns a String copy of the rate line, so unlike getRateValues the result survives
         * later calls.
         */
        @Override
        public String toString() {
            return getRateValues().toString();
        }
        public static String getGlobalString() {
            return sb_global.toString();
        }

    }


    /**
     * Builds the tree on the first call. Slot counts match the children added (TCP 1, UDP 2, RTP
     * 5, RTCP 3), so every child array is full when the loop walks it.
     */
    public static NetworkMonitorThread getInstance() {
        if (networkMonitorThread != null) return networkMonitorThread;
        networkMonitorThread = new NetworkMonitorThread(2);

        leafNodeStreams = new ArrayList<>();
        stream_TCP = networkMonitorThread.stream.addChildStream("TCP", 1);
        stream_UDP = networkMonitorThread.stream.addChildStream("UDP", 2);
        stream_SIGNALING = stream_TCP.addChildStream("SIGNALING");
        leafNodeStreams.add(stream_SIGNALING);
        stream_RTP = stream_UDP.addChildStream("RTP", 5);
        stream_RTCP = stream_UDP.addChildStream("RTCP", 3);
        stream_AUDIO = stream_RTP.addChildStream("AUDIO");
        leafNodeStreams.add(stream_AUDIO);
        stream_SCREEN_VIDEO = stream_RTP.addChildStream("SCREEN_VIDEO");
        leafNodeStreams.add(stream_SCREEN_VIDEO);
        stream_AUDIO_NACK_REPLY = stream_RTP.addChildStream("AUDIO_NACK_REPLY");
        leafNodeStreams.add(stream_AUDIO_NACK_REPLY);
        stream_SCREEN_VIDEO_NACK_REPLY = stream_RTP.addChildStream("SCREEN_VIDEO_NACK_REPLY");
        leafNodeStreams.add(stream_SCREEN_VIDEO_NACK_REPLY);
        stream_RTP_KEEP_ALIVE = stream_RTP.addChildStream("RTP_KEEP_ALIVE");
        leafNodeStreams.add(stream_RTP_KEEP_ALIVE);
        stream_AUDIO_NACK = stream_RTCP.addChildStream("AUDIO_NACK");
        leafNodeStreams.add(stream_AUDIO_NACK);
        stream_SCREEN_VIDEO_NACK = stream_RTCP.addChildStream("SCREEN_VIDEO_NACK");
        leafNodeStreams.add(stream_SCREEN_VIDEO_NACK);
        stream_RTCP_KEEP_ALIVE = stream_RTCP.addChildStream("RTCP_KEEP_ALIVE");
        leafNodeStreams.add(stream_RTCP_KEEP_ALIVE);


        return networkMonitorThread;
    }

    /**
     * Returns the shared list itself, not a copy.
     */
    public ArrayList<Stream> getLeafNodeStreams() {
        return leafNodeStreams;
    }
    /**
     * Private so instances come only from getInstance.
     */
    private  NetworkMonitorThread(int childCount) {
        stream = new Stream("NETWORK", childCount);
    }
    /**
     * Cleared by shutDown so the loop ends after the current cycle.
     */
    boolean running = false;

    @Override
    public void run (){
        running = true;
        while (running) {
            // t2 to t4 mark each phase; only t1 and t5 feed the sleep.
            long t1 = System.nanoTime();
            stream.reset_string();
            long t2 = System.nanoTime();
            stream.traverse_copyReference();
            long t3 = System.nanoTime();
            stream.calculate_bandwidth();
            long t4 = System.nanoTime();
            LoggerInterface.BandWidth.debug(Stream.getGlobalString());
            long t5 = System.nanoTime();
            {
                // Sleep for the remainder of a one-second cycle.
                long t = (t5 - t1) / 1000000;
                try {
                    // A cycle whose work took 30 ms sleeps 970 ms; one that took 1000 ms or more
                    // sleeps 0. An interrupt during the sleep, as shutDown sends, ends run through
                    // the RuntimeException.
                    Thread.sleep(1000 - Math.min(t, 1000));
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

        }
    }

    /**
     * Stops the loop and wakes it from sleep, then drops the singleton so a later getInstance
     * builds a new thread and tree. The old list is emptied, so anyone holding it from
     * getLeafNodeStreams sees no leaves.
     */
    public void shutDown() {
        running = false;
        interrupt();
        networkMonitorThread = null;
        leafNodeStreams.clear();
        stream.reset_string();
    }



}
