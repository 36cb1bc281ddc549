/*
 * Drives ClientAudioMiddleware end to end with real Opus codecs and processor chains on a Linux
 * setup. The recorder test fills PCM frames and feeds them, through the recorded and state queues,
 * the way a recorder would. It then decodes whatever the middleware puts on the processed queue.
 * The player tests give the middleware stub participants whose priority queues hold encoded
 * frames. They call mixNextFrame once per frame and check what each participant last played and
 * decoded. Each test configures the middleware first and only then starts it or mixes.
 */
package com.solnetro.audio.middleware.client;

import com.solnetro.audio.AudioTestSignals;
import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.libraries.AudioLibDesktopProcessorTypesInterface;
import com.solnetro.audio.libraries.AudioProcessorEngine;
import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcApmConfig;
import com.solnetro.audio.libraries.dlls.codec.opus.OPUSDecoder;
import com.solnetro.audio.libraries.dlls.codec.opus.OPUSEncoder;
import com.solnetro.audio.libraries.dlls.codec.opus.OpusEncoderConfig;
import com.solnetro.audio.libraries.javaImpl.drc.DynamicRangeCompressionConfig;
import com.solnetro.audio.middleware.MediaParticipantInterface;
import com.solnetro.audio.middleware.client.recordedDataProcessing.RecordedDataState;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.model.AudioFrameShort;
import com.solnetro.core.audio.codecs.AudioCodecGlobalConfig;
import com.solnetro.core.audio.codecs.AudioCodecInterface;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.core.audio.processors.AudioProcessorModuleChain;
import com.solnetro.core.util.LinkedPriorityQueue;
import com.solnetro.core.util.ObjectPair;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.shortarray.ShortArrayUtil;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ClientAudioMiddlewareTest {

    private final AudioConfigurations configurations = new AudioConfigurations();
    /**
     * Every frame in these tests is 2880 samples, which is 60 ms at 48000 Hz, or 5760 bytes as
     * 16-bit PCM.
     */
    private final AudioCodecGlobalConfig codecConfig = new AudioCodecGlobalConfig(48000, 1, 32000, 60);

    /**
     * Wraps the given (type, config) pairs, in the order passed, in a module chain at 48000 Hz
     * mono; a pair with a null config is passed on as is.
     */
    private AudioProcessorEngine engine(ObjectPair... modules) throws Exception {
        return new AudioProcessorEngine(new AudioProcessorModuleChain(new AudioProcessorGlobalConfig(48000, 1),
                new ArrayList<>(Arrays.asList(modules)), null));
    }

    /**
     * Each call returns a new encoder with a default OpusEncoderConfig, so two calls share no
     * encoder state.
     */
    private OPUSEncoder encoder() {
        OPUSEncoder encoder = new OPUSEncoder(codecConfig);
        encoder.setParam(new OpusEncoderConfig());
        return encoder;
    }

    /**
     * Frames 0-3 and 8-11 carry a 440 Hz tone, 4-7 are silent and frame 5 is muted; each frame is
     * queued, then filled and announced chunk by chunk as JavaRecorder does.
     */
    @Test
    void recorderLoopRunsTheSendChainAndEncodesUnmutedFrames() throws Exception {
        LinkedBlockingQueue<AudioFrameBytePacket> recorded = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<RecordedDataState> states = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<AudioFrameBytePacket> processed = new LinkedBlockingQueue<>();
        ClientAudioMiddleware middleware = new ClientAudioMiddleware(OSDetector.OsType.LINUX);
        // Frames go in on recorded, chunk announcements go in on states, and encoded frames come
        // out on processed; "me" is the local id in the configuration.
        middleware.setAudioRecorderMiddleware(new ClientAudioMiddlewareConfiguration(configurations, "me", true),
                recorded, states, processed,
                engine(new ObjectPair(AudioLibDesktopProcessorTypesInterface.webrtcAPM, new WebrtcApmConfig()),
                        new ObjectPair(AudioLibDesktopProcessorTypesInterface.DRC, new DynamicRangeCompressionConfig(-10.0, 2.0)),
                        new ObjectPair(AudioLibDesktopProcessorTypesInterface.rnnNS, null),
                        new ObjectPair(AudioLibDesktopProcessorTypesInterface.MA, null)),
                encoder());
        // Started before any frame is queued; the feeding loop below never waits on the
        // middleware.
        middleware.startRecorderMiddleware();

        for (int f = 0; f < 12; f++) {
            boolean toneFrame = f < 4 || f >= 8;
            short[] pcm = AudioTestSignals.tone(440, toneFrame ? 6000 : 0, f * 2880, 2880);
            // Reserves 16 header bytes; the encoded output is later checked to start at offset 16.
            AudioFrameBytePacket frame = AudioFrameBytePacket.getNewFrame(configurations.getFrameMaxSize(), 16);
            frame.sequenceNumber = f;
            // The frame is queued before any of its chunks is announced.
            recorded.offer(frame);
            // Six chunks of 960 bytes (480 samples) fill 5760 bytes, the whole 2880-sample frame;
            // readLen/2 turns the byte position into the sample index in pcm.
            for (int readLen = 0; readLen < 5760; readLen += 960) {
                ShortArrayUtil.convertShortToByte(pcm, readLen / 2, 480, frame.data, readLen);
                // The third argument flags frame 5 as muted, and the last one is true only for the
                // chunk at byte 4800, the last of the frame.
                states.offer(RecordedDataState.getRecordedData(readLen, 40, f == 5, readLen == 4800));
            }
        }

        OPUSDecoder decoder = new OPUSDecoder(codecConfig);
        short[] decoded = new short[2880];
        List<Integer> sequences = new ArrayList<>();
        // Eleven frames are expected: all twelve except the muted frame 5, which never comes out.
        for (int i = 0; i < 11; i++) {
            // Polling with a timeout means a missing frame fails the assert instead of hanging the
            // test.
            AudioFrameBytePacket frame = processed.poll(10, TimeUnit.SECONDS);
            assertNotNull(frame, "frame " + i);
            sequences.add(frame.sequenceNumber);
            assertEquals(16, frame.offset);
            decoder.decode(frame.data, frame.offset, frame.len, decoded, 0, false);

            // Of the silent frames 4-7, only 6 and 7 are checked, and 5 never arrives.
            if (frame.sequenceNumber == 6 || frame.sequenceNumber == 7) {
                assertTrue(frame.silence, frame.toString());
                assertEquals(0, AudioTestSignals.rms(decoded, 0, 2880), 50);
            }
            // From frame 9 on, the tone is checked: the decoded RMS must be within 30% of the rms
            // the middleware reported. A 440 Hz tone over 60 ms is 26.4 cycles, which gives about
            // 53 zero crossings, with ±4 allowed.
            if (frame.sequenceNumber >= 9) {
                assertFalse(frame.silence, frame.toString());
                assertTrue(frame.rms > 1000, frame.toString());
                assertEquals(frame.rms, AudioTestSignals.rms(decoded, 0, 2880), frame.rms * 0.3);
                assertEquals(53, AudioTestSignals.zeroCrossings(decoded, 0, 2880), 4);
            }
        }
        // Output order follows the recorded order, with 5 left out.
        assertEquals(List.of(0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11), sequences);
        middleware.stopRecorderMiddleware();
    }

    /**
     * Minimal participant: a queue of received encoded frames, its own decoder, and fields where
     * the player records the sequence it last played and the frame it last decoded.
     */
    private static class Participant implements MediaParticipantInterface {
        final String id;
        /**
         * Capacity 100; as the eviction test in LinkedPriorityQueueTest shows, a full queue drops
         * its oldest reduceSize frames (here 5) on the next enqueue.
         */
        final LinkedPriorityQueue<AudioFrameBytePacket> queue = new LinkedPriorityQueue<>(100, 5);
        final OPUSDecoder decoder;
        /**
         * Stays -1 until the player plays one of this participant's frames; the local participant
         * keeps -1.
         */
        int lastPlayed = -1;
        AudioFrameShort decoded;

        Participant(String id, AudioCodecGlobalConfig config) {
            this.id = id;
            this.decoder = new OPUSDecoder(config);
        }

        public String getID() {
            return id;
        }

        public LinkedPriorityQueue getReceivedEncodedAudioFrameQueue() {
            return queue;
        }

        public int getLastPlayedAudioSequence() {
            return lastPlayed;
        }

        public void setLastPlayedAudioSequence(int sequence) {
            lastPlayed = sequence;
        }

        public void setLastDequeuedAudioTimestamp(long timestamp) {
        }

        public AudioFrameShort getLastDequeuedAudioFrameShort() {
            return decoded;
        }

        public void setLastDequeuedAuidoFrameShort(AudioFrameShort frame) {
            decoded = frame;
        }

        public AudioCodecInterface getAudioCodecDecoder() {
            return decoder;
        }

        /**
         * Returns true on every call; the player test expects b's missing frame 3 to be concealed.
         */
        public boolean isRecoverLostPacket() {
            return true;
        }

        /**
         * Returns false for any sequence.
         */
        public boolean getRetransmissionCheck(int lastPlayedSequence) {
            return false;
        }
    }

    /**
     * Encodes frames 1..4 of a tone whose amplitude is given per frame, and enqueues those listed.
     */
    private void receive(Participant participant, double frequency, double[] amplitudes, int... enqueued) {
        // A fresh encoder on each call; the late-frame test relies on this when it sends frame 1 a
        // second time.
        OPUSEncoder encoder = encoder();
        // Indexed by sequence number, so slot 0 stays unused.
        AudioFrameBytePacket[] frames = new AudioFrameBytePacket[5];
        for (int seq = 1; seq <= 4; seq++) {
            short[] pcm = AudioTestSignals.tone(frequency, amplitudes[seq - 1], seq * 2880, 2880);
            frames[seq] = AudioFrameBytePacket.getNewFrame(2000);
            frames[seq].len = encoder.encode(pcm, 0, 2880, frames[seq].data, 0, 2000);
            frames[seq].sequenceNumber = seq;
            // Timestamps step by 60 per frame, in line with the 60 ms frame length.
            frames[seq].timestamp = seq * 60L;
        }
        // Frames are enqueued in the order listed, and the queue sorts them by sequence.
        for (int seq : enqueued) {
            participant.queue.enqueue(frames[seq]);
        }
    }

    @Test
    void playerMixesParticipantsInSequenceOrderAndConcealsALostFrame() throws Exception {
        Participant a = new Participant("a", codecConfig), b = new Participant("b", codecConfig), me = new Participant("me", codecConfig);
        // a's frames arrive out of order with rising amplitude, so a's decoded RMS rises at every
        // step only if they are played 1 to 4.
        receive(a, 440, new double[]{1000, 2000, 3000, 4000}, 3, 1, 4, 2);
        // b lacks frame 3, so the player has to conceal it.
        receive(b, 1000, new double[]{3000, 3000, 3000, 3000}, 1, 2, 4);
        // me carries the configured local id and is expected not to be mixed.
        receive(me, 700, new double[]{3000, 3000, 3000, 3000}, 1, 2, 3, 4);
        ClientAudioMiddleware middleware = new ClientAudioMiddleware(OSDetector.OsType.LINUX);
        middleware.setAudioPlayerMiddleware(new ClientAudioMiddlewareConfiguration(configurations, "me", true),
                List.of(a, b, me), new LinkedBlockingQueue<>(),
                engine(new ObjectPair(AudioLibDesktopProcessorTypesInterface.DRC, new DynamicRangeCompressionConfig(-10.0, 2.0)),
                        new ObjectPair(AudioLibDesktopProcessorTypesInterface.MA, null)));

        double previousRmsOfA = 0;
        for (int seq = 1; seq <= 4; seq++) {
            AudioFrameBytePacket mixed = middleware.mixNextFrame();

            assertEquals(seq, a.lastPlayed);
            double rmsOfA = AudioTestSignals.rms(a.decoded.data, 0, a.decoded.len);
            assertTrue(rmsOfA > previousRmsOfA, "frame " + seq + " of a played in order");
            previousRmsOfA = rmsOfA;

            assertEquals(seq, b.lastPlayed);
            assertEquals(2880, b.decoded.len);
            double rmsOfB = AudioTestSignals.rms(b.decoded.data, 0, 2880);
            assertTrue(rmsOfB > 500, "b's frame " + seq + " played or concealed");
            // b starts with three frames queued. After frame 3 is concealed it still holds frame
            // 4, so the sizes go 2, 1, 1, 0.
            assertEquals(new int[]{2, 1, 1, 0}[seq - 1], b.queue.getSize(), "b keeps frame 4 while frame 3 is concealed");

            // 5760 bytes is one 2880-sample frame.
            assertEquals(5760, mixed.len);
            // a and b play different frequencies, so the RMS of the mix is about the square root
            // of the sum of their squares. For example, RMS values of 707 and 2121 mix to about
            // 2236.
            assertEquals(Math.hypot(rmsOfA, rmsOfB), mixed.rms, 0.1 * mixed.rms, "both participants in mixed frame " + seq);
        }
        // Once every remote queue is drained, mixNextFrame returns null.
        assertNull(middleware.mixNextFrame());
        // The local participant's four frames are left untouched.
        assertEquals(4, me.queue.getSize());
        assertEquals(-1, me.lastPlayed);
    }

    @Test
    void aFrameThatArrivesAfterItWasPlayedIsDroppedNotPlayedAgain() throws Exception {
        Participant a = new Participant("a", codecConfig);
        ClientAudioMiddleware middleware = new ClientAudioMiddleware(OSDetector.OsType.LINUX);
        middleware.setAudioPlayerMiddleware(new ClientAudioMiddlewareConfiguration(configurations, "me", true),
                List.of(a), new LinkedBlockingQueue<>(), engine(new ObjectPair(AudioLibDesktopProcessorTypesInterface.MA, null)));
        double[] amplitudes = {1000, 2000, 3000, 4000};
        receive(a, 440, amplitudes, 1);
        middleware.mixNextFrame();
        // Frame 1 was already played and now arrives again together with frame 2. The second mix
        // drops the stale copy and plays 2, which leaves the queue empty.
        receive(a, 440, amplitudes, 1, 2);
        middleware.mixNextFrame();
        assertEquals(2, a.lastPlayed);
        assertEquals(0, a.queue.getSize());
    }
}
