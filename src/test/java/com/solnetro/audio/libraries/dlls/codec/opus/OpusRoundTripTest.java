/*
 * Encodes five consecutive 60 ms frames of a 440 Hz tone at 48 kHz mono and 32 kbps, then decodes
 * each frame back. The last decoded frame must keep the tone's pitch and level.
 */
package com.solnetro.audio.libraries.dlls.codec.opus;

import com.solnetro.audio.AudioTestSignals;
import com.solnetro.core.audio.codecs.AudioCodecGlobalConfig;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OpusRoundTripTest {

    @Test
    void toneSurvivesEncodeAndDecode() {
        AudioCodecGlobalConfig config = new AudioCodecGlobalConfig(48000, 1, 32000, 60);
        OPUSEncoder encoder = new OPUSEncoder(config);
        encoder.setParam(new OpusEncoderConfig());
        OPUSDecoder decoder = new OPUSDecoder(config);
        byte[] packet = new byte[2000];
        short[] decoded = new short[2880];

        for (int frame = 0; frame < 5; frame++) {
            short[] pcm = AudioTestSignals.tone(440, 8000, frame * 2880, 2880);
            // The packet is written from offset 16 with at most 1900 bytes of room, and decode
            // reads it from the same offset.
            int bytes = encoder.encode(pcm, 0, pcm.length, packet, 16, 1900);
            assertTrue(bytes > 0 && bytes < 400, "60 ms at 32 kbps is about 240 bytes, got " + bytes);

            // decode returns the number of samples produced, one full 60 ms frame.
            assertEquals(2880, decoder.decode(packet, 16, bytes, decoded, 0, false));
        }
        // 440 Hz crosses zero 52.8 times in 60 ms; a sine of amplitude 8000 has rms 5657.
        assertEquals(53, AudioTestSignals.zeroCrossings(decoded, 0, 2880), 3);
        assertEquals(5657, AudioTestSignals.rms(decoded, 0, 2880), 800);
    }
}
