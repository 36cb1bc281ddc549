/*
 * Routes an incoming screen-share sub-frame to the participant's VideoFrame for its timestamp. If
 * the participant returns no frame for that timestamp, the sub-frame is logged as late and sent
 * back to the pool. Otherwise it is added to the frame. When it is the frame's first sub-frame,
 * the frame header is copied from it and the frame is saved back on the participant.
 */
package com.solnetro.video;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.core.util.logUtils.LoggerInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoProcessor {
    private static final Logger logger = LoggerFactory.getLogger(VideoProcessor.class);

    private static int sequence = 1;
    private static int index = 1;


    public static void saveScreenSubFrame(SubVideoFrame subVideoFrame, ClientParticipant clientParticipant) {
        VideoFrame videoFrame = clientParticipant.getScreenFrame(subVideoFrame.timestamp);

        // A null frame is treated as a late arrival, and the log shows the participant's last
        // decoded screen-frame time as the cause.
        if (videoFrame == null) {
            if (Configurations.getInstance().isLogSSDebug())
                logger.debug("Dropping screen share sub-frame for late arriving. Media ID: {} " +
                                "SubVideoFrame: {} lastDecodeTime: {}",
                        clientParticipant.getMediaID(), subVideoFrame, clientParticipant.getLastDecodeScreenFrame());
            LoggerInterface.DroppedDetails.debug("{}: Dropped (Late) Seq: {} Res: {} Slice : {}/{} Marker: " +
                            "{}  t: {} CAUSE => lastDecodeTime : {}",
                    subVideoFrame.frameType, subVideoFrame.sequenceNumber, subVideoFrame.resolution, subVideoFrame.shardInfo.getSliceSequence(), subVideoFrame.shardInfo.getTotalSlices(), subVideoFrame.markerBit, subVideoFrame.timestamp,
                    clientParticipant.getLastDecodeScreenFrame());

            // The sub-frame goes back to the pool here, so the caller must not use it after this
            // returns.
            SubVideoFrame.freeFrame(subVideoFrame);
            return;
        }
        // Read before receiveSubFrame so it reflects the state before this sub-frame is added; -1
        // marks that no sub-frame has been received yet.
        boolean isFirstSubFrame = videoFrame.getFirstSubFrameReceiveTime() == -1;

        videoFrame.receiveSubFrame(subVideoFrame, 2);

        if (isFirstSubFrame) {
            videoFrame.timestamp = subVideoFrame.timestamp;
            videoFrame.frameType = subVideoFrame.frameType;
            // The parent I-frame timestamp and pFrameIndex are copied only for frame type 0, the
            // same case in which getFlag carries pFrameIndex.
            if (videoFrame.frameType == 0) {
                videoFrame.parent_Iframe_timestamp = subVideoFrame.parent_frame_timestamp;
                videoFrame.pFrameIndex = subVideoFrame.pFrameIndex;
            }
            clientParticipant.saveScreenFrame(videoFrame);
        }
    }
}
