package com.solnetro.audio.libraries.javaImpl.dsp;

/**
 * Place of the pure-Java noise reduction selected by Configurations.fftNoiseCancellation; no code
 * runs it, so it has no members.
 */
public class ReveAudioProcessor {
}
