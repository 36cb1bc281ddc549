/*
 * Runs noise suppression only, when the chain gives no config.
 */
package com.solnetro.audio.libraries.dlls.audio_filters.webrtc;

/**
 * The WebRTC noise suppressor alone.
 */
public class WebrtcNS extends WebrtcApm {
    @Override
    protected WebrtcApmConfig defaultConfig() {
        return new WebrtcApmConfig(false, false, true);
    }
}
