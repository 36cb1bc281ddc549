/*
 * Three chat bubble kinds, each carrying a fixed integer code.
 */
package com.solnetro.ui.conference.meeting_view.body.popup.chat;

public enum BubbleType {
    SENT(1), RECEIVED(2), EVENT(3);

    private int id;

    BubbleType(int i) {
        this.id = i;
    }

    public int getID() {
        return id;
    }
}
