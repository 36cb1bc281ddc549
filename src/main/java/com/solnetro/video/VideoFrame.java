/*
 * Collects the packets of one received video frame and turns them into a single byte buffer.
 * Packets are grouped into three resolution layers, and each layer is split into slices.
 * receiveSubFrame queues each packet under its resolution and slice, and keeps the shard metadata
 * from the first packet of each slice. isComplete marks a slice done once it holds enough packets,
 * then raises maxResolution. getMissingList builds the retransmission ranges once, and
 * mergeSubFrames drains every slice through Reed-Solomon decoding into data. Frames are pooled
 * through getInstance and freeFrame, and reset returns every per-slice list to a single slice-0
 * entry.
 */
package com.solnetro.video;

import com.solnetro.core.protocol.RtpPacket;
import com.solnetro.core.util.LinkedPriorityQueue;
import com.solnetro.core.util.LossPacketRange;
import com.solnetro.core.util.ObjectPair;
import com.solnetro.core.util.SequenceUtilsExtend;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.reed.solomon.ReveReedSolomon;
import com.solnetro.reed.solomon.shard.Shard;
import com.solnetro.reed.solomon.shard.ShardMetadata;
import com.solnetro.util.FilesHelper;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.sequence.SequenceUtils;
import com.solnetro.video.streams.screen_share.util.mac.ScreenUtilMac;
import com.solnetro.video.streams.screen_share.util.windows.ScreenUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * video frame contain list of sub-frames consist of list of resolution each resolution consist of array of slices
 */
public class VideoFrame extends RtpPacket {

    /**
     * Number of resolution layers: indexes 0 to 2 key every per-resolution map and
     * slicePerResolution, and receiveSubFrame and setShardInfo reject any index outside that
     * range.
     */
    private static final int RESOLUTIONS = 3;

    /**
     * Counter incremented in the constructor so each newly built frame gets its own logger name; a
     * pooled frame keeps its name when it is reused.
     */
    private static int ID = 0;
    public static final int P_FRAME = 0, I_FRAME = 1;
    /**
     * Both ends hold the same value; getMissingList uses this pair as the range for a whole slice
     * or resolution that has no packets at all, instead of a real sequence span.
     */
    public static final int START_SEQUENCE = 65001, END_SEQUENCE = START_SEQUENCE;
    private final Logger logger;

    //***************** FREE LIST *****************
    private static final LinkedBlockingQueue<VideoFrame> freeFrame = new LinkedBlockingQueue<>();
    //***************** FREE LIST *****************

    private final HashMap<Integer, ArrayList<ResolutionSliceData>> resolutionMap2D;
    /**
     * Mirrors resolutionMap2D: for each resolution it holds one ShardMetadata per slice, indexed
     * by slice sequence and filled from the first packet received for that slice.
     */
    private final HashMap<Integer, ArrayList<ShardMetadata>> resolutionShard2D;

    //***************** VARIABLES *****************
    public int frameType;
    public long parent_Iframe_timestamp;
    public int pFrameIndex;
    /**
     * Reused list: getMissingList appends to it and returns the same object, and toString(int)
     * clears and refills it, so the two share contents.
     */
    private final ArrayList<LossPacketRange> missingList;
    /**
     * Both times are -1 after reset; receiveSubFrame sets the first one only once and the last one
     * on every packet.
     */
    private long firstSubFrameReceiveTime;
    private long lastSubFrameReceivedTime;
    /**
     * Highest in-range resolution seen by receiveSubFrame, or -1 before any packet arrives.
     */
    private int highestPresentResolution;
    private int width, height;
    /**
     * Highest resolution index for which it and every lower resolution are complete, or -1 for
     * none; mergeSubFrames decodes 0 up to this value and lowers it on failure.
     */
    public int maxResolution;
    /**
     * Reset to (-1, -1) and exposed through its getter; nothing in this class updates it
     * otherwise.
     */
    private ObjectPair<Integer, Integer> lastNackResSlice = new ObjectPair<>(-1, -1);
    /**
     * Holds the value returned by the last getMissingRange call in getMissingList; it is -1 after
     * reset.
     */
    private int lastNackSequence;

    /**
     * Makes getMissingList produce its ranges only once per use of the frame; reset clears it.
     */
    private boolean nackSentDone;
    //***************** VARIABLES *****************

    //Atomic Variables
    public final int[] slicePerResolution = new int[RESOLUTIONS];
    /**
     * Per resolution, one flag per slice, set when the first packet of that slice arrives and its
     * shard metadata is stored.
     */
    public HashMap<Integer, ArrayList<AtomicBoolean>> presentSlice;
    /**
     * Per-slice completion flags set by isComplete; only reset clears them, so a slice once
     * complete stays complete.
     */
    public HashMap<Integer, ArrayList<AtomicBoolean>> complete_subframes;
    /**
     * encoded_subframe_packets holds the queue size seen at the last isComplete check;
     * encoded_lengths adds up the raw payload bytes copied in mergeSubFrames;
     * encoded_lengths_recovered adds up the bytes produced by decoding.
     */
    public HashMap<Integer, ArrayList<AtomicInteger>> encoded_subframe_packets, encoded_lengths, encoded_lengths_recovered;

