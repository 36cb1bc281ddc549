/*
 * Runs a screen-share decoding loop on its own thread. Frames are taken from a shared input queue,
 * merged from their subframes, decoded with a VPX decoder and offered to an output queue for
 * display. getNextFrame decides whether the frame at the head of the queue is ready: it drops
 * frames whose timestamp is not newer than the participant's last decoded screen frame, and it
 * records the timestamp of each complete frame it releases. When an incomplete frame of type 1 has
 * had no new subframe for 50 ms, its missing packet ranges are requested as RTCP NACK packets. In
 * the mirror encoding debug mode the merge and completeness steps are skipped, and frames passed
 * to the static offerFrame are decoded directly. Stale, undecodable and rejected frames are
 * released with VideoFrame.freeFrame.
 */
package com.solnetro.video.streams.screen_share;

import com.solnetro.conference.Application;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.video_debug_modes.MirrorMode;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.core.protocol.RtcpPacket;
import com.solnetro.core.util.LossPacketRange;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.network.udp.rtcp.RtcpPacketFactory;
import com.solnetro.network.util.NetworkMonitorThread;
import com.solnetro.util.FilesHelper;
import com.solnetro.utils.sequence.SequenceUtils;
import com.solnetro.video.BufferedImageQueue;
import com.solnetro.video.Resolution;
import com.solnetro.video.VideoConfiguration;
import com.solnetro.video.VideoFrame;
import com.solnetro.video.libraries.dlls.codec.vpx.Decoder;
import com.solnetro.video.libraries.dlls.yuv.YUV_converter;
import com.solnetro.video.streams.screen_share.util.FrameProcessor;
import com.solnetro.video.streams.screen_share.util.SizeUtil;
import com.solnetro.video.util.ArrayListPrint;
import com.solnetro.video.util.FileInterface;
import com.solnetro.video.util.PriorityHashmap_videoFrame;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that consumes one participant's queued screen frames and produces decoded frames; it is
 * started once, and shutdown stops it.
 */
public class DecoderThread extends Thread {

    private final Logger logger;

    /**
     * Set true when run begins and cleared by shutdown; the decode loop checks it at the top of
     * every iteration.
     */
    private boolean running;
    private final Decoder decoder;

    /**
     * Shared queue of incoming frames: getNextFrame peeks at it and removes from it, the mirror
     * path dequeues from it, and offerFrame adds to it.
     */
    private final PriorityHashmap_videoFrame inputFrames;
    /**
     * Receives each decoded frame that FrameProcessor.isShowFrame accepts; frames not offered here
     * are freed by this thread instead.
     */
    private final LinkedBlockingQueue<VideoFrame> outputFrames;
    private final VideoConfiguration config;
    private final ClientParticipant clientParticipant;

    /**
     * Holds the most recently constructed instance in mirror encoding mode, so a later
     * construction replaces an earlier one as the target of offerFrame.
     */
    private static DecoderThread currentInstance = null;

    public DecoderThread(PriorityHashmap_videoFrame inputFrames, LinkedBlockingQueue<VideoFrame> outputFrames, ClientParticipant clientParticipant, VideoConfiguration config) {
        if (clientParticipant == null) {
            setName("VideoDecoder");
        } else {
            setName("VideoDecoder[" + clientParticipant.getMediaID() + "]");
        }
        this.clientParticipant = clientParticipant;
        // The logger is named after the thread name set above, so its output carries the
        // participant's media ID when one is given.
        logger = LoggerFactory.getLogger(getName());

        decoder = new Decoder();
        this.inputFrames = inputFrames;
        this.outputFrames = outputFrames;
        this.config = config;
        // In mirror encoding debug mode the current instance is kept so that encoded frames can be offered to it directly.
        if (Configurations.debugScreenMode == MirrorMode.Encoding) {
            // Only assigned in mirror encoding mode; otherwise offerFrame finds null and ignores
            // its frame.
            currentInstance = this;
        }
    }

    /**
     * Offers a frame to the current decoder instance when debugging with the mirror encoding mode.
     * @param videoFrame the video frame to be offered.
     */
    public static void offerFrame(VideoFrame videoFrame) {
        // A frame offered before any mirror-mode instance exists is silently dropped, not queued.
        if (currentInstance != null) {
            currentInstance.inputFrames.enqueue(videoFrame);
        }
    }

