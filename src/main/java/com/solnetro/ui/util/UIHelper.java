/*
 * Static JavaFX helpers used across screens: styled labels, showing and hiding nodes, full-screen
 * toggling, radio-group selection and close requests. Two invitation builders assemble plain-text
 * meeting invitations, put them on the system clipboard and show a short toast only when the
 * relevant window has focus; both embed a join link made by getEncodedString. Other helpers build
 * meeting-time text, random avatar colours, initials and per-account image paths, and load a
 * circular participant picture. The only shared state is the static formatter and the static
 * returnString field.
 */
package com.solnetro.ui.util;

import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.TimeZoneRepository;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.util.date_time.TimeHelper;
import com.solnetro.ui.custom_components.alert.NotificationBuilder;
import com.solnetro.ui.start.util.URLStartType;
import com.solnetro.ui.util.resource.Resource;
import com.solnetro.utils.time.TimeFormatter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Random;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIHelper {


    /**
     * One formatter shared by every invitation and meeting-time helper.
     */
    private static final TimeFormatter timeFormatter = new TimeFormatter();
    private static final Logger logger = LoggerFactory.getLogger(UIHelper.class);
    /**
     * Holds the last trimmed name from getDisplayCharacters; being static, it is shared by every
     * caller.
     */
    private static String returnString;

    /**
     * Returns a new label with a fixed inline style; the 6.5px top padding shifts the text down
     * relative to its neighbours.
     */
    public static Label createLabel(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-family:Roboto;" +
              "-fx-font-weight:400;" +
              "-fx-font-size:12px;" +
              "-fx-text-fill:#000000;" +
              "-fx-padding:6.5px 0px 0px 0px;");
        return label;
    }

    /**
     * Clearing managed as well as visible means a hidden node also gives up its layout space
     * instead of leaving a gap.
     */
    public static void setVisible(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * Flips the stage's current full-screen state; the synchronized modifier serialises callers on
     * the class lock.
     */
    public static synchronized void toggleFullScreen(Stage stage) {
        boolean fullScreen = !stage.isFullScreen();
        stage.setFullScreen(fullScreen);
    }

    /**
     * Every toggle in the group must be a RadioButton or the cast fails. Buttons whose text equals
     * decision become selected and all others are cleared, so no match leaves nothing selected.
     */
    public static void selectDesiredToggle(ToggleGroup toggleGroup, String decision) {
        for (Toggle toggle : toggleGroup.getToggles()) {
            RadioButton radioButton = (RadioButton) toggle;
            radioButton.setSelected(radioButton.getText().equals(decision));
        }
    }

    /**
     * The node must already be in a scene whose window is a Stage.
     */
    public static void closeStage(Node node) {
        closeStage((Stage) node.getScene().getWindow());
    }

    /**
     * Fires a close-request event rather than calling close(), so any onCloseRequest handler on
     * the stage runs and can consume the request.
     */
    public static void closeStage(Stage closingStage) {
        closingStage.fireEvent(new WindowEvent(closingStage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Copies only the conference ID; window is the owner of the toast.
     */
    public static void copyMeetingID(Conference conference, Object window) {
        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(conference.getConferenceID());
        Clipboard.getSystemClipboard().setContent(clipboardContent);

        // The toast appears only while the home page has focus, so copies made from other windows
        // stay silent.
        if (Application.homePage.isFocused()) {
            Notifications.create()
                  .text("Meeting ID copied to clipboard")
                  .styleClass()
                  .hideAfter(Duration.seconds(2))
                  .position(Pos.TOP_CENTER)
                  .darkStyle()
                  .owner(window)
                  .graphic(new ImageView(NotificationBuilder.img))
                  .show();
        }
    }

    /**
     * Builds the full invitation text and places it on the clipboard. As a side effect it stamps
     * the conference's startedAt with the current time if it is still 0.
     */
    private static
    void commonCopy(Conference conference) {
        String stringBuilder = Configurations.getInstance().getAccountName() +
              " is inviting you to a scheduled " + XmlConstants.APPLICATION_NAME + " meeting" + "." + "\n\n" +
              "Topic" + ": " + conference.getName() + "\n";

        if (conference.getAgenda() != null && !conference.getAgenda().isEmpty()) {
            stringBuilder += "Meeting Agenda: " + conference.getAgenda() + "\n";
        }

        // The stamp is written back into the conference, so later readers see this time and not 0.
        if (conference.getStartedAt() == 0) {
            conference.setStartedAt(System.currentTimeMillis());
        }

        // The personal meeting has no scheduled start, so it shows startedAt; any other meeting
        // shows its scheduled startTime.
        if (conference.getConferenceID().equals(ScheduledMeetingRepository.getInstance().getPersonalMeeting().getConferenceID())) {
            stringBuilder += "\n" + timeFormatter.getFormattedTime(conference.getStartedAt(), "MMM dd, yyyy, hh:mm a");
        }
        else {
            stringBuilder += "\n" + timeFormatter.getFormattedTime(conference.getStartTime(), "MMM dd, yyyy, hh:mm a");
        }

        logger.debug("Started at is {}", conference.getStartedAt());

        // The join link is the configured base URL followed by the URL-safe encoded payload.
        String link = Configurations.getInstance().getMeetingLinkBaseUrl() + getEncodedString(conference);

        stringBuilder += "\n" + "Join " + XmlConstants.APPLICATION_NAME + " Meeting" + "\n\n" +
              "Meeting ID: " + conference.getConferenceID() + "\n" +
              "Password: " + conference.getPass() + "\n\n" +
              "Join by clicking link:" + "\n" +
              link + "\n\n";

        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(stringBuilder);
        Clipboard.getSystemClipboard().setContent(clipboardContent);

    }

    /**
     * Same flow as copyMeetingID, but it copies the whole invitation built by commonCopy.
     */
    public static void copyInvitation(Conference conference, Object window) {

        commonCopy(conference);

        if (Application.homePage.isFocused()) {
            Notifications.create()
                  .text("Meeting Invitation copied to clipboard")
                  .styleClass()
                  .hideAfter(Duration.seconds(2))
                  .position(Pos.TOP_CENTER)
                  .darkStyle()
                  .owner(window)
                  .graphic(new ImageView(NotificationBuilder.img))
                  .show();
        }

    }

    /**
     * Variant for the meeting in progress: the inviter is the local participant's display name
     * rather than the account name, and the time is always startedAt.
     */
    public static void copyRunningMeetingInvitation() {

        final Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        // Assumes a running conference exists and contains the local participant ID.
        String stringBuilder =
              conference.getParticipant(Configurations.getInstance().getParticipantID()).getDisplayName() +
                    " is inviting you to a scheduled " + XmlConstants.APPLICATION_NAME + " meeting" + "." + "\n\n" +
                    "Topic" + ": " + conference.getName() + "\n";

        if (conference.getAgenda() != null && !conference.getAgenda().isEmpty()) {
            stringBuilder += "Meeting Agenda: " + conference.getAgenda() + "\n";
        }

        if (conference.getStartedAt() == 0) {
            conference.setStartedAt(System.currentTimeMillis());
        }
        stringBuilder += "\n" + timeFormatter.getFormattedTime(conference.getStartedAt(), "MMM dd, yyyy, hh:mm a");

        logger.debug("Started at is {}", conference.getStartedAt());

        String link = Configurations.getInstance().getMeetingLinkBaseUrl() + getEncodedString(conference);

        stringBuilder += "\n" + "Join " + XmlConstants.APPLICATION_NAME + " Meeting" + "\n\n" +
              "Meeting ID: " + conference.getConferenceID() + "\n" +
              "Password: " + conference.getPass() + "\n\n" +
              "Join by clicking link:" + "\n" +
              link + "\n\n";

        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(stringBuilder);
        Clipboard.getSystemClipboard().setContent(clipboardContent);

        // The toast is owned by the meeting window and shown only while that window has focus.
        if (conference.getMeetingScene().isFocused()) {
            Notifications.create()
                  .text("Meeting Invitation copied to clipboard")
                  .styleClass()
                  .hideAfter(Duration.seconds(2))
                  .position(Pos.TOP_CENTER)
                  .darkStyle()
                  .owner(conference.getMeetingScene())
                  .graphic(new ImageView(NotificationBuilder.img))
                  .show();
        }
    }

    /**
     * Serialises action, signalling address, meeting ID, password and base URL as JSON. It
     * Base64-encodes the JSON bytes in the platform default charset, then URL-encodes the result
     * so '+', '/' and '=' survive in a query string.
     */
    public static String getEncodedString(Conference conference) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("action", URLStartType.JOIN);
        jsonObject.put("signalingURL", Configurations.getInstance().getSignalingServerAddress());
        jsonObject.put("meetingID", conference.getConferenceID());
        jsonObject.put("password", conference.getPass());
        jsonObject.put("meetingLinkBaseURL", Configurations.getInstance().getMeetingLinkBaseUrl());
        String toBeEncoded = String.valueOf(jsonObject);
        String base64Encoded = Base64.getEncoder().encodeToString(toBeEncoded.getBytes());

        try {
            // UTF-8 is a charset every Java runtime must support, so this catch is not reached in
            // practice.
            return URLEncoder.encode(base64Encoded, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an empty string for the personal meeting. Otherwise it returns a two-line block with
     * the start time, the zone ID and the duration.
     */
    public static String getMeetingTime(Conference conference) {

        String durationStr = "";
        if (conference.getConferenceID().equals(ScheduledMeetingRepository.getInstance().getPersonalMeeting().getConferenceID())) {
            return durationStr;
        }

        // The duration is treated as minutes: 90 gives hour 1 and minute 30, so "1 hour 30
        // minutes". 60 gives "1 hour", and 0 leaves the duration text empty.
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


        return "Meeting Time:" + "\n" +
              TimeHelper.getStartTime(conference, "MMM dd, yyyy HH:mm a ") +
              TimeZoneRepository.getInstance().getZone(conference.getZoneName()).getTimeZone().getID()
              + " | Duration " + durationStr + "\n";
    }


    /**
     * Picks a random opaque colour whose red channel is always below 0.5, while green and blue
     * range over [0, 1).
     */
    public static Color nextColor() {

        Random random = new Random();

        double r = random.nextDouble();
        double g = random.nextDouble();
        double b = random.nextDouble();

        // A red value of 0.5 or more is redrawn into [0.002, 0.2); for example, a second draw of
        // 0.5 gives 0.002 + 0.099 = 0.101.
        if (r >= 0.5)
            r = 0.002 + 0.198 * random.nextDouble();
        return new Color(r, g, b, 1.0);
    }

    /**
     * Null or empty input gives a single space. Otherwise it returns the uppercased first
     * character after trimming, so "  maya" gives "M".
     */
    public static String getDisplayCharacters(String displayName) {
        if (displayName == null) {
            return " ";
        }
        if (displayName.isEmpty()) {
            return " ";
        }
        returnString = displayName.trim();

        return returnString.substring(0, 1).toUpperCase();
    }

    /**
     * Returns the text before the first space, so "Blue Team" gives "Blue"; a name without spaces
     * comes back whole.
     */
    public static String getTextSenderName(String displayName) {
        String[] parts = displayName.split(" ");
        return parts[0];
    }

    /**
     * Turns a resource URL into a backslash-separated file path.
     */
    public static String getImageResourcePath() {
        String resourcePath = Resource.getUrlAsString("images/icon/participant/persons");

        // Drops the first six characters, so "file:/C:/app/persons" becomes "C:/app/persons".
        resourcePath = resourcePath.substring(6); // remove "file:/"
        // The regex replaces each '/' with a single backslash, giving "C:\app\persons".
        resourcePath = resourcePath.replaceAll("/", "\\\\");
        return resourcePath;

    }

    /**
     * Builds the per-account image directory under the user's home folder, using AppData/Roaming
     * and the account UID as the last segment.
     */
    public static String getDirectoryPath() {

        String homeDirectory = System.getProperty("user.home");

        homeDirectory += File.separator + "AppData" + File.separator +
              "Roaming" + File.separator + "KloudTalk" + File.separator + "resources" +
              File.separator + "images" + File.separator + Configurations.getInstance().getAccountUid();

        return homeDirectory;
    }

    /**
     * Same directory as getDirectoryPath plus userName with ".jpg" appended; it returns a path
     * string and does not check that the file exists.
     */
    public static String getUserResourceDirectory(String userName) {
        String homeDirectory = System.getProperty("user.home");
        homeDirectory += File.separator + "AppData" + File.separator +
              "Roaming" + File.separator + "KloudTalk" + File.separator + "resources" +
              File.separator + "images" + File.separator + Configurations.getInstance().getAccountUid() + File.separator +
              userName + ".jpg";

        return homeDirectory;
    }

    /**
     * Formats a send time as 12-hour clock with an AM/PM marker, using its own formatter instance.
     */
    public static String getFormattedTime(long sentTime) {
        TimeFormatter timeFormatter = new TimeFormatter();
        String formattedTime = timeFormatter.getFormattedTime(sentTime, "hh:mm a");
        return formattedTime;
    }

    /**
     * Loads a participant's cached picture as a size×size image clipped to a circle, and makes it
     * the container's only child.
     */
    public static void setImageContainer(String participantID, double size, StackPane container) {


        String participantImageName = participantID;
        // The local user's picture is stored under the name "self" rather than under the local
        // participant ID.
        if (participantID.equals(Configurations.getInstance().getParticipantID())) {
            participantImageName = "self";
        }

        final String imagePath = "file:/" + getUserResourceDirectory(participantImageName);

        // Aspect ratio is not preserved, so the image is stretched to an exact square of the
        // requested size, with smoothing on.
        final Image personImage = new Image(imagePath, size, size, false, true);
        final ImageView personImv = new ImageView(personImage);
        // The circle is centred on the image with a radius of half its width; for size 40 that is
        // centre (20, 20) and radius 20.
        final Circle clip = new Circle(personImage.getWidth() / 2,
              personImage.getHeight() / 2, personImage.getWidth() / 2);
        personImv.setClip(clip);

        // Existing children are cleared first so repeated calls replace the picture instead of
        // stacking views.
        container.getChildren().clear();
        container.getChildren().addAll(personImv);
    }


}
