/*
 * Callback that is told when a meeting starts and when it stops.
 */
package com.solnetro.conference.current.running;

public interface RunningConferenceListener {

    void onMeetingStop();

    void onMeetingStart();
}
