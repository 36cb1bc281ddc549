/*
 * Holds the per-participant state of a conference member on this client: identity and display
 * fields, mute, role, reaction and lobby state, the received audio queue with its codec pair and
 * NACK bookkeeping, and the screen-share frame cache. fromJSON builds an instance from a server
 * record and sets its state to WAITING or JOINED from the lobby flag. Audio loss recovery runs
 * through getRetransmissionCheck, which scans the received queue for gaps, sends one RTCP NACK per
 * gap and stamps each requested sequence with its send time. Screen sharing runs a three-thread
 * pipeline started by startScreenShare and stopped by stopScreenShare, with getScreenFrame
 * screening out frames not newer than the last decoded timestamp.
 */
package com.solnetro.conference.participants;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.libraries.dlls.codec.opus.OPUSDecoder;
import com.solnetro.audio.libraries.dlls.codec.opus.OPUSEncoder;
import com.solnetro.audio.middleware.MediaParticipantInterface;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.model.AudioFrameShort;
import com.solnetro.audio.util.VadLite;
import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.core.audio.codecs.AudioCodecGlobalConfig;
import com.solnetro.core.audio.codecs.AudioCodecInterface;
import com.solnetro.core.protocol.RtcpPacket;
import com.solnetro.core.util.LinkedPriorityQueue;
import com.solnetro.core.util.LossPacketRange;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.network.udp.rtcp.RtcpPacketFactory;
import com.solnetro.network.util.NetworkMonitorThread;
import com.solnetro.ui.conference.meeting_view.body.popup.reaction.Reaction;
import com.solnetro.utils.memory.MaxSizeHashMap;
import com.solnetro.utils.sequence.SequenceUtils;
import com.solnetro.video.VideoConfiguration;
import com.solnetro.video.VideoFrame;
import com.solnetro.video.streams.screen_share.DecoderThread;
import com.solnetro.video.streams.screen_share.PlayerThread;
import com.solnetro.video.streams.screen_share.YuvToRGBConverter;
import com.solnetro.video.util.PriorityHashmap_videoFrame;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javafx.beans.property.ObjectProperty;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientParticipant implements MediaParticipantInterface {

    private String                          id;
    private String                          displayName;
    /**
     * Set by the constructor only when this participant is the local user, or later via
     * setNickName; when non-null it overrides displayName in getDisplayName.
     */
    private String                          nickName;
    private boolean                         muted;
    private Reaction                        reaction;
    /**
     * Received encoded audio frames, ordered by sequence; getRetransmissionCheck scans it for
     * gaps.
     */
    private LinkedPriorityQueue frameToBeServed;
    private AudioFrameBytePacket            lastDequeuedAudioFrameBytePacket;
    private AudioFrameShort                 lastDequeuedAudioFrameShort;
    private long                            lastDequeuedAudioTimestamp;
    private int                             lastPlayedAudioSequence;
    private AudioCodecInterface             audioCodecEncoder;
    private AudioCodecInterface             audioCodecDecoder;
    /**
     * Defaults to true; read and changed only through its accessors here.
     */
    private boolean                         isRecoverLostPacket = true;
    private VadLite[]                       vadLites;
    private int                             mediaID;
    public FileOutputStream                 fos;
    private long                            lastAudioPacketReceivedTime;
    public long                             lastNackSendTime;
    /**
     * Sequence position handed to getMissingRange so each scan resumes where the previous one
     * stopped; starts at -1 before any scan.
     */
    public int                              lastNackSeqNum;
    /**
     * Reused buffer that getMissingRange fills on each check; cleared after the NACKs are sent so
     * ranges are not requested twice.
     */
    private final ArrayList<LossPacketRange> missingList;
    /**
     * Maps each NACKed sequence number to the wall-clock time its NACK was sent; bounded to 256
     * entries by its constructor argument.
     */
    private final MaxSizeHashMap<Integer, Long> nackSendTimeMap;
    /**
     * Screen-share frames keyed by timestamp, shared with the decoder thread created in
     * startScreenShare.
     */
    private final PriorityHashmap_videoFrame    screenShare_priorityMap;
    private DecoderThread                   screenShareDecoder;
    private YuvToRGBConverter                 resizeThread;
    private PlayerThread                    screenSharePlayer;
    /**
     * AtomicLong so the decoder side and the frame lookup can set and read it from different
     * threads without a lock.
     */
    private AtomicLong                      lastDecodedScreenFrameTimestamp;
    private long                            lastDequeuedAudioFrameTimestamp;
    private boolean                         sharingScreen;
    private int                             role;

    public ParticipantState participantState;
    private ObjectProperty<Image> screenShareView;

    private Color colorCode;
    private String thumbnailLink;
    private String propicLink;
    private boolean isImageDownloaded;

    private static final Logger logger = LoggerFactory.getLogger(ClientParticipant.class);



    /**
     * The nickName argument is stored as displayName and the culled flag as the mute state; role
     * starts as GUEST and state as ABSENT until a caller such as fromJSON changes them.
     */
    public ClientParticipant(String id, String nickName, boolean culled, int mediaID, AudioConfigurations audioConfiguration) {
        this.id              = id;
        this.displayName     = nickName;
        this.muted           = culled;
        this.reaction        = Reaction.NO_REACTION;
        this.frameToBeServed = new LinkedPriorityQueue(100, 5);

        this.lastPlayedAudioSequence    = -1;
        lastDequeuedAudioFrameTimestamp = 0;
        lastNackSendTime                = 0;
        lastNackSeqNum                  = -1;

        // Encoder and decoder are separate Opus instances built from the same sample rate, bit
        // rate and frame duration of the conference audio configuration.
        this.setAudioCodecEncoder(new OPUSEncoder(new AudioCodecGlobalConfig(audioConfiguration.getSampleRate(), 1, audioConfiguration.getBitRate(), audioConfiguration.getFrameDuration())));
        this.setAudioCodecDecoder(new OPUSDecoder(new AudioCodecGlobalConfig(audioConfiguration.getSampleRate(), 1, audioConfiguration.getBitRate(), audioConfiguration.getFrameDuration())));

        this.vadLites          = null;
        this.mediaID           = mediaID;
        this.fos    = null;
        this.lastAudioPacketReceivedTime = 0L;
        missingList                 = new ArrayList<>();
        nackSendTimeMap             = new MaxSizeHashMap<>(256);
        screenShare_priorityMap = new PriorityHashmap_videoFrame(10);
        lastDecodedScreenFrameTimestamp  = new AtomicLong(0);
        role                             = ParticipantRole.GUEST;
        colorCode                        = null;
        participantState                 = ParticipantState.ABSENT;
        thumbnailLink                    = null;
        propicLink                       = null;
        isImageDownloaded                = false;

        // Only the local user gets a nickname at construction, so getDisplayName returns it for
        // them and displayName for everyone else.
        if(id.equals(Configurations.getInstance().getParticipantID())) {
            this.nickName = nickName;
        }

    }

    @Override
    public String toString() {
        return "ClientParticipant{" +
                "id='" + id + '\'' +
                ", originalDisplayName='" + displayName + '\'' +
                ", nickName='" + nickName + '\'' +
                ", muted=" + muted +
                ", mediaID=" + mediaID +
                ", lastNackSeqNum=" + lastNackSeqNum +
                ", lastNackSendTime=" + lastNackSendTime +
                ", lastAudioPacketReceivedTime=" + lastAudioPacketReceivedTime +
                '}';
    }

    /**
     * Builds an audio NACK into the packet's own buffer at its offset, sets the length the builder
     * returns, queues it on the RTCP sender thread and adds those bytes to the audio NACK traffic
     * counter. The media ID written here is the local one from Configurations; the remote
     * participant's ID travels inside lossRange.
     */
    private void prepareAndPushAudioNackRtcpPacketToBeSent(LossPacketRange lossRange) {
        RtcpPacket audioNack_rtcpPacket = RtcpPacket.getInstance();

        audioNack_rtcpPacket.setLength(RtcpPacketFactory.buildAudioNackPacket(audioNack_rtcpPacket.getData(), audioNack_rtcpPacket.getOffset(), lossRange, Configurations.getInstance().getMediaID()));
        Application.mediamanager.getRtcpSenderThread().pushRtcpFrameToBeSent(audioNack_rtcpPacket);
        NetworkMonitorThread.stream_AUDIO_NACK.addUpBytes(audioNack_rtcpPacket.getLength());
    }

    public long getLastAudioPacketReceivedTime() {

        return lastAudioPacketReceivedTime;
    }

    public void setLastAudioPacketReceivedTime(long receivedTime) {
        lastAudioPacketReceivedTime = receivedTime;
    }

    /**
     * Returns a cached frame only if it is newer than the last decoded one; a cached frame at or
     * below that mark is freed and removed, and an uncached stale timestamp gives null. Example
     * with last decoded 1000: cached 900 is freed and null returned, uncached 900 returns null,
     * uncached 1200 returns a fresh VideoFrame that is not yet in the map.
     */
    public VideoFrame getScreenFrame(long screenTimeStamp) {
        VideoFrame videoFrame;

        if ((videoFrame = screenShare_priorityMap.get(screenTimeStamp)) != null) {
            if (videoFrame.timestamp <= lastDecodedScreenFrameTimestamp.get()) {

                VideoFrame.freeFrame(screenShare_priorityMap.remove(screenTimeStamp));

                return null;
            }

            return videoFrame;
        } else if (screenTimeStamp <= lastDecodedScreenFrameTimestamp.get()) {
            return null;
        } else {
            videoFrame = VideoFrame.getInstance();

            return videoFrame;
        }
    }

    public void saveScreenFrame(VideoFrame frame) {
        screenShare_priorityMap.enqueue(frame);
    }

    public void setLastDecodedScreenFrameTimestamp(long timestamp) {
        lastDecodedScreenFrameTimestamp.set(timestamp);
    }

    public long getLastDecodeScreenFrame() {
        return lastDecodedScreenFrameTimestamp.get();
    }

    public boolean isSharingScreen() {
        return sharingScreen;
    }

    public void setSharingScreen(boolean isSharing) {
        sharingScreen = isSharing;
    }

    /**
     * Wires decoder, YUV-to-RGB converter and player through two new queues: encoded frames from
     * the priority map become decoded frames, then images drawn into screenShareView. The player
     * receives the property reference held at this moment, so setScreenShareView must be called
     * first; a later change does not reach a running player.
     */
    public void startScreenShare(VideoConfiguration screenConfiguration) {

        LinkedBlockingQueue<VideoFrame> decodedFrame = new LinkedBlockingQueue<VideoFrame>();
        LinkedBlockingQueue<BufferedImage> imageToBeDrawn =new LinkedBlockingQueue<BufferedImage>();

        screenShareDecoder = new DecoderThread(screenShare_priorityMap,decodedFrame,this,screenConfiguration);
        screenShareDecoder.start();
        resizeThread =new YuvToRGBConverter(decodedFrame,imageToBeDrawn,screenConfiguration.getResolution());
        resizeThread.start();
        screenSharePlayer =new PlayerThread(imageToBeDrawn,screenShareView);
        screenSharePlayer.start();

    }

    /**
     * Each thread is shut down and its reference cleared, so a repeated call skips it and
     * startScreenShare can build a fresh pipeline; clearing the map drops any frames still
     * waiting.
     */
    public void stopScreenShare() {
        if (screenShareDecoder != null) {
            screenShareDecoder.shutdown();
            screenShareDecoder = null;
        }
        if (resizeThread != null) {
            resizeThread.shutdown();
            resizeThread = null;
        }
        if (screenSharePlayer != null) {
            screenSharePlayer.shutDown();
            screenSharePlayer = null;
        }
        screenShare_priorityMap.clear();
    }

    /**
     * partId, aMuted and medID are required, since org.json's typed getters throw JSONException
     * when a key is absent; every other key is optional and falls back to the constructor
     * defaults, with dName defaulting to an empty string.
     */
    public static ClientParticipant fromJSON(JSONObject object, Conference conf) {
        String participantId= object.getString("partId");

        String participantDisplayName = "";

        if(object.has("dName"))
            participantDisplayName = object.getString("dName");

        boolean isAudioCulled           = object.getBoolean("aMuted");
        int mediaID                     = object.getInt("medID");
        ClientParticipant clientParticipant    = new ClientParticipant(participantId, participantDisplayName, isAudioCulled, mediaID, conf.getAudioConfigurations());

        if (object.has("sharingScreen"))
            clientParticipant.setSharingScreen(object.getBoolean("sharingScreen"));

        if(object.has("pRole"))
            clientParticipant.setRole(object.getInt("pRole"));

        if(object.has("reaction"))
            clientParticipant.reaction = Reaction.getReaction(object.getInt("reaction"));

        boolean isMeetingLobbyEnabled = false;
        if(object.has("mlEnabled"))
            isMeetingLobbyEnabled = object.getBoolean("mlEnabled");


        if(object.has("mThumb"))
            clientParticipant.thumbnailLink = object.getString("mThumb");

        if(object.has("mProfilePic"))
            clientParticipant.propicLink = object.getString("mProfilePic");

        logger.debug("PROPIC LOGS::: Thumbnail link: "+clientParticipant.thumbnailLink+" propic link: "+clientParticipant.propicLink);


        // Overrides the constructor's ABSENT state, so every participant built here ends up either
        // WAITING or JOINED.
        if(isMeetingLobbyEnabled){
            // when meeting lobby is enabled, then participant's default state is 'waiting'
            clientParticipant.setParticipantState(ParticipantState.WAITING);
        } else{
            clientParticipant.setParticipantState(ParticipantState.JOINED);
        }

        return clientParticipant;
    }

    /**
     * Synchronized on this participant so the download flag is read and written under the same
     * monitor when different threads touch it.
     */
    public synchronized boolean isImageDownloaded(){
        return this.isImageDownloaded;
    }

    public synchronized void setImageDownloaded(boolean downloaded){
        this.isImageDownloaded = downloaded;
    }

    public String getNickName(){
        return this.nickName;
    }

    public void setNickName(String nickName){
        this.nickName = nickName;
    }

    public String getThumbnailLink(){
        return this.thumbnailLink;
    }

    public void setThumbnailLink(String thumbnailLink){
        this.thumbnailLink = thumbnailLink;
    }

    public String getPropicLink(){
        return this.propicLink;
    }

    public void setPropicLink(String propicLink){
        this.propicLink = propicLink;
    }

    public void setParticipantState(ParticipantState participantState){
        this.participantState = participantState;
    }

    public int getRole() {
        return role;
    }

    public Color getColorCode(){
        return this.colorCode;
    }

    public void setColorCode(Color colorCode){
        this.colorCode = colorCode;
    }
    public Reaction getReaction(){
        return this.reaction;
    }

    public void setReaction(Reaction reaction){
        this.reaction= reaction;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public ObjectProperty<Image> getScreenShareView() {
        return screenShareView;
    }

    public void setScreenShareView(ObjectProperty<Image> view) {
        screenShareView = view;
    }

    public String getID() {
        return id;
    }

    public void setID(String newID) {
        id = newID;
    }

    public LinkedPriorityQueue getReceivedEncodedAudioFrameQueue() {
        return frameToBeServed;
    }
    public void setLastDequeuedAudioFrameBytePacket(AudioFrameBytePacket audioFrameBytePacket){
        this.lastDequeuedAudioFrameBytePacket= audioFrameBytePacket;
    }
    public AudioFrameBytePacket getLastDequeuedAudioFrameBytePacket(){
        return this.lastDequeuedAudioFrameBytePacket;
    }

    public void setLastDequeuedAuidoFrameShort(AudioFrameShort audioFrameShort){
        this.lastDequeuedAudioFrameShort = audioFrameShort;
    }

    public AudioFrameShort getLastDequeuedAudioFrameShort(){
        return this.lastDequeuedAudioFrameShort;
    }




    public void setFrameToBeServed(LinkedPriorityQueue frameToBeServed) { this.frameToBeServed= frameToBeServed; }

    /**
     * Prefers the nickname whenever it is non-null, otherwise falls back to the display name from
     * the server record.
     */
    public String getDisplayName() {
        if(this.nickName == null)
            return this.displayName;
        else
            return this.nickName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int route(String command, AudioFrameBytePacket packet) { return 1;}

    /**
     * This participant type always reports itself as not a PSTN client.
     */
    public boolean isPSTNclient() {
        return false;
    }

    public AudioCodecInterface getAudioCodecEncoder() {
        return audioCodecEncoder;
    }

    public void setAudioCodecEncoder(AudioCodecInterface audioCodec) {
        this.audioCodecEncoder = audioCodec;
    }

    public AudioCodecInterface getAudioCodecDecoder() {
        return audioCodecDecoder;
    }

    public void setAudioCodecDecoder(AudioCodecInterface audioCodec) {
        this.audioCodecDecoder = audioCodec;
    }

    public void setRecoverLostPacket(boolean isRecoverLostPacket) {
        this.isRecoverLostPacket = isRecoverLostPacket;
    }

    public boolean isRecoverLostPacket() {
        return isRecoverLostPacket;
    }

    public VadLite getReceivingVad() {
        return vadLites[0];
    }

    public VadLite getSendingVadLite() {
        return vadLites[1];
    }




    public FileOutputStream getFos() {
        return fos;
    }


    public int getMediaID() {
        return mediaID;
    }

    public void setMediaID(int mediaID) {
        this.mediaID = mediaID;
    }

    public boolean getMuted() {
        return muted;
    }

    public void setMuted(boolean culled) {
        this.muted = culled;
    }

    public long getLastDequeuedAudioTimestamp() {
        return lastDequeuedAudioTimestamp;
    }

    public void setLastDequeuedAudioTimestamp(long lastDequeuedAudioTimestamp) {
        this.lastDequeuedAudioTimestamp = lastDequeuedAudioTimestamp;
    }

    public int getLastPlayedAudioSequence() {
        return lastPlayedAudioSequence;
    }

    public void setLastPlayedAudioSequence(int lastPlayedAudioSequence) {
        this.lastPlayedAudioSequence = lastPlayedAudioSequence;
    }

    /**
     * Asks the queue for gaps after lastNackSeqNum, sends one NACK per gap range and records each
     * requested sequence, then looks up the sequence after lastPlayedSequence. Example: range
     * 10..12 adds distance 2 plus 1, so 3 to totalNack, and the loop stamps 10, 11 and 12 and
     * stops at 13.
     */
    public boolean getRetransmissionCheck(int lastPlayedSequence) {
        lastNackSeqNum = frameToBeServed.getMissingRange(this.lastNackSeqNum, missingList, 2, 256);
        int totalNack = 0;

        if (!missingList.isEmpty()) {
            LoggerInterface.AudioNackDetails.debug("send audio nack to: {} mid: {}", getDisplayName(), mediaID);

            for (LossPacketRange packetRange : missingList) {
                long currentTime = System.currentTimeMillis();

                // Tags the range with this remote participant's media ID so the NACK addresses the
                // right stream.
                packetRange.mediaID = mediaID;
                prepareAndPushAudioNackRtcpPacketToBeSent(packetRange);

                LoggerInterface.AudioNackDetails.debug("    seq start: {} seq end: {}", packetRange.startSequenceNumber, packetRange.endSequenceNumber);

                int currentSequence = packetRange.startSequenceNumber;

                totalNack += SequenceUtils.distance(packetRange.startSequenceNumber, packetRange.endSequenceNumber) + 1;
                // Stops at the successor of the end sequence rather than comparing with less-than,
                // so a range that wraps past the sequence limit is still walked correctly through
                // nextSequence.
                while (currentSequence != SequenceUtils.nextSequence(packetRange.endSequenceNumber)) {
                    nackSendTimeMap.put(currentSequence, currentTime);
                    currentSequence = SequenceUtils.nextSequence(currentSequence);
                }
            }

            LoggerInterface.AudioNackDetails.debug("    total nack: {}", totalNack);

            // Emptied after sending so the shared buffer starts empty on the next call.
            missingList.clear();
        }

        int  nextSequenceNumber = SequenceUtils.nextSequence(lastPlayedSequence);
        Long nackSendTime       = nackSendTimeMap.get(nextSequenceNumber);

        // No NACK recorded for the next sequence to play means nothing was requested for it.
        if (nackSendTime == null) {
            return false;
        }


        AudioFrameBytePacket frame = (AudioFrameBytePacket) frameToBeServed.getFirstElement();

        if (frame != null && SequenceUtils.compareMin(frame.sequenceNumber, nextSequenceNumber) <= 0) {
            return false;
        }

        return false;

    }

}