    /**
     * Reset clears this flag and toString reports it; this class never sets it to true itself.
     */
    public AtomicBoolean insideProcessing;

    /**
     * Private, so frames come from getInstance. Each per-resolution list starts with one entry for
     * slice 0, so slice 0 can be addressed before the slice count is known.
     */
    private VideoFrame() {
        //Initial slice per resolution
        Arrays.fill(slicePerResolution, 0);

        //Initial resolutionMap2D
        resolutionMap2D = new HashMap<>();
        for (int i = 0; i <= RESOLUTIONS - 1; i++) {
            resolutionMap2D.put(i, new ArrayList<>(List.of(new ResolutionSliceData(i, 0))));
        }

        //Initial resolutionShard2D
        resolutionShard2D = new HashMap<>();
        for (int i = 0; i <= RESOLUTIONS - 1; i++) {
            resolutionShard2D.put(i, new ArrayList<>(List.of(new ShardMetadata())));
        }

        //Initial data
        if (OSDetector.getOsType() == OSDetector.OsType.MAC_OS) {
            // Output buffer sized at 4 bytes per pixel of the largest screen area; for example, a
            // 1920x1080 maximum gives 8,294,400 bytes.
            this.data = new byte[ScreenUtilMac.getInstance().getScreenMaxWidth() * ScreenUtilMac.getInstance().getScreenMaxHeight() * 4];
        } else {
            this.data = new byte[ScreenUtil.getInstance().getScreenMaxWidth() * ScreenUtil.getInstance().getScreenMaxHeight() * 4];
        }
        //Initial missingList
        missingList = new ArrayList<>();
        //Initial logger, presentSlice, complete_subframes, encoded_subframe_packets, encoded_lengths, encoded_lengths_recovered
        logger = LoggerFactory.getLogger("VideoFrame[" + ID++ + "]");
        presentSlice = new HashMap<>();
        complete_subframes = new HashMap<>();
        encoded_subframe_packets = new HashMap<>();
        encoded_lengths = new HashMap<>();
        encoded_lengths_recovered = new HashMap<>();
        insideProcessing = new AtomicBoolean(false);
        //Initial presentSlice, complete_subframes, encoded_subframe_packets, encoded_lengths, encoded_lengths_recovered
        for (int i = 0; i < RESOLUTIONS; i++) {
            presentSlice.put(i, new ArrayList<>(List.of(new AtomicBoolean(false))));
            complete_subframes.put(i, new ArrayList<>(List.of(new AtomicBoolean(false))));
            encoded_subframe_packets.put(i, new ArrayList<>(List.of(new AtomicInteger(0))));
            encoded_lengths.put(i, new ArrayList<>(List.of(new AtomicInteger(0))));
            encoded_lengths_recovered.put(i, new ArrayList<>(List.of(new AtomicInteger(0))));
        }
        //Reset
        reset();
    }

    /**
     * Prepares the frame for reuse. Scalars go back to their sentinels, and every per-resolution
     * list is cut back to its slice-0 entry. The ResolutionSliceData and ShardMetadata at index 0
     * are kept and reset, while the atomic flags and counters are replaced with new objects.
     */
    public void reset() {
        timestamp = 0;
        offset = 0;
        len = 0;
        frameType = 0;
        parent_Iframe_timestamp = 0;
        pFrameIndex = 0;
        width = 0;
        height = 0;
        Arrays.fill(slicePerResolution, 0);
        for (int i = 0; i <= RESOLUTIONS - 1; i++) {
            // Element 0 is taken before clear() so the same object can be reset and put back
            // rather than allocated again.
            ResolutionSliceData resolutionSliceData = resolutionMap2D.get(i).get(0);
            resolutionSliceData.reset();
            resolutionMap2D.get(i).clear();
            resolutionMap2D.get(i).add(resolutionSliceData);
        }
        for (int i = 0; i <= RESOLUTIONS - 1; i++) {
            ShardMetadata shardMetadata = resolutionShard2D.get(i).get(0);
            shardMetadata.reset();
            resolutionShard2D.get(i).clear();
            resolutionShard2D.get(i).add(shardMetadata);
        }
        missingList.clear();
        firstSubFrameReceiveTime = -1;
        lastSubFrameReceivedTime = -1;
        setMaxResolution(-1);
        lastNackSequence = -1;
        nackSentDone = false;
        insideProcessing.set(false);
        highestPresentResolution = -1;
        lastNackResSlice.set(-1, -1);
        // Fresh atomic objects replace the old ones, so a reference someone still holds to an old
        // flag no longer reaches this frame.
        for (int i = 0; i < RESOLUTIONS; i++) {
            presentSlice.get(i).clear();
            presentSlice.get(i).add(new AtomicBoolean(false));
            complete_subframes.get(i).clear();
            complete_subframes.get(i).add(new AtomicBoolean(false));
            encoded_subframe_packets.get(i).clear();
            encoded_subframe_packets.get(i).add(new AtomicInteger(0));
            encoded_lengths.get(i).clear();
            encoded_lengths.get(i).add(new AtomicInteger(0));
            encoded_lengths_recovered.get(i).clear();
            encoded_lengths_recovered.get(i).add(new AtomicInteger(0));
        }
    }

