/*
 * Builds the detail panel for one conference: a top section with the name, a start–end time range,
 * a Start Meeting button and a More button, and a bottom section with the meeting ID, password,
 * shareable link with a copy button, and agenda. At construction it registers with
 * RunningConferenceManager and Connection, and onClose must be called to unregister both. The
 * enabled state of the two buttons is driven by two sets of callbacks. The meeting start and stop
 * callbacks set meetingRunning. The connection callback reads meetingRunning, so a reconnect
 * re-enables the buttons only if no meeting is running. Pressing Start acquires the
 * application-wide meeting lock, records the running conference and opens BeginMeetingFlow.
 */
package com.solnetro.ui.meeting_list;

import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.TimeZoneRepository;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.connection.Connection;
import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.conference.connection.state.ConnectionStateListener;
import com.solnetro.conference.current.running.RunningConferenceListener;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.util.date_time.TimeHelper;
import com.solnetro.ui.custom_components.alert.NotificationBuilder;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.home.right_panel.scheduled_meeting.MorePopup;
import com.solnetro.ui.start.BeginMeetingFlow;
import com.solnetro.ui.start.util.StartType;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.utils.configuration.OSDetector;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetingDetails extends VBox
        implements RunningConferenceListener, ConnectionStateListener {
    public static final int START_BUTTON_WIDTH = 140;
    public static final int START_BUTTON_HEIGHT = 38;
    public static final int MORE_BUTTON_WIDTH = 38;
    /**
     * The transparent border and background make the read-only TextFields that use these styles
     * look like plain labels.
     */
    public static final String FONT_HEADER = "-fx-font-family:Roboto;-fx-font-weight:bold;-fx-font-size:18px;-fx-text-fill:#3A3A3A;-fx-border-color:transparent;-fx-background-color:transparent;";
    public static final String FONT_CONTENT = "-fx-font-family:Roboto;-fx-font-weight:500;-fx-font-size:18px;-fx-text-fill:#9A9A9A;-fx-border-color:transparent;-fx-background-color:transparent;";
    public static final int LINK_COPY_BUTTON_SIZE = 24;
    private final Conference conference;
    private final VBox topContainer;
    private final VBox bottomContainer;
    private final MorePopup morePopup;
    private Button startMeetingButton;
    private Button moreButton;
    /**
     * Written by onMeetingStart/onMeetingStop and read by onConnectionStateChange, so a reconnect
     * restores the correct disabled state; volatile makes each write visible to whichever thread
     * runs the other callback.
     */
    private volatile boolean meetingRunning;
    private final Logger logger = LoggerFactory.getLogger(MeetingDetails.class);

    public MeetingDetails(Conference conference, Scene scene) {
        this.conference = conference;
        // The scene's window is cast to Stage, so it must already be a Stage (or null) when the
        // panel is built; setPopupParent can replace it later.
        this.morePopup = new MorePopup(this.conference, (Stage)scene.getWindow());
        topContainer = new VBox();
        bottomContainer = new VBox();
        moreButton = new Button();
        startMeetingButton = new Button("Start Meeting");
        // Both buttons are created above before registering, so a callback that arrives during
        // construction can already disable them.
        RunningConferenceManager.getInstance().register(this);
        Connection.getInstance().registerConnectionStateListener(this);
        createScene();
    }

    private void createScene() {
        createTopContainer();
        createBottomContainer();
        getChildren().addAll(topContainer, bottomContainer);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    private void createTopContainer() {
        Label meetingNameLabel = new Label(conference.getName());
        logger.debug("Conference duration is {}", conference.getDuration());
        // The end time is start plus duration minutes in milliseconds; the 60L forces long
        // arithmetic. For example, a 10:00 AM start with duration 90 adds 5,400,000 ms and shows
        // "10:00 AM - 11:30 AM".
        String durationString = Application.timeFormatter.getFormattedTime(conference.getStartTime(), "hh:mm a")
                + " - "
                + Application.timeFormatter.getFormattedTime(
                        conference.getStartTime() + (conference.getDuration()*60L*1000L), "hh:mm a");
        Label durationLabel = new Label(durationString);
        meetingNameLabel.setStyle("""
                -fx-font-family:Roboto;\
                -fx-font-weight:bold;\
                -fx-font-size:22px;\
                -fx-text-fill:#3A3A3A""");
        meetingNameLabel.setWrapText(true);
        durationLabel.setStyle("""
                -fx-font-family:Roboto;\
                -fx-font-weight:500;\
                -fx-font-size:17px;\
                -fx-text-fill:#9A9A9A;""");
        startMeetingButton.getStyleClass().add("startMeetingHistory");
        startMeetingButton.getStyleClass().add("startMeetingHistory");
        startMeetingButton.setMinSize(START_BUTTON_WIDTH, START_BUTTON_HEIGHT);
        startMeetingButton.setMaxSize(START_BUTTON_WIDTH, START_BUTTON_HEIGHT);
        startMeetingButton.setAlignment(Pos.CENTER);
        startMeetingButton.setOnAction(e -> {
            startAction(conference);
        });
        moreButton.setMinSize(MORE_BUTTON_WIDTH, MORE_BUTTON_WIDTH);
        moreButton.setMaxSize(MORE_BUTTON_WIDTH, MORE_BUTTON_WIDTH);
        moreButton.getStyleClass().add("moreButtonHistory");
        moreButton.setOnAction(e -> {
            // Opens the popup at the screen position of the More button's right edge and top edge,
            // so it appears beside the button.
            morePopup.show(
                    moreButton.getScene().getWindow(),
                    moreButton.localToScreen(moreButton.getBoundsInLocal()).getMaxX(),
                    moreButton.localToScreen(moreButton.getBoundsInLocal()).getMinY());
        });
        HBox startButtonHbox = new HBox(startMeetingButton, new HorizontalSpace(12), moreButton);
        startButtonHbox.setPadding(new Insets(24, 0, 0, 0));
        startButtonHbox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(topContainer, Priority.ALWAYS);
        topContainer.setPadding(new Insets(36));
        topContainer.getChildren().addAll(
                meetingNameLabel,
                new VerticalSpace(8),
                durationLabel,
                startButtonHbox
        );
        topContainer.setStyle("""
                -fx-background-color:#FFFFFF;\
                -fx-border-color:transparent;\
                -fx-background-radius:8px 8px 0px 0px;""");
        // Shadow
        topContainer.setEffect(new InnerShadow(1, 0, -1, Color.web("#00000029", 1)));
    }

    private void createBottomContainer() {
        // Non-editable TextFields are used instead of Labels so the user can select and copy the
        // ID and password text.
        TextField meetingIDHeader = new TextField("Meeting ID");
        meetingIDHeader.setStyle(FONT_HEADER);
        meetingIDHeader.setEditable(false);
        meetingIDHeader.setPadding(new Insets(0));
        TextField meetingIDLabel = new TextField(conference.getConferenceID());
        meetingIDLabel.setStyle(FONT_CONTENT);
        meetingIDLabel.setEditable(false);
        meetingIDLabel.setPadding(new Insets(0));

        TextField passwordHeader = new TextField("Password");
        passwordHeader.setStyle(FONT_HEADER);
        passwordHeader.setEditable(false);
        passwordHeader.setPadding(new Insets(0));
        TextField passwordLabel = new TextField(conference.getPass());
        passwordLabel.setStyle(FONT_CONTENT);
        passwordLabel.setEditable(false);
        passwordLabel.setPadding(new Insets(0));

        Label linkHeader = new Label("Meeting Link");
        linkHeader.setStyle(FONT_HEADER);
        // Built from the same base URL and encoded conference string as copyInvitation, so the
        // displayed link matches the one copied.
        Label linkLabel = new Label(
                Configurations.getInstance().getMeetingLinkBaseUrl()
                        + UIHelper.getEncodedString(conference));
        linkLabel.setStyle(FONT_CONTENT);

        Label agendaHeader = new Label("Meeting Agenda");
        agendaHeader.setStyle(FONT_HEADER);
        Label agendaLabel = new Label(conference.getAgenda());
        agendaLabel.setStyle(FONT_CONTENT);

        // Meeting ID area
        VBox meetinIDVbox = new VBox(meetingIDHeader, meetingIDLabel);
        meetinIDVbox.setSpacing(8);
        meetinIDVbox.setAlignment(Pos.CENTER_LEFT);
        // Meeting Password area
        VBox meetingPassWordVbox = new VBox(passwordHeader, passwordLabel);
        meetingPassWordVbox.setSpacing(8);
        // Meeting Agenda
        VBox meetingAgendaVbox = new VBox(agendaHeader, agendaLabel);
        meetingAgendaVbox.setSpacing(8);
        // Link container
        Button linkCopyButton = new Button();
        linkCopyButton.setMinSize(LINK_COPY_BUTTON_SIZE, LINK_COPY_BUTTON_SIZE);
        linkCopyButton.setMaxSize(LINK_COPY_BUTTON_SIZE, LINK_COPY_BUTTON_SIZE);
        linkCopyButton.getStyleClass().add("historyLinkCopyButton");
        linkCopyButton.setOnAction(e -> {
            copyInvitation(conference, linkCopyButton.getScene().getWindow());
        });
        HBox linkContainerHbox = new HBox(linkLabel, new HorizontalSpace(16), linkCopyButton);
        linkContainerHbox.setPadding(new Insets(10));
        linkContainerHbox.setStyle("""
                -fx-background-color: linear-gradient(to left, #F2F2F5, #F3F8FF);\
                -fx-background-radius:8px;""");
        // Link area
        VBox linkVbox =
                new VBox(linkHeader, new HBox(linkContainerHbox));
        linkVbox.setSpacing(8);

        HBox topBox = new HBox(meetinIDVbox, meetingPassWordVbox);
        topBox.setSpacing(220);
        bottomContainer.getChildren().addAll(
                topBox,
                linkVbox,
                meetingAgendaVbox
        );
        bottomContainer.setSpacing(36);
        // An agenda that is empty or only whitespace hides the whole agenda section; getAgenda
        // must not return null here.
        if(conference.getAgenda().isEmpty() || conference.getAgenda().isBlank()) {
            UIHelper.setVisible(meetingAgendaVbox, false);
        }
        HBox.setHgrow(bottomContainer, Priority.ALWAYS);
        bottomContainer.setPadding(new Insets(36));
        bottomContainer.setStyle("""
                -fx-background-color:#FFFFFF;\
                -fx-background-radius: 0px 0px 8px 8px;\
                -fx-border-color:transparent;""");
    }

    /**
     * Puts the meeting link on the system clipboard. The confirmation toast appears only while the
     * home page has focus, shown at the top center for two seconds and owned by the given window.
     */
    public static void copyInvitation(Conference conference, Object window) {
        String invitation = Configurations.getInstance().getMeetingLinkBaseUrl()
                + UIHelper.getEncodedString(conference);
        ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(invitation);
        Clipboard.getSystemClipboard().setContent(clipboardContent);

        if(Application.homePage.isFocused()) {
            Notifications.create()
                    .text("Meeting Link copied to clipboard")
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
     * Returns an empty string for the personal meeting. For any other meeting it returns "Meeting
     * Time:" plus the start time, time zone ID and duration. The duration is split into hours and
     * minutes: 90 gives "1 hour 30 minutes", 60 gives "1 hour", 45 gives "45 minutes", and 0
     * leaves it empty.
     */
    private static String getMeetingTime(Conference conference) {
        String durationStr = "";
        if(conference.getConferenceID().equals(
                ScheduledMeetingRepository.getInstance().getPersonalMeeting().getConferenceID()
        ))
            return durationStr;
        int hour = conference.getDuration()/60;
        int minute = conference.getDuration() % 60;
        if(hour > 0){
            durationStr = hour + " hour";
        }
        if(minute > 0){
            if(!durationStr.isEmpty()){
                durationStr = durationStr + " ";
            }
            durationStr = durationStr+minute+" minutes";
        }
        return "Meeting Time:\n"
                +TimeHelper.getStartTime(conference, "MMM dd, yyyy HH:mm a ")
                + TimeZoneRepository.getInstance().getZone(conference.getZoneName()).getTimeZone().getID()
                +" | Duration " +durationStr +"\n";
    }

    private void startAction(Conference conference) {
        // If another meeting already holds the application lock, the click does nothing.
        if(!Application.acquireMeetingLock())
            return;
        // The running conference is recorded before the flow opens, so the flow and the manager's
        // listeners see which conference is starting.
        RunningConferenceManager.getInstance().setRunningConference(conference);
        BeginMeetingFlow beginMeetingFlow = new BeginMeetingFlow(StartType.Start);
        // On macOS the flow window is shown with no owner; on other systems it is owned by this
        // panel's window.
        if(!OSDetector.getOsType().equals(OSDetector.OsType.MAC_OS)){
            beginMeetingFlow.initOwner(getScene().getWindow());
        }
        beginMeetingFlow.show();
    }

    /**
     * Without this, both managers keep a reference to this panel and keep calling it after it
     * leaves the screen.
     */
    public void onClose() {
        RunningConferenceManager.getInstance().unRegister(this);
        Connection.getInstance().unregisterConnectionStateListener(this);
    }

    @Override
    public void onMeetingStart() {
        meetingRunning = true;
        if(RunningConferenceManager.getInstance().isConferenceRunning()) {
            Conference runningConference = RunningConferenceManager.getInstance().getRunningConference();
            if (runningConference.getConferenceID().equals(conference.getConferenceID())) {
            }
        }
        moreButton.setDisable(true);
        startMeetingButton.setDisable(true);
    }

    @Override
    public void onMeetingStop() {
        // Re-enables both buttons even if the connection is down; the next connection state change
        // corrects them.
        meetingRunning = false;
        moreButton.setDisable(false);
        startMeetingButton.setDisable(false);
    }

    public void setPopupParent(Stage stage) {
        this.morePopup.setStage(stage);
    }

    @Override
    public void onConnectionStateChange(ConnectionState oldState, ConnectionState newState) {
        logger.debug("Inside connection state listener of meeting details");
        if(newState == ConnectionState.CONNECTED){
            startMeetingButton.setDisable(meetingRunning);
            moreButton.setDisable(meetingRunning);
        }else{
            startMeetingButton.setDisable(true);
            moreButton.setDisable(true);
        }
    }
}
