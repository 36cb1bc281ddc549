package com.solnetro.audio.libraries.dlls.audio_filters.webrtc;

/**
 * Which WebRTC processors run: by default the echo canceller and the gain control, with noise
 * suppression left to the RNNoise stage.
 */
public class WebrtcApmConfig {
    private final boolean echoCancel;
    private final boolean gainControl;
    private final boolean noiseSuppression;

    public WebrtcApmConfig() {
        this(true, true, false);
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
