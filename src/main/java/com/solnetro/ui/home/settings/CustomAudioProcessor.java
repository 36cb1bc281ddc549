/*
 * Provides one shared audio processor that converts a recorded frame to 16-bit samples and back,
 * and can create an empty file under the application home directory. getInstance creates the
 * instance on its first call. The private constructor copies the audio manager's model path at
 * that moment, so a later change to that path is not seen.
 */
package com.solnetro.ui.home.settings;

import com.solnetro.audio.AudioManager;
import com.solnetro.audio.libraries.dlls.audio_filters.rnnoise.RNNoise;
import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcAEC3;
import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcAGC2;
import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcNS;
import com.solnetro.audio.libraries.javaImpl.dsp.ReveAudioProcessor;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.conference.Application;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.utils.shortarray.ShortArrayUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomAudioProcessor {

    private static final Logger logger = LoggerFactory.getLogger(AudioManager.class);

    private static CustomAudioProcessor processor = null;

    /**
     * Lazy creation: the first call builds the instance, and every later call returns that same
     * object.
     */
    public static final CustomAudioProcessor getInstance() {
        if (processor == null) {
            processor = new CustomAudioProcessor();
        }

        return processor;
    }

    private final int echoCancelMaxGain = 160;

    private WebrtcNS webrtcNS = null;
    private WebrtcAEC3 webrtcAEC = null;
    private WebrtcAGC2 webrtcAGC;
    private ReveAudioProcessor reveAudioProcessor;
    /**
     * Scratch buffer of 2048 samples that every processRecordedFrame call reuses, so frames must
     * not be processed concurrently.
     */
    private final short[] encodeShortBuffer = new short[2048];
    private RNNoise rnNoiseNS;
    private String modelPath;
    private URL resourceUrl;
    private byte[] modelData;


    private CustomAudioProcessor() {

        modelPath = AudioManager.getInstance().modelPath;

    }

    public void processRecordedFrame(AudioFrameBytePacket frame) throws IOException, InterruptedException {
        Configurations.getInstance().getAudioConfigurations();

        // round-trips the frame through the short buffer
        int shortLen = ShortArrayUtil.convertByteToShort(frame.data, 0, frame.len, encodeShortBuffer, 0);

        // The frame's length is overwritten with the byte count written back at offset 0, so its
        // data array must hold the converted output.
        frame.len = ShortArrayUtil.convertShortToByte(encodeShortBuffer, 0, shortLen, frame.data, 0);
    }


    /**
     * Any existing file with that name in the home directory is deleted first, so a successful
     * call leaves an empty file. A failure is only logged at debug level.
     */
    public void createAudioFile(String fileName) {
        File myObj = null;
        try {
            myObj = new File(Application.getHomeDirectory() + File.separator + fileName);
            if (myObj.exists()) myObj.delete();

            myObj.createNewFile();
        } catch (Exception e) {
            logger.debug("Exception in creating file: {}", myObj.getAbsolutePath(), e);
        }
    }



}
