/*
 * Builds a fixed 360 by 180 card saying the running conference is active on another device, with
 * the conference name, its formatted start time and a Switch button. The running conference is
 * read once from the RunningConferenceManager singleton when the card is constructed, so the card
 * shows a snapshot and is not refreshed afterwards. Pressing Switch opens a BeginMeetingFlow of
 * type StartType.Switch, but only when Application.acquireMeetingLock() succeeds.
 */
package com.solnetro.ui.home.right_panel;

import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.start.BeginMeetingFlow;
import com.solnetro.ui.start.util.StartType;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.time.TimeFormatter;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSwitchingScene extends VBox {

    private Logger logger = LoggerFactory.getLogger(DeviceSwitchingScene.class);

    /**
     * Public so that containers can size around the card; createScene uses it for both the minimum
     * and the maximum width.
     */
    public static final int SWITCHING_SCENE_WIDTH = 360;

    public DeviceSwitchingScene() {
        createScene();
    }

    private void createScene() {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        // The conference is dereferenced here, so a running conference must exist when the card is
        // built; with null this call throws NullPointerException before any layout is set.
        logger.debug("Running conference inside switching scene is {} and name of conference is {}", conference, conference.getName());
        //create holder
        setMinSize(SWITCHING_SCENE_WIDTH, 180);
        // Equal minimum and maximum sizes pin the card at 360 by 180, whatever size the parent
        // offers.
        setMaxSize(SWITCHING_SCENE_WIDTH, 180);
        setAlignment(Pos.CENTER);
        setPadding(new Insets(0, 4, 4, 4));
        setStyle("-fx-background-color:transparent;-fx-border-color:#999999;-fx-border-radius:8px;");

        //first child 1st hBox

        Circle circle = new Circle(4, Paint.valueOf("#DF0000"));
        Label infoLabel = new Label("This conference is currently conference on another device");
        infoLabel.setStyle("-fx-font-size:13px;-fx-text-fill:#666666;-fx-font-weight:500;-fx-font-family:Roboto;");
        infoLabel.setPadding(new Insets(0, 0, 0, 0));

        HBox circleAndInfo = new HBox(circle, infoLabel);
        circleAndInfo.setSpacing(4);
        circleAndInfo.setAlignment(Pos.CENTER_LEFT);

        //2nd child in vBox
        Label meetingNameLabel = new Label(conference.getName());
        meetingNameLabel.setWrapText(true);
        meetingNameLabel.setStyle("-fx-text-fill:black;-fx-font-size:15px;-fx-font-weight:bold;-fx-font-family:Nunito;");

        //time label
        TimeFormatter timeFormatter = new TimeFormatter();
        // The pattern gives an abbreviated weekday, month, two-digit day and 12-hour time with an
        // AM/PM marker; formatting of the start time is delegated to TimeFormatter.
        Label timeLabel = new Label(timeFormatter.getFormattedTime(conference.getStartedAt(), "EEE, MMM dd hh:mm a"));
        timeLabel.setStyle("-fx-font-size:15px;-fx-text-fill:#999999;-fx-font-weight:500;-fx-font-family:Nunito;");
        //switch button
        Button switchButton = new Button("Switch");
        switchButton.setMinSize(80, 30);
        switchButton.setMaxSize(80, 30);
        switchButton.getStyleClass().add("switchButton");
        switchButton.setOnAction(e -> switchButtonAction());


        //setting on the left card
        VBox labelHolderVbox = new VBox(meetingNameLabel, timeLabel, new VerticalSpace(8), switchButton);
        labelHolderVbox.setPadding(new Insets(0, 0, 0, 10));



        getChildren().addAll(circleAndInfo, labelHolderVbox);
        setSpacing(20);
    }

    private void switchButtonAction() {
        // If the lock is not acquired, the press does nothing and no flow is opened.
        if (Application.acquireMeetingLock()){
            BeginMeetingFlow beginMeetingFlow = new BeginMeetingFlow(StartType.Switch);
            // On macOS the flow opens as an independent window. On other systems it is owned by
            // the window holding this card and blocks input to that window. initOwner and
            // initModality must be called before show().
            if (!OSDetector.getOsType().equals(OSDetector.OsType.MAC_OS)) {
                beginMeetingFlow.initOwner(this.getScene().getWindow());
                beginMeetingFlow.initModality(Modality.WINDOW_MODAL);
            }
            beginMeetingFlow.show();
        }
    }
}
