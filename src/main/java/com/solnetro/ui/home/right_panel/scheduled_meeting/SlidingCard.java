/*
 * Renders one scheduled meeting as a row with its name, start-to-end time, a More button that
 * opens a MorePopup, and a Start button that begins the meeting. The card registers itself with
 * RunningConferenceManager and Connection on construction and toggles both buttons from their
 * callbacks: disabled while a meeting runs or the connection is not CONNECTED. onClose must be
 * called to drop both registrations.
 */
package com.solnetro.ui.home.right_panel.scheduled_meeting;

import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.connection.Connection;
import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.conference.connection.state.ConnectionStateListener;
import com.solnetro.conference.current.running.RunningConferenceListener;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.start.BeginMeetingFlow;
import com.solnetro.ui.start.util.StartType;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.utils.configuration.OSDetector;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class SlidingCard extends HBox implements RunningConferenceListener, ConnectionStateListener {

    public static final int START_BUTTON_WIDTH = 52;
    public static final int START_BUTTON_HEIGHT = 26;
    public static final int MORE_BUTTON_WIDTH = 30;
    public static final int MORE_BUTTON_HEIGHT = 25;
    private final Conference conference;
    private final Button moreButton;
    private final Button startButton;
    private final MorePopup morePopup;
    private Stage stage;
    /**
     * Written by the meeting callbacks and read by onConnectionStateChange; volatile makes the
     * latest write visible to whichever thread reads it.
     */
    private volatile boolean meetingRunning;

    public SlidingCard(Conference conference, Stage stage) {
        this.stage = stage;
        startButton = new Button("Start");
        moreButton = new Button();
        this.conference = conference;
        morePopup = new MorePopup(conference, this.stage);
        createScene();
        setOnAction();
        // Registration comes last, after both buttons exist and are laid out, because every
        // callback disables or enables them.
        RunningConferenceManager.getInstance().register(this);
        Connection.getInstance().registerConnectionStateListener(this);
    }

    private void createScene() {
        Label meetingNameLabel = new Label(conference.getName());
        // Names longer than 140 pixels wrap onto further lines instead of widening the card.
        meetingNameLabel.setMaxWidth(140d);
        meetingNameLabel.setWrapText(true);
        meetingNameLabel.setStyle("-fx-font-size:16px;" +
                "-fx-font-family:Roboto;" +
                "-fx-font-weight:800;" +
                "-fx-text-fill:#292929;");

        Label meetingDurationLabel = new Label(
                UIHelper.getFormattedTime(conference.getStartTime()) + " - " + UIHelper.getFormattedTime(conference.getStartTime() + conference.getDuration() * 60L * 1000L));
        meetingDurationLabel.setStyle("-fx-font-size:13px;" +
                "-fx-font-family:Roboto;" +
                "-fx-font-weight:500;" +
                "-fx-text-fill:#818181;");
        VBox meetingInfoHolder = new VBox(meetingNameLabel, new VerticalSpace(8), meetingDurationLabel);

        startButton.setMinSize(START_BUTTON_WIDTH, START_BUTTON_HEIGHT);
        startButton.setMaxSize(START_BUTTON_WIDTH, START_BUTTON_HEIGHT);
        startButton.getStyleClass().add("sliderStartButton");

        moreButton.setMinSize(MORE_BUTTON_WIDTH, MORE_BUTTON_HEIGHT);
        moreButton.setMaxSize(MORE_BUTTON_WIDTH, MORE_BUTTON_HEIGHT);
        moreButton.getStyleClass().add("sliderMoreButton");

        HBox buttonHolder = new HBox(moreButton, new HorizontalSpace(10d), startButton);
        buttonHolder.setAlignment(Pos.CENTER);

        getChildren().addAll(meetingInfoHolder, new AlwaysHgrow(), buttonHolder);
        setPadding(new Insets(3, 28, 28, 28));
        setAlignment(Pos.CENTER);
    }

    private void setOnAction() {
        startButton.setOnAction(event -> startAction(conference));
        // The popup opens at screen coordinates taken from the button's right edge and top edge.
        moreButton.setOnAction(event -> morePopup.show(moreButton.getScene().getWindow(), moreButton.localToScreen(moreButton.getBoundsInLocal()).getMaxX(),
                moreButton.localToScreen(moreButton.getBoundsInLocal()).getMinY()));
    }

    private void startAction(Conference conference) {
        // When the meeting lock cannot be acquired, nothing is started and the running conference
        // is left unchanged.
        if (!Application.acquireMeetingLock()) {
            return;
        }
        // The conference is marked as running before the start flow is built and shown.
        RunningConferenceManager.getInstance().setRunningConference(conference);
        BeginMeetingFlow beginMeetingFlow = new BeginMeetingFlow(StartType.Start);

        // The flow gets the card's window as its owner on every system except macOS.
        if (!OSDetector.getOsType().equals(OSDetector.OsType.MAC_OS)) {
            beginMeetingFlow.initOwner(this.getScene().getWindow());
        }
        beginMeetingFlow.show();
    }

    @Override
    public void onMeetingStart() {
        // Both buttons are disabled while any meeting runs, whichever conference it is.
        meetingRunning = true;
        moreButton.setDisable(true);
        startButton.setDisable(true);
    }

    @Override
    public void onMeetingStop() {
        meetingRunning = false;
        moreButton.setDisable(false);
        startButton.setDisable(false);
    }

    /**
     * Unregistering stops both kinds of callbacks from reaching this card;
     * ImageSlidingTourPage.close calls this for each card in its list.
     */
    public void onClose() {
        Connection.getInstance().unregisterConnectionStateListener(this);
        RunningConferenceManager.getInstance().unRegister(this);
    }

    @Override
    public void onConnectionStateChange(ConnectionState oldState, ConnectionState state) {
        // The latest event wins: a reconnect re-enables the buttons only when no meeting is
        // running, and onMeetingStop re-enables them even while disconnected.
        if (state == ConnectionState.CONNECTED) {
            startButton.setDisable(meetingRunning);
            moreButton.setDisable(meetingRunning);
        } else {
            startButton.setDisable(true);
            moreButton.setDisable(true);
        }
    }
}
