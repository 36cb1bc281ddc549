package com.solnetro.audio.middleware.client;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.libraries.AudioProcessorEngine;
import com.solnetro.audio.middleware.MediaParticipantInterface;
import com.solnetro.audio.middleware.client.recordedDataProcessing.RecordedDataState;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.model.AudioFrameShort;
import com.solnetro.core.audio.codecs.AudioCodecInterface;
import com.solnetro.core.protocol.RtpPacket;
import com.solnetro.core.util.LinkedPriorityQueue;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.sequence.SequenceUtils;
import com.solnetro.utils.shortarray.ShortArrayUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The middle of the client's audio pipeline, as two loops.
 * Recorder: each 10 ms chunk JavaRecorder announces goes through the send chain; the finished frame
 * is Opus-encoded into its own buffer after the packet header room, or dropped when muted.
 * Player: once per frame duration, the next frame of every participant is taken in sequence order
 * and decoded (lost frames concealed), the frames are mixed, run through the receive chain and
 * handed to JavaPlayer.
 * Each loop's thread releases its engine when it ends.
 */
public class ClientAudioMiddleware {
    private static final Logger logger = LoggerFactory.getLogger(ClientAudioMiddleware.class);

    /**
     * A gap of up to this many lost frames is concealed frame by frame; a longer one is skipped.
     */
    private static final int MAX_CONCEALED_FRAMES = 3;
    /**
     * Received frames a participant may have waiting; older ones are dropped to bound the delay.
     */
    private static final int MAX_QUEUED_FRAMES = 5;
    /**
     * Mixed frames waiting for the player; further ones are dropped.
     */
    private static final int MAX_MIXED_FRAMES = 3;

    private ClientAudioMiddlewareConfiguration recorderConfiguration;
    private LinkedBlockingQueue<AudioFrameBytePacket> recordedDataQueue;
    private LinkedBlockingQueue<RecordedDataState> recordedDataStateQueue;
    private LinkedBlockingQueue<AudioFrameBytePacket> recordedProcessedDataQueue;
    private AudioProcessorEngine sendEngine;
    private AudioCodecInterface encoder;
    private Thread recorderThread;

    private ClientAudioMiddlewareConfiguration playerConfiguration;
    private Collection<MediaParticipantInterface> participants;
    private LinkedBlockingQueue<AudioFrameBytePacket> mixedAudioPacketQueue;
    private AudioProcessorEngine receiveEngine;
    private int[] mixBuffer;
    private short[] mixedSamples;
    private Thread playerThread;

    public ClientAudioMiddleware(OSDetector.OsType osType) {
    }

    public void setAudioRecorderMiddleware(ClientAudioMiddlewareConfiguration configuration,
                                           LinkedBlockingQueue<AudioFrameBytePacket> recordedDataQueue,
                                           LinkedBlockingQueue<RecordedDataState> recordedDataStateQueue,
                                           LinkedBlockingQueue<AudioFrameBytePacket> recordedProcessedDataQueue,
                                           AudioProcessorEngine sendEngine, AudioCodecInterface encoder) {
        this.recorderConfiguration = configuration;
        this.recordedDataQueue = recordedDataQueue;
        this.recordedDataStateQueue = recordedDataStateQueue;
        this.recordedProcessedDataQueue = recordedProcessedDataQueue;
        this.sendEngine = sendEngine;
        this.encoder = encoder;
    }

    /**
     * The send chain, which takes the played audio for its echo canceller.
     */
    public AudioProcessorEngine getRecorderAudioFilters() {
        return sendEngine;
    }

    public void startRecorderMiddleware() {
        recorderThread = new Thread(this::runRecorder, "AudioRecorderMiddleware");
        recorderThread.setPriority(Thread.MAX_PRIORITY);
        recorderThread.start();
    }

    public void stopRecorderMiddleware() throws InterruptedException {
        stop(recorderThread);
    }

    public void setAudioPlayerMiddleware(ClientAudioMiddlewareConfiguration configuration,
                                         Collection<MediaParticipantInterface> participants,
                                         LinkedBlockingQueue<AudioFrameBytePacket> mixedAudioPacketQueue,
                                         AudioProcessorEngine receiveEngine) {
        this.playerConfiguration = configuration;
        this.participants = participants;
        this.mixedAudioPacketQueue = mixedAudioPacketQueue;
        this.receiveEngine = receiveEngine;
        // Bytes to 16-bit samples: 5760 / 2 = 2880 with the defaults.
        int frameSamples = configuration.getAudioConfigurations().getFrameSizeInByte() / 2;
        // int, so sums of several 16-bit frames can exceed the short range before they are
        // clamped.
        this.mixBuffer = new int[frameSamples];
        this.mixedSamples = new short[frameSamples];
    }

