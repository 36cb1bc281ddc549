package com.solnetro.audio.libraries.dlls.audio_filters.webrtc;

/**
 * The WebRTC echo canceller (AEC3) alone.
 */
public class WebrtcAEC3 extends WebrtcApm {
    /**
     * Echo canceller on. Gain control and noise suppression off.
     */
    @Override
    protected WebrtcApmConfig defaultConfig() {
        return new WebrtcApmConfig(true, false, false);
    }
}