    /**
     * Records the slice count and grows every per-slice list from its single slice-0 entry to
     * 'times' entries. For example, times = 4 appends slices 1 to 3. It expects each list to hold
     * exactly one entry; receiveSubFrame only calls it while the count is 0. With times of 0 the
     * count stays 0, so the next packet tries again.
     */
    public void updateSlicePerResolution(int resolutionIndex, int times) {
        slicePerResolution[resolutionIndex] = times;
        for (int i = 1; i <= times - 1; ++i) {
            // Each map is locked while it grows because isComplete, getMissingList and
            // mergeSubFrames read the same lists under the same locks.
            synchronized (resolutionMap2D) {
                resolutionMap2D.get(resolutionIndex).add(new ResolutionSliceData(resolutionIndex, i));
            }
            synchronized (resolutionShard2D) {
                resolutionShard2D.get(resolutionIndex).add(new ShardMetadata());
            }
            presentSlice.get(resolutionIndex).add(new AtomicBoolean(false));
            complete_subframes.get(resolutionIndex).add(new AtomicBoolean(false));
            encoded_subframe_packets.get(resolutionIndex).add(new AtomicInteger(0));
            encoded_lengths.get(resolutionIndex).add(new AtomicInteger(0));
            encoded_lengths_recovered.get(resolutionIndex).add(new AtomicInteger(0));
        }
    }

    public int getSlicePerResolution(int resolutionIndex) {
        return slicePerResolution[resolutionIndex];
    }

    public HashMap<Integer, ArrayList<ResolutionSliceData>> getResolutionMap2D() {
        return resolutionMap2D;
    }

    public HashMap<Integer, ArrayList<ShardMetadata>> getResolutionShard2D() {
        return resolutionShard2D;
    }

    public ObjectPair<Integer, Integer> getLastNackResSlice() {
        return lastNackResSlice;
    }

    public long getFirstSubFrameReceiveTime() {
        return firstSubFrameReceiveTime;
    }

    public long getLastSubFrameReceivedTime() {
        return lastSubFrameReceivedTime;
    }

    public void setLastSubFrameReceivedTime(long time) {
        this.lastSubFrameReceivedTime = time;
    }

    public int getLastNackSequence() {
        return lastNackSequence;
    }

    //***************** FREE LIST *****************
    public static VideoFrame getInstance() {
        // Reuses a pooled frame when one is available; pooled frames were already reset by
        // freeFrame.
        VideoFrame frame = freeFrame.poll();
        if (frame == null) {
            frame = new VideoFrame();
        }
        return frame;
    }

    /**
     * Ignores null, resets the frame, and returns it to the pool; once the pool holds more than
     * 1000 frames, the frame is not queued and is left for the garbage collector.
     */
    public static void freeFrame(VideoFrame frame) {
        if (frame == null) {
            return;
        }
        frame.reset();
        if (freeFrame.size() > 1000) {
            frame = null;
        } else {
            freeFrame.offer(frame);
        }
    }

    /**
     * Routes the generic RtpPacket release back into this class's pool.
     */
    @Override
    public void free() {
        freeFrame(this);
    }
    //***************** FREE LIST *****************

