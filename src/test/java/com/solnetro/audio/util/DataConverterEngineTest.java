/*
 * Checks that DataConverterEngine.SaveFile writes raw 16-bit PCM as a WAV file. javax.sound must
 * read that file back as 48000 Hz, 16-bit, mono, little-endian audio with exactly the same sample
 * bytes.
 */
package com.solnetro.audio.util;

import com.solnetro.audio.AudioTestSignals;
import com.solnetro.utils.shortarray.ShortArrayUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.jupiter.api.Assertions.*;

class DataConverterEngineTest {

    @Test
    void writesAWavFileThatReadsBackAsTheRecordedPcm(@TempDir Path directory) throws Exception {
        // 9600 bytes hold 4800 16-bit samples, which is 100 ms at 48000 Hz.
        byte[] pcm = new byte[9600];
        ShortArrayUtil.convertShortToByte(AudioTestSignals.tone(440, 8000, 0, 4800), 0, 4800, pcm, 0);
        Path wav = directory.resolve("RecordedVoice2.wav");

        new DataConverterEngine().SaveFile(pcm, 0, pcm.length, wav.toString());

        try (AudioInputStream stream = AudioSystem.getAudioInputStream(wav.toFile())) {
            AudioFormat format = stream.getFormat();
            assertEquals(48000, format.getSampleRate());
            assertEquals(16, format.getSampleSizeInBits());
            assertEquals(1, format.getChannels());
            assertFalse(format.isBigEndian());
            // readAllBytes returns only the sample data after the WAV header, and it must equal
            // the input byte for byte.
            assertArrayEquals(pcm, stream.readAllBytes());
        }
    }
}
