/*
 * Filters one incoming encoded audio frame for a participant and either puts it on that
 * participant's received-frame queue or frees it. A frame is dropped when its timestamp is not
 * newer than the last dequeued one, when its sequence number is already in the queue, or when it
 * is not later than the last played sequence. Every dropped frame is returned through
 * AudioFrameBytePacket.freeFrame, while an enqueued frame is handed over to the queue.
 */
package com.solnetro.audio;

import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.utils.sequence.SequenceUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioProcessor {
    private static final Logger logger = LoggerFactory.getLogger(AudioProcessor.class);

    /**
     * The index only changes log indentation: 0 logs flush left, and any other value logs
     * indented.
     */
    public static void saveAudioFrame(final ClientParticipant clientParticipant, AudioFrameBytePacket audioFrame, int index) {
        if (index == 0) {
            LoggerInterface.AudioPacketDetails.debug("Parsing audio packet seq: {} for clientParticipant: {} t: {} frame: {}", audioFrame.sequenceNumber, clientParticipant.getDisplayName(), audioFrame.timestamp, audioFrame);
        } else {
            LoggerInterface.AudioPacketDetails.debug("    Parsing audio packet seq: {} for clientParticipant: {} t: {} frame: {}", audioFrame.sequenceNumber, clientParticipant.getDisplayName(), audioFrame.timestamp, audioFrame);
        }
        //check if audio timestamp is greater than whatever clientParticipant dequeued previously
        if (audioFrame.timestamp <= clientParticipant.getLastDequeuedAudioTimestamp()) {
            LoggerInterface.AudioPacketDetails.debug("    dropping old audio pack t: {} lastDequeued: {} name : {} t: {}", audioFrame.timestamp, clientParticipant.getLastDequeuedAudioTimestamp(), clientParticipant.getDisplayName(), audioFrame.timestamp);
            AudioFrameBytePacket.freeFrame(audioFrame);
            return;
        }
        //check if audio sequence new unique for packet queue
        if (!clientParticipant.getReceivedEncodedAudioFrameQueue().isUniqueSequence(audioFrame.sequenceNumber)) {
            LoggerInterface.AudioPacketDetails.debug("    dropping non unique audio pack seq: {} name: {} t: {}", audioFrame.sequenceNumber, clientParticipant.getDisplayName(), audioFrame.timestamp);
            AudioFrameBytePacket.freeFrame(audioFrame);

            return;
        }
        // -1 marks a participant with no played sequence yet; the first frame to reach here seeds
        // it with its own number, so the check below compares that frame with itself.
        if (clientParticipant.getLastPlayedAudioSequence() == -1) {
            clientParticipant.setLastPlayedAudioSequence(audioFrame.sequenceNumber);
        }
        // latestSequence decides which of the two sequence numbers is newer; the frame is queued
        // only when the incoming number is the one returned, otherwise it is freed.
        if (SequenceUtils.latestSequence(clientParticipant.getLastPlayedAudioSequence(), audioFrame.sequenceNumber) == audioFrame.sequenceNumber) {
            LoggerInterface.AudioPacketDetails.debug("pushing audio pack seq: {} name: {} t: {}", audioFrame.sequenceNumber, clientParticipant.getDisplayName(), audioFrame.timestamp);
            clientParticipant.getReceivedEncodedAudioFrameQueue().enqueue(audioFrame);
        } else {
            if (Configurations.getInstance().isAudioDebug()) {
                logger.debug("Dropping audio frame from: " + clientParticipant.getID() + " sequence: " + audioFrame.sequenceNumber + " due to lastPlayed: " + clientParticipant.getLastPlayedAudioSequence());
            }
            LoggerInterface.AudioPacketDetails.debug("    dropping audio pack seq: {} for name: {} t: {} due to last played seq: {}", audioFrame.sequenceNumber, clientParticipant.getDisplayName(), audioFrame.timestamp, clientParticipant.getLastPlayedAudioSequence());
            AudioFrameBytePacket.freeFrame(audioFrame);
        }
    }
}