    @Override
    public void run() {
        running = true;
        try {
            // Decoder parameters must be set before initiate; if either step throws, shutdown
            // clears running, so the loop below does not execute.
            decoder.setParam(config.getDecConfig());
            decoder.initiate();

        } catch (Exception e) {
            logger.error("Exception while initiating decoder", e);
            shutdown();
        }
        logger.info("{} started successfully", getName());
        // Reused for every frame: the decoder writes the width into index 0, the height into index
        // 1 and an error code into index 2.
        int[] outParam = new int[3];

        while (running) {
            try {
                VideoFrame frame;
                if (Configurations.debugScreenMode != MirrorMode.Encoding) {
                    frame = getNextFrame();
                    if (frame == null) {
                        // No frame is ready, so the thread waits 20 ms before polling again;
                        // shutdown's interrupt ends this sleep early.
                        Thread.sleep(20);
                        continue;
                    }
                    // Subframes must be merged into one buffer before the length and maximum
                    // resolution checked below are meaningful.
                    frame.mergeSubFrames();

                    LoggerInterface.DecodeDetails.debug("{}: "
                            + "Decoded subFrameCounts: {} "
                            + "ReedSolomonLengths: {} "
                            + "encodedLengths: {} "
                            + "validRes: {} "
                            + "t: {}", frame.frameType, frame.encoded_subframe_packets, frame.encoded_lengths, frame.encoded_lengths_recovered, frame.maxResolution, frame.timestamp);

                    LoggerInterface.DecodeDetails2.debug("{}: "
                            + "Decoded SubFrames "
                            + "slices per Res : {} "
                            + "presence : {} "
                            + "complete : {} "
                            + "t: {}", frame.frameType, Arrays.toString(frame.slicePerResolution), frame.presentSlice, frame.complete_subframes, frame.timestamp);

                    LoggerInterface.MergeTimeDetails.debug("{}: Merged VideoFrameTime {} firstSubFrame: {} lastSubFrame {} maxRes : {} len {}", frame.frameType, frame.timestamp, frame.getFirstSubFrameReceiveTime(), frame.getLastSubFrameReceivedTime(), frame.maxResolution, frame.len);
                    // A non-positive merged length or a negative maximum resolution means too few
                    // packets arrived to build a decodable frame, so it is freed and skipped.
                    if (frame.len <= 0 || frame.maxResolution < 0) {
                        logger.error("Failed to decode packet: {}", frame.timestamp);
                        LoggerInterface.DecodeDetails.debug("{}:   ** Not enough packets to decode,t : {} frame.len = {} frame.maxRes = {}", frame.frameType, frame.timestamp, frame.len, frame.maxResolution);
                        VideoFrame.freeFrame(frame);
                        continue;
                    }
                } else {
                    frame = inputFrames.dequeue();
                    // Mirror-mode frames skip merging, so a fixed maximum resolution of 2 is
                    // assigned here for the isShowFrame check later.
                    frame.maxResolution = 2;
                }

                long start = System.currentTimeMillis();
                // The decoder's return value replaces the encoded length, and a value of zero or
                // less is treated as a failed decode below.
                frame.len = decoder.decode(frame.data, frame.offset, frame.len, outParam);
                long end = System.currentTimeMillis();

                frame.setWidth(outParam[0]);
                frame.setHeight(outParam[1]);

                if (Configurations.getInstance().isLogSSDebug()) {
                    logger.debug("Decoded frame len: {} "
                            + "width: {} height: {} date_time taken: {} ms. queue size: {}",
                            SizeUtil.convert(frame.len),
                            frame.getWidth(), frame.getHeight(),
                            end - start,
                            inputFrames.getSize());

                    if (frame.len > 0) {
                        LoggerInterface.DecodeTime.debug("{}: Decoded resolution: {}X{} len: {}->{} date_time taken: {} ms. Queue size: {},t: {}", frame.frameType, frame.getWidth(), frame.getHeight(), ArrayListPrint.slicesIntSum(frame.encoded_lengths_recovered), frame.len, end - start, inputFrames.getSize(), frame.timestamp);
                    } else {
                        // Values are padded with spaces and cut to fixed widths to keep log
                        // columns aligned; for example a length of -1 becomes "-1" followed by
                        // eight spaces.
                        LoggerInterface.DecodeTime.debug("{}: Decoded FAILED resolution: {}X{} len: {} date_time taken: {} ms. Queue size: {},t : {}", frame.frameType, frame.getWidth(), frame.getHeight(), (frame.len + "          ").substring(0, 10), ((end - start) + "     ").substring(0, 5), inputFrames.getSize(), frame.timestamp);
                    }
                }

                if (frame.len > 0) {

                    // Even a successful decode is shown only if FrameProcessor accepts the frame's
                    // timestamp, type, parent I-frame, index and decoded size.
                    if (FrameProcessor.isShowFrame(frame.timestamp, frame.frameType, frame.parent_Iframe_timestamp, frame.pFrameIndex,
                            frame.getHeight(),
                            frame.getWidth(),
                            frame.maxResolution)) {
                        outputFrames.offer(frame);
                        LoggerInterface.RenderFrame.debug("{}: SuccessFrame showing {} {}X{} len : {} maxRes: {}", frame.frameType, frame.timestamp, frame.getWidth(), frame.getHeight(), frame.len, frame.maxResolution);
                    } else {
                        LoggerInterface.RenderFrame.debug("{}: Skipped bad frame (due to participants experience) {} {}X{} maxRes: {}", frame.frameType, frame.timestamp, frame.getWidth(), frame.getHeight(), frame.maxResolution);
                        VideoFrame.freeFrame(frame);
                    }
                } else {

                    LoggerInterface.RenderFrame.debug("{}: Complete Failure (decode len = 0) {} {}X{}", frame.frameType, frame.timestamp, frame.getWidth(), frame.getHeight());

                    if (Configurations.getInstance().isLogSSDebug()) {
                        logger.warn("Decoder failed with error: {}", outParam[2]);
                    }
                    // A failed decode is freed here, because nothing else holds the frame once
                    // getNextFrame has removed it from the queue.
                    VideoFrame.freeFrame(frame);
                }

                // Clearing the outputs keeps the width, height or error code of one frame from
                // being read for the next one.
                Arrays.fill(outParam, 0);
            } catch (Exception e) {
                // After shutdown the interrupt can surface here as an exception; it is logged only
                // while the thread is still meant to run.
                if (running) {
                    logger.error("********* Exception while decoding video packet ***********", e);
                }
            }
        }
    }

