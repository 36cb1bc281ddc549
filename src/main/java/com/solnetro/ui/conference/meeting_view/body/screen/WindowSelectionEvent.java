/*
 * Callback run when the user picks a screen or window in the selection page.
 */
package com.solnetro.ui.conference.meeting_view.body.screen;

public interface WindowSelectionEvent {

    void onSelection();
}
