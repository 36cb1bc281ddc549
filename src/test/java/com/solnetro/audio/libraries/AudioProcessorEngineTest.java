/*
 * Tests AudioProcessorEngine over 48 kHz mono module chains. A receive chain of dynamic range
 * compression then MA is checked for level reduction, for the rms and silence fields it writes
 * into the frame, and for its per-stage raw file dumps. A WebRTC APM chain is checked for
 * cancelling a delayed, halved copy of audio fed as the played reference.
 */
package com.solnetro.audio.libraries;

import com.solnetro.audio.AudioTestSignals;
import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcApmConfig;
import com.solnetro.audio.libraries.javaImpl.drc.DynamicRangeCompressionConfig;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.core.audio.processors.AudioProcessorModuleChain;
import com.solnetro.core.audio.util.AudioFileSaveStateInterface;
import com.solnetro.core.util.ObjectPair;
import com.solnetro.utils.shortarray.ShortArrayUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class AudioProcessorEngineTest {

    /**
     * Modules run in the order given. saveState may be null, as the first and third tests pass.
     */
    private static AudioProcessorEngine engine(AudioFileSaveStateInterface saveState, ObjectPair... modules) throws Exception {
        return new AudioProcessorEngine(new AudioProcessorModuleChain(new AudioProcessorGlobalConfig(48000, 1),
                new ArrayList<>(Arrays.asList(modules)), saveState));
    }

    private static AudioProcessorEngine receiveChain(AudioFileSaveStateInterface saveState) throws Exception {
        // The test below reads the DRC values as a -10 dB threshold and a 2:1 ratio; MA runs
        // second with no config.
        return engine(saveState,
                new ObjectPair(AudioLibDesktopProcessorTypesInterface.DRC, new DynamicRangeCompressionConfig(-10.0, 2.0)),
                new ObjectPair(AudioLibDesktopProcessorTypesInterface.MA, null));
    }

    @Test
    void receiveChainCompressesALoudToneSetsRmsAndFlagsSilence() throws Exception {
        AudioProcessorEngine engine = receiveChain(null);
        AudioFrameBytePacket frame = AudioFrameBytePacket.getNewFrame(5760);

        short[] tone = null;
        // Three consecutive 60 ms frames continue one sine, with start advancing by 2880 samples.
        // The measured third frame therefore follows two frames at the same level.
        for (int i = 0; i < 3; i++) {
            tone = AudioTestSignals.tone(440, 30000, i * 2880, 2880);
            // The tone is measured after this call, so process writes its output back into the
            // input array.
            engine.process(tone, 0, tone.length, frame, 0);
        }
        // -3.8 dBFS rms is 6.2 dB over the threshold, so 2:1 takes off about 3 dB.
        double rms = AudioTestSignals.rms(tone, 0, tone.length);
        // 21213 is the input rms (30000 / sqrt 2), and a further division by sqrt 2 is the 3 dB
        // cut, giving about 15000 within 2000.
        assertEquals(21213 / Math.sqrt(2), rms, 2000);
        // At 48 kHz, 2880 samples of 440 Hz cross zero about 52.8 times, so the level changes
        // while the pitch stays.
        assertEquals(53, AudioTestSignals.zeroCrossings(tone, 0, tone.length), 2);
        assertEquals((int) rms, frame.rms);
        assertFalse(frame.silence);

        // The same frame is reused, and an all-zero block must overwrite rms with 0 and set
        // silence.
        engine.process(new short[2880], 0, 2880, frame, 0);
        assertEquals(0, frame.rms);
        assertTrue(frame.silence);
        engine.release();
    }

    @Test
    void savesTheOutputOfEachStage(@TempDir Path directory) throws Exception {
        AudioProcessorEngine engine = receiveChain(new AudioFileSaveStateInterface() {
            public int isSaveAudioFiles() {
                return 2;
            }

            public String getPrefix() {
                return "RECEIVE";
            }

            public FileOutputStream createAudioFile(String fileName) {
                try {
                    return new FileOutputStream(directory.resolve(fileName).toFile());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        short[] tone = AudioTestSignals.tone(440, 30000, 0, 2880);
        engine.process(tone, 0, tone.length, AudioFrameBytePacket.getNewFrame(5760), 0);
        engine.release();

        byte[] expected = new byte[5760];
        ShortArrayUtil.convertShortToByte(tone, 0, tone.length, expected, 0);
        // Each stage file must hold exactly the 5760 little-endian bytes of the 2880-sample tone.
        // The names join the prefix, the stage index and the stage name.
        assertArrayEquals(expected, Files.readAllBytes(directory.resolve("RECEIVE_0_DynamicRangeCompressor.raw")));
        assertArrayEquals(expected, Files.readAllBytes(directory.resolve("RECEIVE_1_VadLite.raw")));
    }

    @Test
    void echoOfThePlayedAudioIsCancelled() throws Exception {
        AudioProcessorEngine engine = engine(null,
                new ObjectPair(AudioLibDesktopProcessorTypesInterface.webrtcAPM, new WebrtcApmConfig(true, false, false)));
        AudioFrameBytePacket frame = AudioFrameBytePacket.getNewFrame(960);
        // The fixed seed makes the Gaussian noise, and so the measured attenuation, repeatable.
        Random random = new Random(7);
        // 67 frames of 2880 samples is about 4 s of noise with standard deviation 3000.
        short[] played = new short[2880 * 67];
        for (int i = 0; i < played.length; i++) {
            played[i] = (short) (random.nextGaussian() * 3000);
        }
        byte[] playedBytes = new byte[played.length * 2];
        ShortArrayUtil.convertShortToByte(played, 0, played.length, playedBytes, 0);

        // Played and captured a 60 ms frame at a time; the microphone hears the speaker 20 ms later at half level.
        int delay = 960;
        double echoIn = 0, echoOut = 0;
        for (int frameStart = 0; frameStart < played.length; frameStart += 2880) {
            // Each 60 ms of played audio, 5760 bytes from byte offset frameStart * 2, is fed as
            // the echo reference before the matching captured frame.
            engine.getAEC_feed_played_data(playedBytes, frameStart * 2, 5760);
            short[] captured = new short[2880];
            for (int i = 0; i < 2880; i++) {
                // Captured sample i is played sample frameStart + i - 960, halved. The first 960
                // samples of the run have no earlier playback and stay zero.
                captured[i] = frameStart + i >= delay ? (short) (played[frameStart + i - delay] / 2) : 0;
            }
            double in = AudioTestSignals.rms(captured, 0, 2880);
            engine.process(captured, 0, 2880, frame, 30);
            // Only the second half of the frames is summed, leaving out the part where the
            // canceller may still be adapting. The rms taken after process is the residual echo,
            // because process overwrites captured.
            if (frameStart >= played.length / 2) {
                echoIn += in;
                echoOut += AudioTestSignals.rms(captured, 0, 2880);
            }
        }
        engine.release();
        // More than 10 dB means the residual echo is below about 0.32 of the captured level.
        assertTrue(20 * Math.log10(echoIn / echoOut) > 10, "echo attenuated by " + 20 * Math.log10(echoIn / echoOut) + " dB");
    }
}
