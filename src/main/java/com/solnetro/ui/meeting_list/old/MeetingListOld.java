/*
 * Shows scheduled meetings as a table built from six side-by-side column VBoxes. Each column holds
 * a header cell at index 0 and then one 66px-high cell per meeting, so a row is the cells sharing
 * an index across the columns. The constructor fills the table with meeting type 1 from
 * ScheduledMeetingRepository and registers with that repository and with RunningConferenceManager.
 * A repository change rebuilds the whole table on the FX thread, and a meeting start or stop
 * toggles every row's Start button. Each row's buttons share, start, edit or delete the meeting,
 * and close() undoes both registrations.
 */
package com.solnetro.ui.meeting_list.old;

import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduleMeetingListener;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.connection.signaling.MessageBuilder;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.current.running.RunningConferenceListener;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.util.date_time.TimeHelper;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.schedule.ScheduleMeetingStage;
import com.solnetro.ui.start.BeginMeetingFlow;
import com.solnetro.ui.start.util.StartType;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.time.TimeFormatter;

import java.util.Collection;
import java.util.List;
import java.util.Random;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class MeetingListOld extends VBox implements ScheduleMeetingListener, RunningConferenceListener {
    /**
     * Fixed height shared by all four action buttons in every row.
     */
    public static final int ACTION_BUTTON_HEIGHT = 19;
    /**
     * Shows "Record found: N", reset on every rebuild from the size of the fetched collection.
     */
    private final Label foundRecordLabel;

    /**
     * The six table columns; addElement appends one cell per meeting to each of them in the same
     * loop pass, which keeps the rows aligned.
     */
    private final VBox startTimeVbox;
    private final VBox meetingNameVbox;
    private final VBox hostVbox;
    private final VBox durationVbox;
    private final VBox participantsVbox;
    private final VBox actionVbox;
    /**
     * Only the most recently opened edit stage is kept here, so close() can close that one and no
     * earlier one.
     */
    private ScheduleMeetingStage editStage;

    private final TimeFormatter formatter;

    /**
     * Every row's participant column is built from these four names and shows the count 4,
     * whatever the conference holds.
     */
    private static final String[] dummyList = {"alex", "sam", "Jordanson", "Robin"};


    public MeetingListOld() {
        setStyle("-fx-background-color:white;-fx-background-radius:12px;-fx-border-radius:12px;-fx-border-color:transparent");
        formatter = new TimeFormatter();

        HBox.setHgrow(this, Priority.ALWAYS);
        setPadding(new Insets(19, 16, 26, 16));

        startTimeVbox = new VBox();
        meetingNameVbox = new VBox();
        hostVbox = new VBox();
        durationVbox = new VBox();
        participantsVbox = new VBox();
        actionVbox = new VBox();
        // addElement below calls clearTable, which clears all six columns and calls createColumns
        // again, so the headers added here are replaced straight away.
        createColumns();

        foundRecordLabel = new Label();
        foundRecordLabel.getStyleClass().add("rec-num");
        foundRecordLabel.setStyle("-fx-background-color:transparent;");

        createScene();

        // Fills the rows before the listeners are registered, so the first content comes from this
        // direct call.
        addElement(1);
        ScheduledMeetingRepository.getInstance().registerListener(this);
        RunningConferenceManager.getInstance().register(this);
    }


    /**
     * Stacks the record label, a 10px gap and the row of columns; the container grows vertically
     * and draws only a bottom border.
     */
    private void createScene() {
        HBox meetingTableContainerHbox = new HBox();
        VBox.setVgrow(meetingTableContainerHbox, Priority.ALWAYS);
        meetingTableContainerHbox.setStyle("-fx-border-color:gray;-fx-border-width:0px 0px 0.2px 0px;-fx-background-color:transparent;");


        meetingTableContainerHbox.getChildren().addAll(startTimeVbox, meetingNameVbox,
                hostVbox, durationVbox, participantsVbox, actionVbox);
        getChildren().addAll(foundRecordLabel, new VerticalSpace(10), meetingTableContainerHbox);
    }

    /**
     * Clears headers as well as cells, then recreates the headers so that index 0 of every column
     * is a header again, which setStartDisable relies on.
     */
    private void clearTable() {
        startTimeVbox.getChildren().clear();
        meetingNameVbox.getChildren().clear();
        hostVbox.getChildren().clear();
        durationVbox.getChildren().clear();
        participantsVbox.getChildren().clear();
        actionVbox.getChildren().clear();
        createColumns();
    }

    /**
     * Rebuilds the whole table from scratch for the given meeting type; this class only ever
     * passes 1.
     */
    private void addElement(int meetingType) {
        clearTable();

        Collection<Conference> infoList = ScheduledMeetingRepository.getInstance().getMeetingList(meetingType);
        foundRecordLabel.setText("Record found: " + infoList.size());
        for (Conference conference : infoList) {

            // With this pattern a time renders as, for example, "Mon, Jan 05 09:30 AM";
            // substring(0, 11) gives "Mon, Jan 05" and substring(12) gives "09:30 AM", skipping
            // the space at index 11, so the split depends on three-letter day and month names and
            // a two-digit day.
            String startTime = formatter.getFormattedTime(conference.getStartTime(), "EEE, MMM dd hh:mm a");

            Label startDateLabel = new Label(startTime.substring(0, 11));
            startDateLabel.getStyleClass().add("start-date-label");
            startDateLabel.setAlignment(Pos.TOP_LEFT);

            // A 7px dot whose color changes on each rebuild, because nextColor is random.
            VBox circle = new VBox();
            circle.setMinSize(7, 7);
            circle.setMaxSize(7, 7);
            circle.setStyle("-fx-background-color:#" + nextColor() + ";-fx-background-radius:50%;");
            Region betweenCircleAndDate = new Region();
            betweenCircleAndDate.setPrefWidth(8);
            HBox startDateHbox = new HBox(circle, betweenCircleAndDate, startDateLabel);
            startDateHbox.setAlignment(Pos.CENTER);
            startDateHbox.setPadding(new Insets(0, 0, 0, 12));
            Label startTimeLabel = new Label(startTime.substring(12));
            startTimeLabel.getStyleClass().add("start-date_time-label");
            startTimeLabel.setPadding(new Insets(0, 0, 0, 6));
            VBox startDateTimeVbox = new VBox(startDateHbox, startTimeLabel);
            // Every cell in every column is clamped to 66px, so the cells with the same index line
            // up as one row.
            startDateTimeVbox.setMinHeight(66);
            startDateTimeVbox.setMaxHeight(66);
            startDateTimeVbox.setAlignment(Pos.CENTER);
            startTimeVbox.getChildren().add(startDateTimeVbox);
            // Only the first column draws a left border; the other columns draw a top border only,
            // and the action column adds a right border.
            startDateTimeVbox.setStyle("-fx-border-color:gray;-fx-border-width:0.2px 0px 0px 0.2px;");

            Label meetingNameLabel = new Label(conference.getName());
            meetingNameLabel.getStyleClass().add("meeting-name-label");
            // This local VBox shadows the column field of the same name, so the column is reached
            // through this.meetingNameVbox below.
            VBox meetingNameVbox = new VBox(meetingNameLabel);
            meetingNameLabel.setAlignment(Pos.CENTER);
            meetingNameVbox.setMinHeight(66);
            meetingNameVbox.setMaxHeight(66);
            HBox.setHgrow(meetingNameLabel, Priority.ALWAYS);
            HBox.setHgrow(meetingNameVbox, Priority.ALWAYS);
            meetingNameVbox.setAlignment(Pos.CENTER);
            meetingNameVbox.setPadding(new Insets(0, 6, 0, 6));
            meetingNameVbox.setStyle("-fx-border-color:gray;-fx-border-width:0.2px 0px 0px 0.0px;");
            this.meetingNameVbox.getChildren().add(meetingNameVbox);

            // The host shown is the current account's display name, or its UID when the name is
            // null or blank, and it is the same for every row.
            String host = Configurations.getInstance().getAccountDisplayName();
            if (host == null || host.isEmpty() || host.isBlank()) {
                host = Configurations.getInstance().getAccountUid();
            }
            Label hostName = new Label(host);
            hostName.setAlignment(Pos.TOP_LEFT);
            hostName.getStyleClass().add("host-name-label");
            VBox hostNameVbox = new VBox(hostName);
            hostNameVbox.setMinHeight(66);
            hostNameVbox.setMaxHeight(66);
            hostNameVbox.setAlignment(Pos.CENTER);
            hostNameVbox.setPadding(new Insets(0, 6, 0, 6));
            hostNameVbox.setStyle("-fx-border-color:gray;-fx-border-width:0.2px 0px 0px 0.0px;");
            this.hostVbox.getChildren().add(hostNameVbox);

            String duration = TimeHelper.getPrintable(conference.getDuration());
            Label durationLabel = new Label(duration);
            durationLabel.setAlignment(Pos.TOP_LEFT);
            durationLabel.getStyleClass().add("host-name-label");
            VBox durationVbox = new VBox(durationLabel);
            durationVbox.setMinHeight(66);
            durationVbox.setMaxHeight(66);
            durationVbox.setAlignment(Pos.CENTER);
            durationVbox.setPadding(new Insets(0, 6, 0, 6));
            durationVbox.setStyle("-fx-border-color:gray;-fx-border-width:0.2px 0px 0px 0.0px;");
            this.durationVbox.getChildren().add(durationVbox);

            // Appends this row's participant cell directly to the participants column.
            createParticipantColumn(List.of(dummyList));

            Button shareButton = new Button("Share Invitation");
            shareButton.setMinSize(88, ACTION_BUTTON_HEIGHT);
            shareButton.setMaxSize(88, ACTION_BUTTON_HEIGHT);
            // Copies this conference's invitation, passing this panel to UIHelper as the node.
            shareButton.setOnAction(event -> UIHelper.copyInvitation(conference, this));

            Button startButton = new Button("Start");
            startButton.setMinSize(44, ACTION_BUTTON_HEIGHT);
            startButton.setMaxSize(88, ACTION_BUTTON_HEIGHT);
            startButton.setOnAction(event -> startAction(conference));

            Button editButton = new Button("edit");
            editButton.setMinSize(40, ACTION_BUTTON_HEIGHT);
            editButton.setMaxSize(40, ACTION_BUTTON_HEIGHT);
            editButton.setOnAction(event -> editAction(conference));

            Button deleteButton = new Button("delete");
            deleteButton.setMinSize(50, ACTION_BUTTON_HEIGHT);
            deleteButton.setMaxSize(50, ACTION_BUTTON_HEIGHT);
            deleteButton.setOnAction(event -> deleteAction(conference));
            // The FlowPane is capped at 180px wide with 4px gaps, so the three buttons wrap onto
            // more lines when the column is narrower.
            FlowPane buttonHolderFlowPane = new FlowPane();
            buttonHolderFlowPane.setAlignment(Pos.TOP_RIGHT);
            buttonHolderFlowPane.setMaxWidth(180);
            buttonHolderFlowPane.setHgap(4);
            // Start must stay first in this FlowPane, because setStartDisable finds it at index 0.
            buttonHolderFlowPane.getChildren().addAll(startButton, editButton, deleteButton);
            // The share button sits at index 0 and the FlowPane at index 1; setStartDisable reads
            // index 1 and casts it to FlowPane.
            VBox flowPaneVbox = new VBox(shareButton, buttonHolderFlowPane);
            flowPaneVbox.setAlignment(Pos.CENTER_RIGHT);
            flowPaneVbox.setPadding(new Insets(0, 26, 0, 0));
            flowPaneVbox.setMinHeight(66);
            flowPaneVbox.setMaxHeight(66);
            flowPaneVbox.setSpacing(4);
            flowPaneVbox.setStyle("-fx-border-color:gray;-fx-border-width:0.2px 0.2px 0.0px 0.0px;");
            actionVbox.getChildren().add(flowPaneVbox);

            shareButton.getStyleClass().add("share-btn");
            editButton.getStyleClass().add("edit-btn");
            startButton.getStyleClass().add("start-btn");
            deleteButton.getStyleClass().add("dlt-btn");
        }
    }

    /**
     * Joins the names with commas and no spaces, so ["alex", "sam"] gives "alex,sam" with a count
     * of "2"; an empty list gives an empty label and "0".
     */
    private void createParticipantColumn(Collection<String> list) {
        StringBuilder builder = new StringBuilder();
        for (String participant : list) {
            if (!builder.isEmpty()) {
                builder.append(',');
            }

            builder.append(participant);
        }

        Label participantsNum = new Label(Integer.toString(list.size()));
        participantsNum.setAlignment(Pos.TOP_LEFT);
        participantsNum.getStyleClass().add("host-name-label2");
        VBox perticipantsNumVbox = new VBox(participantsNum);
        perticipantsNumVbox.setAlignment(Pos.CENTER);

        Label participantList = new Label(builder.toString());
        // Names past 90px of width do not widen the cell; they stay within the label's width.
        participantList.setMaxWidth(90);
        participantList.getStyleClass().add("host-name-label2");
        participantList.setAlignment(Pos.TOP_LEFT);
        VBox participantsVbox = new VBox(perticipantsNumVbox, participantList);
        participantsVbox.setAlignment(Pos.CENTER);

        participantsVbox.setMinHeight(66);
        participantsVbox.setPadding(new Insets(0, 6, 0, 6));
        participantsVbox.setStyle("-fx-border-color:gray;-fx-border-width:0.2px 0px 0px 0.0px;");
        participantsVbox.setMaxHeight(66);
        this.participantsVbox.getChildren().add(participantsVbox);
    }

    /**
     * Adds a 31px grey header cell to each column and sets every column to grow horizontally, so
     * the spare width is shared among all six.
     */
    private void createColumns() {
        HBox.setHgrow(startTimeVbox, Priority.ALWAYS);
        Label startTimeLabel = new Label("Start Time");
        startTimeLabel.setMinHeight(31);
        startTimeLabel.setMaxHeight(31);
        startTimeLabel.getStyleClass().add("labels");
        HBox startTimeHbox = new HBox(startTimeLabel);
        startTimeHbox.setStyle("-fx-background-color:#EFEFEF;-fx-border-color:gray;-fx-border-width:0.4px;");
        startTimeHbox.setAlignment(Pos.CENTER);
        HBox.setHgrow(startTimeHbox, Priority.ALWAYS);
        startTimeVbox.getChildren().addAll(startTimeHbox);
        startTimeVbox.setPrefHeight(31);
        startTimeVbox.setAlignment(Pos.TOP_LEFT);

        HBox.setHgrow(meetingNameVbox, Priority.ALWAYS);
        Label meetingNameLabel = new Label("MeetingCard Name");
        meetingNameLabel.setMinHeight(31);
        meetingNameLabel.setMaxHeight(31);
        meetingNameLabel.getStyleClass().add("labels");
        HBox meetingNameHbox = new HBox(meetingNameLabel);
        meetingNameVbox.getChildren().addAll(meetingNameHbox);
        meetingNameVbox.setPrefHeight(31);
        meetingNameVbox.setAlignment(Pos.TOP_LEFT);
        meetingNameHbox.setStyle("-fx-background-color:#EFEFEF;-fx-border-color:gray;-fx-border-width:0.4px;");
        meetingNameHbox.setAlignment(Pos.CENTER);

        HBox.setHgrow(hostVbox, Priority.ALWAYS);
        Label hostLabel = new Label("Host");
        hostLabel.setMinHeight(31);
        hostLabel.setMaxHeight(31);
        hostLabel.getStyleClass().add("labels");
        HBox hostHbox = new HBox(hostLabel);
        hostVbox.getChildren().addAll(hostHbox);
        hostHbox.setStyle("-fx-background-color:#EFEFEF;-fx-border-color:gray;-fx-border-width:0.4px;");
        hostHbox.setAlignment(Pos.CENTER);
        hostVbox.setPrefHeight(31);
        hostVbox.setAlignment(Pos.TOP_LEFT);

        HBox.setHgrow(durationVbox, Priority.ALWAYS);
        Label durationLabel = new Label("Duration");
        durationLabel.setMinHeight(31);
        durationLabel.setMaxHeight(31);
        durationLabel.getStyleClass().add("labels");
        HBox durationHbox = new HBox(durationLabel);
        durationVbox.getChildren().addAll(durationHbox);
        durationVbox.setPrefHeight(31);
        durationVbox.setAlignment(Pos.TOP_LEFT);
        durationHbox.setStyle("-fx-background-color:#EFEFEF;-fx-border-color:gray;-fx-border-width:0.4px;");
        durationHbox.setAlignment(Pos.CENTER);

        HBox.setHgrow(participantsVbox, Priority.ALWAYS);
        Label participantsLabel = new Label("Participants");
        participantsLabel.setMinHeight(31);
        participantsLabel.setMaxHeight(31);
        participantsLabel.getStyleClass().add("labels");
        HBox partticipantsHbox = new HBox(participantsLabel);
        participantsVbox.getChildren().addAll(partticipantsHbox);
        participantsVbox.setPrefHeight(31);
        participantsVbox.setAlignment(Pos.TOP_LEFT);
        partticipantsHbox.setStyle("-fx-background-color:#EFEFEF;-fx-border-color:gray;-fx-border-width:0.4px;");
        partticipantsHbox.setAlignment(Pos.CENTER);

        HBox.setHgrow(actionVbox, Priority.ALWAYS);
        Label actionLabel = new Label("Actions");
        actionLabel.setMinHeight(31);
        actionLabel.setMaxHeight(31);
        actionLabel.getStyleClass().add("labels");
        HBox actionHbox = new HBox(actionLabel);
        actionVbox.getChildren().addAll(actionHbox);
        actionVbox.setPrefHeight(31);
        actionHbox.setStyle("-fx-background-color:#EFEFEF;-fx-border-color:gray;-fx-border-width:0.4px;");
        actionHbox.setAlignment(Pos.CENTER);
        actionVbox.setAlignment(Pos.TOP_LEFT);
    }

    /**
     * Picks a value in [256, 4095] and returns it as hex, which always has exactly three digits,
     * for example 256 gives "100" and 4095 gives "fff". This suits the CSS #rgb short form, and
     * the lower bound of 256 keeps values from shrinking to one or two digits.
     */
    private String nextColor() {
        int min = 256;
        int max = 0xfff;
        Random random = new Random();
        int randomNumber = random.nextInt((max - min) + 1) + min;
        return Integer.toHexString(randomNumber);
    }

    /**
     * Returns the live column container, not a copy, so any changes made by a caller show up in
     * the table.
     */
    public VBox getHostVbox() {
        return hostVbox;
    }

    public VBox getDurationVbox() {
        return durationVbox;
    }

    public VBox getParticipantsVbox() {
        return participantsVbox;
    }

    /**
     * Sends the delete only when the confirmation dialog's result is true; a refusal does nothing.
     */
    private void deleteAction(Conference conference) {
        CustomAlert alert = new CustomAlert(0, "Delete Confirmation", "Are sure to delete the meeting \"" + conference.getName() + "\"?");
        alert.initOwner(getScene().getWindow());
        alert.showToFront();
        if (alert.getResult()) {
            JSONObject deleteMessage = new JSONObject();
            MessageBuilder.getInstance().addBasicInfo(deleteMessage, 5, "Delete Conference");
            // mID carries the ID of the conference being deleted in the signaling message.
            deleteMessage.put("mID", conference.getConferenceID());

            RetransmittedMessage retransmittedMessage = getDeleteConferenceMessage(conference, deleteMessage);
            // The meeting is not removed locally here; it is removed only in the success callback
            // built by getDeleteConferenceMessage.
            RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
        }
    }

    /**
     * Wraps the message for retransmission and attaches callbacks. Both callbacks post their work
     * through Platform.runLater, so they may be invoked from any thread while the alerts and the
     * repository update run on the FX thread.
     */
    private RetransmittedMessage getDeleteConferenceMessage(Conference conference, JSONObject deleteMessage) {
        RetransmittedMessage retransmittedMessage = new RetransmittedMessage(deleteMessage, 0L, 5000L, 5);
        retransmittedMessage.setFailedCallback((header, description) -> {
            Platform.runLater(() -> {
                CustomAlert failedAlert = new CustomAlert(1, header, description);
                failedAlert.showToFront();
            });
        });
        retransmittedMessage.setSuccessCallback(() -> {
            Platform.runLater(() -> {
                CustomAlert successAlert = new CustomAlert(2, "Success!!!", "MeetingCard " + conference.getName() + " deleted successfully.");
                successAlert.showToFront();
                // The repository entry is removed only after the server confirms, after the
                // success alert is shown.
                ScheduledMeetingRepository.getInstance().removeScheduleConference(conference.getConferenceID());
            });
        });
        return retransmittedMessage;
    }

    /**
     * Each call creates a new stage and replaces the stored one, so a stage opened earlier stays
     * open but close() no longer reaches it.
     */
    private void editAction(Conference conference) {
        editStage = new ScheduleMeetingStage(conference);
        editStage.initOwner(getScene().getWindow());
        editStage.showFront();
    }

    private void startAction(Conference conference) {
        // If the meeting lock cannot be taken, the click is ignored silently.
        if (!Application.acquireMeetingLock()) {
            return;
        }
        // The running conference is set before the begin flow is shown.
        RunningConferenceManager.getInstance().setRunningConference(conference);
        BeginMeetingFlow beginMeetingFlow = new BeginMeetingFlow(StartType.Start);

        // The flow window gets this panel's window as owner on every OS except macOS.
        if (!OSDetector.getOsType().equals(OSDetector.OsType.MAC_OS)) {
            beginMeetingFlow.initOwner(getScene().getWindow());
        }
        beginMeetingFlow.show();
    }

    /**
     * Walks the action column from index 1 to skip the header. For each row it takes VBox child 1,
     * the FlowPane, and then its child 0, the Start button. Any change to the row layout in
     * addElement breaks these casts.
     */
    private void setStartDisable(boolean disable) {
        List<Node> list = actionVbox.getChildren();

        // index 0 holds the column header
        for (int i = 1; i < list.size(); i++) {
            VBox n1Vbox = (VBox) list.get(i);
            FlowPane flowPane = (FlowPane) n1Vbox.getChildren().get(1);
            Button startButton = (Button) flowPane.getChildren().get(0);
            startButton.setDisable(disable);
        }
    }

    @Override
    public void onRepositoryChange() {
        // The callback may come from a non-FX thread, so the rebuild is posted to the FX thread;
        // it always reloads meeting type 1.
        Platform.runLater(() -> addElement(1));
    }

    /**
     * Undoes the two registrations made in the constructor and closes the most recent edit stage,
     * if there is one.
     */
    public void close() {
        ScheduledMeetingRepository.getInstance().unregisterLister(this);
        RunningConferenceManager.getInstance().unRegister(this);

        if (editStage != null) {
            editStage.close();
        }
    }

    @Override
    public void onMeetingStart() {
        // Disables the Start button in every current row while a conference runs.
        setStartDisable(true);
    }

    @Override
    public void onMeetingStop() {
        // Re-enables the Start button in every current row.
        setStartDisable(false);
    }
}
