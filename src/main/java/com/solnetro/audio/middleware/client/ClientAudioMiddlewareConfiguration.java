package com.solnetro.audio.middleware.client;

import com.solnetro.audio.configs.AudioConfigurations;

/**
 * Settings of one middleware loop: the stream format, the local participant's id and whether the
 * player leaves that participant's own audio out of the mix.
 */
public class ClientAudioMiddlewareConfiguration {
    private final AudioConfigurations audioConfigurations;
    private final String participantId;
    private final boolean skipOwnAudio;

    /**
     * Values are stored as given with no checks, and none can change afterwards. A loop that needs
     * other settings needs a new instance.
     */
    public ClientAudioMiddlewareConfiguration(AudioConfigurations audioConfigurations, String participantId, boolean skipOwnAudio) {
        this.audioConfigurations = audioConfigurations;
        this.participantId = participantId;
        this.skipOwnAudio = skipOwnAudio;
    }

    public AudioConfigurations getAudioConfigurations() {
        return audioConfigurations;
    }

    public String getParticipantId() {
        return participantId;
    }

    public boolean isSkipOwnAudio() {
        return skipOwnAudio;
    }
}
