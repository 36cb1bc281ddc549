/*
 * Tracks the participants waiting to enter the running conference, keyed by participant ID, and
 * sends the moderator's admit and deny decisions. Participants parsed from JSON are marked WAITING
 * and built with the running conference's audio configuration, so RunningConferenceManager must
 * already hold a conference before any JSON method is called. Admit and deny set the participant's
 * state first, then send a waiting-approval guest control message. If sending fails, they set the
 * state back to WAITING and show a two-second notification when the meeting window has focus. The
 * saved join request message lives until it is replaced or clear runs.
 */
package com.solnetro.conference.current.waitinglist;

import com.solnetro.conference.Conference;
import com.solnetro.conference.connection.signaling.ModeratorControlMessageBuilder;
import com.solnetro.conference.connection.signaling.ModeratorControlSubtype;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.conference.participants.ParticipantState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitingRoom {

    /**
     * Map from participant ID to participant; several methods recreate it when it is null before
     * using it.
     */
    private Map<String, ClientParticipant> participantList;
    /**
     * Last saved join request message; clear resets it to null.
     */
    private RetransmittedMessage waitingUserJoinMessage;
    private Logger logger = LoggerFactory.getLogger(WaitingRoom.class.getName());

    public WaitingRoom() {
        participantList = new HashMap<>();
    }

    /**
     * Returns null for an ID that is not waiting.
     */
    public ClientParticipant getParticipant(String participantID) {
        if (participantList == null) {
            participantList = new HashMap<>();
        }
        return participantList.get(participantID);
    }

    /**
     * A participant whose ID is already present replaces the earlier entry.
     */
    public void addParticipant(ClientParticipant clientParticipant) {
        if (participantList == null) {
            participantList = new HashMap<>();
        }
        participantList.put(clientParticipant.getID(), clientParticipant);
    }

    public void addParticipant(JSONObject jsonObject) throws JSONException {
        ClientParticipant clientParticipant = parseParticipant(jsonObject);
        addParticipant(clientParticipant);
    }

    /**
     * Removal goes by ID only, so a participant freshly parsed from JSON removes the stored entry
     * with the same ID even though it is a different object.
     */
    public void removeParticipant(ClientParticipant clientParticipant) {
        if (clientParticipant == null) {
            return;
        }

        if (participantList == null) {
            participantList = new HashMap<>();
        }
        if (participantList.containsKey(clientParticipant.getID())) {
            participantList.remove(clientParticipant.getID());
        }
    }

    /**
     * The JSON must hold every key parseParticipant reads, not just partId, or a JSONException is
     * thrown before anything is removed.
     */
    public void removeParticipant(JSONObject jsonObject) throws JSONException {
        ClientParticipant clientParticipant = parseParticipant(jsonObject);
        removeParticipant(clientParticipant);
    }

    public boolean hasParticipant(String participantID) {
        return participantList.containsKey(participantID);
    }

    public int getParticipantCount() {
        return participantList.size();
    }

    /**
     * Empties the map in place, so views obtained earlier from getParticipantCollection or
     * getParticipantList now appear empty too.
     */
    public void clear() {
        participantList.clear();
        waitingUserJoinMessage = null;
    }

    private void createJsonList(JSONObject jsonObject) throws JSONException {
        JSONArray participantList = new JSONArray();
        for (ClientParticipant clientParticipant : this.participantList.values()) {
            JSONObject waitingParticipant = new JSONObject();
            addParticipant(waitingParticipant);
        }
        jsonObject.put("waitingList", participantList);
    }

    /**
     * Clears the local map, parses each entry of the waitingList array, and hands the whole batch
     * to the running conference's addParticipantList. The parsed participants are not put back
     * into this map, so getParticipantCount returns 0 right after this call.
     */
    public void parseWaitingList(JSONObject jsonObject) throws JSONException {
        if (participantList == null) {
            participantList = new HashMap<>();
        }
        this.participantList.clear();

        // From here on, the local array shadows the map field; the map was reached through
        // this.participantList above.
        JSONArray participantList = jsonObject.getJSONArray("waitingList");
        Collection<ClientParticipant> waitingClientParticipants = new ArrayList<>();
        for (int partNo = 0; partNo < participantList.length(); partNo++) {
            // Each array element must be a JSON object, or the cast throws ClassCastException.
            JSONObject jsonParticipant = (JSONObject) participantList.get(partNo);
            ClientParticipant clientParticipant = parseParticipant(jsonParticipant);
            waitingClientParticipants.add(clientParticipant);
        }
        // A conference must be set in RunningConferenceManager before this call.
        RunningConferenceManager.getInstance().getRunningConference().addParticipantList(waitingClientParticipants);
    }

    /**
     * Reads partId, dName and aMuted; getString and getBoolean throw JSONException when a key is
     * missing or has the wrong type. The fourth constructor argument is fixed at -1, and the audio
     * configuration comes from the running conference.
     */
    private ClientParticipant parseParticipant(JSONObject jsonObject) throws JSONException {
        String partID = jsonObject.getString("partId");
        String dName = jsonObject.getString("dName");
        boolean muted = jsonObject.getBoolean("aMuted");
        ClientParticipant clientParticipant = new ClientParticipant(partID, dName, muted, -1, RunningConferenceManager
                .getInstance().getRunningConference().getAudioConfigurations());
        // Every participant built from JSON starts in the WAITING state.
        clientParticipant.participantState = ParticipantState.WAITING;
        return clientParticipant;
    }

    /**
     * Keeps only the latest message; a second call overwrites the first.
     */
    public void saveJoinRequest(RetransmittedMessage retransmittedMessage) {
        waitingUserJoinMessage = retransmittedMessage;
    }

    public RetransmittedMessage getJoinRequestMessage() {
        return waitingUserJoinMessage;
    }

    /**
     * Returns the live values view of the map, so later adds, removes and clear show through it.
     */
    public Collection<ClientParticipant> getParticipantCollection() {
        return participantList.values();
    }

    /**
     * The conference is captured now, so the callbacks act on this conference even if the running
     * one changes later; they still check isConferenceRunning before touching it.
     */
    public void admitParticipant(ClientParticipant clientParticipant) {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        // On failure the state returns to WAITING and the participant is removed from the meeting
        // scene. The notification is built on the JavaFX thread through Platform.runLater, while
        // the scene removal runs on the thread that calls the callback.
        RetransmittedMessage.FailedCallback failedCallback = (errorMessage, description) -> {
            if (RunningConferenceManager.getInstance().isConferenceRunning()) {
                clientParticipant.participantState = ParticipantState.WAITING;
                Platform.runLater(() -> {
                    if (conference.getMeetingScene().isFocused()) {
                        Notifications.create()
                                .text(description)
                                .styleClass()
                                .hideAfter(Duration.seconds(2))
                                .position(Pos.TOP_CENTER)
                                .darkStyle()
                                .owner(conference.getMeetingScene())
                                .graphic(new ImageView(new Image("images/icon/tick-mark/tick-mark-logo-tiny.png")))
                                .show();
                    }
                });
                conference.getMeetingScene().removeParticipant(clientParticipant);
            }
        };
        // The state reads ADMITTED while the request is in flight, and only the failure callback
        // rolls it back; no success callback is passed.
        clientParticipant.participantState = ParticipantState.ADMITTED;
        ModeratorControlMessageBuilder.getInstance()
                .buildGuestControlMessage(ModeratorControlSubtype.WAITING_APPROVAL, clientParticipant, conference,
                        null, failedCallback);
    }

    public void denyParticipant(ClientParticipant clientParticipant) {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        // On success the denied participant is removed from the conference by ID, but only while a
        // conference is still running.
        RetransmittedMessage.SuccessCallback successCallback = () -> {
            if (RunningConferenceManager.getInstance().isConferenceRunning()) {
                conference.removeParticipant(clientParticipant.getID());
            }
        };
        // On failure the state returns to WAITING and a cross icon is shown; unlike
        // admitParticipant, the meeting scene is left untouched.
        RetransmittedMessage.FailedCallback failedCallback = (errorMessage, description) -> {
            if (RunningConferenceManager.getInstance().isConferenceRunning()) {
                clientParticipant.participantState = ParticipantState.WAITING;
                Platform.runLater(() -> {
                    if (conference.getMeetingScene().isFocused()) {
                        Notifications.create()
                                .text(description)
                                .styleClass()
                                .hideAfter(Duration.seconds(2))
                                .position(Pos.TOP_CENTER)
                                .darkStyle()
                                .owner(conference.getMeetingScene())
                                .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30, 30, false, true)))
                                .show();
                    }
                });
            }
        };
        // Admit and deny both send the WAITING_APPROVAL subtype. They differ only in the state set
        // here beforehand and in the callbacks passed.
        clientParticipant.participantState = ParticipantState.DENIED;
        ModeratorControlMessageBuilder.getInstance()
                .buildGuestControlMessage(ModeratorControlSubtype.WAITING_APPROVAL, clientParticipant, conference,
                        successCallback, failedCallback);
    }

    /**
     * Returns the map itself rather than a copy, so callers' changes alter the waiting room
     * directly.
     */
    public Map<String, ClientParticipant> getParticipantList() {
        return participantList;
    }
}
