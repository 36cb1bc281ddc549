/*
 * Callback run by the scheduled-meeting repository after its meeting map changes.
 */
package com.solnetro.conference.cache.repository.scheduled_meeting;

public interface ScheduleMeetingListener {
    void onRepositoryChange();
}