    /**
     * Used only by saveBadFrame to turn decoded YUV data into RGB bytes.
     */
    YUV_converter yuvConverterConverter = new YUV_converter();

    /**
     * Converts a decoded frame to RGB, copies it into a pooled BufferedImage and writes it to the
     * test location, labelled "I Frame" when frameType is 1 and "P Frame" otherwise.
     */
    private void saveBadFrame(VideoFrame frame) {
        try {

            // The buffer starts at 4 bytes per pixel of 1080p and is enlarged only when the frame
            // needs more; for example a 2560x1440 frame needs 14,745,600 bytes.
            byte[] tempData = new byte[Resolution.HD1080.getWidth() * Resolution.HD1080.getHeight() * 4];
            if (tempData.length < frame.getWidth() * frame.getHeight() * 4) {
                tempData = new byte[frame.getWidth() * frame.getHeight() * 4];
            }
            long start = System.currentTimeMillis();
            // frame.len is overwritten with the converter's result, which then bounds the
            // byte-to-int copy below.
            frame.len = yuvConverterConverter.yuvToRgb(frame.data, frame.offset,
                    tempData, 0, frame.getWidth(), frame.getHeight());

            BufferedImage bufferedImage = BufferedImageQueue.getImage(frame.getWidth(), frame.getHeight());
            //get the data as int array so that it can be copied to the image

            int[] imageData = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();
            //now copy the decoded data to the image
            convertByteToPixelInt(tempData, 0, frame.len, imageData, 0);

            long end = System.currentTimeMillis();

            if (Configurations.getInstance().isLogSSDebug()) {
                logger.debug("Converted YUV to RGB. Time taken: {} ms. queue size: {}",
                        end - start, inputFrames.getSize());
            }
            long current = System.currentTimeMillis();
            // The receive-to-now time difference is logged only for frames taller than 1000
            // pixels.
            if (frame.getHeight() > 1000) {
                LoggerInterface.TimeDiff.debug("{}: {},{},{}", frame.frameType, current, frame.timestamp, current - frame.timestamp);
            }

            FileInterface.writeFileToTestLocation(frame.frameType == 1 ? "I Frame"
                    : "P Frame", bufferedImage, frame.timestamp);

        } catch (Exception e) {

            logger.error(FilesHelper.getPrintableStackTrace(e.getStackTrace()));
        }
    }

