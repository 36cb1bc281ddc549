/*
 * Drives the sending side of screen sharing. startShare notifies listeners, adds placeholder
 * participants to the running conference, starts a RecorderThread and draws a border around the
 * shared window or display; stopShare undoes all of this and shuts down whichever worker threads
 * are set. divideAndSend splits each resolution's encoded bytes into parity-protected shards. It
 * numbers the shards from one running sequence counter and pushes each shard to the media
 * manager's RTP sender thread. Packets of frames with frameType 1 are copied into backupFrames on
 * a single-thread executor, and retransmitScreenVideoPacket and retransmitCore resend packets from
 * those copies on request.
 */
package com.solnetro.video.streams.screen_share;

import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.video_debug_modes.MirrorMode;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.conference.participants.ParticipantState;
import com.solnetro.core.protocol.RtpPacket;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.network.udp.debug_simulated.SimulatedNetwork;
import com.solnetro.network.udp.rtp.RtpPacketFactory;
import com.solnetro.network.util.NetworkMonitorThread;
import com.solnetro.reed.solomon.ReveReedSolomon;
import com.solnetro.reed.solomon.shard.Shard;
import com.solnetro.reed.solomon.shard.ShardMetadata;
import com.solnetro.ui.border.BorderPlotter;
import com.solnetro.ui.border.ScreenBorderWindows;
import com.solnetro.ui.conference.meeting_view.body.screen.ScreenRecorderListener;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.sequence.SequenceUtils;
import com.solnetro.video.ResolutionSliceData;
import com.solnetro.video.SubVideoFrame;
import com.solnetro.video.VideoConfiguration;
import com.solnetro.video.VideoFrame;
import com.solnetro.video.streams.screen_share.util.mac.MacDisplayInfo;
import com.solnetro.video.streams.screen_share.util.mac.MacWindowInfo;
import com.solnetro.video.streams.screen_share.util.mac.WindowInfo.MacApplicationIDLoader;
import com.solnetro.video.streams.screen_share.util.windows.User32DLL;
import com.solnetro.video.streams.screen_share.util.windows.WindowInfo;
import com.solnetro.video.util.ArrayListPrint;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.ObjectProperty;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenShareManager {

    /**
     * Lazily created by getInstance under the class lock, so every caller shares one manager.
     */
    private static ScreenShareManager videoManager = null;
    AtomicReference<WritableImage> ref = new AtomicReference<>();

    private RecorderThread recorderThread = null;
    private DecoderThread decoderThread;
    /**
     * Frames kept by saveScreenFrame and found by timestamp in getScreenFrame; its order comes
     * from VideoFrame's natural ordering.
     */
    private PriorityBlockingQueue<VideoFrame> encodedFrame;
    private YuvToRGBConverter resizeThread;
    private PlayerThread screenSharePlayer;
    /**
     * Backup copies of sent frameType 1 packets, keyed by frame timestamp. saveBackup evicts the
     * oldest key once three frames are held, so the map holds at most three frames.
     */
    private final ConcurrentHashMap<Long, VideoFrame> backupFrames;
    /**
     * Next RTP sequence number to assign. It is advanced once per shard and is shared by all
     * resolutions, slices and frames.
     */
    private int sequenceNumber = 1;
    private final Logger logger;

    private static int lastSize = -1;

    private boolean shareOn = false;
    private final List<ScreenRecorderListener> listenerList = new LinkedList<>();
    private BorderPlotter borderPlotter;
    private ScreenBorderWindows screenBorderWindows;

    /**
     * Reused buffer that getPackets fills in retransmitCore; it is cleared at the end of each
     * call.
     */
    ArrayList<RtpPacket> screenVideo_rtpPackets;
    /**
     * Created anew in startShare and shut down in stopShare. Its single thread runs backup updates
     * one at a time, in the order they were submitted.
     */
    ExecutorService executorService;

    private ScreenShareManager() {
        logger = LoggerFactory.getLogger("ScreenShareManager");
        backupFrames = new ConcurrentHashMap<>();
        encodedFrame = new PriorityBlockingQueue<>();
        screenVideo_rtpPackets = new ArrayList<>();
    }

    public static synchronized ScreenShareManager getInstance() {
        if (videoManager == null) {
            videoManager = new ScreenShareManager();
        }
        return videoManager;
    }

    public void startScreenRecordingWindows(WindowInfo wHandle) throws AWTException {

        onCloseWindows();

        User32DLL.SetForegroundWindow(wHandle.getHandle());
    }

    public void startScreenRecordingMac(int macHandle) throws AWTException {

    }

    public void starScreenPlayerWindows(ObjectProperty<Image> screenImageObject) {

    }

    public void onCloseWindows() {

    }

    public void onCloseMac() {

    }

    /**
     * Clones the shard packet so the caller can reuse its own buffer for the next shard. In
     * DivideAndSend debug mode, the clone gets the shard metadata and goes to the simulated
     * network queue without being framed. Otherwise buildVideoPacket writes the RTP packet into
     * the clone's buffer and returns its length; a length of zero or less means the clone is
     * logged, freed and dropped.
     */
    public void prepareAndPushScreenVideoRtpPacketToBeSent(SubVideoFrame videoData,ShardMetadata meta) {
        SubVideoFrame rtpScreenShare = videoData.clone();
        if (Configurations.debugScreenMode == MirrorMode.DivideAndSend) {

            rtpScreenShare.loadShardMetaData(meta);

            SimulatedNetwork.simulatedSubVideoFrameQueue.offer(rtpScreenShare);
            return;
        }
        rtpScreenShare.len = RtpPacketFactory.buildVideoPacket(
                rtpScreenShare.data,
                rtpScreenShare.offset,
                videoData,
                1,meta);

        if (rtpScreenShare.len <= 0) {
            LoggerInterface.DroppedDetails.error("{} screenVideo_rtpPacket.len <= 0 len: {} t: {} res: {} slice: {} seq: {}",
                    rtpScreenShare.frameType, rtpScreenShare.len, rtpScreenShare.timestamp, rtpScreenShare.resolution, rtpScreenShare.shardInfo.getSliceSequence(), sequenceNumber);
            SubVideoFrame.freeFrame(rtpScreenShare);
            return;
        }
        // Only frameType 1 packets are kept for retransmission, and saveBackup clones them once
        // more.
        if(videoData.frameType==1)
            saveBackup(rtpScreenShare);   // if its Iframe then save it to retransmit

        Application.mediamanager.getRtpSenderThread().pushRtpFrameToBeSent(rtpScreenShare);

        // Counts the framed length for the screen-video traffic monitor.
        NetworkMonitorThread.stream_SCREEN_VIDEO.addUpBytes(rtpScreenShare.len);
    }

    /**
     * Tells listeners first, then marks sharing on before any recording starts.
     */
    public void startShare(GraphicsDevice sharedScreen, MacDisplayInfo sharedScreenMac, WindowInfo sharedWindow, MacWindowInfo sharedWindowMac) {
        for (ScreenRecorderListener listener : listenerList) {
            listener.onScreenShareStart();
        }

        shareOn = true;
        VideoConfiguration videoConfiguration = new VideoConfiguration();
        // saveBackup submits to this executor, so frameType 1 packets can only be backed up after
        // startShare has run.
        executorService=   Executors.newFixedThreadPool(1);

        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        // ID 100 is the participant that stopShare looks up and passes to stopScreenShare, so the
        // two methods must use the same ID.
        ClientParticipant dummyParticipant = new ClientParticipant("dummy", "dummy", false, 100, conference.getAudioConfigurations());
        dummyParticipant.setSharingScreen(true);
        dummyParticipant.participantState = ParticipantState.JOINED;
        conference.addParticipant(dummyParticipant,true);
        // Adds participants "dummy_2" to "dummy_19" with IDs 100+i-1, for example i = 2 gives ID
        // 101. stopShare removes these again.
        for (int i = 2; i<20; i++) {
            ClientParticipant dummyParticipant2 = new ClientParticipant("dummy_" + i, "dummy_" + i, true, 100+i-1, conference.getAudioConfigurations());
            dummyParticipant2.setSharingScreen(false);
            dummyParticipant2.participantState = ParticipantState.JOINED;
            conference.addParticipant(dummyParticipant2,true);
        }

        recorderThread = new RecorderThread(sharedScreen, sharedScreenMac, sharedWindow, sharedWindowMac, videoConfiguration);
        recorderThread.start();

        // At most one border branch runs. On Windows a shared window takes precedence over a
        // shared screen, and on Mac a window takes precedence over a display; any other OS draws
        // no border.
        if (Application.currentOs == OSDetector.OsType.WINDOWS && sharedWindow != null) {
            // GetWindowText fills at most 512 chars, and Native.toString stops at the first NUL.
            char[] windowText = new char[512];
            User32.INSTANCE.GetWindowText(sharedWindow.getHandle(), windowText, 512);
            String wText = Native.toString(windowText);

            logger.debug("Shared window is {}", wText);

            WinDef.HWND hwnd = sharedWindow.getHandle();

            User32.INSTANCE.SetForegroundWindow(hwnd);
            // Brings the shared window to the front and maximizes it before the border plotter is
            // attached to it.
            User32.INSTANCE.ShowWindow(hwnd, User32.SW_SHOWMAXIMIZED);

            borderPlotter = new BorderPlotter();
            borderPlotter.setWindowInfo(sharedWindow);
            borderPlotter.start();
        } else if (Application.currentOs == OSDetector.OsType.WINDOWS && sharedScreen != null) {
            screenBorderWindows = new ScreenBorderWindows(sharedScreen);
            screenBorderWindows.drawScreenBorder();
        } else if (Application.currentOs == OSDetector.OsType.MAC_OS && sharedWindowMac != null) {
            MacApplicationIDLoader.startShowingBorderView(sharedWindowMac.windowID);
        } else if (Application.currentOs == OSDetector.OsType.MAC_OS && sharedScreenMac != null) {
            MacApplicationIDLoader.startShowingBorderViewFullScreen(sharedScreenMac.displayID);
        }

    }

    /**
     * Synchronized, so calls for different frames run one at a time and each frame's shards take a
     * contiguous run of sequence numbers. Resolutions 0 to maxResolution inclusive are read back
     * to back from iframe.data. For example, offset 10 with resLength {1000, 400} and
     * maxResolution 1 covers bytes 10–1009 for resolution 0 and 1010–1409 for resolution 1.
     */
    public synchronized void divideAndSend(VideoFrame iframe, int maxResolution, int[] resLength) {

        VideoFrame ifr = iframe;
        int offset = ifr.offset;
        for (int res = 0; res <= maxResolution; res++) {

            // The encoder returns either one shard set for the whole resolution or a list of
            // sub-slices, each of which is its own shard set.
            Shard meta = ReveReedSolomon.getInstance().encodeParity(iframe.data, offset, resLength[res], 28);

            if (meta.getSubSlices() == null || meta.getSubSlices().isEmpty()) {
                // Single slice: the core sends it and returns the offset moved past this
                // resolution.
                offset = reedSolomonProcessCore(ifr, offset, res, resLength[res], meta);
            } else {
                // Several slices: the slice count is recorded, and each sub-slice is sent with the
                // same offset and length. The core's returned offset is ignored, and the offset
                // moves once, by the whole resolution length.
                int c = meta.getSubSlices().size();
                ifr.updateSlicePerResolution(res, c);

                for (int s = 0; s < c; ++s) {
                    Shard p = meta.getSubSlices().get(s);
                    reedSolomonProcessCore(ifr, offset, res, resLength[res], p);
                }
                offset += resLength[res];
            }
        }
        LoggerInterface.EncodeDetails.debug("{}: Encoded subFrameCounts: {} (dataCount {}) encodedLengths: {} ReedSolomonLengths: {} t: {}",
                iframe.frameType, ifr.encoded_subframe_packets, ArrayListPrint.printSlicesShardDataCount(ifr.getShardInfo()), ifr.encoded_lengths, ifr.encoded_lengths_recovered, ifr.timestamp);
    }

    /**
     * Sends every shard of one Reed-Solomon slice as RTP packets and returns the offset after this slice.
     */
    private int reedSolomonProcessCore(VideoFrame ifr, int offset, int res, int resourceLength, Shard s) {
        // The total includes both data and parity shards; each one becomes one packet.
        int c = s.getTotalShardsCount();
        // Records the first sequence number this slice will use before the loop advances the
        // counter.
        s.setStartSequence(this.sequenceNumber);
        ifr.setShardInfo(res, s, 1);

        {
            // The payload length is data shards times shard length minus padding: 4 data shards of
            // 300 bytes with 50 bytes of padding give 1150. The recovered length counts every
            // shard, so 6 shards give 1800.
            ifr.encoded_lengths.get(res).get(s.getSliceSequence()).set(s.getDataShardCount() * s.getShardLen() - s.getPaddingLen());
            ifr.encoded_subframe_packets.get(res).get(s.getSliceSequence()).set(c);
            ifr.encoded_lengths_recovered.get(res).get(s.getSliceSequence()).set(c * s.getShardLen());
        }

        byte[][] parts = s.getData();

        // One pooled frame is refilled for every shard; this works because
        // prepareAndPushScreenVideoRtpPacketToBeSent clones it before sending. It is freed after
        // the loop.
        SubVideoFrame rtpPacket = SubVideoFrame.getInstance();
        for (int j = 0; j < c; ++j) {
            rtpPacket.len = s.getShardLen();
            rtpPacket.sequenceNumber = this.sequenceNumber;
            this.sequenceNumber = SequenceUtils.nextSequence(this.sequenceNumber);

            rtpPacket.timestamp = ifr.timestamp;
            rtpPacket.frameType = ifr.frameType;

            // Frames of type 0 also carry their parent I-frame timestamp and index.
            if (rtpPacket.frameType == 0) {
                rtpPacket.parent_frame_timestamp = ifr.parent_Iframe_timestamp;
                rtpPacket.pFrameIndex = ifr.pFrameIndex;
            }

            rtpPacket.resolution = res;

            System.arraycopy(parts[j], 0, rtpPacket.data, rtpPacket.offset, rtpPacket.len);

            // marker bit: 3 = first and last, 0 = first, 2 = last, 1 = middle
            if (j == 0 && rtpPacket.len >= resourceLength) {
                rtpPacket.markerBit = 3;
            } else if (j == 0) {
                rtpPacket.markerBit = 0;
            } else if (j == c - 1) {
                rtpPacket.markerBit = 2;
            } else {
                rtpPacket.markerBit = 1;
            }

            prepareAndPushScreenVideoRtpPacketToBeSent(rtpPacket,s);
        }


        // The offset moves by the full resource length whatever the shard sizes were.
        offset += resourceLength;
        SubVideoFrame.freeFrame(rtpPacket);

        // The shard goes back to its pool, so the caller must not use it after this returns.
        Shard.freeInstance(s);
        return offset;
    }

    /**
     * The clone is made on the caller's thread, so the queued task never reads the packet buffer
     * that the caller goes on to reuse. The task then files the clone into the VideoFrame for its
     * timestamp.
     */
    private void saveBackup(SubVideoFrame rtpPacket) {
        SubVideoFrame redundant = rtpPacket.clone();

        executorService.submit(() -> {
            VideoFrame queueObject = null;
            queueObject = backupFrames.get(redundant.timestamp);
            if (queueObject == null) {  // it will be null if its first slice  -> take a queue object ready to receive
                if (backupFrames.size() > 2) {            // remove and get queue as queue is full
                    // maxt ends up holding the smallest key, which is the oldest timestamp. For
                    // example, with keys {100, 133, 166} and a packet at 200, frame 100 is
                    // removed, reset and reused for 200.
                    long maxt = Long.MAX_VALUE;
                    for (Long t : backupFrames.keySet()) {
                        if (maxt > t) {
                            maxt = t;
                        }
                    }

                    queueObject = backupFrames.remove(maxt);
                    queueObject.reset();
                } else {  // we have to take a new queue object because queue is not full
                    queueObject = VideoFrame.getInstance();
                }
                queueObject.timestamp = redundant.timestamp;
                backupFrames.put(queueObject.timestamp, queueObject);
            }

            queueObject.receiveSubFrame(redundant, 0);

        });


    }

    /**
     * Only the backed-up frameType 1 frames can be resent; a timestamp with no backup is logged
     * and ignored.
     */
    public void retransmitScreenVideoPacket(long timestamp, int resolution, int slice, int startSeq, int endSeq) {
        VideoFrame v = backupFrames.get(timestamp);
        if (v == null) {
            LoggerInterface.NackDetails.debug("     error screen video Nack,no backup video frame matching this timestamp t : {}", timestamp);
            return;
        }

        ArrayList<ResolutionSliceData> resolutions = (ArrayList<ResolutionSliceData>) v.getResolutionMap2D().get(resolution);

        int c = resolutions.size();

        // Slice 31 resends the requested range from every slice of the resolution. Any other slice
        // must be below the slice count; for example, with 2 slices, slice 2 is rejected.
        if (slice == 31) {
            for (int k = 0; k < c; ++k) {
                retransmitCore(timestamp, resolutions.get(k), startSeq, endSeq);
            }
        } else {
            if (slice >= c) {
                LoggerInterface.NackDetails.debug("     error screen video Nack,invalid slice sequence : {} (highest : {}) timestamp t : {}",
                        slice, c, timestamp);
                return;
            }
            ResolutionSliceData rs = resolutions.get(slice);
            retransmitCore(timestamp, rs, startSeq, endSeq);
        }
    }

    public void retransmitCore(long timestamp, ResolutionSliceData rs, int startSeq, int endSeq) {

        if (rs == null) {
            LoggerInterface.NackDetails.debug("     error screen video Nack,resolutionSliceData = null  t : {}", timestamp);
            return;
        }

        int res = rs.getResolutionIndex();
        int sliceSeq = rs.getSliceIndex();

        if (rs.getSubFrames().isEmpty()) {
            LoggerInterface.NackDetails.debug("     error screen video Nack,resolutionSliceData empty slice : {} res : {} t : {}", sliceSeq, res, timestamp);
            return;
        }


        // A 65001 start or end is replaced by the first or last stored sequence, so passing 65001
        // for both resends the whole slice.
        if (startSeq == 65001) {
            startSeq = rs.getSubFrames().getFirstElement().sequenceNumber;
        }
        if (endSeq == 65001) {
            endSeq = rs.getSubFrames().getLastElement().sequenceNumber;
        }

        // Validation runs after the 65001 substitution, so the substituted values are checked too.
        if (SequenceUtils.isSequenceInvalid(startSeq) || SequenceUtils.isSequenceInvalid(endSeq)) {
            LoggerInterface.NackDetails.debug("     error screen video Nack,Invalid sequence Start : {} or End : {} slice : {} res : {} t : {}",
                    startSeq, endSeq, sliceSeq, res, timestamp);
            return;
        }

        // Requests whose distance, as computed by SequenceUtils, is negative or above 256 are
        // rejected and nothing is sent.
        int diff = SequenceUtils.distance(startSeq, endSeq);

        if (diff < 0 || diff > 256) {
            if(Configurations.getInstance().isLogSSDebug())
                logger.debug("     Invalid (exceeding limit) retransmission request from media startSequence: {} endSequence: {}", startSeq, endSeq);

            LoggerInterface.NackDetails.debug("     error screen video Nack,Invalid loss diff : {} Start : {} or End : {} res : {},slice : {},t : {}",
                    diff, startSeq, endSeq, res, sliceSeq, timestamp);
            return;
        }

        LoggerInterface.NackDetails.debug("     replying screen video Nack t : {} res : {} slice : {} seq : {} -> {}", timestamp, res, sliceSeq, startSeq, endSeq);

        rs.getSubFrames().getPackets(screenVideo_rtpPackets, startSeq, endSeq);

        for (RtpPacket p : screenVideo_rtpPackets) {
            SubVideoFrame rp = (SubVideoFrame)p;

            // Each packet is pushed as an rtpClone rather than as the stored object, and its
            // length is counted as NACK-reply traffic.
            Application.mediamanager.getRtpSenderThread().pushRtpFrameToBeSent(rp.rtpClone());
            NetworkMonitorThread.stream_SCREEN_VIDEO_NACK_REPLY.addUpBytes(rp.len);
        }
        screenVideo_rtpPackets.clear();
    }

    public void stopShare() {
        if (executorService != null) {
            // shutdown lets backup tasks already submitted finish but accepts no new ones.
            executorService.shutdown();
        }
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        // Expects a running conference that still holds participant 100 from startShare.
        ClientParticipant dummyParticipant = conference.getParticipant(100);
        conference.stopScreenShare(dummyParticipant);
        conference.removeParticipant(dummyParticipant.getID());
        // The other placeholders are removed only if they are still present.
        for (int i = 2; i < 20; i++) {
            ClientParticipant dummyParticipant2 = conference.getParticipant(100 + i - 1);
            if (dummyParticipant2 != null) {
                conference.removeParticipant(dummyParticipant2.getID());
            }
        }
        if (recorderThread != null) {
            recorderThread.shutdown();
            recorderThread = null;
        }
        if (decoderThread != null) {
            decoderThread.shutdown();
            decoderThread = null;
        }
        if (resizeThread != null) {
            resizeThread.shutdown();
            resizeThread = null;
        }

        if (screenSharePlayer != null) {
            screenSharePlayer.shutDown();
            screenSharePlayer = null;
        }

        if (borderPlotter != null) {
            borderPlotter.shutdown();
        }
        if (screenBorderWindows != null) {
            screenBorderWindows.destroyScreenBorder();
        }

        // On Mac the border is always destroyed, whether a window or a display was shared.
        if (Application.currentOs == OSDetector.OsType.MAC_OS) {
            MacApplicationIDLoader.destroyScreenBorder();
        }

        // Backup frames are destroyed and the map is emptied, so the next share starts without old
        // frames.
        for (VideoFrame queueObject : this.backupFrames.values()) {
            queueObject.onDestroy();
        }
        this.backupFrames.clear();

        // Listeners hear about the stop after cleanup, and shareOn is cleared last.
        for (ScreenRecorderListener listener : listenerList) {
            listener.onScreenShareStop();
        }
        shareOn = false;
    }

    /**
     * Scans by timestamp in linear time. If no frame matches, a new pooled frame with that
     * timestamp is queued and returned, so later calls with the same timestamp get that same
     * frame.
     */
    public VideoFrame getScreenFrame(long timestamp) {
        // encodedFrame is created in the constructor, so this scan and saveScreenFrame can use it
        // directly.
        for (VideoFrame frame : encodedFrame) {
            if (frame.timestamp == timestamp) {
                return frame;
            }
        }
        VideoFrame frame = VideoFrame.getInstance();
        frame.timestamp = timestamp;
        saveScreenFrame(frame);
        return frame;
    }

    /**
     * Null is ignored, but the same listener registered twice is notified twice.
     */
    public synchronized void register(ScreenRecorderListener listener) {
        if (listener == null) {
            return;
        }
        this.listenerList.add(listener);
    }

    public synchronized void unRegister(ScreenRecorderListener listener) {
        if (listener == null) {
            return;
        }
        this.listenerList.remove(listener);
    }

    public boolean isShareOn() {
        return shareOn;
    }

    public void saveScreenFrame(VideoFrame eFrame) {
        encodedFrame.offer(eFrame);
    }

}
