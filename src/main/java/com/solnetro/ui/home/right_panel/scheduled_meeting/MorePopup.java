/*
 * Offers a pop-up menu of three actions for one scheduled meeting: copy its invitation, edit it,
 * or delete it. Each button hides the popup before acting. Delete builds a JSON signaling message
 * and hands it to RetransmittedMessage; only its success callback removes the meeting from
 * ScheduledMeetingRepository, while either outcome is reported with a CustomAlert on the FX
 * thread. copyInvitation builds a longer invitation text with getMeetingTime and puts it on the
 * system clipboard.
 */
package com.solnetro.ui.home.right_panel.scheduled_meeting;

import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.TimeZoneRepository;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.conference.connection.signaling.MessageBuilder;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.util.date_time.TimeHelper;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.custom_components.alert.NotificationBuilder;
import com.solnetro.ui.home.PopUpButton;
import com.solnetro.ui.schedule.ScheduleMeetingStage;
import com.solnetro.ui.util.UIHelper;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.json.JSONObject;

public class MorePopup extends Popup  {
    private final Conference conference;
    private VBox popupContainer;
    /**
     * Owner of the copy notification; it is set only through setStage.
     */
    private Stage stage;

    public MorePopup(Conference conference, Stage stage) {
        this.conference = conference;
        setAutoHide(true);
        // With false, the click that auto-hides the popup still reaches the node beneath it.
        setConsumeAutoHidingEvents(false);
        createScene();
    }

    private void createScene() {
        PopUpButton copyButton = new PopUpButton("Copy Invite", 100, 31, "copyPopupButton");
        copyButton.setOnAction(event -> {
            hide();
            UIHelper.copyInvitation(conference, Application.homePage);
        });

        PopUpButton editButton = new PopUpButton("Edit", 100, 31, "editPopupButton");
        editButton.setOnAction(event -> {
            hide();
            editAction();
        });

        PopUpButton deleteButton = new PopUpButton("Delete", 100, 31, "deletePopupButton");
        deleteButton.setOnAction(event -> {
            hide();
            deleteAction();
        });

        popupContainer = new VBox(copyButton, editButton, deleteButton);
        popupContainer.setSpacing(2);
        popupContainer.setPadding(new Insets(8, 8, 8, 8));
        popupContainer.getStyleClass().add("historyPopupVbox");
        // A shadow of radius 6 offset 1 pixel downward.
        popupContainer.setEffect(new DropShadow(6, 0, 1, Color.web("#00000029", 1.0)));

        getContent().add(popupContainer);
    }

    private void deleteAction() {
        JSONObject deleteMessage = new JSONObject();
        MessageBuilder.getInstance().addBasicInfo(deleteMessage, 5, "Delete Conference");
        // The message names the meeting by its conference ID under the key mID.
        deleteMessage.put("mID", conference.getConferenceID());

        RetransmittedMessage retransmittedMessage = getDeleteConferenceMessage(conference, deleteMessage);
        // The message is queued for retransmission here; the local repository changes only when
        // the success callback fires.
        RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
    }

    private RetransmittedMessage getDeleteConferenceMessage(Conference conference, JSONObject deleteMessage) {
        RetransmittedMessage retransmittedMessage = new RetransmittedMessage(deleteMessage, 0, 5000, 5);
        // Platform.runLater puts each alert on the FX thread whichever thread fires the callback.
        retransmittedMessage.setFailedCallback((header, description) -> Platform.runLater(() -> {
            CustomAlert failedAlert = new CustomAlert(1, header, description);
            failedAlert.showToFront();
        }));
        retransmittedMessage.setSuccessCallback(() -> Platform.runLater(() -> {
            CustomAlert successAlert = new CustomAlert(2, "Success!!!", "Meeting " + conference.getName() +
                    " deleted successfully.");
            // The success alert is shown before the repository update, and any exception from the
            // removal is caught with no further action, so the alert stays up either way.
            successAlert.showToFront();
            try {
                ScheduledMeetingRepository.getInstance().removeScheduleConference(conference.getConferenceID());
            } catch (Exception e) {

            }
        }));
        return retransmittedMessage;
    }

    private void editAction() {
        ScheduleMeetingStage editStage = new ScheduleMeetingStage(conference);
        // The edit stage is owned by this popup's window.
        editStage.initOwner(this.getScene().getWindow());
        editStage.showFront();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Builds the invitation in a fixed order: inviter and topic, then agenda and meeting time when
     * getMeetingTime returns text, then ID, password and help line. The conference parameter, not
     * the field, supplies the details.
     */
    public void copyInvitation(Conference conference, ActionEvent e) {
        String time = getMeetingTime(conference);

        String invitation = Configurations.getInstance().getAccountName() + " is inviting you to a scheduled " + XmlConstants.APPLICATION_NAME + " meeting.\n" +
                "\nTopic: " + conference.getName() + "\n";

        // An empty time marks the personal meeting, so its invitation carries neither time nor
        // agenda.
        if (!time.isEmpty()) {
            if (conference.getAgenda() != null && !conference.getAgenda().isEmpty()) {
                invitation += "Meeting Agenda: " + conference.getAgenda() + "\n";
            }
            invitation += "\n" + time;
        }

        invitation += "\nJoin " + XmlConstants.APPLICATION_NAME + " Meeting\n" +
                "\nMeeting ID: " + conference.getConferenceID() +
                "\nPassword: " + conference.getPass() +
                "\n" +
                "\nNeed help? Go to https://meetings.example/\n";

        ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(invitation);
        Clipboard.getSystemClipboard().setContent(clipboardContent);
        // The clipboard is always set, but the two-second notification appears only while the home
        // page has focus.
        if (Application.homePage.isFocused()) {
            Notifications.create()
                    .text("Meeting Invitation copied to clipboard")
                    .styleClass()
                    .hideAfter(Duration.seconds(2))
                    .position(Pos.TOP_CENTER)
                    .darkStyle()
                    .owner(stage)
                    .graphic(new ImageView(NotificationBuilder.img))
                    .show();
        }
    }

    /**
     * Returns an empty string for the personal meeting; otherwise splits the duration in minutes
     * into hours and minutes. For 90 minutes hour is 1 and minute is 30, giving "1 hour 30
     * minutes"; 60 gives "1 hour", 45 gives "45 minutes", and 0 leaves nothing after "Duration".
     */
    private static String getMeetingTime(Conference conference) {
        String durationStr = "";
        if (conference.getConferenceID().equals(ScheduledMeetingRepository.getInstance().getPersonalMeeting().getConferenceID())) {
            return durationStr;
        }
        int hour = conference.getDuration() / 60;
        int minute = conference.getDuration() % 60;
        if (hour > 0) {
            durationStr = hour + " hour";
        }

        if (minute > 0) {
            if (!durationStr.isEmpty()) {
                durationStr += " ";
            }
            durationStr += minute + " minutes";
        }

        // The start time is formatted with the given pattern and followed by the ID of the
        // meeting's time zone from TimeZoneRepository.
        return "Meeting Time:\n" +
                TimeHelper.getStartTime(conference,"MMM dd, yyyy HH:mm a ") +
                TimeZoneRepository.getInstance().getZone(conference.getZoneName()).getTimeZone().getID() + " | Duration " + durationStr + "\n";
    }


}
