/*
 * Asks the meeting to start or stop the local screen share by sending a "Screen sharing" signaling
 * message whose sharingScreen flag is true or false. Both methods first require a running
 * conference and otherwise show an alert and return. Each message is handed to
 * RetransmittedMessage for sending. Only a successful start message makes ScreenShareManager begin
 * capturing, and failures are shown to the user on the JavaFX thread.
 */
package com.solnetro.ui.conference.meeting_view.body.screen;

import com.solnetro.conference.Conference;
import com.solnetro.conference.connection.signaling.MessageBuilder;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.video.streams.screen_share.ScreenShareManager;
import com.solnetro.video.streams.screen_share.util.mac.MacDisplayInfo;
import com.solnetro.video.streams.screen_share.util.mac.MacWindowInfo;
import com.solnetro.video.streams.screen_share.util.windows.WindowInfo;

import java.awt.GraphicsDevice;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.json.JSONObject;

public class ScreenShareAction {

    private static ScreenShareAction instance = null;

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls share one
     * object.
     */
    public static synchronized ScreenShareAction getInstance() {

        if (instance == null)
            instance = new ScreenShareAction();

        return instance;
    }

    private ScreenShareAction() {
    }

    /**
     * Callers pass one non-null source: gd for a whole screen when not on macOS, macDisplayInfo
     * for a Mac display, windowInfo for an application window when not on macOS, or macWindowInfo
     * for a Mac window, as ScreenSelectionPage does.
     */
    public void startScreenShare(
            GraphicsDevice gd, MacDisplayInfo macDisplayInfo, WindowInfo windowInfo, MacWindowInfo macWindowInfo) {

        if (!RunningConferenceManager.getInstance().isConferenceRunning()) {
            CustomAlert alert = new CustomAlert(1, "No Meeting Running",
                    "You are not in any meeting right now.");
            alert.showToFront();

            return;
        }

        /* Prepares a message */
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();

        JSONObject object = new JSONObject();

        // Start and stop use the same type code and label, so only the sharingScreen flag tells
        // them apart.
        MessageBuilder.getInstance().addBasicInfoForMeeting(object,
                12, "Screen sharing", conference);

        /* Add a key for notify that participant stat is changed */
        object.put("sharingScreen", true);

        RetransmittedMessage retransmittedMessage = new RetransmittedMessage(object, 0, 2000, 3);

        // UI work is posted with Platform.runLater so that it runs on the JavaFX thread. The
        // failure notification appears only while the meeting window has focus; otherwise the
        // failure is not shown.
        retransmittedMessage.setFailedCallback((header, description) -> Platform.runLater(() -> {

            MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();

            if (meetingPage.isFocused())
                Notifications.create().text(description).styleClass().hideAfter(Duration.seconds(2.0))
                        .position(Pos.TOP_CENTER).darkStyle().owner(conference.getMeetingScene())
                        .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30.0, 30.0, false, true)))
                        .show();}));

        /* If message is successfully sent */
        retransmittedMessage.setSuccessCallback(() -> {

            // Capture begins only after the start message succeeds, so a failed request never
            // starts sharing.
            ScreenShareManager.getInstance().startShare(gd, macDisplayInfo, windowInfo, macWindowInfo);
        });

        /* Saves the retransmitted message */
        RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
    }

    public void stopScreenShare() {

        if (!RunningConferenceManager.getInstance().isConferenceRunning()) {
            CustomAlert alert = new CustomAlert(1, "No Meeting Running",
                    "You are not in any meeting right now.");
            alert.showToFront();

            return;
        }

        /* Prepares a message */
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        JSONObject conferenceObj = new JSONObject();

        MessageBuilder.getInstance().addBasicInfoForMeeting(conferenceObj,
                12, "Screen sharing", conference);

        /* Add a key for notify that stops of sharing screen */
        conferenceObj.put("sharingScreen", false);

        RetransmittedMessage retransmittedMessage = new RetransmittedMessage(conferenceObj, 0, 2000, 3);
        // Unlike a failed start, a failed stop always shows an alert with the header and
        // description, whatever the window focus.
        retransmittedMessage.setFailedCallback((header, description) -> Platform.runLater(() -> new CustomAlert(1, header, description).showToFront()));

        /* Saves the retransmitted message */
        RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
    }

}
