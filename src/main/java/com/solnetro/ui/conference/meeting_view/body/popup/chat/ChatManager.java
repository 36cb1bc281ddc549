/*
 * Holds one shared instance with the sender ID, receiver ID and time of the previous chat message,
 * so the next message can be compared against them. onClose resets all three to their initial
 * values. Each accessor is synchronized on the instance, so a single read or write is atomic. A
 * read followed by a write is not atomic unless the caller holds the instance's lock.
 */
package com.solnetro.ui.conference.meeting_view.body.popup.chat;

/**
 * Remembers the previous chat row so consecutive messages of the same sender and receiver group.
 */
public class ChatManager {
    private static final ChatManager instance = new ChatManager();

    private String senderID;
    private String receiverID;
    private long prevTextTime;

    public static ChatManager getInstance() {
        return instance;
    }

    public synchronized void onClose() {
        senderID = null;
        receiverID = null;
        prevTextTime = 0;
    }

    public synchronized String getSenderID() {
        return senderID;
    }

    public synchronized void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public synchronized String getReceiverID() {
        return receiverID;
    }

    public synchronized void setReceiverID(String receiverID) {
        this.receiverID = receiverID;
    }

    public synchronized long getPrevTextTime() {
        return prevTextTime;
    }

    public synchronized void setPrevTextTime(long prevTextTime) {
        this.prevTextTime = prevTextTime;
    }
}
