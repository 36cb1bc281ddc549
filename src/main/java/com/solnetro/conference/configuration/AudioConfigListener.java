/*
 * Callback pair an implementer receives when audio starts and when it stops.
 */
package com.solnetro.conference.configuration;

public interface AudioConfigListener {
    void onAudioStart();
    void onAudioStop();
}
