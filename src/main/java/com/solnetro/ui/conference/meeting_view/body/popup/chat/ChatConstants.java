/*
 * Holds one shared string constant for the chat package.
 */
package com.solnetro.ui.conference.meeting_view.body.popup.chat;

public class ChatConstants {
    public static final String SENDER_TYPE = "sType";
}
