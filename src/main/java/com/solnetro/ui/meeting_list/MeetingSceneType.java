/*
 * Names the two meeting-list views, each with a fixed numeric id.
 */
package com.solnetro.ui.meeting_list;

public enum MeetingSceneType {
    Upcoming(0),
    Recorded(1);

    private final int id;

    public int getId() {
        return id;
    }

    MeetingSceneType(int type) {
        this.id = type;
    }
}