    /**
     * Converts bytes to integer pixels, packing every 4 bytes into one int with the first byte in the highest bits.
     *
     * @return the number of pixels written
     */
    public static int convertByteToPixelInt(byte[] input, int offset,
            int inputLen, int[] output, int outOffset) {
        // Returns the number of ints written; for example, an inputLen of 8 gives 2 pixels. Each
        // pass reads four bytes, so inputLen is expected to be a multiple of 4.
        int outIndex = outOffset;
        int inIndex = 0;
        while (inIndex < inputLen) {
            // Masking with 0xff stops sign extension: the byte 0x80 would otherwise shift in as
            // negative and set the upper bits. The bytes 0x12, 0x34, 0x56, 0x78 pack to
            // 0x12345678.
            output[outIndex] = 0x00000000
                    | (0xff & input[offset + inIndex++]) << 24
                    | (0xff & input[offset + inIndex++]) << 16
                    | (0xff & input[offset + inIndex++]) << 8
                    | (0xff & input[offset + inIndex++]) << 0;

            outIndex++;
        }
        return outIndex - outOffset;

    }

    /**
     * Returns the head frame only when it is complete and newer than the last decoded screen
     * frame; otherwise it returns null after any cleanup or NACK sending, and run polls again.
     */
    public VideoFrame getNextFrame() {

        VideoFrame videoFrame = inputFrames.peek();
        if (videoFrame == null) {
            return null;
        }
        // The frame is flagged as being processed while it is examined; the flag is cleared again
        // in the complete and incomplete branches.
        videoFrame.insideProcessing.set(true);
        LoggerInterface.QueueDetails.debug("Screen share queue size : {}", inputFrames.getSize());
        // Frames at or before the last decoded timestamp can no longer be shown in order; if the
        // last decoded time is 1000, frames at 990 or 1000 are discarded.
        if (videoFrame.timestamp <= clientParticipant.getLastDecodeScreenFrame()) {
            LoggerInterface.IsComplete.debug("{}: RETURNING null & removing frame from queue for t: {} lastDecodeFrameTime : {} maxRes: {} firstSubFrame : {} lastSubFrame : {} resolutionComplete : {}",
                    videoFrame.frameType,
                    videoFrame.timestamp,
                    clientParticipant.getLastDecodeScreenFrame(),
                    videoFrame.maxResolution,
                    videoFrame.getFirstSubFrameReceiveTime(),
                    videoFrame.getLastSubFrameReceivedTime(),
                    videoFrame.complete_subframes
            );
            boolean success = inputFrames.remove(videoFrame);
            VideoFrame.freeFrame(videoFrame);
            if (success == false) {
                LoggerInterface.IsComplete.debug("{}: remove failed t: {} maxRes: {} firstSubFrame : {} lastSubFrame : {} resolutionComplete : {}",
                        videoFrame.frameType,
                        videoFrame.timestamp, videoFrame.maxResolution,
                        videoFrame.getFirstSubFrameReceiveTime(),
                        videoFrame.getLastSubFrameReceivedTime(),
                        videoFrame.complete_subframes);
            }
            return null;
        }

        if (videoFrame.isComplete(this.config.getMaxResolution())) {
            //We are directly removing entry.
            clientParticipant.setLastDecodedScreenFrameTimestamp(videoFrame.timestamp);
            boolean success = inputFrames.remove(videoFrame);
            videoFrame.insideProcessing.set(false);
            // A failed removal is only logged; the frame is still returned for decoding.
            if (success == false) {

                LoggerInterface.IsComplete.debug("{}: remove failed t: {} maxRes: {} firstSubFrame : {} lastSubFrame : {} resolutionComplete : {}",
                        videoFrame.frameType,
                        videoFrame.timestamp, videoFrame.maxResolution,
                        videoFrame.getFirstSubFrameReceiveTime(),
                        videoFrame.getLastSubFrameReceivedTime(),
                        videoFrame.complete_subframes);

            }
            return videoFrame;

        } else {
            videoFrame.insideProcessing.set(false);

            LoggerInterface.IsComplete.debug("{}:     t: {} cur maxRes: {} firstSubFrame : {} lastSubFrame : {} resolutionComplete : {} currentPackets : {}",
                    videoFrame.frameType,
                    videoFrame.timestamp,
                    videoFrame.maxResolution,
                    videoFrame.getFirstSubFrameReceiveTime(),
                    videoFrame.getLastSubFrameReceivedTime(),
                    videoFrame.complete_subframes, videoFrame.encoded_subframe_packets);

            //Check for Nacks to be sent
            if (videoFrame.frameType == 1) {
                long delay = System.currentTimeMillis() - videoFrame.getLastSubFrameReceivedTime();
                // Missing packets are requested only after 50 ms with no new subframe: with the
                // last subframe at 1000 ms, a check at 1030 ms waits, and one at 1060 ms sends
                // NACKs.
                if (delay < 50) {
                    return null;
                }
                ArrayList<LossPacketRange> lossRangePacketList = videoFrame.getMissingList(this.config.getMaxResolution());
                // A null list means no missing range was found, so nothing is sent.
                if (lossRangePacketList == null) {
                    return null;
                }
                int total_nack = 0;
                for (LossPacketRange lprNack : lossRangePacketList) {
                    // The loss range is tagged with the sending participant's media ID so the
                    // request is addressed to that participant's stream.
                    lprNack.mediaID = clientParticipant.getMediaID();
                    prepareAndPushScreenVideoNackRtcpPacketToBeSent(lprNack);
                    // The range is counted inclusively, so a start-to-end distance of 4 adds 5
                    // packets.
                    total_nack += SequenceUtils.distance(lprNack.startSequenceNumber, lprNack.endSequenceNumber) + 1;
                    LoggerInterface.NackDetails.debug("{}:     {} ", videoFrame.frameType, lprNack);
                }
                LoggerInterface.NackDetails.debug("{}:     ** sent total {} number of nack for t : {}",
                        videoFrame.frameType,
                        total_nack,
                        videoFrame.timestamp);
                LoggerInterface.IsComplete.debug("{}:     delay {} ms,sending total_nack {} ...",
                        videoFrame.frameType,
                        delay,
                        total_nack);
            }

            // Because run sleeps 20 ms after each null, an incomplete frame still at the head is
            // checked again, and NACKs for the same ranges can be sent on each later call.
            return null;
        }
    }

