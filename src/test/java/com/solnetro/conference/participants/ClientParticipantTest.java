package com.solnetro.conference.participants;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.conference.LocalMeeting;
import com.solnetro.network.udp.rtcp.RtcpPacketType;
import com.solnetro.utils.bytearray.ByteArrayUtil;

import java.net.DatagramPacket;

import org.junit.jupiter.api.Test;

class ClientParticipantTest {

    @Test
    void gapInReceivedAudioIsNackedToTheMediaServer() throws Exception {
        try (LocalMeeting meeting = new LocalMeeting()) {
            // The 7 passed here comes back as the 2-byte field at offset 6 of the NACK.
            ClientParticipant participant = new ClientParticipant("p", "P", false, 7, new AudioConfigurations());
            for (int seq : new int[]{1, 2, 5, 6, 7}) {
                AudioFrameBytePacket frame = AudioFrameBytePacket.getNewFrame(1);
                frame.sequenceNumber = seq;
                participant.getReceivedEncodedAudioFrameQueue().enqueue(frame);
            }

            // 1 is the last played sequence; the gap 3-4 lies after it and is followed by 5, 6 and
            // 7.
            participant.getRetransmissionCheck(1);

            DatagramPacket received = new DatagramPacket(new byte[256], 256);
            // Other packets may reach the socket first, so any datagram whose first byte is not
            // 0x81 or whose second byte is not AUDIO_NACK is skipped. The socket's 5000 ms timeout
            // ends the wait if no NACK comes.
            do {
                meeting.mediaServer.receive(received);
            } while (received.getData()[0] != (byte) 0x81 || received.getData()[1] != RtcpPacketType.AUDIO_NACK);
            byte[] nack = received.getData();
            assertEquals(7, ByteArrayUtil.getIntValue(nack, 6, 2));
            // Bytes 12-13 and 14-15 hold the first and last missing sequence, 3 and 4.
            assertEquals(3, ByteArrayUtil.getIntValue(nack, 12, 2));
            assertEquals(4, ByteArrayUtil.getIntValue(nack, 14, 2));
        }
    }
}
