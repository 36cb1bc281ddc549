package com.solnetro.audio.libraries.dlls.audio_filters.rnnoise;

import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcApmConfig;
import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcNS;
import com.solnetro.conference.configuration.Configurations;

/**
 * RNNoise slot of the chain. No package ships RNNoise for this platform, so noise suppression is
 * handed on to the WebRTC noise suppressor, switched by Configurations' RNNoise setting.
 */
public class RNNoise extends WebrtcNS {
    /**
     * Noise suppression only, switched on or off by isRnnoiseCancel. The setting is read when the
     * chain gives no config.
     */
    @Override
    protected WebrtcApmConfig defaultConfig() {
        return new WebrtcApmConfig(false, false, Configurations.getInstance().isRnnoiseCancel());
    }
}
