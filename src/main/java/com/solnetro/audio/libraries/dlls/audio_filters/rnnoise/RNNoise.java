package com.solnetro.audio.libraries.dlls.audio_filters.rnnoise;

import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcNS;

/**
 * RNNoise slot of the chain. No package ships RNNoise for this platform, so noise suppression is
 * handed on to the WebRTC noise suppressor.
 */
public class RNNoise extends WebrtcNS {
}
