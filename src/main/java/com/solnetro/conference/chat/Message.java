/*
 * Represents one chat message and converts it to and from the signaling JSON of the running
 * conference. createJsonObject writes an everyone receiver as ID "-1"; parseJsonObject resolves
 * sender and receiver IDs through the running conference's participants and picks the bubble type
 * by comparing the sender with the local participant ID. getTextDirection and isSameDirection
 * describe and compare who sent a message to whom.
 */
package com.solnetro.conference.chat;

import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.connection.signaling.MessageBuilder;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.ui.conference.meeting_view.body.popup.chat.BubbleType;
import com.solnetro.ui.util.UIHelper;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    private String id;
    private String textContent;
    private long sentTime;
    private String fileUrl;
    private ClientParticipant sender;
    private ClientParticipant receiver; // null means the message goes to everyone and is sent with receiver ID "-1"
    private int msgPosition;
    private BubbleType bubbleType;
    private boolean isSent;
    private TimeZone timeZone;
    /**
     * Filled from msgServerReceivedTime and left unchanged (0 on a new Message) when absent;
     * MeetingChat orders its history by it.
     */
    private long serverReceivedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public long getSentTime() {
        return sentTime;
    }

    /**
     * Reads the minute field of sentTime in the JVM default time zone, ignoring the timeZone
     * field.
     */
    public int getSentTimeMinute() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(sentTime);
        calendar.setTimeZone(TimeZone.getDefault());
        return calendar.get(Calendar.MINUTE);
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public ClientParticipant getSender() {
        return sender;
    }

    public void setSender(ClientParticipant sender) {
        this.sender = sender;
    }

    public ClientParticipant getReceiver() {
        return receiver;
    }

    public void setReceiver(ClientParticipant receiver) {
        this.receiver = receiver;
    }

    public int getMsgPosition() {
        return msgPosition;
    }

    public void setMsgPosition(int msgPosition) {
        this.msgPosition = msgPosition;
    }

    public boolean isSent () {
        return isSent;
    }

    public void setSent (boolean sent) {
        isSent = sent;
    }

    /**
     * Builds "sender to receiver": the local participant becomes "Me" as sender and "me" as
     * receiver, a null receiver becomes "Everyone", other names go through
     * UIHelper.getTextSenderName; a local broadcast reads "Me to Everyone".
     */
    public String getTextDirection() {
        String senderName;
        String receiverName;
        if (sender.getID().equals(Configurations.getInstance().getParticipantID()))
            senderName = "Me";
        else
            senderName = UIHelper.getTextSenderName(sender.getDisplayName());
        if (receiver == null)
            receiverName = "Everyone";
        else if (receiver.getID().equals(Configurations.getInstance().getParticipantID()))
            receiverName = "me";
        else
            receiverName = UIHelper.getTextSenderName(receiver.getDisplayName());

        return senderName + " to " + receiverName;
    }

    public boolean isSameDirection(Message message) {
        String senderA = sender.getID();
        String senderB = message.getSender().getID();

        // A null receiver stands for everyone as "-1", matching the wire value, so two broadcasts
        // from the same sender compare as the same direction.
        String receiverA = "-1";
        String receiverB = "-1";

        if (receiver != null)
            receiverA = receiver.getID();
        if (message.getReceiver() != null)
            receiverB = message.getReceiver().getID();

        return senderA.equals(senderB) && receiverA.equals(receiverB);
    }

    /**
     * Receiver ID, content, sent time and file URL are added on top of the basic meeting fields
     * MessageBuilder writes for the running conference.
     */
    public JSONObject createJsonObject () throws JSONException {
        JSONObject jsonObject = new JSONObject();
        MessageBuilder.getInstance().addBasicInfoForMeeting(
                jsonObject,
                17,
                "ClientParticipant sent message",
                RunningConferenceManager.getInstance().getRunningConference());
        String receiverID = "-1";
        if (receiver != null)
            receiverID = receiver.getID();
        jsonObject.put("mDirectedPartID", receiverID);
        jsonObject.put("msgContent", textContent);
        jsonObject.put("msgSentTime", sentTime);
        jsonObject.put("msgFileUrl", fileUrl);
        return jsonObject;
    }

    public void parseJsonObject (JSONObject jsonObject) throws JSONException {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        // These defaults apply to every parse; isSent and bubbleType may be overwritten further
        // down.
        isSent = true;
        bubbleType = BubbleType.RECEIVED;
        // signalingMessageID wins over msgID; with neither key the previous id is kept.
        if (jsonObject.has("signalingMessageID"))
            id = jsonObject.getString("signalingMessageID");
        else if (jsonObject.has("msgID"))
            id = jsonObject.getString("msgID");

        // Absent keys leave the current field values unchanged.
        if (jsonObject.has("msgContent"))
            textContent = jsonObject.getString("msgContent");
        if (jsonObject.has("msgSentTime"))
            sentTime = jsonObject.getLong("msgSentTime");
        if (jsonObject.has("msgTimezone")){
            timeZone = TimeZone.getTimeZone(jsonObject.getString("msgTimezone"));
        }
        if (jsonObject.has("msgServerReceivedTime")){
            serverReceivedTime = jsonObject.getLong("msgServerReceivedTime");
        }
        // Without msgSender the sender comes from partId; if neither key exists getString throws
        // JSONException.
        if (jsonObject.has("msgSender"))
            sender = conference.getParticipant(jsonObject.getString("msgSender"));
        else
            sender = conference.getParticipant(jsonObject.getString("partId"));

        // Without msgReceiver the message is taken as addressed to the local participant, but
        // mDirectedPartID below is applied last and overrides either choice.
        if (jsonObject.has("msgReceiver"))
            receiver = conference.getParticipant(jsonObject.getString("msgReceiver"));
        else
            receiver = conference.getParticipant(Configurations.getInstance().getParticipantID());

        if (jsonObject.has("mDirectedPartID")) {
            String receiverId = jsonObject.getString("mDirectedPartID");
            // "-1" marks a message to everyone, stored as a null receiver.
            if (receiverId.equals("-1"))
                receiver = null;
            else
                receiver = conference.getParticipant(receiverId);
        }
        if (jsonObject.has("isMsgSent"))
            isSent = jsonObject.getBoolean("isMsgSent");
        else
            isSent = true;
        if (jsonObject.has("msgFileUrl"))
            fileUrl = jsonObject.getString("msgFileUrl");
        // A message from the local participant is shown as SENT; any other sender keeps the
        // RECEIVED set at the start of this method.
        if (sender.getID().equals(Configurations.getInstance().getParticipantID()))
            bubbleType = BubbleType.SENT;
        else if (sender.getID().equals(Configurations.getInstance().getParticipantID()))
            bubbleType = BubbleType.RECEIVED;
    }

    @Override
    public String toString() {
        // A null receiver prints as "everyone"; sender and bubbleType must be set, as both are
        // dereferenced.
        return "{ Content: " + textContent +
                " sender: " + sender.getDisplayName() +
                " receiver: " + (receiver == null ? "everyone" : receiver.getDisplayName()) +
                " type: " + bubbleType.name() +
                "}";
    }

    public BubbleType getBubbleType() {
        return bubbleType;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public long getServerReceivedTime() {
        return serverReceivedTime;
    }

    public void setServerReceivedTime(long serverReceivedTime) {
        this.serverReceivedTime = serverReceivedTime;
    }

    public void setBubbleType(BubbleType bubbleType) {
        this.bubbleType = bubbleType;
    }
}
