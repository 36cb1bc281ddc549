/*
 * Three fixed switches for WebrtcApm, which cannot change after construction.
 */
package com.solnetro.audio.libraries.dlls.audio_filters.webrtc;

import com.solnetro.conference.configuration.Configurations;

/**
 * Which WebRTC processors run: by default the echo canceller, gain control and noise suppression
 * switches of Configurations.
 */
public class WebrtcApmConfig {
    private final boolean echoCancel;
    private final boolean gainControl;
    private final boolean noiseSuppression;

    /**
     * Reads the Configurations singleton at the moment of construction, so later changes there
     * reach only configs built afterwards.
     */
    public WebrtcApmConfig() {
        this(Configurations.getInstance().isWebRTCEchoCancel(), Configurations.getInstance().isGainControl(),
                Configurations.getInstance().isWebRTCNoiseCancel());
    }

    public WebrtcApmConfig(boolean echoCancel, boolean gainControl, boolean noiseSuppression) {
        this.echoCancel = echoCancel;
        this.gainControl = gainControl;
        this.noiseSuppression = noiseSuppression;
    }

    public boolean isEchoCancel() {
        return echoCancel;
    }

    public boolean isGainControl() {
        return gainControl;
    }

    public boolean isNoiseSuppression() {
        return noiseSuppression;
    }
}