    //***************** GETTERS SETTERS *****************

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Copies each field of shardInfo into the stored ShardMetadata for its slice instead of
     * keeping shardInfo itself. The stored metadata therefore stays this frame's own after the
     * sub-frame carrying shardInfo is freed. An invalid resolution or slice is logged and ignored.
     */
    public void setShardInfo(int resolution, ShardMetadata shardInfo, int mode) {
        if (resolution < 0 || resolution > RESOLUTIONS - 1) {
            logger.debug("wrong param for setShardInfo");
            LoggerInterface.DroppedDetails.debug("{}: Invalid resolution : {}  {}", frameType, resolution, shardInfo.toString());
            return;
        }

        synchronized (resolutionShard2D) {
            // The bound is the list's current size, so slices beyond 0 are accepted only after
            // updateSlicePerResolution has grown the list.
            if (shardInfo.getSliceSequence() < 0 || shardInfo.getSliceSequence() >= resolutionShard2D.get(resolution).size()) {
                logger.debug("wrong param for setShardInfo");
                LoggerInterface.DroppedDetails.debug("{}: Invalid slice : {}  {}", frameType, shardInfo.getSliceSequence(), shardInfo.toString());
                return;
            }
            resolutionShard2D.get(resolution).get(shardInfo.getSliceSequence()).setStartSequence(shardInfo.getStartSequence());
            resolutionShard2D.get(resolution).get(shardInfo.getSliceSequence()).setDataShardCount(shardInfo.getDataShardCount());
            resolutionShard2D.get(resolution).get(shardInfo.getSliceSequence()).setLossPercentage(shardInfo.getLossPercentage());
            resolutionShard2D.get(resolution).get(shardInfo.getSliceSequence()).setPaddingLen(shardInfo.getPaddingLen());
            resolutionShard2D.get(resolution).get(shardInfo.getSliceSequence()).setTotalSlices(shardInfo.getTotalSlices());
            resolutionShard2D.get(resolution).get(shardInfo.getSliceSequence()).setSliceSequence(shardInfo.getSliceSequence());
        }
        // Mode 0 logs nothing, mode 1 logs a send and needs shardInfo to be a Shard because of the
        // cast, mode 2 logs a receive, and any other value logs an error line.
        switch (mode) {
            case 0:
                //do nothing;
                break;
            case 1:
                LoggerInterface.ShardInfo.debug("{}: SEND t {} Res {} shard {}", frameType, timestamp, resolution, ((Shard) shardInfo).getMetaData());
                break;
            case 2:
                LoggerInterface.ShardInfo.debug("{}: RECEIVE t {} Res {} shard {}", frameType, timestamp, resolution, shardInfo);
                break;
            default:
                LoggerInterface.ShardInfo.debug("{}:      Error mode {} t {} Res {} shard {}", frameType, mode, timestamp, resolution, shardInfo);
                break;
        }
    }

    public HashMap<Integer, ArrayList<ShardMetadata>> getShardInfo() {
        synchronized (this.resolutionShard2D) {
            return resolutionShard2D;
        }
    }

    /**
     * Walks up from resolution 0 and stops at the first incomplete one. For example, with 0 and 1
     * complete and 2 not, maxResolution becomes 1. If resolution 0 is incomplete, maxResolution
     * keeps its previous value.
     */
    private void calculateMaxResolution() {
        for (int i = 0; i < RESOLUTIONS; i++) {
            if (resolutionComplete(i)) {
                setMaxResolution(i);
            } else {
                return;
            }
        }
    }

    /**
     * A resolution whose slice count is still unknown has only the slice-0 flag, so it counts as
     * complete exactly when slice 0 is complete.
     */
    private boolean resolutionComplete(int resolution) {
        //if all complete_subframes.get(resolution) are true return true else false
        boolean res = true;
        for (AtomicBoolean atomicBoolean : complete_subframes.get(resolution)) {
            if (!atomicBoolean.get()) {
                res = false;
                break;
            }
        }
        return res;
    }

    private void setMaxResolution(int resolution) {
        this.maxResolution = resolution;
    }

    public void onDestroy() {
        freeFrame(this);
    }

    @Override
    public int compareTo(RtpPacket rtpPacket) {
        // Orders frames by timestamp through the difference of the two timestamps cast to int.
        return (int) (timestamp - rtpPacket.timestamp);
    }

    //***************** STORE *****************
    public boolean isComplete(int expectedResolution) {

        for (int resolution = 0; resolution <= expectedResolution; resolution++) {
            // Resolutions whose slice count is still 0 are skipped and stay incomplete.
            if (slicePerResolution[resolution] != 0) {
                for (int slice = 0; slice < slicePerResolution[resolution]; slice++) {
                    // Only slices whose metadata has arrived and that are not already complete are
                    // checked; this also means dataShardCount has been set before it is compared.
                    if (!complete_subframes.get(resolution).get(slice).get() && presentSlice.get(resolution).get(slice).get()) {
                        int queue_size = 0;
                        int dataShardCount = 0;
                        synchronized (resolutionMap2D) {
                            queue_size = resolutionMap2D.get(resolution).get(slice).getSubFrames().getSize();
                        }
                        encoded_subframe_packets.get(resolution).get(slice).set(queue_size);
                        synchronized (resolutionShard2D) {
                            dataShardCount = resolutionShard2D.get(resolution).get(slice).getDataShardCount();
                        }
                        // For example, a slice with 8 data shards and 9 queued packets becomes
                        // complete, while 7 queued packets leave it pending.
                        if (queue_size >= dataShardCount) {
                            complete_subframes.get(resolution).get(slice).set(true);
                        }
                    }
                }
            }
        }

        calculateMaxResolution();
        if (maxResolution >= expectedResolution) {
            LoggerInterface.IsComplete.debug("{}: Complete t: {} maxRes: {} firstSubFrame : {} lastSubFrame : {} resolutionComplete : {} currentPackets : {}", frameType, timestamp, maxResolution, getFirstSubFrameReceiveTime(), getLastSubFrameReceivedTime(), complete_subframes, encoded_subframe_packets);
            return true;
        } else if (System.currentTimeMillis() - getLastSubFrameReceivedTime() > 400L) {
            LoggerInterface.IsComplete.debug("{}: Complete(threshold) t: {} maxRes: {} firstSubFrame : {} lastSubFrame : {} resolutionComplete : {} currentPackets : {}", frameType, timestamp, maxResolution, getFirstSubFrameReceiveTime(), getLastSubFrameReceivedTime(), complete_subframes, encoded_subframe_packets);
            return true;
        }
        return false;
    }

