/*
 * Builds the main application window: a fixed-height top bar of three toggle buttons and a person
 * popup, above a connection status indicator, with the center of a BorderPane swapped between a
 * home view, a history page and a chat page as the toggles change. The constructor must run
 * createScene before setActions and only then select the home button, so the listener exists when
 * the first selection change fires and builds the home view. As a connection-state listener the
 * window drives login: on CONNECTED it sends a login message and moves the connection to
 * AUTHENTICATING. The status indicator shows connected only after that login succeeds. Closing the
 * window hides it or tears down listeners depending on build mode and operating system.
 */
package com.solnetro.ui.home.top_panel;

import com.solnetro.audio.AudioManager;
import com.solnetro.audio.io.AudioDeviceDetectionThread;
import com.solnetro.audio.util.AudioDeviceType;
import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.AppModeConfig;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.conference.connection.Connection;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.conference.connection.state.ConnectionStateListener;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.chat.ChatPage;
import com.solnetro.ui.connection.StatusIndicator;
import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.custom_components.toggle.ToggleBarButton;
import com.solnetro.ui.home.HomePageView;
import com.solnetro.ui.home.settings.SettingStage;
import com.solnetro.ui.meeting_list.HistoryPage;
import com.solnetro.ui.start.login.LoginAction;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.ui.util.resource.Resource;
import com.solnetro.utils.configuration.OSDetector;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomePageTopBar extends Stage implements ConnectionStateListener {

    /**
     * One button per page; they share a ToggleGroup, so selecting one clears the others and only
     * the listener whose value turned true restyles the bar and swaps the center.
     */
    private ToggleBarButton homeButton;
    private ToggleBarButton meetingButton;
    private ToggleBarButton chatsButton;

    private AudioDeviceDetectionThread audioDeviceDetectionThread;

    private Scene scene;
    /**
     * The page fields are filled on first selection and then reused, so a page keeps its state
     * when the user switches away and back.
     */
    private HomePageView homePageView;
    private HistoryPage historyPage;
    private BorderPane mainPane;
    private ChatPage chatPage;

    private PersonPopup personPopup;

    /**
     * Final because the connection listener updates this same indicator for the whole life of the
     * window.
     */
    private final StatusIndicator statusIndicator;

    private Logger logger;

    public HomePageTopBar() {

        Application.createDummyStage();
        logger = LoggerFactory.getLogger(HomePageTopBar.class);

        SettingStage.getInstance();
        // Seeds the settings stage with the audio manager's current microphone and speaker before
        // the device counts are logged and stored.
        SettingStage.getInstance().setValues(AudioManager.getInstance().getCurrentActiveMic(), AudioManager.getInstance().getDeviceActiveSpeaker());

        logger.debug("Input device count {}", AudioManager.getInstance().getDeviceCount(AudioDeviceType.Input.getIndex()));
        logger.debug("Output device count {}", AudioManager.getInstance().getDeviceCount(AudioDeviceType.Output.getIndex()));

        AudioManager.getInstance().setDeviceCount();

        setTitle(XmlConstants.APPLICATION_NAME);
        getIcons().add(new Image(Resource.getUrlAsString("images/icon/other/logo@3x.png")));


        setMinWidth(600);
        setMinHeight(600);
        // In non-debug mode, closing does not end the program: the dummy stage is shown first so
        // another stage is open as this one closes, then onStageClose runs. Debug mode exits the
        // whole application instead.
        setOnCloseRequest(e -> {
            if (XmlConstants.APPLICATION_MODE != AppModeConfig.DEBUG) {
                Application.dummyStage.show();
                onStageClose();
            } else
                Application.closeApplication();
        });

        statusIndicator = new StatusIndicator();

        createScene();
        setActions();
        // Selecting home here, after setActions, fires its listener, which creates the
        // HomePageView and puts it in the center; the methods that delegate to homePageView rely
        // on this having happened.
        homeButton.getButton().setSelected(true);
        setScene(scene);
        initStyle(StageStyle.DECORATED);

        // Created eagerly once the scene exists, so the null check in the meeting listener
        // normally finds it already built.
        historyPage = new HistoryPage(scene);

        Connection.getInstance().registerConnectionStateListener(this);
    }

    private void createScene() {

        mainPane = new BorderPane();

        // Starts at 1080 by 600; the stage minimum set earlier stops it shrinking below 600 by
        // 600.
        scene = new Scene(mainPane, 1080, 600);
        // Every stylesheet for the home, history and popup screens is attached to this one scene,
        // since all pages are shown inside it as the BorderPane center.
        scene.getStylesheets().addAll(
                Resource.getUrlAsString("/css/settingsButton.css"),
                Resource.getUrlAsString("/css/popUpButton.css"),
                Resource.getUrlAsString("/css/topRootHbox.css"),
                Resource.getUrlAsString("/css/homeButton.css"),
                Resource.getUrlAsString("/css/meetingsButton.css"),
                Resource.getUrlAsString("/css/chatsButton.css"),
                Resource.getUrlAsString("/css/personButton.css"),
                Resource.getUrlAsString("/css/statusIndicator.css"),
                Resource.getUrlAsString("/css/personButtonContainer.css"),
                Resource.getUrlAsString("/css/startMeetingButton.css"),
                Resource.getUrlAsString("/css/joinAndSchedule.css"),
                Resource.getUrlAsString("/css/upperBlueButton.css"),
                Resource.getUrlAsString("/css/inWhiteIllustrator.css"),
                Resource.getUrlAsString("/css/calendarIconHolderVbox.css"),
                Resource.getUrlAsString("/css/stageStyle.css"),
                Resource.getUrlAsString("/css/meetingListLeftPanel.css"),
                Resource.getUrlAsString("/css/customComboBoxStyle.css"),
                Resource.getUrlAsString("/css/customComboStyle2.css"),
                Resource.getUrlAsString("/css/meetListStageSchedBtn.css"),
                Resource.getUrlAsString("/css/foundRecordLabel.css"),
                Resource.getUrlAsString("/css/meetingList.css"),
                Resource.getUrlAsString("/css/switchButton.css"),
                Resource.getUrlAsString("/css/ScrollPaneBar.css"),
                Resource.getUrlAsString("/css/upcomingAndRecordedButton.css"),
                Resource.getUrlAsString("/css/historySearchBar.css"),
                Resource.getUrlAsString("/css/searchIcon.css"),
                Resource.getUrlAsString("/css/historyScrollPane.css"),
                Resource.getUrlAsString("/css/meetingCard.css"),
                Resource.getUrlAsString("/css/startMeetingHistoryPage.css"),
                Resource.getUrlAsString("/css/meetingListPopup.css"),
                Resource.getUrlAsString("/css/imageSlidingPagination.css"),
                Resource.getUrlAsString("/css/slidingSceneButtons.css"),
                Resource.getUrlAsString("/css/roundedPopupButton.css"),
                Resource.getUrlAsString("/css/historyPageNoDataImages.css"),
                Resource.getUrlAsString("/css/startMeetingFlow.css"),
                Resource.getUrlAsString("/css/switchStyle.css")

        );



        personPopup = new PersonPopup();

        ToggleGroup toggleGroup = new ToggleGroup();
        homeButton = new ToggleBarButton(toggleGroup, "Home", 28, true);
        meetingButton = new ToggleBarButton(toggleGroup, "Meeting", 39, true);
        chatsButton = new ToggleBarButton(toggleGroup, "Chats", 28, true);

        HBox toggleSetHbox = new HBox(

        );

        toggleSetHbox.getChildren().addAll(homeButton, meetingButton, chatsButton);
        toggleSetHbox.setSpacing(22);

        Region personButtonLeftRegion = new Region();
        personButtonLeftRegion.setPrefWidth(44);

        Region personButtonRightRegion = new Region();
        personButtonRightRegion.setPrefWidth(25);

        HBox personPopUpBox = new HBox(personPopup);
        // Top padding of 10 and right padding of 20 push the popup down and away from the window
        // edge.
        personPopUpBox.setPadding(new Insets(10, 20, 0, 0));

        HBox rightPaneContainer = new HBox(

        );

        rightPaneContainer.getChildren().addAll(
                toggleSetHbox,
                personButtonLeftRegion,
                personPopUpBox,
                personButtonRightRegion
        );

        rightPaneContainer.setAlignment(Pos.TOP_RIGHT);
        rightPaneContainer.setAlignment(Pos.CENTER);



        HBox mainContainer = new HBox(

        );

        mainContainer.getChildren().addAll(
                new AlwaysHgrow(),
                rightPaneContainer
        );
        // Min and max both 50 pin the top bar at exactly 50 pixels high whatever the window
        // height.
        mainContainer.setMinHeight(50);
        mainContainer.setMaxHeight(50);

        mainContainer.getStyleClass().add("topRootHbox");

        Label statusLabel = new Label("Not connected");

        VBox statusHolder = new VBox(
          statusLabel
        );

        statusHolder.setMinHeight(30);
        statusHolder.setMaxHeight(30);
        statusHolder.setAlignment(Pos.CENTER);



        // A soft shadow of radius 5 offset 3 pixels downward separates the bar from the content
        // beneath it.
        mainContainer.setEffect(new DropShadow(5.0, 0.0, 3.0, Color.web("#F2F2F5", 1.0)));

        // The bar and the status indicator are stacked in one VBox so the indicator always sits
        // directly under the buttons.
        mainPane.setTop(
                new VBox(
                        mainContainer,
                        statusIndicator
                )
        );

        // The chats button is hidden, but it stays in the group and its listener is still wired in
        // setActions.
        UIHelper.setVisible(chatsButton,false);


    }

    private void setActions() {

        homeButton.getButton().selectedProperty().addListener((observable, oldV, newV) -> {

            if (newV) {
                homeButton.setButtonStyle("homeButtonPressed");
                meetingButton.setButtonStyle("meetingButton");
                chatsButton.setButtonStyle("chatsButton");

                // Built lazily the first time home is selected, passing this window so the view
                // can call back into it.
                if (Objects.isNull(homePageView)) {
                    homePageView = new HomePageView(this);
                }

                mainPane.setCenter(homePageView);


            }

        });

        meetingButton.getButton().selectedProperty().addListener((observable, oldV, newV) -> {

            if (newV) {
                homeButton.setButtonStyle("homeButton");
                meetingButton.setButtonStyle("meetingButtonPressed");
                chatsButton.setButtonStyle("chatsButton");

                if (Objects.isNull(historyPage)) {
                    historyPage = new HistoryPage(scene);
                }

                mainPane.setCenter(historyPage);

            }

        });


        chatsButton.getButton().selectedProperty().addListener((observable, oldV, newV) -> {

            if (newV) {
                homeButton.setButtonStyle("homeButton");
                meetingButton.setButtonStyle("meetingButton");
                chatsButton.setButtonStyle("chatsButtonPressed");

                if (Objects.isNull(chatPage)) {
                    chatPage = new ChatPage();
                }

                // The chat page is not itself a node here; its main VBox is what goes into the
                // center.
                mainPane.setCenter(chatPage.getMainContainerVbox());
            }

        });

    }

    public void onStageClose() {

        // Only on macOS does closing unregister the connection listener, close an open settings
        // stage and notify the pages; on other systems the stage is just hidden and keeps
        // receiving state changes.
        if (OSDetector.getOsType().equals(OSDetector.OsType.MAC_OS)) {
            Connection.getInstance().unregisterConnectionStateListener(this);

            if (SettingStage.isShown()) {
                UIHelper.closeStage(SettingStage.getInstance());
            }

            if (!Objects.isNull(homePageView))
                homePageView.onStageClose();

            if (!Objects.isNull(historyPage))
                historyPage.onStageClose();
        } else {
            hide();
        }

    }

    @Override
    public void onConnectionStateChange(ConnectionState oldState, ConnectionState newState) {
        // Three cases: CONNECTED starts login, CONNECTING tears down any running conference, and
        // every other state is shown directly on the indicator.
        if (newState == ConnectionState.CONNECTED) {

            // Log in first; the status only shows connected once login succeeds
            RetransmittedMessage message = LoginAction.getInstance().getLoginMessage();

            // On login failure the stored password is cleared and the state is set back to
            // CONNECTED, which passes through this method again if the connection notifies its
            // listeners of that change.
            message.setFailedCallback((header, description) ->
                    Platform.runLater(() -> {
                                Configurations.getInstance().setAccountPassword(null);
                                Connection.getInstance().setConnectionState(ConnectionState.CONNECTED);
                            }
                    ));
            message.setSuccessCallback(() -> {
                // The indicator is updated on the JavaFX thread because the success callback may
                // arrive from the networking side.
                Platform.runLater(() -> statusIndicator.setStatus(newState));
            });
            // The state moves to AUTHENTICATING before the message is queued, so the connection is
            // already in that state when the login is sent and retransmitted.
            Connection.getInstance().setConnectionState(ConnectionState.AUTHENTICATING);

            RetransmittedMessage.saveMessageForRetransmission(message);

        } else if (newState == ConnectionState.CONNECTING) {
            statusIndicator.setStatus(newState);

            // When the link drops during a meeting, only the ID and password are copied into a
            // fresh Conference kept as the disconnected conference; the live one is stopped and
            // the running slot cleared. For example, a meeting with ID 42 and a password leaves a
            // record holding just 42 and that password, with every other field left at its
            // default.
            if (RunningConferenceManager.getInstance().isConferenceRunning()) {
                Conference conference = RunningConferenceManager.getInstance().getRunningConference();
                Conference disconnectedConference = new Conference();
                disconnectedConference.setConferenceID(conference.getConferenceID());
                disconnectedConference.setPass(conference.getPass());
                RunningConferenceManager.getInstance().setDisconnectedConference(disconnectedConference);
                conference.stopped();
                RunningConferenceManager.getInstance().setRunningConference(null);
            }
        } else {
            statusIndicator.setStatus(newState);
        }

    }

    /**
     * The delegating methods below use homePageView without a null check and depend on the
     * constructor having selected home.
     */
    public void onMeetingRunningOtherDevice() {
        homePageView.onMeetingRunning();
    }

    public void onMeetingStartedThisDevice() {
        homePageView.onMeetingStarted();
    }

    public void refreshView() {
        // Refreshes the person popup and the home view only; the history and chat pages are left
        // as they are.
        personPopup.refreshView();
        homePageView.refreshView();
    }

    public void pleaseShow() {
        logger.debug("Please show method is being called");
        // show alone does not raise an already open stage, so toFront is called as well to bring
        // it above other windows.
        show();
        toFront();
    }

    public void joinAction(){
        homePageView.joinAction();
    }

    public void startAction(){
        homePageView.startAction();
    }

    // Hides the stage's native window through Win32
    private void hideTaskbarButton(Stage stage) {
        try {
            Field field = Stage.class.getDeclaredField("window");
            field.setAccessible(true);
            Object window = field.get(stage);
            if (window != null) {
                long nativeHandle = (long) window.getClass().getMethod("getNativeHandle").invoke(window);
                WinDef.HWND windowHandle = new WinDef.HWND(Native.getWindowPointer((Window) window));
                User32.INSTANCE.ShowWindow(windowHandle, User32.SW_HIDE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
