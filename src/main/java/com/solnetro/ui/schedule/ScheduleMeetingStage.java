/*
 * Shows a modal form for a meeting's topic, agenda, password, date, start time, duration, time
 * zone, recurrence and switches; when editing, the form starts from the stored meeting. Schedule
 * validates the form and writes the values into the meeting. It then builds a create or change
 * request, hands it to RetransmittedMessage to send with retries, and closes the window. A new
 * meeting is stored as pending under a dummy ID before sending and removed again if the request
 * fails.
 */
package com.solnetro.ui.schedule;

import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.TimeZoneRepository;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.configuration.ConferenceSetting;
import com.solnetro.conference.connection.signaling.MessageBuilder;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.connection.signaling.util.SignalingConstants;
import com.solnetro.conference.util.date_time.TimeHelper;
import com.solnetro.conference.util.recurring_meeting_scheduler.RecurringSetting;
import com.solnetro.conference.util.recurring_meeting_scheduler.RecurringType;
import com.solnetro.conference.util.recurring_meeting_scheduler.RecurringUtil;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.custom_components.combobox.CustomComboBox;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.custom_components.stages.TransparentStage;
import com.solnetro.ui.schedule.util.DateConverter;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.ui.util.resource.Resource;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;

import org.json.JSONObject;

/**
 * Schedules a new meeting (null conference) or changes the given scheduled one. The server's reply
 * is handled by SignalingMessageProcessor, which stores the meeting and refreshes the lists.
 */
public class ScheduleMeetingStage extends TransparentStage {
    private static final double STAGE_WIDTH = 640;
    private static final double STAGE_HEIGHT = 600;
    private static final double TITLE_BAR_HEIGHT = 42;
    private static final double LABEL_WIDTH = 90;
    private static final double FIELD_WIDTH = 400;
    private static final double FIELD_HEIGHT = 32;
    /**
     * 12-hour time with AM/PM in English, for example "02:30 PM". setValues formats the stored
     * time with the same pattern, so its text matches an item of the start-time list.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);
    /**
     * Hours offered for the duration; together with the minute combo, duration = hours * 60 +
     * minutes, so 1 hr 30 min gives 90.
     */
    private static final Integer[] HOURS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    private static final Integer[] MINUTES = {0, 15, 30, 45};

    /**
     * null means a new meeting; otherwise this is the meeting being edited, and saving changes it
     * in place.
     */
    private final Conference conference;

    private Scene scene;
    private TextField topicField;
    private TextField agendaField;
    private TextField passwordField;
    private DatePicker datePicker;
    private CustomComboBox<String> timeCombo;
    private CustomComboBox<Integer> hourCombo;
    private CustomComboBox<Integer> minuteCombo;
    private CustomComboBox<String> zoneCombo;
    private RecurringView recurringView;
    private AdvancedSettingsView advancedSettingsView;

    public ScheduleMeetingStage(Conference conference) {
        super(STAGE_WIDTH, TITLE_BAR_HEIGHT, STAGE_HEIGHT, getLabel(conference == null ? "Schedule Meeting" : "Edit Meeting"), "white");
        this.conference = conference;
        // The scene is built before setValues, because setValues writes into the controls that
        // createScene makes.
        createScene();
        if (conference != null) {
            setValues(conference);
        }
        setScene(scene);
        // WINDOW_MODAL blocks input to the owner window and takes effect once the caller has set
        // an owner.
        initModality(Modality.WINDOW_MODAL);
    }

    private void createScene() {
        topicField = createTextField("Topic");
        agendaField = createTextField("Agenda (optional)");
        passwordField = createTextField("Password");
        // A six-digit default with leading zeros: 4821 becomes "004821".
        passwordField.setText(String.format("%06d", new SecureRandom().nextInt(1_000_000)));

        // The next half hour from now is the default start.
        LocalDateTime start = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        // Rounds up to the next half hour: 10:17 gets +13 and becomes 10:30, while 10:30 gets +30
        // and becomes 11:00. 23:45 becomes 00:00 of the next day, and the date picker then shows
        // that date.
        start = start.plusMinutes(30 - start.getMinute() % 30);

        datePicker = new DatePicker(start.toLocalDate());
        datePicker.setMinSize(FIELD_WIDTH / 2, FIELD_HEIGHT);
        datePicker.setMaxSize(FIELD_WIDTH / 2, FIELD_HEIGHT);
        datePicker.getStyleClass().add("datePicker");
        datePicker.setConverter(new DateConverter());
        // Not editable, so the date can only be picked, never typed.
        datePicker.setEditable(false);
        datePicker.setDayCellFactory(picker -> new DateCell() {
            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                // The empty check comes first because an empty cell has a null item. Days before
                // today are disabled, but today can still be picked even if the chosen time has
                // passed.
                setDisable(empty || item.isBefore(LocalDate.now()));
            }
        });

