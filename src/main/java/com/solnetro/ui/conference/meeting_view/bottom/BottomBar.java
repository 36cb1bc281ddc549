/*
 * Builds and drives the bottom bar of a meeting window: a clock and an elapsed timer on the left,
 * and share, more, participant, chat, mic and leave controls on the right. Button clicks and
 * toggle changes swap the panel shown in the right slot of the shared BorderPane, send mute
 * changes to the server through MessageBuilder, or open and stop screen sharing. The bar registers
 * itself as a screen-share and audio listener so that those managers' callbacks keep button
 * selection and text in sync, and onClose unregisters it. A stage-width listener moves buttons
 * into the more popup as the window narrows, and showMorePopup sizes that popup from how many
 * entries it then holds.
 */
package com.solnetro.ui.conference.meeting_view.bottom;

import com.solnetro.conference.Conference;
import com.solnetro.conference.chat.Message;
import com.solnetro.conference.configuration.AudioConfigListener;
import com.solnetro.conference.configuration.ConferenceSetting;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.connection.signaling.MessageBuilder;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ChangedState;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.conference.meeting_view.body.popup.DeviceSettingsPopup;
import com.solnetro.ui.conference.meeting_view.body.popup.MeetingInfoPopup;
import com.solnetro.ui.conference.meeting_view.body.popup.MeetingOptionPopup;
import com.solnetro.ui.conference.meeting_view.body.popup.ParticipantListPopup;
import com.solnetro.ui.conference.meeting_view.body.popup.chat.ChatPopup;
import com.solnetro.ui.conference.meeting_view.body.screen.ScreenRecorderListener;
import com.solnetro.ui.conference.meeting_view.body.screen.ScreenSelectionPage;
import com.solnetro.ui.conference.meeting_view.body.screen.ScreenShareAction;
import com.solnetro.ui.conference.meeting_view.top.MeetingTopBar;
import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.custom_components.region.Line;
import com.solnetro.ui.custom_components.toggle.ToggleBarButton;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.video.streams.screen_share.ScreenShareManager;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides laying out its children as an HBox, the bar receives the screen-share and audio
 * callbacks near the end of the class; those callbacks post their UI updates with
 * Platform.runLater so they run on the JavaFX thread whatever thread calls them.
 */
public class BottomBar extends HBox implements ScreenRecorderListener, AudioConfigListener {
    /**
     * Extra pixels added to the computed more-popup height in showMorePopup.
     */
    private static final double EXTENSION = 16;
    /**
     * Number of more-popup entries hidden from non-hosts; showMorePopup subtracts it from
     * activeElement before turning the row count into a height.
     */
    private static final int HOST_POPUP_BUTTONS = 1;
    public static final int TOGGLE_BUTTON_SIZE = 56;
    /**
     * Fraction of the button size used for the red count badges; with TOGGLE_BUTTON_SIZE 56 it
     * gives 0.32 × 56 = 17.92, the chat badge's minimum size.
     */
    public static final double DOUBLE_PORTION = .32;
    /**
     * Starting value of activeElement, the same value stageWidthAction assigns for its widest
     * layout.
     */
    public static final int ACTIVE_BUTTONS = 3;
    private ToggleBarButton screenShareButton;
    private ToggleBarButton moreButton;
    private ToggleBarButton participantButton;
    private ToggleBarButton chatButton;
    private ToggleBarButton micButton;
    private Button leaveButtonLeft;
    private Line line;
    private Button leaveButtonRight;
    private ParticipantListPopup participantListPopup;
    private final ChatPopup chatPopup;
    private final DeviceSettingsPopup deviceSettings;
    private MeetingOptionPopup meetingOptionPopup;
    private final MorePopUp morePopUp;
    private final BorderPane root;
    /**
     * Row count the more popup is sized for; stageWidthAction raises it as buttons move from the
     * bar into the popup, and showMorePopup turns it into a height.
     */
    private int activeElement;
    private final LeavePopup leavePopup;
    private final Logger logger = LoggerFactory.getLogger(BottomBar.class);
    private TimeCounterLabel timer;
    private Label unreadCountLabel;
    private ChangeListener<Boolean> screenShareListener = (observable, oldValue, newValue) -> {
        screenShareAction(newValue);
    };
    private Label participantCountLabel;
    private HBox participantCountHolder;
    /**
     * True while no share is running, so a share click opens the screen picker; onScreenShareStart
     * clears it so the same click stops the share, and onScreenShareStop sets it back.
     */
    private boolean screenShare;
    /**
     * Currently open screen picker, or null; screenShareAction closes any previous picker before
     * opening another.
     */
    private ScreenSelectionPage screenSelectionPage;
    private MeetingTopBar meetingTopBar;
    private boolean externalMute;

