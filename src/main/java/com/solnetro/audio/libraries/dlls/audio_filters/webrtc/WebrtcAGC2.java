package com.solnetro.audio.libraries.dlls.audio_filters.webrtc;

/**
 * The WebRTC adaptive digital gain control (AGC2) alone.
 */
public class WebrtcAGC2 extends WebrtcApm {
    /**
     * Gain control on. Echo canceller and noise suppression off.
     */
    @Override
    protected WebrtcApmConfig defaultConfig() {
        return new WebrtcApmConfig(false, true, false);
    }
}