        // 48 half-hour steps, from 12:00 AM to 11:30 PM.
        String[] times = new String[48];
        for (int i = 0; i < times.length; i++) {
            times[i] = TIME_FORMAT.format(LocalTime.MIDNIGHT.plusMinutes(30L * i));
        }
        // start always falls on a half hour, so its text is one of these items.
        timeCombo = createCombo(times, TIME_FORMAT.format(start), FIELD_WIDTH / 2 - 10);
        // The duration defaults to 1 hour 0 minutes.
        hourCombo = createCombo(HOURS, 1, 60);
        minuteCombo = createCombo(MINUTES, 0, 60);

        TimeZoneRepository zones = TimeZoneRepository.getInstance();
        // The value picked here is the zone name that buildRequest passes to getZone to convert
        // the start time.
        zoneCombo = new CustomComboBox<>(FIELD_WIDTH, FIELD_HEIGHT, zones.getZoneIDs(), zones.getCurrentZoneDisplayName(), ComboBox.class.getSimpleName());
        zoneCombo.setEditable(false);

        recurringView = new RecurringView();
        advancedSettingsView = new AdvancedSettingsView();

        VBox form = new VBox(
                createRow("Topic", topicField),
                createRow("Agenda", agendaField),
                createRow("When", datePicker, new HorizontalSpace(10), timeCombo),
                createRow("Duration", hourCombo, new HorizontalSpace(6), UIHelper.createLabel("hr"),
                        new HorizontalSpace(12), minuteCombo, new HorizontalSpace(6), UIHelper.createLabel("min")),
                createRow("Time Zone", zoneCombo),
                createRow("Password", passwordField),
                recurringView,
                new VerticalSpace(12),
                advancedSettingsView);
        form.setSpacing(12);
        form.setPadding(new Insets(16, 24, 16, 24));

        ScrollPane scrollPane = new ScrollPane(form);
        scrollPane.setFitToWidth(true);
        scrollPane.getStyleClass().add("generalScrollPane");
        // The scroll pane takes the height left above the button row.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        Button scheduleButton = new Button(conference == null ? "Schedule" : "Save");
        scheduleButton.getStyleClass().add("jbtn");
        scheduleButton.setOnAction(event -> scheduleAction());
        Button cancelButton = new Button("Cancel");
        cancelButton.getStyleClass().add("jbtn");
        cancelButton.setOnAction(event -> close());
        HBox buttonHbox = new HBox(scheduleButton, cancelButton);
        buttonHbox.setSpacing(16);
        buttonHbox.setAlignment(Pos.CENTER_RIGHT);
        buttonHbox.setPadding(new Insets(12, 24, 16, 24));

        root.getChildren().addAll(scrollPane, buttonHbox);

        VBox rootHolder = new VBox(root);
        rootHolder.setAlignment(Pos.CENTER);
        rootHolder.setStyle("-fx-background-color:transparent;");

