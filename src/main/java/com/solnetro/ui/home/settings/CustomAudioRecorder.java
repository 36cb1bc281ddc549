/*
 * Runs a five-second microphone test on its own thread and has the test manager save the result as
 * WAV. Outside a conference, it switches to the microphone chosen in settings and opens a capture
 * line in the configured format. It then reads fixed-size chunks into a frame buffer and appends
 * each full frame to the manager's data. During a conference it only sets the manager's
 * audio-testing flag for five seconds and waits. Calling shutDown from another thread clears
 * running and ends either loop early.
 */
package com.solnetro.ui.home.settings;

import com.solnetro.audio.AudioTestManager;
import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.libraries.dlls.hardware.CSwitcher;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.conference.Application;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.sequence.SequenceUtils;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomAudioRecorder extends Thread {

    private TargetDataLine line;
    private AudioInputStream ais;

    private Logger logger;
    /**
     * Set to true at the start of run and cleared by shutDown; both waiting loops check it on each
     * pass.
     */
    private boolean running;

    public CustomAudioRecorder() {

        logger = LoggerFactory.getLogger(CustomAudioRecorder.class);
        setName("CustomAudioRecorder");
    }

    public void run() {
        running = true;
        // Resets the manager's write position and buffer so this test's audio starts at offset 0.
        AudioTestManager.getInstance().resetReadLen();
        AudioTestManager.getInstance().clearData();

        // Bytes gathered so far in the current frame; set back to 0 after each full frame is
        // handed off.
        int readLen = 0;

        boolean isConference = RunningConferenceManager.getInstance().isConferenceRunning();

        if (!isConference) {
            AudioConfigurations audioConfigurations = Configurations.getInstance().getAudioConfigurations();

            String currentMic = (String) SettingStage.getInstance().getMicComboBox().getValue();
            CSwitcher.getInstance().toggleMic(currentMic);

            line = null;
            try {
                AudioFormat format = audioConfigurations.getAudioFormat();
                DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

                // checks if system supports the data line
                if (!AudioSystem.isLineSupported(info)) {
                    // Returning here still runs the finally block, but it skips the WAV save and
                    // the shutDown call below.
                    return;
                }
                line = (TargetDataLine) AudioSystem.getLine(info);
                try{
                    // The requested line buffer is one frame in bytes.
                    line.open(format, audioConfigurations.getFrameSizeInByte());
                }catch (LineUnavailableException e){

                }

                line.start(); // start capturing

                ais = new AudioInputStream(line);

                long testDuration = 5000;
                long startTime = System.currentTimeMillis();
                byte[] recordedData = new byte[audioConfigurations.getFrameSizeInByte()];
                int sequence = 1;
                // The loop ends after 5000 ms, when running is cleared, or on a short read.
                while ((System.currentTimeMillis() - startTime) < testDuration && running) {

                    try {
                        // Each read fills the next chunk at offset readLen. For example, a
                        // 1920-byte frame with 480-byte chunks fills after four reads. The frame
                        // size must be a multiple of chunkSize, or readLen never equals it.
                        int returnLen = ais.read(recordedData, readLen, AudioTestManager.getInstance().chunkSize);
                        // A read shorter than one chunk ends capture.
                        if (returnLen < AudioTestManager.getInstance().chunkSize) break;
                        readLen += returnLen;

                        if (readLen == audioConfigurations.getFrameSizeInByte()) {
                            AudioFrameBytePacket frame = AudioFrameBytePacket.getNewFrame(readLen);
                            frame.copy(recordedData, readLen);
                            frame.sequenceNumber = sequence;
                            sequence = SequenceUtils.nextSequence(sequence);
                            if (Application.currentOs == OSDetector.OsType.WINDOWS) {
                            }
                            // Appends the frame at the manager's current write position and then
                            // advances that position by the frame length. The manager's data array
                            // must be large enough for five seconds of frames.
                            System.arraycopy(frame.data, 0, AudioTestManager.getInstance().data, AudioTestManager.getInstance().getReadLen(), frame.len);
                            AudioTestManager.getInstance().incReadLen(frame.len);
                            readLen = 0;

                            // The packet goes back to the pool once its bytes are copied into the
                            // manager's buffer.
                            AudioFrameBytePacket.freeFrame(frame);
                            AudioTestManager.getInstance().incReadLen(readLen);

                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    // Stop and close are wrapped separately so that a failure in stop still lets
                    // close run.
                    line.stop();
                } catch (Exception exp) {
                }

                try {
                    line.close();
                } catch (Exception e) {
                }
            }
            AudioTestManager.getInstance().saveAsWav();

        } else {
            // In a conference this thread captures nothing itself; it only flags the test window.
            AudioTestManager.getInstance().setAudioTesting(true);
            long testDuration = 5000;
            long startTime = System.currentTimeMillis();
            while ((System.currentTimeMillis() - startTime) < testDuration && running) {

                try {
                    // Sleeping 10 ms per pass lets a cleared running flag or an interrupt end the
                    // wait promptly.
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
            AudioTestManager.getInstance().setAudioTesting(false);
            AudioTestManager.getInstance().saveAsWav();
        }
        try {
            shutDown();
        } catch (Exception e) {
            logger.debug("Faced exception during shutting down custom_components audio recorder.");
        }
    }

    /**
     * May be called from another thread: drain waits for buffered input to be consumed before
     * close releases the line, and interrupt wakes a sleeping run loop.
     */
    public void shutDown() throws Exception {
        running = false;
        if (line != null) {
            line.drain();
            line.close();
        }
        interrupt();
        // A stream exists only on the non-conference path, so only that path logs the stop
        // message.
        if (ais != null) {
            logger.warn("{} stopped successfully", getName());
        }
    }

    public boolean isRunning() {
        return running;
    }

}