    /**
     * Stamps arrival times, checks the resolution and slice, stores the slice's metadata on its
     * first packet, and queues the packet unless its sequence is already queued. A rejected packet
     * is freed back to its pool here, so the caller must not use it after this call.
     */
    public void receiveSubFrame(SubVideoFrame subVideoFrame, int mode) {

        setLastSubFrameReceivedTime(System.currentTimeMillis());
        if (firstSubFrameReceiveTime < 0) {
            firstSubFrameReceiveTime = getLastSubFrameReceivedTime();
        }

        if (subVideoFrame.resolution >= 0 && subVideoFrame.resolution <= RESOLUTIONS - 1) {
            if (subVideoFrame.resolution > highestPresentResolution) {
                highestPresentResolution = subVideoFrame.resolution;
            }
            // The first packet of a resolution fixes the slice count from its total-slices field;
            // later packets that give a different total do not change it.
            if (slicePerResolution[subVideoFrame.resolution] == 0) {
                updateSlicePerResolution(subVideoFrame.resolution, subVideoFrame.shardInfo.getTotalSlices());
            }
            int sliceSequence = subVideoFrame.shardInfo.getSliceSequence();
            // Checked after the possible growth above, so the bound reflects the slice count just
            // learned.
            if (sliceSequence < 0 || sliceSequence >= presentSlice.get(subVideoFrame.resolution).size()) {
                LoggerInterface.DroppedDetails.debug("invalid slice {}", subVideoFrame);
                SubVideoFrame.freeFrame(subVideoFrame);
                return;
            }
            // Only the first packet to arrive for a slice supplies the stored metadata.
            if (!presentSlice.get(subVideoFrame.resolution).get(subVideoFrame.shardInfo.getSliceSequence()).get()) {
                presentSlice.get(subVideoFrame.resolution).get(subVideoFrame.shardInfo.getSliceSequence()).set(true);
                setShardInfo(subVideoFrame.resolution, subVideoFrame.shardInfo, mode);
            }

            synchronized (resolutionMap2D) {
                ResolutionSliceData resolutionSliceData = resolutionMap2D.get(subVideoFrame.resolution).get(subVideoFrame.shardInfo.getSliceSequence());
                // Duplicate sequence numbers, such as a retransmitted copy, are dropped and freed
                // so each shard is queued once.
                if (resolutionSliceData.getSubFrames().isUniqueSequence(subVideoFrame.sequenceNumber)) {
                    resolutionSliceData.getSubFrames().enqueue(subVideoFrame);
                } else {
                    LoggerInterface.DroppedDetails.debug("{}: Dropped (Redundant) Seq: {} Res: {} Slice : {}/{} Marker: {} t: {}", subVideoFrame.frameType, subVideoFrame.sequenceNumber, subVideoFrame.resolution, subVideoFrame.shardInfo.getSliceSequence(), subVideoFrame.shardInfo.getTotalSlices(), subVideoFrame.markerBit, subVideoFrame.timestamp);
                    SubVideoFrame.freeFrame(subVideoFrame);
                }
            }
        } else {
            LoggerInterface.DroppedDetails.debug("invalid resolution {}", subVideoFrame);
            SubVideoFrame.freeFrame(subVideoFrame);
        }
    }
    //***************** STORE *****************

