/*
 * Round-trips packets through RtpPacketFactory's build and parse methods into a
 * ClientParticipant's receive queues, checking that the redundancy in the packets restores lost
 * data. The audio test builds packets that each carry earlier frames and drops one of them. The
 * screen test encodes a slice with ReveReedSolomon, sends all but two shards, and merges the rest
 * back into the slice. One LocalMeeting is opened for the whole class and closed after all its
 * tests.
 */
package com.solnetro.network.udp.rtp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.conference.LocalMeeting;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.core.util.SequenceUtilsExtend;
import com.solnetro.reed.solomon.ReveReedSolomon;
import com.solnetro.reed.solomon.shard.Shard;
import com.solnetro.reed.solomon.shard.ShardMetadata;
import com.solnetro.video.SubVideoFrame;
import com.solnetro.video.VideoFrame;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RtpPacketFactoryTest {

    private static LocalMeeting meeting;
    private final ClientParticipant participant = new ClientParticipant("p", "P", false, 7, new AudioConfigurations());

    @BeforeAll
    static void startMeeting() throws Exception {
        meeting = new LocalMeeting();
    }

    @AfterAll
    static void stopMeeting() {
        meeting.close();
    }

    /** The bytes in a receive buffer, as the router hands them to the parser. */
    private static DatagramPacket received(byte[] data, int length) {
        // The copy is zero-padded past length up to 2048 bytes, so the parser must go by the given
        // length, not by the array size.
        return new DatagramPacket(Arrays.copyOf(data, 2048), length);
    }

    /** Frames 10 to 12 are sent, each packet carrying up to two earlier frames; the packet of 11 is lost. */
    @Test
    void lostAudioFrameIsRecoveredFromTheNextPacket() {
        long now = System.currentTimeMillis();
        // Indexed by sequence number, so only slots 10 to 12 are ever filled.
        DatagramPacket[] packets = new DatagramPacket[13];
        for (int seq = 10; seq <= 12; seq++) {
            AudioFrameBytePacket frame = AudioFrameBytePacket.getNewFrame(new AudioConfigurations().getFrameMaxSize(), 16);
            frame.sequenceNumber = seq;
            frame.timestamp = now + seq;
            frame.rms = 100 * seq;
            // Only frame 11 is marked silent, so the check on the recovered copy shows that the
            // flag travels with the redundant frame.
            frame.silence = seq == 11;
            frame.len = 40;
            // Fills the 40 payload bytes after the first 16 with the sequence number; the
            // recovered frame's payload is compared against these bytes.
            Arrays.fill(frame.data, 16, 56, (byte) seq);
            // The returned packet length replaces len before the buffer is copied out as the
            // received packet.
            frame.len = RtpPacketFactory.buildAudioPacket(frame, 2);
            packets[seq] = received(frame.data, frame.len);
        }

        RtpPacketFactory.parseAudioPacket(packets[10], participant);
        // Packet 11 is never parsed; frame 11 reaches the queue only as an earlier frame carried
        // in packet 12.
        RtpPacketFactory.parseAudioPacket(packets[12], participant);

        assertEquals("10 11 12", participant.getReceivedEncodedAudioFrameQueue().getQueueSequences().toString().trim());
        AudioFrameBytePacket recovered = (AudioFrameBytePacket) participant.getReceivedEncodedAudioFrameQueue().getPacket(11);
        assertEquals(now + 11, recovered.timestamp);
        // The rms of frame 11 was set to 100 × 11 = 1100.
        assertEquals(1100, recovered.rms);
        assertTrue(recovered.silence);
        byte[] payload = new byte[40];
        Arrays.fill(payload, (byte) 11);
        assertArrayEquals(payload, Arrays.copyOfRange(recovered.data, recovered.offset, recovered.offset + recovered.len));
    }

    /** One data and one parity shard of a slice are lost; the rest restore it from the metadata they carry. */
    @Test
    void screenPacketsKeepTheShardMetadataThatRestoresTheSlice() {
        byte[] slice = new byte[4999];
        new Random(3).nextBytes(slice);
        Shard sent = ReveReedSolomon.getInstance().encodeParity(slice, 0, slice.length, 28);
        // Each shard's sequence number is derived from this start and the shard's index through
        // distantSequence.
        sent.setStartSequence(65000);
        long time = System.currentTimeMillis();
        for (int i = 0; i < sent.getTotalShardsCount(); i++) {
            // Skips data shard 1 and the shard right after the data shards, which is the first
            // parity shard.
            if (i == 1 || i == sent.getDataShardCount()) {
                continue;
            }
            SubVideoFrame shard = SubVideoFrame.getInstance();
            shard.sequenceNumber = SequenceUtilsExtend.distantSequence(sent.getStartSequence(), i);
            shard.timestamp = time;
            shard.frameType = VideoFrame.I_FRAME;
            shard.resolution = 0;
            shard.len = sent.getShardLen();
            System.arraycopy(sent.getData()[i], 0, shard.data, shard.offset, shard.len);
            byte[] packet = new byte[1500];
            // Each packet carries the Reed-Solomon block's metadata from sent along with the shard
            // bytes.
            int length = RtpPacketFactory.buildVideoPacket(packet, 0, shard, RtpPacketType.SCREEN_VIDEO, sent);
            RtpPacketFactory.parseScreenVideoPacket(received(packet, length), participant);
        }

        // All shards were sent with the same timestamp, so they are gathered into one screen
        // frame.
        VideoFrame frame = participant.getScreenFrame(time);
        ShardMetadata expected = new ShardMetadata();
        sent.loadShardMetaData(expected);
        // The metadata kept with the first shard-info entry must match what sent reports, compared
        // as strings.
        assertEquals(expected.toString(), frame.getShardInfo().get(0).get(0).toString());
        // The shards were all sent with resolution 0, and the merge is run with this maximum.
        frame.maxResolution = 0;
        frame.mergeSubFrames();
        // The merged frame holds exactly the 4999 original bytes, so the missing data shard was
        // rebuilt from the others.
        assertArrayEquals(slice, Arrays.copyOfRange(frame.data, 0, frame.len));
    }
}