    /**
     * Prepare and pushes a nack request packet to RtcpSenderThread for sending it to the specified participant.
     *
     * @param lossPacketRange the loss range info.
     */
    private void prepareAndPushScreenVideoNackRtcpPacketToBeSent(LossPacketRange lossPacketRange) {

        RtcpPacket screenVideoNack_rtcpPacket = RtcpPacket.getInstance();

        // The factory fills the packet buffer in place at its offset and returns the encoded
        // length, which becomes the packet length; the local media ID from the configuration is
        // passed in alongside the loss range.
        screenVideoNack_rtcpPacket.setLength(RtcpPacketFactory.buildScreenVideoNackPacket(
                screenVideoNack_rtcpPacket.getData(),
                screenVideoNack_rtcpPacket.getOffset(), lossPacketRange,
                Configurations.getInstance().getMediaID()));

        //push the packet over mediaManager to be sent
        Application.mediamanager.getRtcpSenderThread().pushRtcpFrameToBeSent(screenVideoNack_rtcpPacket);
        // The packet's length is added to the screen video NACK byte count kept by the network
        // monitor.
        NetworkMonitorThread.stream_SCREEN_VIDEO_NACK.addUpBytes(screenVideoNack_rtcpPacket.getLength());
    }

    public void shutdown() {
        // Clearing the flag first ensures that the interrupt below ends the loop and that any
        // exception it causes is not logged as an error.
        running = false;
        this.interrupt();
        logger.warn("{} stopped successfully.", getName());
    }
}