        scene = new Scene(rootHolder, getRootHolderWidth(), getRootHolderHeight());
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().addAll(Resource.getUrlAsString("css/scheduleTitleBar.css"),
                Resource.getUrlAsString("css/closeButtonSettingSchedule.css"),
                Resource.getUrlAsString("css/settingsCustomCombo.css"),
                Resource.getUrlAsString("css/joinMeetTextField.css"),
                Resource.getUrlAsString("css/JoinCancelBtn.css"),
                Resource.getUrlAsString("css/checkBoxStyle.css"),
                Resource.getUrlAsString("css/radioStyle.css"),
                Resource.getUrlAsString("css/switchStyle.css"),
                Resource.getUrlAsString("css/generalScrollPane.css"));
        scene.setOnKeyPressed(this);
    }

    /**
     * Shows the stored meeting: its start in its own zone, duration, settings and recurrence.
     */
    private void setValues(Conference conference) {
        topicField.setText(conference.getName());
        agendaField.setText(conference.getAgenda());
        passwordField.setText(conference.getPass());
        zoneCombo.setValue(conference.getZoneName());
        // The date comes from the start instant read in the meeting's own zone, so it can differ
        // from the local calendar date.
        datePicker.setValue(TimeHelper.getLocalDate(conference.getStartTime(), TimeZoneRepository.getInstance().getZone(conference.getZoneName())));
        timeCombo.setValue(TimeHelper.getStartTime(conference, "hh:mm a"));
        // Splits the minutes: 90 shows as 1 hr and 30 min.
        hourCombo.setValue(conference.getDuration() / 60);
        minuteCombo.setValue(conference.getDuration() % 60);
        recurringView.setValues(conference);

        ConferenceSetting setting = conference.getSetting();
        advancedSettingsView.getLockMeetingSwitchButton().setSelected(setting.isLocked());
        advancedSettingsView.getWaitingRoomSwitchButton().setSelected(setting.isLobbyEnabled());
        advancedSettingsView.getMuteUponEnterSwitchButton().setSelected(setting.isMuteUponEntry());
        advancedSettingsView.getScreenShareSwitchButton().setSelected(setting.isShareScreen());
        advancedSettingsView.getChatSwitchButton().setSelected(setting.isChatEnabled());
        advancedSettingsView.getUnmuteThemselvesSwitchButton().setSelected(setting.isUnmuteThemselves());
    }

    private void scheduleAction() {
        String zoneName = zoneCombo.getValue();
        int duration = hourCombo.getValue() * 60 + minuteCombo.getValue();
        String error = null;
        // The checks run in order, and only the first failure is reported.
        if (topicField.getText().isBlank()) {
            error = "Please enter a topic.";
        } else if (passwordField.getText().isBlank()) {
            error = "Please enter a password.";
        } else if (datePicker.getValue() == null || zoneName == null) {
            error = "Please choose the date and the time zone.";
        } else if (duration == 0) {
            error = "Please choose a duration.";
        }
        // The recurrence is parsed only when the other fields are valid; a weekly recurrence with
        // no day chosen is rejected.
        RecurringSetting recurring = error == null ? recurringView.parseRecurringSettings(zoneName) : null;
        if (recurring != null && recurring.getType() == RecurringType.Weekly && recurring.getWeeklyOccursOn() == null) {
            error = "Please choose at least one day of the week.";
        }
        if (error != null) {
            // The alert is owned by this stage, and the return leaves the form open so it can be
            // corrected.
            CustomAlert alert = new CustomAlert(1, "Invalid Input", error);
            alert.initOwner(this);
            alert.showToFront();
            return;
        }

        // An edit changes the stored meeting itself, which the challenge path resends by its ID.
        Conference target = conference == null ? new Conference() : conference;
        // The switches are written into the meeting's settings before buildRequest, so the JSON
        // built from the meeting carries them.
        ConferenceSetting setting = target.getSetting();
        setting.setLocked(advancedSettingsView.getLockMeetingSwitchButton().isSelected());
        setting.setLobbyEnabled(advancedSettingsView.getWaitingRoomSwitchButton().isSelected());
        setting.setMuteUponEntry(advancedSettingsView.getMuteUponEnterSwitchButton().isSelected());
        setting.setShareScreen(advancedSettingsView.getScreenShareSwitchButton().isSelected());
        setting.setChatEnabled(advancedSettingsView.getChatSwitchButton().isSelected());
        setting.setUnmuteThemselves(advancedSettingsView.getUnmuteThemselvesSwitchButton().isSelected());

        // Topic and password are trimmed; the agenda is sent as typed.
        JSONObject request = buildRequest(target, conference == null, topicField.getText().trim(), passwordField.getText().trim(),
                agendaField.getText(), datePicker.getValue(), timeCombo.getValue(), duration, zoneName, recurring);
        // The window closes right after the request is handed over; the outcome is reported later
        // through the callbacks in send.
        send(target, request);
        close();
    }

    /**
     * Fills the meeting from the form's values and returns its "Schedule Meeting" (create) or
     * "Change Meeting Info" (edit) request.
     */
    static JSONObject buildRequest(Conference target, boolean create, String topic, String password, String agenda,
                                   LocalDate date, String time, int duration, String zoneName, RecurringSetting recurring) {
        // Changes the given meeting itself, so for an edit the stored meeting holds the new values
        // even before the server replies.
        target.setName(topic);
        target.setPass(password);
        target.setAgenda(agenda);
        target.setDuration(duration);
        target.setZoneName(zoneName);
        // The picked date and time are read as wall-clock time in the chosen zone and converted to
        // the stored start time.
        target.setStartTime(TimeHelper.getConvertedTime(date, time, TimeZoneRepository.getInstance().getZone(zoneName)));
        target.getSetting().setRecurring(recurring);
        // A weekly or monthly meeting starts on its first matching day.
        target.setStartTime(RecurringUtil.getUpdatedStartTime(target));
        if (create) {
            // Only a new meeting gets a dummy ID; an edit keeps the ID it already has.
            target.setDummyId(Conference.createDummyId());
        }
        // The JSON is built after every field is set, so it carries the adjusted start time and
        // the dummy ID.
        JSONObject request = target.createJsonObject();
        if (create) {
            // The type constant and the description tell the server to create the meeting or to
            // change an existing one.
            MessageBuilder.getInstance().addBasicInfo(request, SignalingConstants.CONFERENCE_SCHEDULE_MEETING, SignalingConstants.DESCRIPTION_SCHEDULE_MEETING);
        } else {
            MessageBuilder.getInstance().addBasicInfo(request, SignalingConstants.CONFERENCE_CHANGE_INFO, SignalingConstants.DESCRIPTION_CHANGE_MEETING_INFO);
        }
        return request;
    }

    private void send(Conference target, JSONObject request) {
        // The mode comes from the field, not from target, which is never null.
        boolean create = conference == null;
        // The 200 OK and the challenge find a new meeting by its dummy ID, so it is stored first.
        if (create) {
            ScheduledMeetingRepository.getInstance().saveSchedulePendingConference(target);
        }
        RetransmittedMessage message = new RetransmittedMessage(request, 0, 5000, 3);
        // The callbacks' UI work is wrapped in Platform.runLater, so alerts are created on the
        // JavaFX application thread. A failed create also removes the pending meeting by its dummy
        // ID, so no stale entry is left behind.
        message.setFailedCallback((header, description) -> Platform.runLater(() -> {
            if (create) {
                ScheduledMeetingRepository.getInstance().removeSchedulePendingConference(target.getDummyId());
            }
            new CustomAlert(1, header, description).showToFront();
        }));
        // Only an edit shows a success alert here.
        if (!create) {
            message.setSuccessCallback(() -> Platform.runLater(() ->
                    new CustomAlert(2, "Success!!!", "Meeting " + target.getName() + " updated successfully.").showToFront()));
        }
        RetransmittedMessage.saveMessageForRetransmission(message);
    }

    private static TextField createTextField(String prompt) {
        TextField textField = new TextField();
        textField.setPromptText(prompt);
        // Equal minimum and maximum sizes fix each field at 400 by 32.
        textField.setMinSize(FIELD_WIDTH, FIELD_HEIGHT);
        textField.setMaxSize(FIELD_WIDTH, FIELD_HEIGHT);
        textField.getStyleClass().add("textfield");
        return textField;
    }

    private static <T> CustomComboBox<T> createCombo(T[] items, T value, double width) {
        CustomComboBox<T> combo = new CustomComboBox<>(width, FIELD_HEIGHT, items, value, ComboBox.class.getSimpleName());
        combo.setEditable(false);
        return combo;
    }

    private static HBox createRow(String text, Node... nodes) {
        Label label = UIHelper.createLabel(text);
        // A fixed label width lines the fields up in one column.
        label.setMinWidth(LABEL_WIDTH);
        label.setMaxWidth(LABEL_WIDTH);
        HBox row = new HBox(label);
        row.getChildren().addAll(nodes);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private static HBox getLabel(String title) {
        HBox titleLabel = new HBox(new Label(title));
        // The title bar gets the same height that the constructor passes to the stage as its title
        // bar height.
        titleLabel.setMinHeight(TITLE_BAR_HEIGHT);
        titleLabel.setMaxHeight(TITLE_BAR_HEIGHT);
        titleLabel.getStyleClass().add("setting-title-label");
        titleLabel.setPadding(new Insets(16, 0, 0, 16));
        return titleLabel;
    }
}
