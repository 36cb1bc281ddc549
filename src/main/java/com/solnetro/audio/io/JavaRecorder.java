/*
 * Captures microphone audio on its own thread and hands it on in fixed-size chunks. run first
 * selects the mic and volume, resumes the conference's sequence numbering, reads the audio format,
 * derives chunk sizes, then opens and flushes the line. It then loops: at each frame start it
 * queues an empty frame packet and fills it one chunk at a time with blocking reads. After each
 * chunk it queues a state entry with the chunk's offset, an echo-cancel delay, and mute and
 * last-chunk flags. The line sits in a static field so getMicFilledSize can report its backlog,
 * and shutDown ends the loop by stopping and closing it.
 */
package com.solnetro.audio.io;

import com.solnetro.audio.AudioManager;
import com.solnetro.audio.AudioTestManager;
import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.libraries.dlls.hardware.CSwitcher;
import com.solnetro.audio.middleware.client.recordedDataProcessing.RecordedDataState;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.sequence.SequenceUtils;

import java.io.FileInputStream;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description This class takes the responsibility for record the audio data
 * from mic and send it to the audio protocol
 */
public class JavaRecorder extends Thread {
    private final Logger logger = LoggerFactory.getLogger(getName());

    /**
     * Duration of one chunk in milliseconds; every read in run asks for exactly this much audio.
     */
    private int chunkTime = 10;
    /**
     * Bytes per read: the sample count for chunkTime times bytes per sample, set in
     * calculateChunkDetails.
     */
    private int chunkSize;
    private int chunkCountPerFrame;
    /*
     (frame_size - chunk_size). when the read offset reaches this value the current frame is complete
     */
    private int breaking_offset;
    /**
     * Milliseconds of audio per byte, used to turn buffered byte counts into the echo-cancel
     * delay.
     */
    private double unitTimePerByte;

    Conference conference = null;
    /**
     * Number for the next unmuted frame; it is advanced through SequenceUtils and mirrored into
     * the conference so a later recorder can resume from it.
     */
    int sequenceNumber;
    private boolean running = false;

    private AudioConfigurations audioConfigurations = null;

    private AudioFormat format = null;
    private DataLine.Info info = null;
    /**
     * Static so the static getMicFilledSize can reach it; shutDown sets it to null after closing
     * it.
     */
    private static TargetDataLine micDataLine = null;

    private FileInputStream fis = null;

    /**
     * Level applied by volumeSetup on Windows only; the constructor sets it to 0.8.
     */
    private float micVolume = 0f;

    private final boolean autoSentVoice = false;

    /**
     * Receives each frame packet as soon as it is created, before its data is filled; the
     * following reads write into that same packet's array.
     */
    LinkedBlockingQueue<AudioFrameBytePacket> recordedDataQueue;
    /**
     * Gets one entry per chunk read, telling the consumer where the chunk starts inside the
     * current packet and whether the frame is complete.
     */
    LinkedBlockingQueue<RecordedDataState> recordedDataStateQueue;

    public JavaRecorder(LinkedBlockingQueue<AudioFrameBytePacket> recordedDataQueue,
                        LinkedBlockingQueue<RecordedDataState> recordedDataStateQueue) {
        super("JavaRecorder");
        micVolume = 0.8f;
        this.recordedDataQueue = recordedDataQueue;
        this.recordedDataStateQueue = recordedDataStateQueue;
    }


    public AudioConfigurations getAudioConfigurations() {
        return this.audioConfigurations;
    }

    private void volumeSetup() {
        if (Application.currentOs == OSDetector.OsType.WINDOWS) {
            // The active mic is selected through the native switcher before the volume is set, so
            // the level applies to that device.
            CSwitcher.getInstance().toggleMic(AudioManager.getInstance().getCurrentActiveMic());
            CSwitcher.getInstance().setVolume(micVolume);
        }
    }

