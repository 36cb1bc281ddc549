package com.solnetro.audio;

/**
 * Synthetic 48 kHz signals and measures for the audio tests.
 */
public class AudioTestSignals {

    /**
     * Samples [start, start+count) of a sine at the given frequency and amplitude.
     */
    public static short[] tone(double frequency, double amplitude, int start, int count) {
        short[] pcm = new short[count];
        for (int i = 0; i < count; i++) {
            // start + i keeps the phase continuous across chunks; amplitudes past 32767 wrap in
            // the cast.
            pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * frequency * (start + i) / 48000.0));
        }
        return pcm;
    }

    public static double rms(short[] pcm, int offset, int len) {
        double sum = 0;
        for (int i = offset; i < offset + len; i++) {
            sum += pcm[i] * (double) pcm[i];
        }
        // A len of 0 gives NaN.
        return Math.sqrt(sum / len);
    }

    public static int zeroCrossings(short[] pcm, int offset, int len) {
        int crossings = 0;
        for (int i = offset + 1; i < offset + len; i++) {
            // Zero counts as non-negative; 440 Hz over 2880 samples gives about 53 crossings.
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) {
                crossings++;
            }
        }
        return crossings;
    }
}