    //***************** NETWORK FLOW *****************
    public ArrayList<LossPacketRange> getMissingList(int expectedResolution) {
        if (nackSentDone) {
            return null;
        }

        for (int resolution = 0; resolution <= expectedResolution; resolution++) {
            if (slicePerResolution[resolution] == 0) {
                missingList.add(new LossPacketRange(timestamp, resolution, 31, START_SEQUENCE, END_SEQUENCE));
            } else {
                for (int slice = 0; slice < slicePerResolution[resolution]; slice++) {
                    if (!complete_subframes.get(resolution).get(slice).get()) {
                        if (!presentSlice.get(resolution).get(slice).get()) {
                            missingList.add(new LossPacketRange(timestamp, resolution, slice, START_SEQUENCE, END_SEQUENCE));
                        } else {
                            int sliceMetaDataStartSeq, sliceMetaDataEndSeq;
                            synchronized (resolutionShard2D) {
                                ShardMetadata shardMetadata = resolutionShard2D.get(resolution).get(slice);
                                sliceMetaDataStartSeq = shardMetadata.getStartSequence();
                                // The slice's last expected sequence is derived from its start
                                // sequence and total shard count through the sequence helpers.
                                sliceMetaDataEndSeq = SequenceUtils.previousSequence(SequenceUtilsExtend.distantSequence(shardMetadata.getStartSequence(), shardMetadata.getTotalShardsCount()));
                            }

                            int receivedSlice_firstSubFrame_seq, receivedSlice_lastSubFrame_seq;
                            synchronized (resolutionMap2D) {
                                LinkedPriorityQueue<SubVideoFrame> receivedSlice_subFramesQueue = resolutionMap2D.get(resolution).get(slice).getSubFrames();
                                // A present slice always has at least the packet that set its flag
                                // queued, so the first and last elements exist.
                                receivedSlice_firstSubFrame_seq = receivedSlice_subFramesQueue.getFirstElement().sequenceNumber;
                                receivedSlice_lastSubFrame_seq = receivedSlice_subFramesQueue.getLastElement().sequenceNumber;
                                // Records the size before the call so only the entries
                                // getMissingRange appends get stamped with this frame's timestamp,
                                // resolution and slice.
                                int index = missingList.size();
                                lastNackSequence = receivedSlice_subFramesQueue.getMissingRange(-1, missingList, 1, 256);
                                for (; index < missingList.size(); index++) {
                                    missingList.get(index).timestamp = this.timestamp;
                                    missingList.get(index).resolution = resolution;
                                    missingList.get(index).slice = slice;
                                }
                            }

                            // Head gap: for example, with metadata starting at 100 and the first
                            // received packet at 102, this adds a range from 100 to the sequence
                            // before 102.
                            if (receivedSlice_firstSubFrame_seq != sliceMetaDataStartSeq) {
                                missingList.add(new LossPacketRange(timestamp, resolution, slice, sliceMetaDataStartSeq, SequenceUtils.previousSequence(receivedSlice_firstSubFrame_seq)));
                            }
                            // Tail gap: runs from the sequence after the last received packet to
                            // the slice's last expected sequence.
                            if (receivedSlice_lastSubFrame_seq != sliceMetaDataEndSeq) {
                                missingList.add(new LossPacketRange(timestamp, resolution, slice, SequenceUtils.nextSequence(receivedSlice_lastSubFrame_seq), sliceMetaDataEndSeq));
                            }
                        }
                    }
                }
            }
        }
        // Set even when no range was added, so a frame is asked about only once.
        nackSentDone = true;
        return missingList;
    }
    //***************** NETWORK FLOW *****************

