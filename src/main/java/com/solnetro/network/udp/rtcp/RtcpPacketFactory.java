/*
 * Builds and parses the control packets used for lost-packet requests and keep-alives. Each packet
 * starts with a 4-byte header: a fixed first byte, a type byte, and a 2-byte length that counts
 * only the payload after the header. Builders write into the caller's buffer at an offset and
 * return the number of bytes written. Parsers read a received DatagramPacket, return it to the
 * router's free pool, then ask the audio or screen-share manager to retransmit the requested
 * sequence range.
 */
package com.solnetro.network.udp.rtcp;

import com.solnetro.audio.AudioManager;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.core.util.LossPacketRange;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.utils.bytearray.ByteArrayUtil;
import com.solnetro.video.streams.screen_share.ScreenShareManager;

import java.net.DatagramPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtcpPacketFactory {

    private static final Logger logger = LoggerFactory.getLogger(RtcpPacketFactory.class);

    public static int buildAudioNackPacket(byte[] data, int offset, LossPacketRange lossRange, int sourceMediaID) {
        int index = offset;
        data[index++] = -127;
        data[index++] = RtcpPacketType.AUDIO_NACK;
        // Skips the two length bytes, which are filled in at the end once the payload size is
        // known.
        index += 2; // length
        int payloadStartIndex = index;

        // Unlike the screen request, the timestamp sent is the current wall-clock time, encoded
        // relative to the running conference's reference.
        long ts = System.currentTimeMillis();
        long refTS = RunningConferenceManager
                .getInstance()
                .getRunningConference()
                .getTimestampUtils()
                .referenceEncode(ts);
        // source mediaId
        index = ByteArrayUtil.putValue(data, index, sourceMediaID, 2);
        // lost stream's mediaId
        index = ByteArrayUtil.putValue(data, index, lossRange.mediaID, 2);
        // timestamp
        index = ByteArrayUtil.putValue(data, index, refTS, 4);
        LoggerInterface.AudioNackDetails.debug("    nack timestamp in rtcp packet refTS: {} t: {}", refTS, ts);
        // startSequence
        index = ByteArrayUtil.putValue(data, index, lossRange.startSequenceNumber, 2);
        // endSequence
        index = ByteArrayUtil.putValue(data, index, lossRange.endSequenceNumber, 2);

        // Writes the payload size into the reserved header slot. Here it is 2+2+4+2+2 = 12, so the
        // method returns 16 including the header.
        ByteArrayUtil.putValue(data, payloadStartIndex - 2, index - payloadStartIndex, 2); // length

        return index - offset;
    }

    public static int buildScreenVideoNackPacket(byte[] data, int offset, LossPacketRange lossRange, int sourceMediaID) {
        int index = offset;
        data[index++] = -127;
        data[index++] = RtcpPacketType.SCREEN_VIDEO_NACK;
        index += 2; // length
        int payloadStartIndex = index;

        // source mediaId
        index = ByteArrayUtil.putValue(data, index, sourceMediaID, 2);

        // lost stream's mediaId
        index = ByteArrayUtil.putValue(data, index, lossRange.mediaID, 2);
        // timestamp
        index = ByteArrayUtil.putValue(data, index,
                RunningConferenceManager
                        .getInstance()
                        .getRunningConference()
                        .getTimestampUtils()
                        .referenceEncode(lossRange.timestamp), 4);

        // res -> 3 bits  || slice -> 5 bits
        data[index++] = (byte) ((lossRange.resolution & 0x7) << 5 | (lossRange.slice & 0x1F));
        // Leaves one byte unwritten; the parser skips the same byte, so both sides stay aligned.
        index++;

        // startSequence
        index = ByteArrayUtil.putValue(data, index, lossRange.startSequenceNumber, 2);
        // endSequence
        index = ByteArrayUtil.putValue(data, index, lossRange.endSequenceNumber, 2);

        // The payload is 2+2+4+1+1+2+2 = 14 bytes, so the method returns 18.
        ByteArrayUtil.putValue(data, payloadStartIndex - 2, index - payloadStartIndex, 2); // length

        return index - offset;
    }

    public static int buildKeepAlivePacket(byte[] data, int offset, int mediaID) {
        int index = offset;
        data[index++] = -127;
        data[index++] = RtcpPacketType.KEEP_ALIVE;
        index += 2; // length
        int payloadStartIndex = index;

        // source mediaId
        index = ByteArrayUtil.putValue(data, index, mediaID, 2);

        // mediaId
        index = ByteArrayUtil.putValue(data, index, mediaID, 2);

        // The payload is two 2-byte media IDs, both set to mediaID, so the length is 4 and the
        // return is 8.
        ByteArrayUtil.putValue(data, payloadStartIndex - 2, index - payloadStartIndex, 2); // length

        return index - offset;
    }

    public static void parseAudioNackPacket(DatagramPacket packet) {
        int index = 0;
        try {
            // The offset of 8 skips the 4-byte header plus the source and lost-stream media IDs,
            // landing on the timestamp. If reading the offset fails, reading starts from 0
            // instead.
            index = packet.getOffset() + 8;
        } catch (Exception e) {
            logger.error("Error during getting audio pack nack offset ", e);
        }

        // timestamp
        long timestamp = ByteArrayUtil.getLongValue(packet.getData(), index, 4);
        index += 4;
        timestamp = RunningConferenceManager
                .getInstance()
                .getRunningConference()
                .getTimestampUtils()
                .referenceDecode(timestamp);

        // startSequence
        int startSequence = ByteArrayUtil.getIntValue(packet.getData(), index, 2);
        index += 2;
        // endSequence
        int endSequence = ByteArrayUtil.getIntValue(packet.getData(), index, 2);

        LoggerInterface.AudioNackDetails.debug("recv audio Nack,timestamp : {} seqStart : {},seqEnd : {}",
                new Object[]{timestamp, startSequence, endSequence});

        // The packet goes back to the free pool only after every field has been copied into
        // locals, because the receiver may reuse its buffer at once.
        RtcpRouterThread.freeRTCPDatagramPackets(packet);

        AudioManager.getInstance().retransmitAudioPacket(startSequence, endSequence);
    }

    public static void parseScreenVideoNackPacket(DatagramPacket packet) {
        int index = packet.getOffset() + 8;

        // timestamp
        long timestamp = ByteArrayUtil.getLongValue(packet.getData(), index, 4);
        index += 4;
        timestamp = RunningConferenceManager
                .getInstance()
                .getRunningConference()
                .getTimestampUtils()
                .referenceDecode(timestamp);

        // parse resolution & slice
        int resolution = (packet.getData()[index] >> 5) & 0x7;
        int slice = (packet.getData()[index++] & 0x1F);
        // Skips the reserved byte that the builder leaves after resolution and slice.
        index++;
        // startSequence
        int startSequence = ByteArrayUtil.getIntValue(packet.getData(), index, 2);
        index += 2;
        // endSequence
        int endSequence = ByteArrayUtil.getIntValue(packet.getData(), index, 2);
        index += 2;
        LoggerInterface.NackDetails.debug("recv screen video Nack,t : {} res : {},slice : {},seqStart : {},seqEnd : {}",
                new Object[]{timestamp, resolution, slice, startSequence, endSequence});
        RtcpRouterThread.freeRTCPDatagramPackets(packet);

        ScreenShareManager.getInstance().retransmitScreenVideoPacket(timestamp, resolution, slice, startSequence,
                endSequence);
    }
}
