/*
 * Builds a moderator panel of meeting-setting checkboxes whose initial states come from the
 * running conference's ConferenceSetting, captured once in the constructor. Each toggle goes
 * through toggleSwitch, which sends a general meeting control message via
 * ModeratorControlMessageBuilder. A success callback hands the key, the new value and the checkbox
 * to ModeratorControlMessageProcessor.processSettingChanged. A failure callback, run on the FX
 * thread, reverts the checkbox and shows an error toast. Unchecking "Unmute Themselves" also sends
 * a guest MUTE message whose success forces a mute. createScene must build the checkboxes before
 * setOnAction attaches handlers to them.
 */
package com.solnetro.ui.conference.meeting_view.body.popup;

import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.ConferenceSetting;
import com.solnetro.conference.connection.signaling.ModeratorControlMessageBuilder;
import com.solnetro.conference.connection.signaling.ModeratorControlMessageProcessor;
import com.solnetro.conference.connection.signaling.ModeratorControlSubtype;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.custom_components.region.Line;
import com.solnetro.ui.util.UIHelper;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetingOptionPopup extends ScrollPane {
    private Button closeButton;
    private CheckBox lockMeetingCheckBox;
    private CheckBox waitingRoomCheckBox;
    private CheckBox shareScreenCheckBox;
    private CheckBox chatCheckBox;
    private CheckBox renameCheckBox;
    private CheckBox unmuteCheckBox;
    private Label mutedAllLabel;
    private CheckBox videoCheckBox;
    private CheckBox whiteBoardCheckBox;
    private CheckBox muteUponEntryCheckBox;
    /**
     * Only read here to seed checkbox states; toggling a box does not write to this object in this
     * class.
     */
    private final ConferenceSetting conferenceSetting;
    private Logger logger = LoggerFactory.getLogger(MeetingOptionPopup.class);

    public MeetingOptionPopup() {
        // Must be assigned before createScene, because getCheckerContainer reads it; this requires
        // a conference to be running.
        conferenceSetting = RunningConferenceManager.getInstance().getRunningConference().getSetting();
        createScene();

    }

    private void createScene() {
        VBox mainContainerVbox = new VBox();
        mainContainerVbox.setMinWidth(372);
        mainContainerVbox.setMaxWidth(372);
        VBox.setVgrow(mainContainerVbox, Priority.ALWAYS);
        mainContainerVbox.setStyle("-fx-background-color:transparent;");
        // getCheckerContainer assigns every checkbox field, so it has to run before setOnAction
        // below or the handler wiring would hit null fields.
        mainContainerVbox.getChildren().addAll(getTopContainer(), getCheckerContainer());
        mainContainerVbox.setSpacing(18);

        setMinWidth(372);
        setMaxWidth(372);
        setHbarPolicy(ScrollBarPolicy.NEVER);
        setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
        setContent(mainContainerVbox);
        setOnAction();
        getStyleClass().add("scrollView");
    }

    /**
     * Public and re-callable; each call creates a new close button and overwrites the field that
     * getCloseButton returns.
     */
    public HBox getTopContainer() {
        Label meetingOptionLabel = new Label("Meeting Option");
        meetingOptionLabel.setMinHeight(22);
        meetingOptionLabel.setMaxHeight(22);
        meetingOptionLabel.getStyleClass().add("participant-label");

        closeButton = new Button();
        closeButton.setMinSize(28, 28);
        closeButton.setMaxSize(28, 28);
        closeButton.getStyleClass().add("close-btn");


        HBox topContainerHbox = new HBox();
        topContainerHbox.setMinSize(372, 52);
        topContainerHbox.setMaxSize(372, 52);
        topContainerHbox.setStyle("-fx-background-color:transparent;");
        topContainerHbox.setEffect(new DropShadow(4, 0, 2,Color.web("#0000001F", 1)));
        topContainerHbox.setPadding(new Insets(12, 22, 12, 22));
        topContainerHbox.getChildren().addAll(meetingOptionLabel, new AlwaysHgrow(), closeButton);
        return topContainerHbox;
    }

    /**
     * Each checkbox is seeded from the captured setting, so the panel opens showing the
     * conference's state at construction time.
     */
    public VBox getCheckerContainer() {
        lockMeetingCheckBox = new CheckBox("Lock Meeting");
        lockMeetingCheckBox.getStyleClass().add("check-box");
        lockMeetingCheckBox.setSelected(conferenceSetting.isLocked());

        waitingRoomCheckBox = new CheckBox("Enable Waiting Room");
        waitingRoomCheckBox.getStyleClass().add("check-box");
        waitingRoomCheckBox.setSelected(conferenceSetting.isLobbyEnabled());

        muteUponEntryCheckBox = new CheckBox("Mute Upon Entry");
        muteUponEntryCheckBox.getStyleClass().add("check-box");
        muteUponEntryCheckBox.setSelected(conferenceSetting.isMuteUponEntry());

        shareScreenCheckBox = new CheckBox("Share Screen");
        shareScreenCheckBox.getStyleClass().add("check-box");
        shareScreenCheckBox.setSelected(conferenceSetting.isShareScreen());

        chatCheckBox = new CheckBox("Chat");
        chatCheckBox.getStyleClass().add("check-box");
        chatCheckBox.setSelected(conferenceSetting.isChatEnabled());

        renameCheckBox = new CheckBox("Rename Themselves");
        renameCheckBox.getStyleClass().add("check-box");
        // Hidden through UIHelper.setVisible, although the box is still added to the layout below.
        UIHelper.setVisible(renameCheckBox,false);

        unmuteCheckBox = new CheckBox("Unmute Themselves");
        unmuteCheckBox.getStyleClass().add("check-box");
        unmuteCheckBox.setSelected(conferenceSetting.isUnmuteThemselves());

        mutedAllLabel = new Label("[All users are muted]");
        mutedAllLabel.setStyle("-fx-font-size:12px;-fx-font-weight:bold;-fx-font-family:Roboto;-fx-text-fill:black;");
        // The label is shown only while participants may not unmute themselves; the unmute handler
        // keeps it in step after each click.
        UIHelper.setVisible(mutedAllLabel, !unmuteCheckBox.isSelected());

        // Grouped so the muted notice sits directly under its checkbox with its own 10 px spacing.
        VBox unmuteThemselvesBox = new VBox(unmuteCheckBox, mutedAllLabel);
        unmuteThemselvesBox.setSpacing(10);
        Tooltip tooltip = new Tooltip("Everyone will be muted");
        tooltip.setWrapText(true);
        unmuteCheckBox.setTooltip(tooltip);

        videoCheckBox = new CheckBox("Start Video");
        videoCheckBox.getStyleClass().add("check-box");
        videoCheckBox.setSelected(conferenceSetting.isParticipantStartVideo());

        whiteBoardCheckBox = new CheckBox("Share White Boards");
        whiteBoardCheckBox.getStyleClass().add("check-box");
        UIHelper.setVisible(whiteBoardCheckBox, false);

        Label allowParticipants = new Label("Allow participants to:");
        allowParticipants.setStyle("-fx-font-size:18px;-fx-font-weight:600;-fx-font-family:Nunito;-fx-text-fill:#707070;");

        VBox checkerContainerVbox = new VBox();
        checkerContainerVbox.setMaxWidth(372);
        checkerContainerVbox.setMinWidth(372);
        checkerContainerVbox.setAlignment(Pos.TOP_LEFT);
        checkerContainerVbox.setPadding(new Insets(0, 0, 0, 22));
        checkerContainerVbox.setSpacing(18);
        // The Line separates the meeting-wide toggles above it from the "Allow participants to"
        // permissions below it.
        checkerContainerVbox.getChildren().addAll(lockMeetingCheckBox,waitingRoomCheckBox,muteUponEntryCheckBox,new Line(330,0.1,"-fx-background-color:lightgray;-fx-border-color:lightgray;-fx-border-height:0.8px;") ,
                allowParticipants, shareScreenCheckBox, chatCheckBox, renameCheckBox, unmuteThemselvesBox
        );


        return checkerContainerVbox;
    }

    /**
     * Each handler passes a setting key string, the box's new state, the matching control subtype
     * and the box itself. The key is what processSettingChanged receives on success.
     */
    private void setOnAction() {
        lockMeetingCheckBox.setOnAction(ActionEvent ->
                toggleSwitch("LOCKED", lockMeetingCheckBox.isSelected(),
                        ModeratorControlSubtype.LOCK_MEETING, lockMeetingCheckBox));
        waitingRoomCheckBox.setOnAction(ActionEvent ->
                toggleSwitch("LOBBY_ENABLED", waitingRoomCheckBox.isSelected(),
                        ModeratorControlSubtype.LOBBY_ENABLED, waitingRoomCheckBox));
        muteUponEntryCheckBox.setOnAction(ActionEvent ->
                toggleSwitch("MUTE_UPON_ENTRY", muteUponEntryCheckBox.isSelected(),
                        ModeratorControlSubtype.MUTE_UPON_ENTRY, muteUponEntryCheckBox));
        shareScreenCheckBox.setOnAction(ActionEvent ->
                toggleSwitch("SCREEN_SHARE_ENABLED", shareScreenCheckBox.isSelected(),
                        ModeratorControlSubtype.ALLOW_SCREEN_SHARE, shareScreenCheckBox));
        // Besides sending the setting change, this handler updates the muted notice immediately
        // from the box's current state.
        unmuteCheckBox.setOnAction(ActionEvent -> {
                    toggleSwitch("UNMUTE_THEMSELVES", unmuteCheckBox.isSelected(),
                            ModeratorControlSubtype.ALLOW_PARTICIPANTS_TO_UNMUTE, unmuteCheckBox);
                    UIHelper.setVisible(mutedAllLabel, !unmuteCheckBox.isSelected());
                    // Only when unmuting is being disallowed is a guest MUTE message also sent,
                    // with a null target and no failure callback. Its success forces a mute
                    // through the processor with the argument "-1".
                    if (!unmuteCheckBox.isSelected()) {
                        logger.debug("Mute all button pressed");
                        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
                        RetransmittedMessage.SuccessCallback successCallback = () ->
                                ModeratorControlMessageProcessor.getInstance().forceMute("-1");

                        ModeratorControlMessageBuilder.getInstance().buildGuestControlMessage(ModeratorControlSubtype.MUTE, null,conference , successCallback, null);
                    }
                }
        );
        videoCheckBox.setOnAction(ActionEvent ->
                toggleSwitch("ALLOW_START_VIDEO", videoCheckBox.isSelected(),
                        ModeratorControlSubtype.ALLOW_PARTICIPANTS_TO_START_VIDEO, videoCheckBox));

        chatCheckBox.setOnAction(ActionEvent ->
                toggleSwitch("CHAT_ENABLED", chatCheckBox.isSelected(),
                        ModeratorControlSubtype.ALLOW_CHAT, chatCheckBox));


    }


    /**
     * When a checkbox fires its action it already shows the new state, so newV is that state.
     * Example: the moderator ticks Lock Meeting, so newV is true. If the server rejects it, the
     * failure callback sets the box back to false and shows the error description as a toast; the
     * error header is not used. UI work in the failure path is wrapped in Platform.runLater so it
     * runs on the FX application thread.
     */
    private void toggleSwitch(String type, Boolean newV, ModeratorControlSubtype subtype, CheckBox checkBox) {
        logger.debug("Toggling meeting option switch button");
        RetransmittedMessage.FailedCallback failedCallback = (String errorHeader, String errorDescription) -> Platform.runLater(
                () -> {
                    failedCallBack(errorDescription);
                    checkBox.setSelected(!newV);
                }
        );
        RetransmittedMessage.SuccessCallback successCallback = ()
                -> ModeratorControlMessageProcessor.getInstance().processSettingChanged(type, newV, checkBox);
        ModeratorControlMessageBuilder.getInstance().buildGeneralMeetingControlMessage(subtype, newV, successCallback,
                failedCallback);

    }

    /**
     * If the popup was closed before the failure arrived, getScene returns null and the toast is
     * shown without an owner window. The toast appears only while the meeting page has
     * focus.
     */
    private void failedCallBack(String errorDescription) {
        // Casts the window to Stage, so this assumes the popup is hosted in a Stage.
        Stage parent = lockMeetingCheckBox.getScene() == null ? null
                : (Stage) lockMeetingCheckBox.getScene().getWindow();
        MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
        if (meetingPage.isFocused())
        {
            // The toast hides after two seconds at the top centre and loads a 30×30 cross icon
            // from the classpath each time it is shown.
            Notifications.create().text(errorDescription).styleClass().hideAfter(Duration.seconds(2)).position(Pos.TOP_CENTER).darkStyle().owner(parent).graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30, 30, false, true))).show();
        }
    }

    /**
     * The owner attaches the close behaviour to this button; it is null until createScene has run.
     */
    public Button getCloseButton() {
        return closeButton;
    }

}
