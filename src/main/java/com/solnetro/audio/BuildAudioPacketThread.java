/*
 * Consumer thread that takes audio frames from a shared blocking queue, turns each into an RTP
 * audio packet in place, hands it to the RTP sender thread and adds its size to the audio network
 * counter. It loops until shutdown clears running and interrupts it.
 */
package com.solnetro.audio;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.conference.Application;
import com.solnetro.core.util.SimpleByteArrayPrinter;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.network.udp.rtp.RtpPacketFactory;
import com.solnetro.network.util.NetworkMonitorThread;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildAudioPacketThread extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(BuildAudioPacketThread.class);

    private AudioConfigurations audioConfigurations;
    boolean running = false;
    LinkedBlockingQueue<AudioFrameBytePacket> inputQueue;

    public BuildAudioPacketThread(LinkedBlockingQueue<AudioFrameBytePacket> inputQueue, AudioConfigurations audioConfigurations) {
        this.inputQueue = inputQueue;
        this.audioConfigurations = audioConfigurations;
    }

    @Override
    public void run() {
        running = true;
        // Discards any frames queued before the thread started, so sending begins with new frames
        // only.
        inputQueue.clear();
        AudioFrameBytePacket audio_rtpPacket;
        while (running) {
            audio_rtpPacket = null;
            try {

                // Blocks until a frame arrives; shutdown's interrupt wakes it, and the
                // InterruptedException is rethrown unchecked, which ends run.
                audio_rtpPacket = inputQueue.take();

            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // The returned length replaces len; offset + len is then the span that is logged and
            // counted as sent.
            audio_rtpPacket.len = RtpPacketFactory.buildAudioPacket(audio_rtpPacket, 2);
            LoggerInterface.Test.debug("before sending audio packet {}", audio_rtpPacket);
            LoggerInterface.Test.debug(SimpleByteArrayPrinter.printHexArray(audio_rtpPacket.data, 0, audio_rtpPacket.offset + audio_rtpPacket.len, 1, 960));
            Application.mediamanager.getRtpSenderThread().pushRtpFrameToBeSent(audio_rtpPacket);
            NetworkMonitorThread.stream_AUDIO.addUpBytes(audio_rtpPacket.len + audio_rtpPacket.offset);
        }
    }


    public void shutdown() {
        running = false;
        interrupt();
        inputQueue.clear();
    }
}