    /**
     * Order matters: createScene must run before the ChatPopup and LeavePopup are built, because
     * they are anchored on chatButton and leaveButtonLeft, and setActions must run after both
     * exist since its handlers use them. The width listener fires only on later resizes, so the
     * starting layout is the widest one until the width first changes.
     */
    public BottomBar(MorePopUp morePopUp, BorderPane root, Stage stage, MeetingTopBar meetingTopBar) {
        screenShare = true;
        this.meetingTopBar = meetingTopBar;
        screenSelectionPage = null;
        this.morePopUp = morePopUp;
        activeElement = ACTIVE_BUTTONS;
        deviceSettings = new DeviceSettingsPopup();
        this.root = root;
        setMinHeight(60);
        setMaxHeight(60);
        getStyleClass().add("bottom-bar");
        setAlignment(Pos.CENTER);
        createScene();
        chatPopup = new ChatPopup(chatButton.getButton());
        externalMute = false;
        leavePopup = new LeavePopup(leaveButtonLeft);
        // Registration is what makes onScreenShareStart/Stop and onAudioStart/Stop reach this bar;
        // onClose undoes both registrations.
        ScreenShareManager.getInstance().register(this);
        Configurations.getInstance().register(this);
        setActions();
        // Each width change re-runs the layout rules in stageWidthAction.
        stage.widthProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            stageWidthAction((Double) newValue);
        });
    }

    /**
     * Builds every node once. The left side holds the clock, a divider, a fixed spacer and the
     * elapsed timer, and an AlwaysHgrow region pushes the right container with the action buttons
     * to the far edge. The participant and chat buttons are each wrapped in a StackPane with a red
     * count badge on top.
     */
    public void createScene() {
        TimeDateLabel2 timeDateLabel = new TimeDateLabel2();
        timeDateLabel.createDateAndTimeLabel();
        timeDateLabel.getTimeLabel().setMinSize(100, 60);
        timeDateLabel.getTimeLabel().setMaxSize(100, 60);
        timeDateLabel.getTimeLabel().setPadding(new Insets(21, 0, 21, 24));

        timeDateLabel.getTimeLabel().getStyleClass().add("current-time2");

        timer = new TimeCounterLabel();
        timer.setMinSize(72, 60);
        timer.setMaxSize(72, 60);
        timer.setPadding(new Insets(21, 0, 21, 0));
        timer.getStyleClass().add("current-time");

        screenShareButton = new ToggleBarButton(null, "Share", 0, false);
        screenShareButton.setButtonStyle("share-button");

        moreButton = new ToggleBarButton(null, "More", 0, false);
        moreButton.setButtonStyle("more-button");

        participantButton = new ToggleBarButton(null, "ClientParticipant", 0, false);
        participantButton.setButtonStyle("participant-option-button");

        participantCountLabel = new Label();
        // The minimum badge size is DOUBLE_PORTION × TOGGLE_BUTTON_SIZE × 1.1, that is 0.32 × 56 ×
        // 1.1 = 19.712, slightly larger than the chat badge's 17.92.
        participantCountLabel.setMinSize(19.712000000000003, 19.712000000000003);
        participantCountLabel.setMaxSize(DOUBLE_PORTION * participantButton.getMaxWidth() * 1.1, DOUBLE_PORTION * participantButton.getMaxWidth() * 1.1);
        // The badge and its holder ignore the mouse so clicks on the badge area still reach the
        // toggle button underneath.
        participantCountLabel.setMouseTransparent(true);
        participantCountLabel.setAlignment(Pos.CENTER);
        participantCountLabel.setStyle("-fx-background-color:red;-fx-background-radius:50%;-fx-text-fill:white;-fx-font-size:10px;");
        participantCountHolder = new HBox(participantCountLabel);
        participantCountHolder.setMouseTransparent(true);
        participantCountHolder.setAlignment(Pos.TOP_RIGHT);
        participantCountLabel.setPadding(new Insets(0, 0, 0, 0));
        // The StackPane layers the badge holder over the button; both are clamped to 56 × 56 so
        // the badge stays on the button's top-right corner.
        StackPane participantButtonStackPane = new StackPane(participantButton, participantCountHolder);
        participantButtonStackPane.setMinSize(TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
        participantButtonStackPane.setMaxSize(TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
        participantButtonStackPane.setAlignment(Pos.TOP_RIGHT);

        chatButton = new ToggleBarButton(null, "Chat", 0, false);
        chatButton.setButtonStyle("chat-button-option");

        unreadCountLabel = new Label();
        unreadCountLabel.setMinSize(17.92, 17.92);
        unreadCountLabel.setMaxSize(DOUBLE_PORTION * chatButton.getMaxWidth(), DOUBLE_PORTION * chatButton.getMaxWidth());
        unreadCountLabel.setMouseTransparent(true);
        unreadCountLabel.setAlignment(Pos.CENTER);
        unreadCountLabel.setStyle("-fx-background-color:red;-fx-background-radius:50%;-fx-text-fill:white;");
        HBox unreadLabelHolder = new HBox(unreadCountLabel);
        unreadLabelHolder.setMouseTransparent(true);
        unreadLabelHolder.setAlignment(Pos.TOP_RIGHT);
        unreadLabelHolder.setPadding(new Insets(0, 2, 0, 0));

        StackPane chatButtonStackPane = new StackPane(chatButton, unreadLabelHolder);
        chatButtonStackPane.setMinSize(TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
        chatButtonStackPane.setMaxSize(TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
        chatButtonStackPane.setAlignment(Pos.TOP_RIGHT);
        // The unread badge starts hidden; onUpdateChatButton shows it once the unread count is
        // non-zero.
        UIHelper.setVisible(unreadCountLabel, false);

        // The mic button's starting text and selection mirror the stored mute flag, with selected
        // meaning muted, the same convention onAudioStart and onAudioStop follow.
        String muteText;
        if (Configurations.getInstance().isAudioMuted())
            muteText = "Unmute";
        else
            muteText = "Mute";
        micButton = new ToggleBarButton(null, muteText, 0, false);
        micButton.setButtonStyle("mic-button-option");
        micButton.getButton().setSelected(Configurations.getInstance().isAudioMuted());
        leaveButtonLeft = new Button("Leave");
        leaveButtonLeft.setMinHeight(25);
        leaveButtonLeft.setMaxHeight(25);
        leaveButtonLeft.setMaxWidth(84);
        leaveButtonLeft.getStyleClass().add("leave-button-left");
        leaveButtonLeft.setAlignment(Pos.CENTER);
        HBox.setHgrow(leaveButtonLeft, Priority.ALWAYS);

        leaveButtonRight = new Button();
        leaveButtonRight.setMinSize(25.5, 25);
        leaveButtonRight.setMaxSize(25.5, 25);
        leaveButtonRight.getStyleClass().add("leave-button-right");

        line = new Line(.2, 22, "-fx-background-color:gray;-fx-border-color:gray;-fx-border-width:.8px;");
        // The red rounded holder joins the Leave button, a thin divider and a small right button;
        // onParticipantStateChange shows the divider and the right button only when the local
        // participant is host.
        HBox buttonHolderHbox = new HBox(leaveButtonLeft, line, leaveButtonRight);
        buttonHolderHbox.setMinSize(84, 25);
        buttonHolderHbox.setMaxSize(84, 25);
        buttonHolderHbox.setStyle("-fx-background-color:#DF0000;-fx-background-radius:8px;");
        buttonHolderHbox.setAlignment(Pos.CENTER);

        HBox rightPaneContainer = new HBox();
        rightPaneContainer.setSpacing(2);
        rightPaneContainer.setAlignment(Pos.CENTER_RIGHT);
        rightPaneContainer.getChildren().addAll(screenShareButton, moreButton,
                new Line(.2, 60, "-fx-background-color:#B8B8B8;-fx-border-color:#B8B8B8;-fx-border-width:1px;"), participantButtonStackPane, chatButtonStackPane, micButton, buttonHolderHbox, new HorizontalSpace(18));
        getChildren().addAll(timeDateLabel.getTimeLabel(), new Line(.2, 22, "-fx-background-color:#B8B8B8;-fx-border-color:#B8B8B8;-fx-border-width:1px;"), new HorizontalSpace(16), timer, new AlwaysHgrow(), rightPaneContainer);
        // Created last, anchored on the participant toggle's inner button.
        participantListPopup = new ParticipantListPopup(participantButton.getButton());
    }

    /**
     * Wires every handler; it relies on the nodes from createScene and on the popups built in the
     * constructor.
     */
    private void setActions() {
        // Participant, chat and the three more-popup panel buttons share one ToggleGroup, so
        // selecting one deselects the previous; each selected listener puts its panel into root's
        // right slot or clears it, which keeps at most one side panel shown.
        ToggleGroup toggleGroup = new ToggleGroup();
        participantButton.getButton().setToggleGroup(toggleGroup);
        chatButton.getButton().setToggleGroup(toggleGroup);
        morePopUp.getDeviceSettingButton().setToggleGroup(toggleGroup);
        morePopUp.getMeetingInfoButton().setToggleGroup(toggleGroup);
        morePopUp.getMeetingOptionButton().setToggleGroup(toggleGroup);
        // A share click is blocked for a non-host when the conference setting disallows screen
        // sharing; the button is unselected and any running share is stopped.
        screenShareButton.getButton().setOnAction((event) -> {
            ConferenceSetting setting = RunningConferenceManager.getInstance().getRunningConference().getSetting();
            if (!setting.isShareScreen() && !isHost()) {
                MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
                // The notice appears only while the meeting window has focus; the block itself
                // happens either way.
                if (meetingPage.isFocused()) {
                    Notifications.create()
                            .text("Screen share has been disabled by host!")
                            .styleClass()
                            .hideAfter(Duration.seconds(2))
                            .position(Pos.TOP_CENTER)
                            .darkStyle()
                            .owner(screenShareButton.getScene().getWindow())
                            .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30, 30, false, true)))
                            .show();
                }
                screenShareButton.getButton().setSelected(false);
                if (ScreenShareManager.getInstance().isShareOn())
                    screenShareAction(false);
                return;
            }
            // screenShare decides the direction: true opens the screen picker, false stops the
            // running share.
            screenShareAction(screenShare);
        });
        // A non-host who is muted cannot unmute while the host has turned off self-unmute; in that
        // case the click only shows a notice.
        micButton.getButton().setOnAction(event -> {
            if (!RunningConferenceManager.getInstance().getRunningConference().getSetting().isUnmuteThemselves()
                    && Configurations.getInstance().isAudioMuted() && !isHost()) {
                MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
                if (meetingPage.isFocused()) {
                    Notifications.create()
                            .text("Host has disabled unmute themselves.")
                            .styleClass()
                            .hideAfter(Duration.seconds(2))
                            .position(Pos.TOP_CENTER)
                            .darkStyle()
                            .owner(micButton.getScene().getWindow())
                            .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30, 30, false, true)))
                            .show();
                }
                return;
            }
            micButton.getButton().setSelected(true);
            // The requested state is the opposite of the stored flag: if muted now, the request
            // asks for false. Configurations is not changed here; micSuccess applies the value
            // once the server acknowledges, and micFailed marks audio muted.
            boolean isAudioMuted = !Configurations.getInstance().isAudioMuted();
            Conference conference = RunningConferenceManager.getInstance().getRunningConference();
            ClientParticipant clientParticipant = conference.getParticipant(Configurations.getInstance().getParticipantID());
            RetransmittedMessage.SuccessCallback successCallback = () -> micSuccess(isAudioMuted, clientParticipant, conference);
            // The failure path moves onto the JavaFX thread because micFailed shows a notification
            // owned by the mic button's window.
            RetransmittedMessage.FailedCallback failedCallback = (errorHeader, errorDescription) -> Platform.runLater(() -> micFailed(errorDescription));
            MessageBuilder.getInstance().changeParticipantState(RunningConferenceManager.getInstance().getRunningConference(),
                    ChangedState.AUDIO, "aMuted", isAudioMuted,
                    successCallback, failedCallback);
        });
        participantButton.getButton().selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                root.setRight(participantListPopup);
            } else
                root.setRight(null);
        });
        chatButton.getButton().selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Conference conference = RunningConferenceManager.getInstance().getRunningConference();
                // Opening the chat panel resets the unread counter to 0 before the panel is shown.
                conference.getMeetingChat().updateUnreadMsgCount(0);
                chatPopup.onChatSettingChanged();
                root.setRight(chatPopup);
            } else
                root.setRight(null);
        });
        morePopUp.getDeviceSettingButton().selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                root.setRight(deviceSettings);
                // The more popup is hidden in both branches, so picking or unpicking this entry
                // always closes it.
                morePopUp.hide();
            } else {
                root.setRight(null);
                morePopUp.hide();
            }
        });
        // The close button only deselects the device toggle; the selected listener above then
        // clears root's right slot.
        deviceSettings.getCloseButton().setOnAction(event -> {
            morePopUp.getDeviceSettingButton().setSelected(false);
        });
        morePopUp.getMeetingInfoButton().selectedProperty().addListener((observable, oldValue, newValue) -> {
            // The info panel is rebuilt on every selection by showMeetingInfo.
            if (newValue)
                showMeetingInfo();
            else {
                root.setRight(null);
                morePopUp.hide();
            }
        });
        morePopUp.getMeetingOptionButton().selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // The option panel is created on first selection and reused afterwards, so its
                // close handler is wired only once.
                if (meetingOptionPopup == null) {
                    meetingOptionPopup = new MeetingOptionPopup();
                    meetingOptionPopup.getCloseButton().setOnAction(event -> {
                        morePopUp.getMeetingOptionButton().setSelected(false);
                    });
                }
                root.setRight(meetingOptionPopup);
                morePopUp.hide();
            } else {
                root.setRight(null);
                morePopUp.hide();
            }
        });
        moreButton.getButton().setOnAction(event -> showMorePopup());
        // The left button leaves at once; the right one, visible only to hosts, opens leavePopup.
        leaveButtonLeft.setOnAction(event -> {
            RunningConferenceManager.getInstance().leaveConference();
        });
        leaveButtonRight.setOnAction(event -> {
            leavePopup.showPopUp();
        });
        // The more-popup copies of share, participant and chat repeat the bar buttons' behaviour;
        // stageWidthAction shows them only when it has hidden the originals.
        morePopUp.getShareButton().setOnAction(event -> {
            morePopUp.hide();
            screenShareAction(screenShare);
        });
        // toggleButton flips the bar toggle, so its selected listener shows or hides the panel
        // exactly as a direct click would.
        morePopUp.getParticipantButton().setOnAction(event -> {
            toggleButton(participantButton.getButton());
        });
        morePopUp.getChatButton().setOnAction(event -> {
            toggleButton(chatButton.getButton());
        });
    }

    /**
     * Looks up the local participant by the configured ID and treats role 1 as host; showMorePopup
     * and onParticipantStateChange use the same role test.
     */
    private boolean isHost() {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        ClientParticipant self = conference.getParticipant(Configurations.getInstance().getParticipantID());
        return (self.getRole() == 1);
    }

    /**
     * Runs on the JavaFX thread through the failure callback. It stores audio as muted whichever
     * direction was requested, and shows the server's error text only while the meeting window is
     * focused.
     */
    private void micFailed(String errorDescription) {
        logger.debug("Error description is {}", errorDescription);
        Configurations.getInstance().setAudioMuted(true);
        MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
        if (meetingPage.isFocused()) {
            Notifications.create()
                    .text(errorDescription)
                    .styleClass()
                    .hideAfter(Duration.seconds(2))
                    .position(Pos.TOP_CENTER)
                    .darkStyle()
                    .owner(micButton.getScene().getWindow())
                    .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30, 30, false, true)))
                    .show();
        }

    }

    /**
     * Called from the success callback: stores the new state in Configurations, copies it onto the
     * local participant, then passes that participant to conference.participantStateChanged.
     */
    private void micSuccess(boolean isAudioMuted, ClientParticipant clientParticipant, Conference conference) {
        Configurations.getInstance().setAudioMuted(isAudioMuted);
        clientParticipant.setMuted(isAudioMuted);
        conference.participantStateChanged(clientParticipant);
    }


    // Moves bar buttons into the more popup as the stage gets narrower.
    private void stageWidthAction(double width) {
        // Thresholds are checked widest first, so a width of exactly 1056 falls into the second
        // branch. Example: at 1000 px activeElement becomes 4, the bar's share button is hidden
        // and its copy appears in the more popup, while chat and participant stay on the bar; at
        // 700 px share, participant and chat all move into the popup and activeElement is 6.
        if (width > 1056) {
            activeElement = 3;
            UIHelper.setVisible(morePopUp.getShareButton(), false);
            UIHelper.setVisible(morePopUp.getParticipantButton(), false);
            UIHelper.setVisible(morePopUp.getChatButton(), false);
            UIHelper.setVisible(screenShareButton, true);
            UIHelper.setVisible(chatButton, true);
            handleParticipantContainer(true);
        } else if (width > 960) {
            activeElement = 4;
            UIHelper.setVisible(morePopUp.getShareButton(), true);
            UIHelper.setVisible(morePopUp.getParticipantButton(), false);
            UIHelper.setVisible(morePopUp.getChatButton(), false);
            UIHelper.setVisible(screenShareButton, false);
            UIHelper.setVisible(chatButton, true);
            handleParticipantContainer(true);
        } else if (width > 840) {
            activeElement = 4;
            UIHelper.setVisible(morePopUp.getShareButton(), true);
            UIHelper.setVisible(morePopUp.getParticipantButton(), false);
            UIHelper.setVisible(morePopUp.getChatButton(), false);
            UIHelper.setVisible(screenShareButton, false);
            UIHelper.setVisible(chatButton, true);
            handleParticipantContainer(true);
        } else if (width > 720) {
            activeElement = 5;
            UIHelper.setVisible(morePopUp.getShareButton(), true);
            UIHelper.setVisible(morePopUp.getParticipantButton(), true);
            UIHelper.setVisible(morePopUp.getChatButton(), false);
            UIHelper.setVisible(screenShareButton, false);
            UIHelper.setVisible(chatButton, true);
            handleParticipantContainer(false);
        } else {
            activeElement = 6;
            UIHelper.setVisible(morePopUp.getShareButton(), true);
            UIHelper.setVisible(morePopUp.getParticipantButton(), true);
            UIHelper.setVisible(morePopUp.getChatButton(), true);
            UIHelper.setVisible(screenShareButton, false);
            UIHelper.setVisible(chatButton, false);
            handleParticipantContainer(false);
        }
    }

    /**
     * Toggles the button together with its badge holder and label so no badge is left showing
     * without its button.
     */
    private void handleParticipantContainer(boolean value) {
        UIHelper.setVisible(participantButton, value);
        UIHelper.setVisible(participantCountHolder, value);
        UIHelper.setVisible(participantCountLabel, value);
    }


    /**
     * Builds a fresh MeetingInfoPopup on each call; its close button deselects the info toggle,
     * whose listener then clears root's right slot.
     */
    private void showMeetingInfo() {
        MeetingInfoPopup popUp = new MeetingInfoPopup();
        root.setRight(popUp);
        popUp.getCloseButton().setOnAction(event -> {
            morePopUp.getMeetingInfoButton().setSelected(false);
        });
        morePopUp.hide();
    }

    /**
     * The popup height is 36 px per row plus EXTENSION. Example: at activeElement 4 a non-host
     * gets 3 × 12 × (4 − 1) + 16 = 124 px and a host 3 × 12 × 4 + 16 = 160 px.
     */
    private void showMorePopup() {
        ClientParticipant myself = RunningConferenceManager.getInstance().getRunningConference()
                .getParticipant(Configurations.getInstance().getParticipantID());
        int extraHidden = 0;
        // Non-hosts don't see the host-only entries of the popup.
        if (myself.getRole() != 1)
            extraHidden = HOST_POPUP_BUTTONS;
        logger.debug("Popup height: {} calculated height: {}", morePopUp.getHeight(), (int) (3 * 12.0 * (activeElement - extraHidden)));
        morePopUp.showPopUp(moreButton, 3 * 12.0 * (activeElement - extraHidden) + EXTENSION);
        logger.debug("Popup height: {} calculated height: {}", morePopUp.getHeight(), (int) (3 * 12.0 * (activeElement - extraHidden)));
    }

    /**
     * Flipping the selection fires that toggle's selected listener, so the panel change goes
     * through the normal path; the more popup is then hidden.
     */
    private void toggleButton(ToggleButton node) {
        node.setSelected(!node.isSelected());
        morePopUp.hide();
    }

    public ToggleBarButton getMoreButton() {
        return moreButton;
    }

    /**
     * Deselects the bar button first in both directions; onScreenShareStart selects it again once
     * sharing begins. Starting closes any open picker and opens a new ScreenSelectionPage;
     * stopping closes the picker and tells both ScreenShareAction and ScreenShareManager to stop.
     */
    private void screenShareAction(boolean selected) {
        screenShareButton.getButton().setSelected(false);
        if (selected) {
            if (screenSelectionPage != null) {
                screenSelectionPage.close();
            }
            screenSelectionPage = new ScreenSelectionPage();
            screenSelectionPage.show();
        } else {
            logger.debug("Entering stop share");
            if (screenSelectionPage != null) {
                screenSelectionPage.close();
                screenSelectionPage = null;
            }

            ScreenShareAction.getInstance().stopScreenShare();
            ScreenShareManager.getInstance().stopShare();
        }
    }

    /**
     * Starts the elapsed-time label counting from startedAt.
     */
    public void onStart(long startedAt) {
        timer.start(startedAt);
    }

    /**
     * Refreshes the counts and both popups for every change, including a null participant, which
     * stops right after the refresh. Only a change to the local participant toggles the host
     * controls: the right leave button, its divider, the meeting option entry and the host view of
     * the participant list.
     */
    public void onParticipantStateChange(ClientParticipant clientParticipant) {
        onUpdateParticipantCount();
        chatPopup.refreshView();
        participantListPopup.refreshView();
        chatPopup.refreshParticipantListCombo();
        chatPopup.onChatSettingChanged();
        if (clientParticipant == null) {
            return;
        }
        logger.debug("My id: {} clientParticipant: {} role: {}", Configurations.getInstance().getParticipantID(),
                clientParticipant.getID(), clientParticipant.getRole());

        if (clientParticipant.getID().equals(Configurations.getInstance().getParticipantID())) {
            logger.debug("Checking clientParticipant state");
            boolean isHost = (clientParticipant.getRole() == 1);
            UIHelper.setVisible(leaveButtonRight, isHost);
            UIHelper.setVisible(line, isHost);
            UIHelper.setVisible(morePopUp.getMeetingOptionButton(), isHost);
            participantListPopup.updateHostView(isHost);
        }
    }

    public void addEvent(String event) {
        chatPopup.addEvent(event);
    }

    /**
     * Unregisters from both managers so their callbacks stop reaching this bar, and closes the
     * screen picker if one is open.
     */
    public void onClose() {
        ScreenShareManager.getInstance().unRegister(this);
        Configurations.getInstance().unRegister(this);
        if (screenSelectionPage != null) {
            screenSelectionPage.close();
        }
    }

    @Override
    public void onScreenShareStart() {
        screenShare = false;
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        ClientParticipant clientParticipant = conference.getParticipant(Configurations.getInstance().getParticipantID());
        Platform.runLater(() -> {
            screenShareButton.getButton().setSelected(true);
            meetingTopBar.startScreenShare(clientParticipant);
            screenShareButton.getButton().setText("Stop Share");
        });
    }

    @Override
    public void onScreenShareStop() {
        screenShare = true;
        Platform.runLater(() -> {
            screenShareButton.getButton().setSelected(false);
            meetingTopBar.stopScreenShare();
            screenShareButton.getButton().setText("Start");
        });
    }

    @Override
    public void onAudioStart() {
        Platform.runLater(() -> {
            logger.debug("on audio start called");
            micButton.getButton().setSelected(false);
            micButton.getButton().setText("Mute");
        });
    }

    @Override
    public void onAudioStop() {
        Platform.runLater(() -> {
            logger.debug("on audio stop called");
            micButton.getButton().setSelected(true);
            micButton.getButton().setText("Unmute");
        });
    }

    public void addMessage(Message message) {
        chatPopup.addMessage(message);
    }

    public void onChatSettingChanged() {
        chatPopup.onChatSettingChanged();
    }

    /**
     * The chat toggle's selection doubles as the visibility flag, since its listener shows the
     * chat panel exactly while it is selected.
     */
    public boolean isChatPopupVisible() {
        return chatButton.getButton().isSelected();
    }

    /**
     * The badge text is capped at two characters: 0 hides the badge, 7 shows "7", and 10 or more
     * shows "9+".
     */
    public void onUpdateChatButton() {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        if (conference.getMeetingChat().getUnreadMsgCount() == 0) {
            unreadCountLabel.setText("0");
            UIHelper.setVisible(unreadCountLabel, false);
            return;
        } else if (conference.getMeetingChat().getUnreadMsgCount() >= 10) {
            unreadCountLabel.setText("9+");
        } else {
            unreadCountLabel.setText(Integer.toString(conference.getMeetingChat().getUnreadMsgCount()));
        }
        UIHelper.setVisible(unreadCountLabel, true);
    }

    /**
     * Counts of 100 or more read "99+"; unlike the chat badge, this one is not hidden at zero.
     */
    public void onUpdateParticipantCount() {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        if (conference.getParticipantCount() >= 100) {
            participantCountLabel.setText("99+");
        } else {
            participantCountLabel.setText(Integer.toString(conference.getParticipantCount()));
        }
    }

    public DeviceSettingsPopup getDeviceSettings() {
        return deviceSettings;
    }


    /**
     * Selecting the chat toggle runs its listener, which resets the unread count and shows the
     * chat panel, before the recipient combo is set to this participant.
     */
    public void openChatWithParticipant(ClientParticipant clientParticipant) {
        chatButton.getButton().setSelected(true);
        chatPopup.setComboValue(clientParticipant);
    }

    public void updateDevice() {
        deviceSettings.updateCombo();
    }

    /**
     * Handles an unmute asked for from elsewhere: it requests aMuted false from the server with
     * the same callbacks as the mic button, so Configurations changes only when the server
     * acknowledges.
     */
    public void processUnmuteRequest() {
        if (!RunningConferenceManager.getInstance().getRunningConference().getSetting().isUnmuteThemselves()
                && !Configurations.getInstance().isAudioMuted() && !isHost()) {
            MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
            if (meetingPage.isFocused()) {
                Notifications.create()
                        .text("Host has disabled unmute themselves.")
                        .styleClass()
                        .hideAfter(Duration.seconds(2))
                        .position(Pos.TOP_CENTER)
                        .darkStyle()
                        .owner(micButton.getScene().getWindow())
                        .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30, 30, false, true)))
                        .show();
            }
            return;
        }
       // The button is deselected before the server answers; if the request fails, micFailed
       // stores audio as muted.
       micButton.getButton().setSelected(false);
        boolean isAudioMuted = false;
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        ClientParticipant clientParticipant = conference.getParticipant(Configurations.getInstance().getParticipantID());
        RetransmittedMessage.SuccessCallback successCallback = () -> micSuccess(isAudioMuted, clientParticipant, conference);
        RetransmittedMessage.FailedCallback failedCallback = (errorHeader, errorDescription) -> Platform.runLater(() -> micFailed(errorDescription));
        MessageBuilder.getInstance().changeParticipantState(RunningConferenceManager.getInstance().getRunningConference(),
                ChangedState.AUDIO, "aMuted", isAudioMuted,
                successCallback, failedCallback);
    }

    /**
     * Unlike onClose, this only closes the screen picker and keeps both listener registrations.
     */
    public void onDirectClose() {
        logger.debug("Calling direct close of bottom bar");
        if (screenSelectionPage != null) {
            screenSelectionPage.close();
        }
    }

    public void stopThreeDotAnimation() {
        deviceSettings.stopThreeDotAnimation();
    }
}
