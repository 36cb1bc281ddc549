/*
 * Builds outgoing signaling messages as JSON objects and queues each one through
 * RetransmittedMessage.saveMessageForRetransmission. Fields are filled in layers:
 * addMandatoryFields writes the core fields, addBasicInfo chooses the account ID and adds the
 * display name, and addBasicInfoForMeeting adds meeting fields on top. Each send method picks a
 * layer, adds its own keys, wraps the object with retransmission arguments and, where given,
 * callbacks. Configuration values are read from Configurations at build time, so a message
 * reflects the settings of that moment.
 */
package com.solnetro.conference.connection.signaling;

import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ChangedState;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageBuilder {
    private static MessageBuilder builder = null;
    private Logger logger = LoggerFactory.getLogger(MessageBuilder.class.getName());

    private MessageBuilder() {
    }
    public static synchronized MessageBuilder getInstance() {
        if(builder == null) {
            builder = new MessageBuilder();
        }
        return builder;
    }

    /**
     * Both from and to get the same accountID. Because put replaces an existing key, any from or
     * to set before this call is overwritten. The IMEI and account password are read from
     * Configurations when the method is called.
     */
    public void addMandatoryFields(JSONObject response,int type,String description,String accountID) {
        response.put("type",type);
        response.put("desc",description);
        response.put("from",accountID);
        response.put("to",accountID);
        response.put("imei", Configurations.getInstance().getImeiNumber());
        response.put("appVersion","1.0.22");
        response.put("Authorization_Simple",Configurations.getInstance().getAccountPassword());
    }

    /**
     * The sender ID falls back to the IMEI when no account UID is configured: with a null or empty
     * UID, from and to both carry the IMEI. dName is added only for a non-empty display name, so
     * receivers must handle its absence.
     */
    public void addBasicInfo(JSONObject response, int type, String description) {
        String accountID = Configurations.getInstance().getAccountUid();
        String displayName = Configurations.getInstance().getAccountDisplayName();
        if (accountID == null || accountID.isEmpty()) {
            accountID = Configurations.getInstance().getImeiNumber();
        }
        addMandatoryFields(response, type, description, accountID);
        if (displayName != null && !displayName.isEmpty()) {
            response.put("dName",displayName);
        }
    }

    /**
     * Requires a non-null conference, since its ID is read directly. aMuted and partId come from
     * the local configuration, not from the conference object.
     */
    public void addBasicInfoForMeeting(JSONObject response, int type, String description, Conference conference) {
        addBasicInfo(response, type, description);
        response.put("mID", conference.getConferenceID());
        response.put("aMuted", Configurations.getInstance().isAudioMuted());
        response.put("partId", Configurations.getInstance().getParticipantID());
    }

    /**
     * Replies to an authentication challenge and queues the reply. Callbacks from the message that
     * triggered the challenge are copied onto the new message, so the first sender still hears how
     * the retry ends. With a null oldMessage the reply has no callbacks. This variant passes 3000
     * where the meeting variants pass 5000.
     */
    public void sendChallengeResponse(JSONObject response, int type, String description,
                                      JSONObject challengeResponse, RetransmittedMessage oldMessage) {
        response.put("Authorization",challengeResponse);
        addBasicInfo(response, type, description);
        RetransmittedMessage retransmittedMessage =
                new RetransmittedMessage(response, 0, 3000, 3);
        if (oldMessage != null) {
            retransmittedMessage.setSuccessCallback(oldMessage.getSuccessCallback());
            retransmittedMessage.setFailedCallback(oldMessage.getMessageFailedCallback());
        }
        RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
    }

    /**
     * Same as sendChallengeResponse, but the retried request also carries mID, aMuted and partId.
     */
    public void sendChallengeResponseForMeeting(JSONObject response, int type, String description, Conference conference, JSONObject challengeResponse, RetransmittedMessage oldMessage) {
        response.put("Authorization", challengeResponse);
        addBasicInfoForMeeting(response, type, description, conference);
        RetransmittedMessage retransmittedMessage =
                new RetransmittedMessage(response, 0, 5000, 3);
        if(oldMessage != null){
            retransmittedMessage.setSuccessCallback(oldMessage.getSuccessCallback());
            retransmittedMessage.setFailedCallback(oldMessage.getMessageFailedCallback());
        }
        RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
    }

    /**
     * Queued without callbacks, so this call gives no notice of delivery or failure.
     */
    public void sendMeetingRequest(int type, String description, Conference conference) {
        JSONObject jsonObject = new JSONObject();
        addBasicInfoForMeeting(jsonObject, type,description, conference);
        RetransmittedMessage retransmittedMessage = new RetransmittedMessage(jsonObject, 0, 5000, 3);
        RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
    }
    /**
     * Sends a meeting event (type 9, eType 10) for one changed state. stateProperty becomes the
     * JSON key for stateVal and is written last, so a key equal to a basic field such as partId
     * replaces that field.
     */
    public <T> void changeParticipantState(Conference conference, ChangedState stateCode,
                                           String stateProperty,
                                           T stateVal,
                                           RetransmittedMessage.SuccessCallback successCallback,
                                           RetransmittedMessage.FailedCallback failedCallback) {
        JSONObject jsonObject = new JSONObject();
        addBasicInfoForMeeting(jsonObject, 9,
                "Meeting Event", conference);
        jsonObject.put("eType", 10);
        jsonObject.put("changedState", stateCode.getId());
        jsonObject.put(stateProperty, stateVal);
        RetransmittedMessage retransmittedMessage = new RetransmittedMessage(jsonObject, 0, 5000, 3);
        retransmittedMessage.setSuccessCallback(successCallback);
        retransmittedMessage.setFailedCallback(failedCallback);
        RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
    }

    /**
     * Each properties entry is written after the meeting fields and mcSubType, so an entry can
     * override any of them. An empty map sends only the subtype and the basic fields.
     */
    public void sendModeratorControl(ModeratorControlSubtype subType,
                      HashMap<String, String> properties,
                      Conference conference,
                      RetransmittedMessage.SuccessCallback successCallback,
                      RetransmittedMessage.FailedCallback failedCallback) {
        JSONObject jsonObject = new JSONObject();
        addBasicInfoForMeeting(jsonObject, 11, "Moderator Control", conference);
        jsonObject.put("mcSubType", subType.getID());
        for(String property : properties.keySet()) {
            jsonObject.put(property,properties.get(property));
        }
        RetransmittedMessage retransmittedMessage = new RetransmittedMessage(jsonObject,0, 5000, 3);
        retransmittedMessage.setSuccessCallback(successCallback);
        retransmittedMessage.setFailedCallback(failedCallback);
        RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
    }

    /**
     * Sends a type 16 ACK built with addMandatoryFields and the IMEI, so dName, aMuted and partId
     * appear only if properties supplies them. A running conference is required for mID. If
     * properties lacks signalingMessageID, getString throws the declared JSONException before
     * anything is queued. It passes 1 where most sends pass 3.
     */
    public void sendModeratorControlACK(ModeratorControlSubtype subType, HashMap<String, String> properties)  throws  JSONException {
        JSONObject jsonObject = new JSONObject();
        addMandatoryFields(jsonObject, 16, "Moderator Control ACK", Configurations.getInstance().getImeiNumber());
        jsonObject.put("mcSubType", subType.getID());
        jsonObject.put("eType", 11);
        jsonObject.put("mID", RunningConferenceManager.getInstance().getRunningConference().getConferenceID());
        for(String property : properties.keySet()) {
            jsonObject.put(property,properties.get(property));
        }
        // keep the requester's message ID on the ACK after the retransmission wrapper is created
        String originalSignalingMsgID = jsonObject.getString("signalingMessageID");
        RetransmittedMessage retransmittedMessage = new RetransmittedMessage(jsonObject, 0, 5000, 1);
        jsonObject.put("signalingMessageID", originalSignalingMsgID);
        RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
    }

    public void sendConfSwitchDevice( RetransmittedMessage.SuccessCallback successCallback,
                        RetransmittedMessage.FailedCallback failedCallback ) {

        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        // Without a running conference nothing is sent; the failure goes to the callback.
        if(conference == null) {
            logger.debug("Conference is null");
            if (failedCallback != null) failedCallback.onFailed("Operation Failed", "No meeting is running");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        addBasicInfoForMeeting(jsonObject, 18,"Switch device",conference);
        RetransmittedMessage retransmittedMessage = new RetransmittedMessage(jsonObject,0, 5000, 1);
        retransmittedMessage.setSuccessCallback(successCallback);
        retransmittedMessage.setFailedCallback(failedCallback);
        RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
    }

    /**
     * Requests chat history for the running conference, which must exist because
     * addBasicInfoForMeeting reads its ID. A JSONException from adding lastTextTime is rethrown
     * unchecked, so the method declares no throws clause.
     */
    public void sendHistoryFetchReq(long lastTextTime) {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        JSONObject chatHistoryFetch = new JSONObject();
        addBasicInfoForMeeting(chatHistoryFetch, 19, "Request chat history", conference);
        try {
            chatHistoryFetch.put("lastTextTime", lastTextTime);
        }
        catch(JSONException je) {
            throw new RuntimeException(je);
        }
        RetransmittedMessage retransmittedMessage = new RetransmittedMessage(chatHistoryFetch,  0, 5000, 3);
        RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
    }
}
