/*
 * Applies moderator-control messages to the local client: it updates participants, roles and
 * settings of the running conference and shows the matching JavaFX dialogs or notifications. Each
 * handler looks up the running conference through RunningConferenceManager, so each assumes one is
 * running. Most state changes happen on the calling thread, while UI work is posted with
 * Platform.runLater and runs later on the JavaFX thread. After role or membership changes,
 * conference.participantStateChanged is called. sendWaitingRoomAck replies to the sender through
 * ModeratorControlMessageBuilder.buildACK.
 */
package com.solnetro.conference.connection.signaling;

import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.ConferenceSetting;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.conference.waiting_view.WaitingPage;
import com.solnetro.ui.custom_components.alert.AcceptRejectDialogue;
import com.solnetro.ui.custom_components.alert.NotificationBuilder;

import java.util.Collection;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModeratorControlMessageProcessor {
    private Logger logger = LoggerFactory.getLogger(ModeratorControlMessageProcessor.class.getName());
    private static ModeratorControlMessageProcessor moderatorControlMessageProcessor;

    public static synchronized ModeratorControlMessageProcessor getInstance() {
        if (moderatorControlMessageProcessor == null) {
            moderatorControlMessageProcessor = new ModeratorControlMessageProcessor();
        }
        return moderatorControlMessageProcessor;
    }

    private ModeratorControlMessageProcessor() {

    }

    /**
     * Removes the target from the participant list, then reports a state change for the local
     * participant rather than the removed one. The local participant is looked up before the
     * removal, so it is still found even when the local user is the target.
     */
    public void removeParticipant(ClientParticipant targetClientParticipant) {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        ClientParticipant clientParticipant = conference.getParticipant(Configurations.getInstance().getParticipantID());
        conference.removeParticipant(targetClientParticipant.getID());
        conference.participantStateChanged(clientParticipant);
    }

    /**
     * Moves a participant from the meeting list to the waiting room. The same object is added, so
     * its other fields come along unchanged.
     */
    public void putParticipantInWaitingRoom(ClientParticipant clientParticipant) {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        conference.removeParticipant(clientParticipant.getID());
        conference.getWaitingRoom().addParticipant(clientParticipant);
        // update the participant
        conference.participantStateChanged(clientParticipant);
        // a participant in the waiting room has no media id
        clientParticipant.setMediaID(-1);
    }

    /**
     * Asks the local user to act on a host request through an accept/reject dialog built on the
     * JavaFX thread. For ASK_TO_UNMUTE the positive button calls processUnmuteRequest on the
     * meeting page before closing. Subtypes not listed show nothing.
     */
    public void requestParticipantStateChange(ModeratorControlSubtype subtype) {
        switch (subtype) {
            case ASK_TO_START_VIDEO:
                Platform.runLater(() -> {
                    MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
                    AcceptRejectDialogue alertDialogue = new AcceptRejectDialogue(meetingPage, "KloudTalk wants access to your camera",
                                    "Host wants you to turn on your video","Turn on video","Deny");
                    alertDialogue.showFront();
                    Conference conference = RunningConferenceManager.getInstance().getRunningConference();
                    alertDialogue.getPositiveButton().setOnAction( e -> {
                        alertDialogue.onClose();
                    });
                });
                break;
            case ASK_TO_UNMUTE:
                Platform.runLater(() -> {
                    MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
                    AcceptRejectDialogue alertDialogue = new AcceptRejectDialogue(meetingPage, "KloudTalk wants to access your mic device",
                            "Host wants you to unmute","Unmute","Deny");
                    alertDialogue.showFront();
                    Conference conference = RunningConferenceManager.getInstance().getRunningConference();
                    alertDialogue.getPositiveButton().setOnAction(e -> {
                        conference.getMeetingScene().processUnmuteRequest();
                        alertDialogue.onClose();
                    });
                });
                break;
        }
    }

    /**
     * Applies one setting change, named by a type string such as LOCKED or CHAT_ENABLED, to the
     * running conference's setting and mirrors it in the given checkbox. An unknown type changes
     * no setting but still sets the checkbox. The setting and meeting page are read before
     * runLater, and the confirmation appears only if the meeting page is showing.
     */
    public void processSettingChanged(String type, boolean value,
                                      CheckBox checkbox) {
        // change the setting
        ConferenceSetting setting = RunningConferenceManager.getInstance().getRunningConference().getSetting();
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        MeetingPage meetingPage = conference.getMeetingScene();
        switch(type) {
            case "LOCKED":
                setting.setLocked(value);
                break;
            case "LOBBY_ENABLED":
                setting.setLobbyEnabled(value);
                break;
            case "MUTE_UPON_ENTRY":
                setting.setMuteUponEntry(value);
                break;
            case "SCREEN_SHARE_ENABLED":
                setting.setShareScreen(value);
                break;
            case "CHAT_ENABLED":
                setting.setChatEnabled(value);
                break;
            case "UNMUTE_THEMSELVES":
                setting.setUnmuteThemselves(value);
                break;
            case "ALLOW_START_VIDEO":
                setting.setParticipantStartVideo(value);
                break;
        }
        checkbox.setSelected(value);
        Platform.runLater(() -> {
            if(meetingPage.isShowing()) {
                Notifications.create()
                        .text("Option change processed successfully.")
                        .styleClass()
                        .hideAfter(Duration.seconds(2.0))
                        .position(Pos.TOP_CENTER)
                        .darkStyle()
                        .owner(meetingPage)
                        .graphic(new ImageView(NotificationBuilder.img))
                        .show();
            }
        });
    }

    /**
     * Replaces the settings from a whole JSON object through parseFromJSON instead of one key at a
     * time. Unlike processSettingChanged, the confirmation needs the meeting page to be focused,
     * not just showing.
     */
    public void processAllSettingChanged(JSONObject properties) {
        ConferenceSetting setting = RunningConferenceManager.getInstance().getRunningConference().getSetting();
        MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
        setting.parseFromJSON(properties);
        Platform.runLater(() -> {
            if(meetingPage.isFocused()) {
                Notifications.create()
                        .text("Option change processed successfully.")
                        .styleClass()
                        .hideAfter(Duration.seconds(2.0))
                        .position(Pos.TOP_CENTER)
                        .darkStyle()
                        .owner(meetingPage)
                        .graphic(new ImageView(NotificationBuilder.img))
                        .show();
            }
        });
    }

    /**
     * Handles a host mute. A specific ID marks that participant muted; if it is the local
     * participant, local audio is also muted in Configurations and a notice shows when the page is
     * focused. The ID -1 means everyone: each participant whose role is not 1 is marked muted, so
     * the host stays unmuted, and local audio is muted only if the local user is not the host.
     * Either way a state change is reported for the local participant.
     */
    public void forceMute(String participantID) {
        logger.debug("processing mute control");
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        ClientParticipant clientParticipant = conference.getParticipant(Configurations.getInstance().getParticipantID());
        if(!participantID.equals("-1")) {
            // Requires the ID to belong to a current participant, since the lookup result is used
            // directly.
            ClientParticipant targetClientParticipant = conference.getParticipant(participantID);
            targetClientParticipant.setMuted(true);
            // Reference comparison: local audio is muted only when both lookups return the same
            // participant object.
            if(targetClientParticipant == clientParticipant) {
                Configurations.getInstance().setAudioMuted(true);
                Platform.runLater(() -> {
                    MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
                    if(meetingPage.isFocused()) {
                        Notifications.create()
                                .text("Host has muted you")
                                .styleClass()
                                .hideAfter(Duration.seconds(2.0))
                                .position(Pos.TOP_CENTER)
                                .darkStyle()
                                .owner(conference.getMeetingScene())
                                .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30.0, 30.0, false, true)))
                                .show();
                    }
                });
            }
        }
        else {
            if(clientParticipant.getRole()!=1){
                // if this user is not the host
                Configurations.getInstance().setAudioMuted(true);
                Platform.runLater(() -> {
                    MeetingPage meetingPage = conference.getMeetingScene();
                    if(meetingPage.isFocused()) {
                        Notifications.create()
                                .text("Host has muted everyone")
                                .styleClass()
                                .hideAfter(Duration.seconds(2.0))
                                .position(Pos.TOP_CENTER)
                                .darkStyle()
                                .owner(conference.getMeetingScene())
                                .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30.0, 30.0, false, true)))
                                .show();
                    }
                });
            }
            Collection<ClientParticipant> clientParticipants = conference.getParticipantList();
            for (ClientParticipant eachClientParticipant : clientParticipants) {
                if(eachClientParticipant.getRole()!=1) {
                    eachClientParticipant.setMuted(true);
                }
            }
        }
        conference.participantStateChanged(clientParticipant);
    }

    /**
     * Moves the host role from oldHostID to newHostID. Only the client whose participant ID equals
     * newHostID shows the notice. The new host must be in the participant list, but the old host
     * may be missing, in which case only the new role is set. The state change is reported for the
     * new host only.
     */
    public void changeHost(String newHostID, String oldHostID) {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        logger.debug("Changed");
        if(Configurations.getInstance().getParticipantID().equals(newHostID)) {
            logger.debug("Target participant reached");
            Platform.runLater(() -> {
                MeetingPage meetingPage = conference.getMeetingScene();
                if(meetingPage.isFocused()) {
                    Notifications.create()
                            .text("You are the host now")
                            .styleClass()
                            .hideAfter(Duration.seconds(2.0))
                            .position(Pos.TOP_CENTER)
                            .darkStyle()
                            .owner(conference.getMeetingScene())
                            .graphic(new ImageView(new Image("images/icon/tick-mark/tick-mark-logo-tiny.png")))
                            .show();
                }
            });
        }
        ClientParticipant newHost = conference.getParticipant(newHostID);
        newHost.setRole(1); // 1 means host
        ClientParticipant oldHost = conference.getParticipant(oldHostID);
        if( oldHost != null ) {
            // 0 is the guest role, as in hostToGuest.
            oldHost.setRole(0);
        }
        conference.participantStateChanged(newHost);
    }

    /**
     * Handles being put into the waiting room: swaps the meeting page for a waiting page showing
     * the request's desc, marks the conference stopped, and acknowledges with the request's partId
     * and signalingMessageID. The page swap is posted with runLater, while the stop and the ACK
     * run on the calling thread, so the ACK does not wait for the UI. A missing partId or
     * signalingMessageID throws JSONException here; a missing desc fails later on the JavaFX
     * thread.
     */
    public void sendWaitingRoomAck(JSONObject request) {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        Platform.runLater(() -> {
            WaitingPage waitingPage = new WaitingPage(request.getString("desc"));
            conference.setWaitingScene(waitingPage);
            conference.getMeetingScene().directClose();
            conference.getWaitingScene().show();
        });
        conference.stoppedWithoutLeaveRequest();
        conference.setStarted(false);
        ModeratorControlMessageBuilder.getInstance().buildACK(ModeratorControlSubtype.PUT_IN_WAITING_ROOM, request.getString("partId"), request.getString("signalingMessageID"));
    }

    /**
     * Hands the host role from the local user to clientParticipant and reports the change for the
     * old host. The local participant must be present in the conference, since its role is set
     * without a null check.
     */
    public void hostToGuest(ClientParticipant clientParticipant) {
        String appUserParticipantID = Configurations.getInstance().getParticipantID();
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        ClientParticipant oldHost = conference.getParticipant(appUserParticipantID);
        // change old host to guest
        oldHost.setRole(0);
        // change the participant that have been admitted to be the new host
        clientParticipant.setRole(1);
        conference.participantStateChanged(oldHost);
        // remove all the participant in waiting room.
        conference.getWaitingRoom().getParticipantList().clear();
    }
}
