/*
 * Shows the stage for a running meeting: a top bar, a bottom bar, and a centre area that switches
 * between the grid, speaker and screen-share views. The constructor builds the scene, wires the
 * listeners, then registers for connection-state changes. Conference callbacks may arrive off the
 * JavaFX thread, so most UI work is queued with Platform.runLater. onClose leaves the conference
 * and shows the parent stage again. directClose, used when the connection starts reconnecting,
 * only closes the views and the stage.
 */
package com.solnetro.ui.conference.meeting_view;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.chat.Message;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.conference.connection.Connection;
import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.conference.connection.state.ConnectionStateListener;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.ui.conference.meeting_view.body.grid.GridView;
import com.solnetro.ui.conference.meeting_view.body.screen.ScreenShareView;
import com.solnetro.ui.conference.meeting_view.body.speaker.SpeakerView;
import com.solnetro.ui.conference.meeting_view.bottom.BottomBar;
import com.solnetro.ui.conference.meeting_view.bottom.MorePopUp;
import com.solnetro.ui.conference.meeting_view.top.MeetingTopBar;
import com.solnetro.ui.home.settings.SettingStage;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.ui.util.resource.Resource;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.video.VideoConfiguration;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetingPage extends Stage implements ConnectionStateListener {
    public static final int RIGHT_POPUP_WIDTH = 382;
    private BorderPane root;
    private BottomBar bottomBar;
    private MorePopUp morePopUp;
    private GridView gridView;
    private SpeakerView speakerView;
    /**
     * Null whenever no share is active: startScreenShare creates it, stopScreenShare clears it,
     * and every refresh checks for null first.
     */
    private ScreenShareView screenShareView;
    private final Logger logger = LoggerFactory.getLogger(MeetingPage.class);
    private Scene mainScene;
    /**
     * The owner stage, shown again by showParentStage when the meeting closes; it stays null if
     * none was passed.
     */
    private Stage parentStage;
    private MeetingTopBar topBar;

    // Global native input hook is only registered on Windows
    static {
        // The hook is registered once, when the class loads. A NativeHookException is swallowed,
        // so the page still opens without the hook.
        if (Application.currentOs == OSDetector.OsType.WINDOWS) {
            try {
                GlobalScreen.registerNativeHook();
            } catch (NativeHookException ignored) {

            }
        }
    }

    public MeetingPage(Stage parentStage) {
        // With a null argument the field stays null, so initOwner(null) leaves the stage without
        // an owner and showParentStage does nothing.
        if (parentStage != null) {
            this.parentStage = parentStage;
        }
        // createScene must run first, because setActions attaches listeners to the scene, root,
        // grid and popup that it creates.
        createScene();
        setActions();
        // Registering last means connection callbacks only reach a fully built page; onClose and
        // directClose both unregister.
        Connection.getInstance().registerConnectionStateListener(this);
    }

    public void createScene() {
        morePopUp = new MorePopUp();
        root = new BorderPane();
        gridView = new GridView(root);
        topBar = new MeetingTopBar();
        // The bottom bar receives the popup, root, this page and the top bar, so its controls can
        // act on each of them.
        bottomBar = new BottomBar(morePopUp, root, this, topBar);
        root.setBottom(bottomBar);
        root.setTop(topBar);
        root.getStyleClass().add("ongoing-root");
        // The window opens at 1080x600 and may not shrink below the 640x300 minimum set below.
        mainScene = new Scene(root, 1080, 600);
        mainScene.getStylesheets().addAll(
                Resource.getUrlAsString("css/meeting/OngoingBackground.css"),
                Resource.getUrlAsString("css/meeting/OngoingMeetingBottomBar.css"),
                Resource.getUrlAsString("css/meeting/BottomBarCurrentTime.css"),
                Resource.getUrlAsString("css/meeting/shareButton.css"),
                Resource.getUrlAsString("css/participant/participantLabel.css"),
                Resource.getUrlAsString("css/participant/muteAllButton.css"),
                Resource.getUrlAsString("css/participant/closeButtonParticipant.css"),
                Resource.getUrlAsString("css/participant/shareLinkButton.css"),
                Resource.getUrlAsString("css/participant/raiseHandButton.css"),
                Resource.getUrlAsString("css/ScrollPaneBar.css"),
                Resource.getUrlAsString("css/participant/participantLabels.css"),
                Resource.getUrlAsString("css/participant/moreButtonPerson.css"),
                Resource.getUrlAsString("css/participant/micButton.css"),
                Resource.getUrlAsString("css/participant/camButton.css"),
                Resource.getUrlAsString("css/meeting/deviceSettingsButton.css"),
                Resource.getUrlAsString("css/meeting/meetingOptionButton.css"),
                Resource.getUrlAsString("css/meeting/meetingInfoButton.css"),
                Resource.getUrlAsString("css/meeting/gridViewButton.css"),
                Resource.getUrlAsString("css/meeting/whiteBoardButton.css"),
                Resource.getUrlAsString("css/meeting/checkBoxStyleMorePop.css"),
                Resource.getUrlAsString("css/meeting/copyInfoAndLinkButton.css"),
                Resource.getUrlAsString("css/meeting/moreButtonOption.css"),
                Resource.getUrlAsString("css/meeting/recordButton.css"),
                Resource.getUrlAsString("css/meeting/participant-option.css"),
                Resource.getUrlAsString("css/meeting/chat-option-button.css"),
                Resource.getUrlAsString("css/meeting/micButtonOption.css"),
                Resource.getUrlAsString("css/meeting/cam-button-option.css"),
                Resource.getUrlAsString("css/meeting/leaveButton.css"),
                Resource.getUrlAsString("css/participant/participantListScrollPane.css"),
                Resource.getUrlAsString("css/paginationButton.css"),
                Resource.getUrlAsString("css/paginationButtonHbox.css"),
                Resource.getUrlAsString("css/deviceSettingCustomCombo.css"),
                Resource.getUrlAsString("css/settingsElements.css"),
                Resource.getUrlAsString("css/ongoingRightPopUpScrollPane.css"),
                Resource.getUrlAsString("css/paginationSwitchButton.css"),
                Resource.getUrlAsString("css/participantMoreButton.css"),
                Resource.getUrlAsString("css/personMorePopup.css"),
                Resource.getUrlAsString("css/chatButtonMore.css"),
                Resource.getUrlAsString("css/participantButtonMore.css"),
                Resource.getUrlAsString("css/recordButtonMore.css"),
                Resource.getUrlAsString("css/focusing.css"),
                Resource.getUrlAsString("css/endForAll.css"),
                Resource.getUrlAsString("css/leaveMeeting.css"),
                Resource.getUrlAsString("css/shareButtonMore.css"),
                Resource.getUrlAsString("css/admitDenyButton.css"),
                Resource.getUrlAsString("css/joinMeetTextField.css"),
                Resource.getUrlAsString("css/textfield.css"),
                Resource.getUrlAsString("css/chatPopScroll.css"),
                Resource.getUrlAsString("css/chatAreaScroll.css"),
                Resource.getUrlAsString("css/chatBubble.css"),
                Resource.getUrlAsString("css/popUpButton.css"),
                Resource.getUrlAsString("css/chatSendButton.css"),
                Resource.getUrlAsString("css/chatParticipantCombo.css"),
                Resource.getUrlAsString("css/switchStyle.css"),
                Resource.getUrlAsString("css/radioStyle.css"),
                Resource.getUrlAsString("css/JoinCancelBtn.css"),
                Resource.getUrlAsString("css/participantUIMic.css"),
                Resource.getUrlAsString("css/meeting/participantPopupScroll.css")
        );
        setMinWidth(640);
        setMinHeight(300);
        getIcons().add(new Image(Resource.getUrlAsString("images/icon/other/logo@3x.png")));
        // JavaFX only accepts initOwner and initModality before the stage is first shown, so they
        // belong in construction.
        initOwner(parentStage);
        initModality(Modality.NONE);
        setTitle(XmlConstants.APPLICATION_NAME);
        // A user close request goes through onClose, which leaves the conference; programmatic
        // close() calls do not fire this handler.
        setOnCloseRequest(e -> onClose());
        setScene(mainScene);
    }

    private void setActions() {
        mainScene.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // A double click with the primary button toggles full screen. The grid recomputes its
            // layout here, and the full-screen listener below recomputes it again.
            if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
                UIHelper.toggleFullScreen(this);
                gridView.onParticipantCountChange();
            }
        });
        // Gaining focus brings this window to the front.
        ChangeListener<Boolean> focusListener = (obs, oldV, newV) -> { if (newV) toFront(); };
        focusedProperty().addListener(focusListener);
        // Entering full screen also switches any active share view to full screen and pins the
        // stage on top; leaving reverses both.
        fullScreenProperty().addListener((ChangeListener<Boolean>) (obs, oldV, newV) -> {
            gridView.onParticipantCountChange();
            if (newV) {
                if (screenShareView != null) {
                    screenShareView.enterFullScreen();
                }
                setAlwaysOnTop(true);
            } else {
                if (screenShareView != null) {
                    screenShareView.exitFullScreen();
                }
                setAlwaysOnTop(false);
            }
        });
        // When the grid becomes the centre, the bottom bar is made visible again; other centre
        // nodes leave its visibility unchanged.
        root.centerProperty().addListener((obs, oldNode, newNode) -> {
            Node centerNode = root.getCenter();
            if (centerNode == gridView) {
                UIHelper.setVisible(bottomBar, true);
            }
        });
        morePopUp.getGridViewButton().selectedProperty().addListener((obs, oldV, newV) -> {
            viewChangeAction(newV);
        });
        // The listener is already attached, so if the button was unselected this change runs
        // viewChangeAction(true) and places the grid in the centre. If it were already selected,
        // no change event would fire.
        morePopUp.getGridViewButton().selectedProperty().set(true);
        morePopUp.showingProperty().addListener((ChangeListener<Boolean>) (obs, oldV, newV) -> {
            // Keeps the More button's selected state matching whether the popup is showing.
            bottomBar.getMoreButton().getButton().setSelected(morePopUp.isShowing());
        });
    }

    private void viewChangeAction(boolean showGridView) {
        morePopUp.hide();
        if (showGridView) {
            root.setCenter(gridView);
            // The toggle's text names the view now on screen.
            morePopUp.getGridViewButton().setText("Grid View");
        } else {
            // Without the grid the centre shows the speaker layout, built anew from the current
            // participants.
            speakerView = new SpeakerView(root);
            root.setCenter(speakerView);
            morePopUp.getGridViewButton().setText("List View");
        }
    }

    /**
     * A null participant triggers a general refresh of the grid, bottom bar and share list.
     * Otherwise nothing happens unless updateUI is true, and then the work depends on the
     * participant's state.
     */
    public void onParticipantsAdd(ClientParticipant clientParticipant, boolean updateUI) {
        if (clientParticipant == null) {
            Platform.runLater(() -> {
                gridView.onParticipantCountChange();
                bottomBar.onParticipantStateChange(clientParticipant);
                if (screenShareView != null) {
                    screenShareView.refreshList();
                }
            });
            return;
        }
        if (updateUI) {
            Platform.runLater(() -> {
                switch (clientParticipant.participantState) {
                    case JOINED -> {
                        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
                        // A participant who has joined is taken out of the waiting room if still
                        // listed there.
                        if (conference.getWaitingRoom().hasParticipant(clientParticipant.getID())) {
                            conference.getWaitingRoom().removeParticipant(clientParticipant);
                        }
                        gridView.onParticipantCountChange();
                        bottomBar.onParticipantStateChange(clientParticipant);
                        if (screenShareView != null) {
                            screenShareView.refreshList();
                        }
                        // The join notice is skipped for the local participant, identified by the
                        // participant registered under the configured participant ID.
                        if (!clientParticipant.getID().equals(RunningConferenceManager.getInstance().getRunningConference().getParticipant(Configurations.getInstance().getParticipantID()).getID())) {
                            onEvent(clientParticipant.getDisplayName() + " joined the meeting", true);
                        }
                    }
                    // Waiting participants only refresh the bottom bar; the grid and share list
                    // stay unchanged, and any other state is ignored.
                    case WAITING -> {
                        bottomBar.onParticipantStateChange(clientParticipant);
                    }
                    default -> {
                    }

                }
            });
        }
    }

    public void removeParticipant(ClientParticipant clientParticipant) {
        Platform.runLater(() -> {
            // Runs the same refresh of the grid, bottom bar and share list as the other
            // participant callbacks.
            gridView.onParticipantCountChange();
            bottomBar.onParticipantStateChange(clientParticipant);
            if (screenShareView != null) {
                screenShareView.refreshList();
            }
        });
        onEvent(clientParticipant.getDisplayName() + " left the meeting", true);
    }

    public void onParticipantStateChange(ClientParticipant clientParticipant) {
        Platform.runLater(() -> {
            gridView.onParticipantCountChange();
            bottomBar.onParticipantStateChange(clientParticipant);
            if (screenShareView != null) {
                screenShareView.refreshList();
            }
        });
    }

    public void clearParticipant() {

    }

    public void onStart(long startedAt) {
        // Runs on the caller's thread without runLater, passing the start time straight to the
        // bottom bar.
        bottomBar.onStart(startedAt);
    }

    public void onEvent(String event, boolean check) {

    }

    public void onStop() {
        // Closing is queued so it runs on the JavaFX thread whatever thread reports the stop.
        Platform.runLater(() -> UIHelper.closeStage(this));
    }

    public void startScreenShare(ClientParticipant clientParticipant) {
        // Called off the JavaFX thread, it re-queues itself and returns, so the body below only
        // runs on the JavaFX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> {
                startScreenShare(clientParticipant);
            });
            return;
        }
        // View switching is disabled while a share is shown; stopScreenShare enables it again.
        morePopUp.getGridViewButton().setDisable(true);
        if (screenShareView == null) {
            screenShareView = new ScreenShareView(root);
        }
        root.setCenter(screenShareView);
        // The participant is marked as sharing and given the view's image property as its output
        // before capture starts with a default VideoConfiguration.
        clientParticipant.setSharingScreen(true);
        clientParticipant.setScreenShareView(screenShareView.getImageProperty());
        VideoConfiguration screenConfiguration = new VideoConfiguration();
        clientParticipant.startScreenShare(screenConfiguration);
        topBar.startScreenShare(clientParticipant);
    }

    public void stopScreenShare(ClientParticipant clientParticipant) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> {
                stopScreenShare(clientParticipant);
            });
            return;
        }
        morePopUp.getGridViewButton().setDisable(false);
        // Stopping always returns to the grid, even if the speaker view was showing before. The
        // share view is dropped, so the next share builds a new one.
        root.setCenter(gridView);
        screenShareView = null;
        topBar.stopScreenShare();
    }

    public void onClose() {
        logger.debug("Meeting page close method called");
        // The conference is left first, then the views and the settings stage are closed, the
        // parent stage is shown, and the listener is removed.
        RunningConferenceManager.getInstance().leaveConference();
        gridView.onClose();
        bottomBar.onClose();
        SettingStage.getInstance().close();
        showParentStage();
        Connection.getInstance().unregisterConnectionStateListener(this);
        // A duplicate application instance ends the whole application once its meeting closes.
        if (Application.isDuplicateInstance) {
            Application.closeApplication();
        }
    }

    public void addMessage(Message message) {
        Platform.runLater(() -> bottomBar.addMessage(message));
        // This check runs on the caller's thread, before the queued addMessage runs; the unread
        // count rises only while the chat popup is hidden.
        if (!bottomBar.isChatPopupVisible()) {
            RunningConferenceManager.getInstance().getRunningConference().getMeetingChat().incUnreadMsgCount();
        }
    }

    public void onChatSettingChanged() {
        logger.debug("In meeting scene chat disable");
        bottomBar.onChatSettingChanged();
    }

    public void directClose() {
        // Unlike onClose, this does not leave the conference or show the parent stage. Calling
        // close() directly does not fire the close-request handler, so onClose does not run.
        Platform.runLater(() -> {
            logger.debug("Meeting page direct close method called");
            close();
            gridView.onClose();
            bottomBar.onDirectClose();
            Connection.getInstance().unregisterConnectionStateListener(this);
            SettingStage.getInstance().close();
        });
    }

    private void showParentStage() {
        // The parent stage returns only when one exists and this is not a duplicate instance,
        // whose onClose exits the application instead.
        if (parentStage != null && !Application.isDuplicateInstance) {
            logger.debug("Parent stage is {}", parentStage);
            parentStage.show();
            parentStage.toFront();
        }
    }

    public void onChatButtonUpdate() {
        bottomBar.onUpdateChatButton();
    }

    public BottomBar getBottomBar() {
        return bottomBar;
    }

    public void openChatForSpecificParticipant(ClientParticipant clientParticipant) {
        bottomBar.openChatWithParticipant(clientParticipant);
    }

    public void updateDevices() {
        bottomBar.updateDevice();
    }

    public void onDominantSpeakerChange(String displayName) {
        topBar.onDominantSpeakerChange(displayName);
    }

    @Override
    public void onConnectionStateChange(ConnectionState oldState, ConnectionState newState) {
        // Only the CONNECTING state closes the page, through directClose; every other transition
        // is ignored.
        if (newState == ConnectionState.CONNECTING) {
            directClose();
        }
    }

    public void processUnmuteRequest() {
        bottomBar.processUnmuteRequest();
    }

    public void stopThreeDotAnimation() {
        bottomBar.stopThreeDotAnimation();
    }
}