    private void setConference() {
        conference = RunningConferenceManager.getInstance().getRunningConference();

        // A stored value of 0 means nothing has been recorded yet, so numbering starts at 1;
        // otherwise the stored value is already the next number, because run saves it after
        // advancing.
        sequenceNumber = 1;
        if (conference.getLastRecordedAudioSeq() != 0) {
            sequenceNumber = conference.getLastRecordedAudioSeq();
        }
    }

    private void loadAudioConfig() {
        audioConfigurations = RunningConferenceManager.getInstance()
                .getRunningConference().getAudioConfigurations();

        format = audioConfigurations.getAudioFormat();
        // Describes a capture line in the conference's format; micSetupAndStartRecording uses it
        // both to check support and to obtain the line.
        info = new DataLine.Info(TargetDataLine.class, format);
    }

    private void calculateChunkDetails() {
        // Example: if the configuration gives 160 samples for 10 ms at 2 bytes per sample,
        // chunkSize is 320; with a 640-byte frame, breaking_offset is 320 and unitTimePerByte is
        // 10 / 320 = 0.03125 ms.
        chunkSize = audioConfigurations.getSampleCountInBetween(chunkTime)
                * audioConfigurations.getBytesPerSample();

        // frame and chunk relation
        chunkCountPerFrame = audioConfigurations.getFrameSizeInByte() / chunkSize;
        // readLen grows from 0 in whole chunks, so this offset is met only when the frame size is
        // a multiple of chunkSize.
        breaking_offset = audioConfigurations.getFrameSizeInByte() - chunkSize;

        // time in millisecond in between per byte
        // It will be used in synchronization
        unitTimePerByte = (double) chunkTime / (double) chunkSize;

        if (Configurations.getInstance().isAudioDebug()) {
            LoggerInterface.AudioConfig.debug("{} micDataLine chunk size {}", this.getName(), chunkSize);
        }
    }

    private void micSetupAndStartRecording() throws LineUnavailableException {
        // checks if system supports the data line
        if (!AudioSystem.isLineSupported(info)) {
            if (Configurations.getInstance().isAudioDebug()) {
                LoggerInterface.AudioConfig.error("{} micDataLine not supported: {}", this.getName(), format.toString());
            }

            // An unsupported format ends the whole application, not just this thread.
            Application.closeApplication();
        }

        micDataLine = (TargetDataLine) AudioSystem.getLine(info);
        // The line's internal buffer is asked to hold two frames; a failure to open is only
        // logged.
        try {
            // line buffer holds two frames
            micDataLine.open(format, (audioConfigurations.getFrameSizeInByte() * 2));

            if (Configurations.getInstance().isAudioDebug()) {
                LoggerInterface.AudioConfig.error("{} micDataLine setting buffer size : {}",
                        this.getName(), micDataLine.getBufferSize());
            }
        } catch (LineUnavailableException lineUnavailableException) {
            if (Configurations.getInstance().isAudioDebug()) {
                LoggerInterface.AudioConfig.error("{} micDataLine unavailable exception {}",
                        this.getName(), lineUnavailableException.toString());
            }
        }

        if (Configurations.getInstance().isAudioDebug()) {
            if (Configurations.getInstance().isAudioDebug()) {
                LoggerInterface.AudioConfig.debug("{} micDataLine Calculated FrameSize: {}",
                        this.getName(), audioConfigurations.getFrameSizeInByte());
            }
        }

        // Sized to the whole line buffer, so everything already available fits in one read.
        byte[] emptyData = new byte[micDataLine.getBufferSize()];

        // Once the line is started, whatever has already collected in its buffer is read into
        // emptyData and discarded, so the first frame begins with current audio.
        micDataLine.start();

        //empty the buffer
        micDataLine.read(emptyData, 0, micDataLine.available());

        if (Configurations.getInstance().isAudioDebug()) {
            LoggerInterface.AudioConfig.debug("{} >>==========>>    micDataLine start : available {}",
                    this.getName(), micDataLine.available());
        }
    }

