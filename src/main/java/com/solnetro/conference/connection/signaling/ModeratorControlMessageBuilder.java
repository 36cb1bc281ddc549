/*
 * Turns moderator actions into string property maps and sends them through
 * MessageBuilder.sendModeratorControl, or sendModeratorControlACK for acknowledgements. Each build
 * method chooses keys by subtype and passes the map to the shared MessageBuilder, which adds
 * sender and meeting fields and queues the message. A separate static helper renders audio
 * settings as a JSON object.
 */
package com.solnetro.conference.connection.signaling;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.conference.participants.ParticipantState;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModeratorControlMessageBuilder {
    private static ModeratorControlMessageBuilder messageBuilder;
    private Logger logger = LoggerFactory.getLogger(ModeratorControlMessageBuilder.class);

    public static synchronized ModeratorControlMessageBuilder getInstance() {
        if (messageBuilder == null) {
            messageBuilder = new ModeratorControlMessageBuilder();
        }
        return messageBuilder;
    }

    private ModeratorControlMessageBuilder() {

    }

    /**
     * Returns a new object with five audio fields. It neither sends nor attaches it to any
     * message.
     */
    public static JSONObject getAudioConfigurationAsJSON(AudioConfigurations audioConfigurations) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("aSampleRate", audioConfigurations.getSampleRate());
        jsonObject.put("aBitsPerSample", audioConfigurations.getBitsPerSample());
        jsonObject.put("aChannel", audioConfigurations.getChannels());
        jsonObject.put("aFrameDuration", audioConfigurations.getFrameDuration());
        jsonObject.put("aBitRate", audioConfigurations.getBitRate());
        return jsonObject;
    }

    /**
     * Maps each meeting-wide setting subtype to its JSON key, with the flag stored as the string
     * true or false. A subtype missing from the switch leaves the map empty, so the message still
     * goes out carrying only mcSubType. The target is the conference running at call time. A
     * JSONException from sending is printed and swallowed rather than rethrown.
     */
    public void buildGeneralMeetingControlMessage(ModeratorControlSubtype subtype, boolean value,
            RetransmittedMessage.SuccessCallback successCallback,
            RetransmittedMessage.FailedCallback failedCallback
    ) throws JSONException {
        HashMap<String, String> properties = new HashMap<>();
        switch (subtype) {
            case LOCK_MEETING:
                properties.put("mLocked",value ? "true" : "false");
                break;
            case LOBBY_ENABLED:
                properties.put("mlEnabled" , value ? "true" : "false");
                break;
            case MUTE_UPON_ENTRY:
                properties.put("mMuteUponEntry", value ? "true" : "false");
                break;
            case ALLOW_SCREEN_SHARE:
                properties.put("screenShareEnabled", value ? "true" :"false");
                break;
            case ALLOW_PARTICIPANTS_TO_UNMUTE:
                properties.put("mUnmuteThemselves", value ? "true" : "false");
                break;
            case ALLOW_PARTICIPANTS_TO_START_VIDEO:
                properties.put("participantStartVideo", value ? "true" : "false");
                break;
            case ALLOW_CHAT:
                properties.put("mChatEnabled", value ? "true" : "false");
                break;
        }
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        try {
            MessageBuilder.getInstance().sendModeratorControl(subtype, properties, conference,
                    successCallback, failedCallback);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Builds a control aimed at one participant and sends it to the given conference, not the
     * running one. The target's ID goes under mDirectedPartID. Subtypes outside the switch send an
     * empty map.
     */
    public void buildGuestControlMessage(ModeratorControlSubtype subtype,
                                         ClientParticipant clientParticipant,
                                         Conference conference,
                                         RetransmittedMessage.SuccessCallback successCallback,
                                         RetransmittedMessage.FailedCallback failedCallback) {
        HashMap<String, String> properties = new HashMap<>();
        switch (subtype) {
            case MUTE:
                // "-1" targets every participant
                if(clientParticipant == null) {
                    properties.put("mDirectedPartID", "-1");
                }
                else {
                    properties.put("mDirectedPartID", clientParticipant.getID());
                }
                break;
            case MAKE_HOST:
            case REMOVE:
            case ASK_TO_START_VIDEO:
            case ASK_TO_UNMUTE:
                // These actions need a specific target, so a null participant throws before
                // anything is sent.
                if(clientParticipant == null) {
                    throw new RuntimeException("Did not provide the clientParticipant which the host is attempting to: " + subtype.name());
                }
                else {
                    properties.put("mDirectedPartID", clientParticipant.getID());
                }
                break;
            case PUT_IN_WAITING_ROOM:
                // Requires a non-null participant, since its ID is read directly.
                properties.put("mDirectedPartID", clientParticipant.getID());
                break;
            case WAITING_APPROVAL:
                if(clientParticipant == null) {
                    throw new RuntimeException("Did not provide the clientParticipant which the host is attempting to admit");
                }
                else {
                    properties.put("mDirectedPartID", clientParticipant.getID());
                    // mAdmit is added only for ADMITTED or DENIED. In any other state the message
                    // carries the target ID with no decision.
                    if(clientParticipant.participantState == ParticipantState.ADMITTED) {
                        properties.put("mAdmit", "true");
                    }else if(clientParticipant.participantState == ParticipantState.DENIED) {
                        properties.put("mAdmit", "false");
                    }
                }
                break;
        }
        try {
            MessageBuilder.getInstance().sendModeratorControl(subtype, properties, conference,
                    successCallback, failedCallback);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Acknowledges a moderator request. partId names the requester, mDirectedPartID names this
     * client, and the request's signalingMessageID is sent back under its own key. A JSONException
     * from the send, such as one raised when signalingMessageID ends up absent, is printed and
     * swallowed.
     */
    public void buildACK(ModeratorControlSubtype subtype, String requesterPartID, String signalingMessageID) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("partId", requesterPartID);
        properties.put("mDirectedPartID", Configurations.getInstance().getParticipantID());
        properties.put("signalingMessageID", signalingMessageID);
        try {
            MessageBuilder.getInstance().sendModeratorControlACK(subtype, properties);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }


}
