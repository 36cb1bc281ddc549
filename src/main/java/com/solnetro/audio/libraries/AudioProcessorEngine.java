/*
 * Builds one instance of each module class the chain names, in chain order, and initialises each
 * with the shared settings and its own config. process cuts the audio into chunks of one hundredth
 * of a second. It runs every module on a chunk before moving to the next, so each module sees the
 * previous module's output. When the chain's save state asks for it, each stage's output is also
 * written to its own raw file. Once release has run, process and the played-audio feed return at
 * once.
 */
package com.solnetro.audio.libraries;

import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.core.audio.processors.AudioProcessorModuleChain;
import com.solnetro.core.audio.util.AudioFileSaveStateInterface;
import com.solnetro.core.util.ObjectPair;
import com.solnetro.utils.shortarray.ShortArrayUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a chain's modules, in order, over audio in 10 ms chunks. Capture processing and the played
 * audio fed to the echo canceller come from different threads, so both hold the engine's lock.
 */
public class AudioProcessorEngine {
    private static final Logger logger = LoggerFactory.getLogger(AudioProcessorEngine.class);

    private final ArrayList<AudioProcessorModule> modules = new ArrayList<>();
    private final FileOutputStream[] stageFiles;
    private final int chunkSamples;
    private final byte[] stageBytes;
    private boolean released = false;

    public AudioProcessorEngine(AudioProcessorModuleChain chain)
            throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        AudioProcessorGlobalConfig globalConfig = chain.getGlobalConfig();
        // Samples in one 10 ms chunk across all channels: 48000 / 100 × 1 = 480. The rate is
        // divided first, so 22050 Hz gives 220 and the fraction is dropped.
        chunkSamples = globalConfig.getSampleRate() / 100 * globalConfig.getChannels();
        // Two bytes per 16-bit sample; this one buffer is reused for every stage write.
        stageBytes = new byte[chunkSamples * 2];
        stageFiles = new FileOutputStream[chain.getModules().size()];
        AudioFileSaveStateInterface saveState = chain.getAudioFileSaveState();

        for (ObjectPair pair : chain.getModules()) {
            // Each class needs an accessible no-argument constructor; reflection failures leave
            // the engine's constructor through its throws clause.
            AudioProcessorModule module = (AudioProcessorModule) ((Class<?>) pair.getFirst()).getDeclaredConstructor().newInstance();
            module.init(globalConfig, pair.getSecond());
            if (saveState != null && saveState.isSaveAudioFiles() > 0) {
                // The file goes in slot modules.size(), taken before the add, so each file sits at
                // the same index as its module.
                stageFiles[modules.size()] = saveState.createAudioFile(
                        saveState.getPrefix() + "_" + modules.size() + "_" + module.getClass().getSimpleName() + ".raw");
            }
            modules.add(module);
        }
    }

    /**
     * Processes pcm[offset, offset+len), a whole number of 10 ms chunks, in place; offset 0 starts
     * the frame.
     */
    public synchronized void process(short[] pcm, int offset, int len, AudioFrameBytePacket frame, int echoDelayMs) {
        if (released) {
            return;
        }
        // Steps by whole chunks, so len is taken as a multiple of chunkSamples.
        for (int chunk = offset; chunk < offset + len; chunk += chunkSamples) {
            for (int i = 0; i < modules.size(); i++) {
                modules.get(i).process(pcm, chunk, chunkSamples, frame, echoDelayMs);
                // The file is written after each module runs, so it holds that stage's output.
                if (stageFiles[i] != null) {
                    saveStage(i, pcm, chunk);
                }
            }
        }
    }

    private void saveStage(int stage, short[] pcm, int offset) {
        try {
            stageFiles[stage].write(stageBytes, 0, ShortArrayUtil.convertShortToByte(pcm, offset, chunkSamples, stageBytes, 0));
        } catch (IOException e) {
            logger.error("Stopped saving audio stage {}", stage, e);
            // Only this stage stops saving; the other stages and the processing go on.
            stageFiles[stage] = null;
        }
    }

    /**
     * Hands the audio just played, little-endian PCM bytes, to the modules (the echo canceller).
     */
    public synchronized void getAEC_feed_played_data(byte[] data, int offset, int len) {
        if (released) {
            return;
        }
        int chunkBytes = chunkSamples * 2;
        // Only whole chunks are fed. At 48 kHz mono a chunk is 960 bytes, so a 2000-byte buffer
        // feeds two chunks and leaves 80 bytes out.
        for (int chunk = offset; chunk + chunkBytes <= offset + len; chunk += chunkBytes) {
            for (AudioProcessorModule module : modules) {
                module.feedPlayed(data, chunk, chunkBytes);
            }
        }
    }

    public synchronized void release() {
        // The flag is set under the lock first, so a process or feed call waiting on the lock sees
        // it and returns instead of using released modules.
        released = true;
        for (AudioProcessorModule module : modules) {
            module.release();
        }
        for (FileOutputStream stageFile : stageFiles) {
            try {
                if (stageFile != null) stageFile.close();
            } catch (IOException e) {
                logger.error("Could not close audio stage file", e);
            }
        }
    }
}