    // audio chunk piece recording functionality, recorded data will be sent to queue
    @Override
    public void run() {
        try {

            // The order matters: the chunk sizes need the configuration from loadAudioConfig, and
            // the line is opened with that format and frame size.
            volumeSetup();
            setConference();
            loadAudioConfig();
            calculateChunkDetails();
            micSetupAndStartRecording();

            // readLen is the byte offset in the current frame where the next chunk is written;
            // justRead is what the last read returned.
            int justRead = 0;
            int readLen = 0;

            // holding temporary value to create chunk in client protocol
            AudioFrameBytePacket audioFrameBytePacket = null;

            // new frame should get after right frame send
            boolean newAudioFrame = true;

            boolean isMuted = true;

            running = true;
            while (running) {
                try {
                    //recording is starting from here
                    if (newAudioFrame) {
                        // when once frame recorded complete
                        newAudioFrame = false;
                        audioFrameBytePacket = AudioFrameBytePacket.getNewFrame(
                                audioConfigurations.getFrameMaxSize(), 16);


                        // Mute is checked once per frame, so a change takes effect at the next
                        // frame; a muted frame is still read and queued, but it gets no sequence
                        // number or timestamp and does not advance the counter.
                        if (Configurations.getInstance().isAudioMuted()) {
                            isMuted = true;
                        } else {
                            isMuted = false;
                            audioFrameBytePacket.sequenceNumber = sequenceNumber;
                            sequenceNumber = SequenceUtils.nextSequence(sequenceNumber);

                            audioFrameBytePacket.timestamp = System.currentTimeMillis();
                            // Stores the already advanced number, which setConference reads back
                            // as the starting point of a later recorder.
                            conference.setLastRecordedAudioSeq(sequenceNumber);
                        }

                        // Queued before any audio is read; the consumer learns how far the packet
                        // is filled from the state entries.
                        recordedDataQueue.offer(audioFrameBytePacket);

                        LoggerInterface.Test.debug("\nseq {} AudioFrameBytePacket (start) offset : {}, " +
                                        "len : {}, byteLen : {}", audioFrameBytePacket.sequenceNumber,
                                audioFrameBytePacket.offset, audioFrameBytePacket.len, audioFrameBytePacket.data.length);
                    }


                    if (Configurations.getInstance().isAudioDebug()) {
                        LoggerInterface.AudioConfig.debug("{} micDataLine going to read : line.available() {}, line buffersize {}",
                                this.getName(), micDataLine.available(), micDataLine.getBufferSize());
                    }

                    // yield or waiting for getting audio data
                    justRead = micDataLine.read(audioFrameBytePacket.data, readLen, chunkSize);


                    if (Configurations.getInstance().isAudioDebug()) {
                        LoggerInterface.AudioConfig.debug("{} micDataLine justRead {} readLen {}, line.available() {}, line buffersize {}",
                                this.getName(), justRead, readLen, micDataLine.available(), micDataLine.getBufferSize());
                    }

                    // The read above writes chunkSize bytes at offset readLen and blocks until
                    // they arrive, so a shorter result means the line was stopped or closed, for
                    // example by shutDown, and the loop ends.
                    if (justRead < chunkSize) {
                        if (Configurations.getInstance().isAudioDebug()) {
                            LoggerInterface.AudioConfig.debug("{} micDataLine justRead < chunkSize, justRead : {}",
                                    this.getName(), justRead);
                        }

                        if (Configurations.getInstance().isAudioDebug()) {
                            LoggerInterface.AudioConfig.error("{} micDataLine Audio input stream could not record audio so exiting the thread",
                                    this.getName());
                        }
                        break;
                    }

                    //For Test control panel
                    if (AudioTestManager.getInstance().isAudioTesting()) {
                        // While the test panel is active, the chunk just read, starting at
                        // readLen, is also passed to the UI mic test.
                        AudioManager.getInstance().uiMicTesting(audioFrameBytePacket.data, readLen, justRead);
                    }

                    // The delay in ms covers audio still buffered in the mic line, in the speaker
                    // and in this chunk. Example: 320 + 640 + 320 bytes at 0.03125 ms per byte
                    // gives 40 ms.
                    AudioManager.getInstance().echoCancelDelay =
                            (int) Math.ceil((getMicFilledSize() + JavaPlayer.getSpeakerFilledSize() + justRead) * unitTimePerByte);

                    // With a 640-byte frame and 320-byte chunks, the first read is at offset 0 and
                    // the second at 320, which equals breaking_offset and closes the frame.
                    boolean isLastChunk = readLen == breaking_offset;
                    if (isLastChunk) {
                        if (Configurations.getInstance().isAudioDebug()) {
                            LoggerInterface.AudioConfig.debug("{} micDataLine Recorded frame sequence: {}" +
                                            " len: {} date_time: {} available: {}",
                                    this.getName(), audioFrameBytePacket.sequenceNumber,
                                    audioFrameBytePacket.len, audioFrameBytePacket.timestamp,
                                    micDataLine.available());
                            LoggerInterface.AudioConfig.debug("{} micDataLine frame_position : {} micro_sec : {}",
                                    this.getName(), micDataLine.getLongFramePosition(),
                                    micDataLine.getMicrosecondPosition());
                            LoggerInterface.AudioConfig.debug("{} delay : {}", this.getName(), AudioManager.getInstance().echoCancelDelay);
                        }
                    }

                    // readLen is still the offset where this chunk starts, because it is advanced
                    // only after the entry is queued.
                    recordedDataStateQueue.offer(RecordedDataState.getRecordedData(readLen,
                            AudioManager.getInstance().echoCancelDelay, isMuted, isLastChunk));

                    if (isLastChunk) {
                        // Resetting the offset and flagging a new frame makes the next pass queue
                        // a new packet and number.
                        readLen = 0;
                        newAudioFrame = true;
                    } else {
                        readLen += justRead;
                    }
                } catch (Exception e) {
                    // A failing pass is only logged; the loop keeps its offset and packet and
                    // tries the next read.
                    if (Configurations.getInstance().isAudioDebug()) {
                        LoggerInterface.AudioConfig.error("{} micDataLine Exception while recording", this.getName(), e);
                    }
                }
            }
        } catch (Exception e) {
            // Reached when setup throws; the finally block still tries to stop and close the line.
            if (Configurations.getInstance().isAudioDebug()) {
                if (Configurations.getInstance().isAudioDebug()) {
                    LoggerInterface.AudioConfig.error("{} micDataLine Exception in run method", this.getName(), e);
                }
            }
        } finally {
            try {
                // Stopping and closing sit in separate try blocks, so a failure while draining or
                // stopping does not skip the close.
                micDataLine.drain();
                micDataLine.stop();
            } catch (Exception ignore) {
            }

            try {
                micDataLine.close();
                fis.close();
            } catch (Exception ignore) {
            }
        }
    }

    public static int getMicFilledSize() {
        // Bytes captured but not yet read from the mic line; used in the echo-cancel delay.
        return micDataLine.available();
    }

    /**
     * The function is used to stop the currently running thread.
     */
    public void shutDown() throws Exception {
        if (Configurations.getInstance().isAudioDebug()) {
            LoggerInterface.AudioConfig.debug("{} inside shutdown method", this.getName());
        }
        // stop the recording loop
        running = false;

        // mic data line close
        if (micDataLine != null) {
            LoggerInterface.AudioConfig.debug("{} inside line null check", this.getName());

            // Stopping and closing the line makes a read blocked in run return short, so the loop
            // ends even while it is waiting for audio.
            micDataLine.stop();
            micDataLine.close();

            micDataLine = null;
        }
        this.interrupt();

        if (fis != null) {
            fis.close();
            fis = null;
        }

        if (Configurations.getInstance().isAudioDebug()) {
            LoggerInterface.AudioConfig.warn("{} stopped successfully", this.getName());
        }
    }
}