    public void startPlayMiddleware() {
        playerThread = new Thread(this::runPlayer, "AudioPlayerMiddleware");
        playerThread.setPriority(Thread.MAX_PRIORITY);
        playerThread.start();
    }

    public void stopPlayMiddleware() throws InterruptedException {
        stop(playerThread);
    }

    private static void stop(Thread thread) throws InterruptedException {
        if (thread != null) {
            // interrupt wakes take or sleep. join waits until the loop's finally has released its
            // engine.
            thread.interrupt();
            thread.join();
        }
    }

    private void runRecorder() {
        AudioConfigurations audioConfigurations = recorderConfiguration.getAudioConfigurations();
        // Bytes of one 10 ms mono chunk: 480 × 2 = 960 at 48 kHz.
        int chunkBytes = audioConfigurations.getSampleCountInBetween(10) * audioConfigurations.getBytesPerSample();
        // One whole frame, 2880 samples with the defaults. Each chunk goes to the place given by
        // its byte offset.
        short[] pcm = new short[audioConfigurations.getFrameSizeInByte() / 2];
        try {
            while (true) {
                AudioFrameBytePacket frame = recordedDataQueue.take();
                RecordedDataState state;
                // A frame is taken first, then one state per chunk up to the last one. States must
                // arrive in the order of their frames.
                do {
                    state = recordedDataStateQueue.take();
                    // Byte offset to sample offset: 960 becomes 480.
                    int sampleOffset = state.getReadOffset() / 2;
                    ShortArrayUtil.convertByteToShort(frame.data, state.getReadOffset(), chunkBytes, pcm, sampleOffset);
                    sendEngine.process(pcm, sampleOffset, chunkBytes / 2, frame, state.getEchoDelay());
                } while (!state.isLastChunk());

                // Only the last chunk's state decides muting. The frame has already gone through
                // the send chain.
                if (state.isMuted()) {
                    AudioFrameBytePacket.freeFrame(frame);
                    continue;
                }
                // frame.data's raw PCM is already in pcm, so the encoder may write over it.
                try {
                    // The packet builder appends two earlier frames after this one, so each may
                    // take a third of the room.
                    frame.len = encoder.encode(pcm, 0, pcm.length, frame.data, frame.offset, (frame.data.length - frame.offset) / 3);
                    recordedProcessedDataQueue.offer(frame);
                } catch (RuntimeException e) {
                    logger.error("Could not encode audio frame {}", frame, e);
                    // The frame goes back to the pool and the loop goes on with the next one.
                    AudioFrameBytePacket.freeFrame(frame);
                }
            }
        } catch (InterruptedException e) {
            logger.debug("Recorder middleware stopped");
        } finally {
            // Runs on this thread however the loop ends.
            sendEngine.release();
        }
    }

    private void runPlayer() {
        long frameDuration = playerConfiguration.getAudioConfigurations().getFrameDuration();
        // Deadlines step from a fixed start, so overruns do not add up. A late pass sleeps 0 and
        // catches up.
        long nextFrameTime = System.currentTimeMillis();
        try {
            while (true) {
                nextFrameTime += frameDuration;
                Thread.sleep(Math.max(0, nextFrameTime - System.currentTimeMillis()));
                try {
                    AudioFrameBytePacket frame = mixNextFrame();
                    // Capping the queue keeps playback latency from growing. Extra frames are
                    // freed.
                    if (frame != null && mixedAudioPacketQueue.size() < MAX_MIXED_FRAMES) {
                        mixedAudioPacketQueue.offer(frame);
                    } else {
                        AudioFrameBytePacket.freeFrame(frame);
                    }
                } catch (RuntimeException e) {
                    // A failed frame is logged and the timing goes on.
                    logger.error("Could not mix audio frame", e);
                }
            }
        } catch (InterruptedException e) {
            logger.debug("Player middleware stopped");
        } finally {
            receiveEngine.release();
        }
    }

