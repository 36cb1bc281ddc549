/*
 * Holds one meeting's chat state: a history set ordered by server received time, a pending set
 * ordered by sent time from which getPendingMessage takes messages out by ID, and an unread
 * counter whose changes refresh the running conference's chat button on the JavaFX thread.
 */
package com.solnetro.conference.chat;

import com.solnetro.conference.Conference;
import com.solnetro.conference.current.running.RunningConferenceManager;

import java.util.Comparator;
import java.util.Objects;
import java.util.TreeSet;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetingChat {

    private TreeSet<Message> chatHistory;
    private TreeSet<Message> pendingMessages;
    private int unreadMsgCount;
    private Logger logger = LoggerFactory.getLogger(MeetingChat.class.getName());

    public MeetingChat() {
        unreadMsgCount = 0;
        // TreeSet treats equal comparator results as duplicates, so messages with the same server
        // received time are told apart by their IDs; only the same message is kept once.
        chatHistory = new TreeSet<>((m1, m2) -> {
            int byTime = Long.compare(m1.getServerReceivedTime(), m2.getServerReceivedTime());
            return byTime != 0 ? byTime : Objects.compare(m1.getId(), m2.getId(), Comparator.nullsFirst(Comparator.naturalOrder()));
        });
        // Ordered only by sent time, so TreeSet drops a second pending message whose sent time
        // equals one already held.
        pendingMessages = new TreeSet<>((m1, m2) -> {
            return Long.compare(m1.getSentTime(), m2.getSentTime());
        });

    }

    public TreeSet<Message> getChatHistory() {
        if (chatHistory == null)
            chatHistory = new TreeSet<>();
        return chatHistory;
    }

    public void addToChatHistory(Message message) {
        chatHistory.add(message);
    }

    public void clearChatHistory() {
        chatHistory.clear();
    }

    public void addToPendingMessages (Message message) {
        pendingMessages.add(message);
    }

    /**
     * Linear scan by ID; a found message is removed before being returned, so a second call with
     * the same ID returns null.
     */
    public Message getPendingMessage(String msgID) {
        Message reqMessage = null;
        for (Message message : pendingMessages) {
            if (message.getId().equals(msgID)) {
                reqMessage = message;
                break;
            }
        }
        if (reqMessage == null) {
            return null;
        }
        pendingMessages.remove(reqMessage);
        return reqMessage;
    }

    public void updateUnreadMsgCount(int newUnreadCount) {
        unreadMsgCount = newUnreadCount;
        // The stored count changes at once, but the button refresh is queued to the JavaFX
        // application thread and reads whichever conference is running then.
        Platform.runLater(() -> {
            Conference conference = RunningConferenceManager.getInstance().getRunningConference();
            conference.getMeetingScene().onChatButtonUpdate();
        });

    }

    public void incUnreadMsgCount () {
        // Pre-increment stores the new value before passing it on; for example 2 becomes 3 and 3
        // is reported.
        updateUnreadMsgCount(++unreadMsgCount);
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

}
