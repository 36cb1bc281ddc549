/*
 * A pooled video sub-frame packet that extends RtpPacket with video header fields and shard
 * metadata. getInstance reuses a frame from a shared queue or builds a new one. freeFrame, free
 * and onDestroy reset a frame and return it, so a caller must not touch a frame after handing it
 * back. getFlag packs resolution, codec, frame type, marker and, for frame type 0, the P-frame
 * index into one int, and parseFlag unpacks it. clone and rtpClone copy into another pooled
 * instance.
 */
package com.solnetro.video;

import com.solnetro.core.protocol.RtpPacket;
import com.solnetro.reed.solomon.shard.ShardMetadata;
import com.solnetro.utils.sequence.SequenceUtils;

import java.util.concurrent.LinkedBlockingQueue;

public class SubVideoFrame extends RtpPacket {
    /**
     * Flag layout: resolution in bits 13-15, codec in 10-12, frame type in 7-9, marker in 4-6, and
     * pFrameIndex in 0-3.
     */
    private static final int RESOLUTION_BITS_INDEX = 13;
    private static final int CODEC_BITS_INDEX = 10;
    private static final int FRAME_TYPE_BITS_INDEX = 7;
    private static final int MARKER_BITS_INDEX = 4;

    /**
     * The mask 7 keeps three bits and the mask 15 keeps four.
     */
    private static final int THREE_BITS_SPACE = 7;
    private static final int FOUR_BITS_SPACE = 15;

    /**
     * Every marker value fits the three-bit marker field.
     */
    public static final int MARKER_TYPE_START = 0x00;
    public static final int MARKER_TYPE_MIDDLE = 0x01;
    public static final int MARKER_TYPE_END = 0x02;
    public static final int MARKER_TYPE_BOTH = 0x03;

    public static final int CHUNK_SIZE = 900;


    /**
     * Shared by all instances; freeFrame stops adding once it holds more than 1000 frames.
     */
    private static final LinkedBlockingQueue<SubVideoFrame> freeFrame = new LinkedBlockingQueue<>();

    public int resolution;
    public int codec;
    public int frameType;
    public long parent_frame_timestamp;
    public int pFrameIndex;
    public int markerBit;

    public ShardMetadata shardInfo;

    private SubVideoFrame() {
        // The buffer is twice CHUNK_SIZE, which is 1800 bytes; shardInfo must exist before reset
        // because reset calls shardInfo.reset().
        this.data = new byte[CHUNK_SIZE * 2];
        this.shardInfo = new ShardMetadata();
        // first creation
        this.reset();
    }

    private void reset() {
        this.timestamp = 0;
        this.parent_frame_timestamp = 0;
        this.pFrameIndex = 0;
        this.sequenceNumber = -1;
        this.offset = 0;
        this.len = 0;
        this.resolution = 2;
        this.codec = 1;
        this.frameType = 0;
        this.markerBit = MARKER_TYPE_MIDDLE;
        this.shardInfo.reset();
    }

    /**
     * Example: resolution 2, codec 1, frame type 0, marker 1 and pFrameIndex 3 give 16384 | 1024 |
     * 0 | 16 | 3 = 17427; the masks truncate values wider than their field.
     */
    public int getFlag() {
        int flag = (resolution & THREE_BITS_SPACE) << RESOLUTION_BITS_INDEX;
        flag = flag | ((codec & THREE_BITS_SPACE) << CODEC_BITS_INDEX);
        flag = flag | ((frameType & THREE_BITS_SPACE) << FRAME_TYPE_BITS_INDEX);
        flag = flag | ((markerBit & THREE_BITS_SPACE) << MARKER_BITS_INDEX);

        // this will work only if sender and receiver are same size of int
        if (this.frameType == 0) {
            // Only four bits are kept, so pFrameIndex 18 is sent as 2; for other frame types bits
            // 0-3 stay zero.
            flag = flag | (this.pFrameIndex & FOUR_BITS_SPACE);
        }
        return flag;
    }

    public void parseFlag(int flag) {
        this.resolution = (flag >> RESOLUTION_BITS_INDEX) & THREE_BITS_SPACE;
        this.codec = (flag >> CODEC_BITS_INDEX) & THREE_BITS_SPACE;
        this.frameType = (flag >> FRAME_TYPE_BITS_INDEX) & THREE_BITS_SPACE;
        this.markerBit = (flag >> MARKER_BITS_INDEX) & THREE_BITS_SPACE;

        // For other frame types pFrameIndex keeps its current value, which is 0 on a frame fresh
        // from getInstance.
        if (this.frameType == 0) {
            this.pFrameIndex = flag & FOUR_BITS_SPACE;
        }
    }

    public static SubVideoFrame getInstance() {
        // Frames from the pool were reset in freeFrame, and new frames are reset in the
        // constructor, so the caller always gets default fields.
        SubVideoFrame frame = freeFrame.poll();
        if (frame == null) {
            frame = new SubVideoFrame();
        }
        return frame;
    }

    public static void freeFrame(SubVideoFrame frame) {
        if (frame == null) {
            return;
        }
        // The reset runs before the size check, so a frame that is dropped is reset too.
        frame.reset();
        if (freeFrame.size() > 1000) {
            frame = null;
            return;
        }
        freeFrame.offer(frame);
    }

    @Override
    public void free() {
        SubVideoFrame.freeFrame(this);
    }

    @Override
    public SubVideoFrame clone() {
        SubVideoFrame clonedFrame = SubVideoFrame.getInstance();
        clonedFrame.frameType = this.frameType;
        clonedFrame.codec = this.codec;
        clonedFrame.markerBit = this.markerBit;
        clonedFrame.resolution = this.resolution;
        clonedFrame.sequenceNumber = this.sequenceNumber;
        clonedFrame.timestamp = this.timestamp;
        clonedFrame.offset = this.offset;
        clonedFrame.len = this.len;
        clonedFrame.pFrameIndex = this.pFrameIndex;
        clonedFrame.parent_frame_timestamp = this.parent_frame_timestamp;
        System.arraycopy(this.data, this.offset, clonedFrame.data, clonedFrame.offset, this.len);
        return clonedFrame;
    }

    public SubVideoFrame rtpClone() {
        // Copies only offset, len and the payload; the other fields keep their reset defaults,
        // such as sequenceNumber -1 and markerBit MARKER_TYPE_MIDDLE.
        SubVideoFrame clonedFrame = SubVideoFrame.getInstance();
        clonedFrame.len = this.len;
        clonedFrame.offset = this.offset;
        System.arraycopy(this.data, this.offset, clonedFrame.data, clonedFrame.offset, this.len);
        return clonedFrame;
    }

    public void loadShardMetaData(ShardMetadata shardMetadata) {
        // Passes this frame's shardInfo to loadShardMetaData on the given metadata, and that
        // method decides which way the copy goes.
        shardMetadata.loadShardMetaData(shardInfo);
    }

    public void onDestroy() {
        freeFrame(this);
    }

    @Override
    public int compareTo(RtpPacket that) {
        // Orders frames by sequence number only, through SequenceUtils.compareMin.
        return SequenceUtils.compareMin(this.sequenceNumber, that.sequenceNumber);
    }

    @Override
    public String toString() {
        return "{ sequenceNumber: " + sequenceNumber +
                " timestamp: " + timestamp +
                " offset: " + offset +
                " len: " + len +
                " resolution: " + resolution +
                " codec: " + codec +
                " frameType: " + frameType +
                " markerBit: " + markerBit +
                " }";
    }
}