    /**
     * Mixes the next frame of every participant (the local one left out when configured) and runs
     * the mix through the receive chain; null when no participant has audio.
     */
    AudioFrameBytePacket mixNextFrame() {
        // Cleared for each frame. The sums are clamped to 16 bits below.
        Arrays.fill(mixBuffer, 0);
        boolean mixed = false;
        for (MediaParticipantInterface participant : participants) {
            if (playerConfiguration.isSkipOwnAudio() && participant.getID().equals(playerConfiguration.getParticipantId())) {
                continue;
            }
            AudioFrameShort decoded = nextDecodedFrame(participant);
            if (decoded != null) {
                // Only decoded.len samples are added. The rest of the mix gets nothing from this
                // participant.
                for (int i = 0; i < decoded.len; i++) {
                    mixBuffer[i] += decoded.data[i];
                }
                mixed = true;
            }
        }
        if (!mixed) {
            return null;
        }
        for (int i = 0; i < mixBuffer.length; i++) {
            // Clamped instead of wrapping: 30000 + 10000 = 40000 becomes 32767.
            mixedSamples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixBuffer[i]));
        }
        AudioFrameBytePacket frame = AudioFrameBytePacket.getNewFrame(mixedSamples.length * 2);
        // Echo delay 0 on the receive side.
        receiveEngine.process(mixedSamples, 0, mixedSamples.length, frame, 0);
        frame.len = ShortArrayUtil.convertShortToByte(mixedSamples, 0, mixedSamples.length, frame.data, 0);
        frame.timestamp = System.currentTimeMillis();
        return frame;
    }

    /**
     * Decodes the frame after the participant's last played one, unless it is awaited as a
     * retransmission. When that frame is lost but later ones are here, it is concealed: recovered
     * from the next frame's FEC data when that directly follows, else by loss concealment.
     */
    private AudioFrameShort nextDecodedFrame(MediaParticipantInterface participant) {
        LinkedPriorityQueue queue = participant.getReceivedEncodedAudioFrameQueue();
        // Drops the oldest frames down to MAX_QUEUED_FRAMES. Each dropped sequence counts as
        // played, so it is not concealed later.
        while (queue.getSize() > MAX_QUEUED_FRAMES) {
            RtpPacket dropped = queue.dequeue();
            participant.setLastPlayedAudioSequence(dropped.sequenceNumber);
            dropped.free();
        }

        AudioFrameBytePacket head;
        int lastPlayed;
        int gap;
        while (true) {
            head = (AudioFrameBytePacket) queue.getFirstElement();
            if (head == null) {
                return null;
            }
            lastPlayed = participant.getLastPlayedAudioSequence();
            // The very first frame counts as the next one. A gap of 0 or less means already played
            // or a duplicate, and that frame is discarded.
            gap = lastPlayed == -1 ? 1 : SequenceUtils.distance(lastPlayed, head.sequenceNumber);
            if (gap > 0) {
                break;
            }
            queue.dequeue();
            head.free();
        }

        AudioFrameShort decoded = participant.getLastDequeuedAudioFrameShort();
        // One buffer per participant, sized for one frame and reused.
        if (decoded == null) {
            decoded = new AudioFrameShort(mixBuffer.length);
            participant.setLastDequeuedAuidoFrameShort(decoded);
        }
        AudioCodecInterface decoder = participant.getAudioCodecDecoder();

        // Checked after stale frames are gone and before anything is dequeued. While waiting, this
        // participant adds nothing and head stays queued.
        if (participant.getRetransmissionCheck(lastPlayed)) {
            return null;
        }
        // One lost frame is concealed per call while head stays queued: last 10 and head 13 play
        // 11, then 12, then 13.
        if (gap > 1 && gap <= MAX_CONCEALED_FRAMES + 1 && participant.isRecoverLostPacket()) {
            // Advanced first, so the next call sees a gap one shorter.
            participant.setLastPlayedAudioSequence(SequenceUtils.nextSequence(lastPlayed));
            // A gap of 2 means head directly follows the lost frame, so head's FEC data can
            // rebuild it. Otherwise null input conceals the loss.
            boolean fec = gap == 2;
            decoded.len = decoder.decode(fec ? head.data : null, head.offset, head.len, decoded.data, 0, fec);
            return decoded;
        }

        // Reached on a gap of 1, a gap too long to conceal, or with recovery off. Head is played
        // and any lost frames before it are skipped.
        queue.dequeue();
        participant.setLastPlayedAudioSequence(head.sequenceNumber);
        participant.setLastDequeuedAudioTimestamp(head.timestamp);
        try {
            decoded.len = decoder.decode(head.data, head.offset, head.len, decoded.data, 0, false);
        } finally {
            head.free();
        }
        return decoded;
    }
}