    //***************** FRAME PROCESS *****************
    public void mergeSubFrames() {
        offset = 0;
        len = 0;

        try {
            synchronized (resolutionMap2D) {
                for (int resolution = 0; resolution <= maxResolution; resolution++) {
                    // Saved so a failure partway through a resolution can discard every slice
                    // already decoded for it.
                    int resolutionStartLen = len;
                    for (int i = 0; i < slicePerResolution[resolution]; i++) {
                        Shard shard = Shard.getInstance();
                        LinkedPriorityQueue<SubVideoFrame> receivedSliceSubFrames_queue = resolutionMap2D.get(resolution).get(i).getSubFrames();
                        RtpPacket firstSubFrame = receivedSliceSubFrames_queue.getFirstElement();
                        //check the sub-frame fits into a shard buffer
                        if (firstSubFrame.len > shard.getData()[0].length) {
                            LoggerInterface.ReedSolomon.debug("{}: expand required,t : {} res : {} slice : {} frame.len({}) > shard.getData[0].length({})", frameType, timestamp, resolution, i, firstSubFrame.len, shard.getData()[0].length);
                            Shard.freeInstance(shard);
                            len = resolutionStartLen;
                            setMaxResolution(resolution - 1);
                            return;
                        }

                        SubVideoFrame tempFrame = (SubVideoFrame) firstSubFrame;
                        byte[][] shardData = shard.getData();
                        shard.setDataShardCount(tempFrame.shardInfo.getDataShardCount());
                        shard.setLossPercentage(tempFrame.shardInfo.getLossPercentage());
                        shard.setPaddingLen(tempFrame.shardInfo.getPaddingLen());
                        shard.setShardLen(tempFrame.len);
                        while (!receivedSliceSubFrames_queue.isEmpty()) {
                            SubVideoFrame subFrame = receivedSliceSubFrames_queue.dequeue();
                            // Position of this packet within the slice's shards; for example,
                            // start 100 and sequence 103 give index 3.
                            int shardIndex = SequenceUtils.distance(subFrame.shardInfo.getStartSequence(), subFrame.sequenceNumber);
                            // Bad indexes or lengths drop only this packet; the rest of the slice
                            // is still copied and decoding can still succeed from the remaining
                            // shards.
                            if (shardIndex < 0 || shardIndex >= shardData.length || subFrame.len < 0 || subFrame.len > shardData[shardIndex].length) {
                                LoggerInterface.DroppedDetails.debug("{}: Dropped (Out of range) Seq: {} Res: {} Slice : {} shardIndex : {} len : {}", frameType, subFrame.sequenceNumber, resolution, i, shardIndex, subFrame.len);
                                SubVideoFrame.freeFrame(subFrame);
                                continue;
                            }
                            System.arraycopy(subFrame.data, subFrame.offset, shardData[shardIndex], 0, subFrame.len);
                            shard.setPresence(shardIndex);

                            //* Encoding Data Received
                            encoded_lengths.get(resolution).get(i).set(encoded_lengths.get(resolution).get(i).get() + subFrame.len);

                            SubVideoFrame.freeFrame(subFrame);
                        }

                        // The decoder writes its output straight into data after what is already
                        // there and returns the byte count, where 0 means the slice could not be
                        // rebuilt.
                        int currentLen = ReveReedSolomon.getInstance().decodeParity(shard, shard.getLossPercentage(), data, offset + len);
                        encoded_lengths_recovered.get(resolution).get(i).set(encoded_lengths_recovered.get(resolution).get(i).get() + currentLen);
                        len += currentLen;

                        // The shard goes back to its pool on both the success and the failure
                        // path.
                        Shard.freeInstance(shard);

                        if (currentLen == 0) {
                            //decoding failed: fall back to the previous resolution
                            LoggerInterface.ReedSolomon.debug("{}: ReedSolomon failed,t : {} res : {} slice {}", frameType, timestamp, resolution, i);
                            // maxResolution becomes one below the failing resolution, which is -1
                            // when resolution 0 fails.
                            resolution--;
                            len = resolutionStartLen;
                            setMaxResolution(resolution);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("*************** !! EXCEPTION in mergeSubFrames() !! error : " + FilesHelper.getPrintableStackTrace(e.getStackTrace()));
            LoggerInterface.MergeTimeDetails.debug("{}: Exception : {}", frameType, FilesHelper.getPrintableStackTrace(e.getStackTrace()));
            // Logged first, then rethrown wrapped so the caller still sees the failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts the absent shards across data and parity, and logs a summary only when at least one
     * is missing; the slice number is shown counting from 1.
     */
    private void printShardInfo(Shard shard, int resolution) {
        int missingCount = 0;
        for (int i = 0; i < shard.getDataShardCount() + shard.getParityShardCount(); i++) {
            if (!shard.getPresence()[i]) {
                missingCount++;
            }
        }
        if (missingCount > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("ShardInfo:").append("\t").append("timestamp:\t").append(this.timestamp);
            builder.append("'\n\tresolution:").append(resolution).append("\t");
            builder.append("'\n\tslice:").append(shard.getSliceSequence() + 1).append("/").append(shard.getTotalSlices()).append("\t");
            builder.append("'\n\tisDecodable:").append(shard.isDecodable()).append("\t");
            builder.append("'\n\tmissingCount:").append(missingCount).append("\t");
            builder.append("'\n\tgetDataShardCount:").append(shard.getDataShardCount()).append("\t");
            builder.append("'\n\tgetParityShardCount:").append(shard.getParityShardCount()).append("\t");
            LoggerInterface.MergeMissing.debug(this.frameType + builder.toString());
        }
    }
    //***************** FRAME PROCESS *****************

    @Override public String toString() {
        return "VideoFrame{" + "timestamp=" + timestamp + ", frameType=" + frameType + ", insideProcessing=" + insideProcessing.get() + '}';
    }

    /**
     * Builds a per-slice debug summary for resolutions up to expectedResolution. It clears
     * missingList and refills it for each slice, which overwrites any ranges getMissingList left
     * there. The summary is logged only if a slice has missing packets or a marker bit on its
     * first or last packet.
     */
    public String toString(int expectedResolution) {
        StringBuilder stringBuilder = new StringBuilder("VideoFrame{");
        stringBuilder.append("\n\ttimestamp=").append(timestamp);
        SubVideoFrame firstFrame = null;
        SubVideoFrame lastFrame = null;
        int size = 0;
        int firstMissingAt = -1;
        synchronized (resolutionMap2D) {
            for (int resolution = 0; resolution <= expectedResolution; resolution++) {
                for (int i = 0; i < slicePerResolution[resolution]; i++) {
                    ResolutionSliceData resolutionSliceData = resolutionMap2D.get(resolution).get(i);
                    // Slices with empty queues, for example after mergeSubFrames has drained them,
                    // are left out of the summary.
                    if (resolutionSliceData != null && !resolutionSliceData.getSubFrames().isEmpty()) {
                        LinkedPriorityQueue<SubVideoFrame> queue = resolutionSliceData.getSubFrames();
                        firstFrame = queue.getFirstElement();
                        lastFrame = queue.getLastElement();
                        size += queue.getSize();
                        missingList.clear();
                        queue.getMissingRange(firstFrame.sequenceNumber, missingList, 1, 256);
                        int missingCount = 0;
                        for (LossPacketRange lossPacketRange : missingList) {
                            // Each range counts its inclusive length; for example, 10 to 12 counts
                            // 3.
                            missingCount += SequenceUtils.distance(lossPacketRange.startSequenceNumber, lossPacketRange.endSequenceNumber) + 1;
                        }
                        // Records only the first resolution that matches, and is used only to
                        // decide whether to log.
                        if ((missingCount > 0 || firstFrame.markerBit == 1 || lastFrame.markerBit == 1) && firstMissingAt == -1) {
                            firstMissingAt = resolution;
                        }
                        stringBuilder.append("\n\tresolution=").append(resolution);
                        stringBuilder.append("\n\t\tslice=").append(i);
                        stringBuilder.append("\n\t\tfirstSeq=").append(firstFrame.sequenceNumber);
                        stringBuilder.append("\n\t\tlastSeq=").append(lastFrame.sequenceNumber);
                        stringBuilder.append("\n\t\tmissingCount=").append(missingCount);
                        stringBuilder.append("\n\t\tfirstMarker=").append(firstFrame.markerBit);
                        stringBuilder.append("\n\t\tlastMarker=").append(lastFrame.markerBit);
                    }
                }
            }
        }
        stringBuilder.append("\n\tsubFrameCount=").append(size);
        stringBuilder.append("\n\tsize=").append(this.len);
        stringBuilder.append("\n\tmaxResolution=").append(maxResolution);
        stringBuilder.append("\n\tframeType=").append(frameType);
        stringBuilder.append("\n}");
        if (firstMissingAt != -1) {
            LoggerInterface.MergeMissing.debug(this.frameType + stringBuilder.toString());
        }
        return stringBuilder.toString();
    }

    /**
     * Returns -1 when the slice's queue is empty; the slice must be within the list, because
     * ArrayList.get throws for an index out of range instead of returning null.
     */
    public int getFirstSequence(int resolution, int slice) {
        synchronized (resolutionMap2D) {
            ArrayList<ResolutionSliceData> resolutionSliceDataList = resolutionMap2D.get(resolution);
            if (resolutionSliceDataList == null || resolutionSliceDataList.get(slice) == null || resolutionSliceDataList.get(slice).getSubFrames().isEmpty()) {
                return -1;
            }
            return resolutionMap2D.get(resolution).get(slice).getSubFrames().getFirstElement().sequenceNumber;
        }
    }

    /**
     * Same rules as getFirstSequence, but reads the last queued packet.
     */
    public int getLastSequence(int resolution, int slice) {
        synchronized (resolutionMap2D) {
            ArrayList<ResolutionSliceData> resolutionSliceDataList = resolutionMap2D.get(resolution);
            if (resolutionSliceDataList == null || resolutionSliceDataList.get(slice) == null || resolutionSliceDataList.get(slice).getSubFrames().isEmpty()) {
                return -1;
            }
            return resolutionMap2D.get(resolution).get(slice).getSubFrames().getLastElement().sequenceNumber;
        }
    }

    /**
     * Lists every queued sequence per slice for resolutions 0 to the given value; the loop uses
     * the parameter, not the field of the same name.
     */
    public String getSequences(int maxResolution) {
        StringBuilder sb = new StringBuilder();
        sb.append("{ ").append('\n');
        for (int i = 0; i <= maxResolution; i++) {
            sb.append(i).append(" : ");
            for (int j = 0; j < resolutionMap2D.get(i).size(); j++) {
                sb.append(" [").append(j).append(']').append(' ');
                sb.append(resolutionMap2D.get(i).get(j).getSequences());
            }
            sb.append(',').append('\n');
        }
        sb.append(" }");
        return sb.toString();
    }

}
