/*
 * Callback contract for the start and stop of screen sharing.
 */
package com.solnetro.ui.conference.meeting_view.body.screen;

public interface ScreenRecorderListener {
    void onScreenShareStart();
    void onScreenShareStop();
}
