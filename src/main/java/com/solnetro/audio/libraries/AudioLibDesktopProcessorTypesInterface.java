package com.solnetro.audio.libraries;

import com.solnetro.audio.libraries.dlls.audio_filters.rnnoise.RNNoise;
import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcApm;
import com.solnetro.audio.libraries.javaImpl.drc.DynamicRangeCompressor;
import com.solnetro.audio.util.VadLite;

/**
 * The module types a processing chain can name.
 */
public interface AudioLibDesktopProcessorTypesInterface {
    /**
     * AudioProcessorEngine builds each class named here through its no-argument constructor, so
     * each one needs such a constructor.
     */
    Class<? extends AudioProcessorModule> DRC = DynamicRangeCompressor.class;
    /** Amplitude meter: sets the frame's rms and silence. */
    Class<? extends AudioProcessorModule> MA = VadLite.class;
    Class<? extends AudioProcessorModule> webrtcAPM = WebrtcApm.class;
    /**
     * This module runs the WebRTC noise suppressor.
     */
    Class<? extends AudioProcessorModule> rnnNS = RNNoise.class;
}
