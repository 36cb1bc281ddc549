package com.solnetro.audio.middleware;

import com.solnetro.audio.model.AudioFrameShort;
import com.solnetro.core.audio.codecs.AudioCodecInterface;
import com.solnetro.core.util.LinkedPriorityQueue;

/**
 * A participant whose received audio the player middleware decodes and mixes.
 */
public interface MediaParticipantInterface {

    /**
     * Compared with the player's participant id when the player skips its own audio.
     */
    String getID();

    /**
     * Received encoded frames, in sequence order.
     */
    LinkedPriorityQueue getReceivedEncodedAudioFrameQueue();

    /**
     * -1 until the first frame arrives.
     */
    int getLastPlayedAudioSequence();

    /**
     * The player sets it to the sequence of a dropped, concealed or decoded frame.
     */
    void setLastPlayedAudioSequence(int lastPlayedAudioSequence);

    void setLastDequeuedAudioTimestamp(long lastDequeuedAudioTimestamp);

    /**
     * Decode buffer reused for each frame. null until the player creates one.
     */
    AudioFrameShort getLastDequeuedAudioFrameShort();

    void setLastDequeuedAuidoFrameShort(AudioFrameShort audioFrameShort);

    AudioCodecInterface getAudioCodecDecoder();

    /**
     * When false, lost frames are not concealed and the next frame present is decoded.
     */
    boolean isRecoverLostPacket();

    /**
     * True while playback should wait for a retransmission of the frame after lastPlayedSequence.
     */
    boolean getRetransmissionCheck(int lastPlayedSequence);
}
