/*
 * Captures a matched snapshot of outgoing mic audio and incoming speaker audio into two raw files
 * in the home directory. getInstance creates and starts one thread on its first call; producers
 * feed frames through addToMicQueue and addToSpeakerQueue, each queue capped at 18. The loop
 * empties both queues while the call is not two-way, keeps the mic queue rolling while waiting for
 * speaker data, and once both hold 18 frames writes mic then speaker data and shuts down.
 */
package com.solnetro.audio;

import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.util.AudioPacketType;
import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicSpeakerSyncThread extends Thread {
    private boolean running = false;
    /**
     * Capacity of each queue and the count that triggers the write; the loop acts only when a
     * queue holds exactly this many.
     */
    private final int totalPacket = 18;

    private LinkedBlockingQueue<AudioFrameBytePacket> micQueue;
    private LinkedBlockingQueue<AudioFrameBytePacket> speakerQueue;
    static MicSpeakerSyncThread micSpeakerSyncThread = null;

    private FileOutputStream mic_Fos;
    private FileOutputStream speaker_Fos;
    private Logger logger = LoggerFactory.getLogger(MicSpeakerSyncThread.class);

    private String micDataPath;
    private String speakerDataPath;

    private Conference conference;

    /**
     * Captures the running conference once, and creates mic_data.raw and speaker_data.raw after
     * deleting any old copies, so both files exist empty as soon as the instance is built.
     */
    private MicSpeakerSyncThread() {
        this.micQueue = new LinkedBlockingQueue<AudioFrameBytePacket>();
        this.speakerQueue = new LinkedBlockingQueue<AudioFrameBytePacket>();
        this.conference = RunningConferenceManager.getInstance().getRunningConference();
        if (this.mic_Fos == null) {
            this.mic_Fos = createAudioFile("mic_data.raw");
            this.micDataPath = Application.getHomeDirectory() + File.separator + "mic_data.raw";
        }

        if (this.speaker_Fos == null) {
            this.speaker_Fos = createAudioFile("speaker_data.raw");
            this.speakerDataPath = Application.getHomeDirectory() + File.separator + "speaker_data.raw";
        }
    }

    public synchronized static MicSpeakerSyncThread getInstance() {
        if (micSpeakerSyncThread == null) {
            micSpeakerSyncThread = new MicSpeakerSyncThread();
            micSpeakerSyncThread.start();
        }

        return micSpeakerSyncThread;
    }

    /**
     * A frame offered while 18 are already queued is neither queued nor freed here.
     */
    public void addToMicQueue(AudioFrameBytePacket data) {
        if (micQueue.size() < totalPacket) {
            micQueue.add(data);
        }
    }

    /**
     * When only the speaker queue is full, run drops nothing from it, so the earliest 18 speaker
     * frames are kept while the mic side keeps only its latest.
     */
    public void addToSpeakerQueue(AudioFrameBytePacket data) {
        if (speakerQueue.size() < totalPacket) {
            speakerQueue.add(data);
        }
    }

    public void clearSpeakerData() {
        speakerQueue.clear();
    }

    @Override
    public void run() {

        running = true;

        while (running) {

            // With fewer than two participants or audio muted, both queues are emptied so only
            // frames from a live two-way call are paired; emptied frames are freed.
            if (this.conference.getParticipantCount() < 2 || Configurations.getInstance().isAudioMuted()) {
                AudioFrameBytePacket frame;
                while ((frame = micQueue.poll()) != null) {
                    AudioFrameBytePacket.freeFrame(frame);
                }
                while ((frame = speakerQueue.poll()) != null) {
                    AudioFrameBytePacket.freeFrame(frame);
                }
            }

            // Mic data is written before speaker data, and both before shutdown closes the
            // streams; the loop then ends on its next check of running.
            if (micQueue.size() == totalPacket && speakerQueue.size() == totalPacket) {
                writeData(AudioPacketType.Mic);
                writeData(AudioPacketType.Speaker);
                shutdown();
            } else if (micQueue.size() == totalPacket) {
                // keep only the most recent mic frames until speaker data catches up
                AudioFrameBytePacket data = micQueue.poll();
                AudioFrameBytePacket.freeFrame(data);
            }
        }
    }

    /**
     * Closes and nulls both streams, logging close failures, and clears running; run calls it
     * itself once the files are written.
     */
    public void shutdown() {
        if (mic_Fos != null) {
            try {
                mic_Fos.close();
            } catch (IOException e) {
                logger.error("Got exception in audio manager");
            }
            mic_Fos = null;
        }

        if (speaker_Fos != null) {
            try {
                speaker_Fos.close();
            } catch (IOException e) {
                logger.error("Got exception in audio manager");
            }
            speaker_Fos = null;
        }

        this.running = false;
    }

    /**
     * Drains the chosen queue, writing bytes 0 to len of each frame and freeing it; a write that
     * throws is ignored and the loop moves on to the next frame.
     */
    private void writeData(AudioPacketType audioPacketType) {
        if (audioPacketType == AudioPacketType.Mic) {
            while (micQueue.size() > 0) {
                AudioFrameBytePacket data = micQueue.poll();
                try {
                    mic_Fos.write(data.data, 0, data.len);
                    AudioFrameBytePacket.freeFrame(data);
                } catch (Exception ignored) {
                }
            }
        } else if (audioPacketType == AudioPacketType.Speaker) {
            while (speakerQueue.size() > 0) {
                AudioFrameBytePacket data = speakerQueue.poll();
                try {
                    speaker_Fos.write(data.data, 0, data.len);
                    AudioFrameBytePacket.freeFrame(data);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Replaces any existing file with a new empty one and returns a stream to it; on any failure
     * it logs and returns null.
     */
    private FileOutputStream createAudioFile(String fileName) {
        File file = null;
        try {
            file = new File(Application.getHomeDirectory() + File.separator + fileName);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            return new FileOutputStream(file);
        } catch (Exception e) {
            logger.debug("Exception in creating file: {}", file.getAbsolutePath(), e);
        }

        return null;
    }
}
