/*
 * Shows a modal pre-meeting window where the user sets the microphone state and then starts,
 * joins, switches to or rejoins a meeting, depending on the StartType given at construction. The
 * submit button checks for audio devices, shows a loading stage and dispatches to one of four
 * flows. Each flow fills in or creates the running Conference held by RunningConferenceManager.
 * Start, join and rejoin queue a RetransmittedMessage whose callbacks hop back to the JavaFX
 * thread through Platform.runLater into successCallBack or failedCallBack, while switch goes
 * through sendConfSwitchDevice. The overridden close decides whether the running conference
 * survives the window closing.
 */
package com.solnetro.ui.start;

import com.solnetro.audio.AudioManager;
import com.solnetro.audio.libraries.dlls.hardware.CSwitcher;
import com.solnetro.audio.util.AudioDeviceType;
import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.JoinedMeetingHistory;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.conference.connection.signaling.MessageBuilder;
import com.solnetro.conference.connection.signaling.ModeratorControlMessageBuilder;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.conference.meeting_view.body.popup.DeviceSettingsPopup;
import com.solnetro.ui.conference.waiting_view.WaitingPage;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.custom_components.alert.NewBigAlertBox;
import com.solnetro.ui.custom_components.node.SwitchButton;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.custom_components.stages.TransparentStage;
import com.solnetro.ui.home.settings.SettingStage;
import com.solnetro.ui.start.login.LoginLoadingStage;
import com.solnetro.ui.start.util.StartType;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.ui.util.resource.Resource;
import com.solnetro.utils.configuration.OSDetector;

import java.util.Collection;
import java.util.UUID;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TransparentStage used as a one-shot dialog: each instance serves one start type, and close
 * clears or keeps the shared running conference based on which pages are open.
 */
public class BeginMeetingFlow extends TransparentStage{

    private VBox camOffSceneVbox;
    private Button cancelButton;
    private Button submitButton;
    private SwitchButton micSwitchButton;
    private SwitchButton camSwitchButton;
    private Button deviceSettingsButton;
    private BorderPane borderPane;
    private VBox camIconVbox;
    private VBox micIconVbox;
    private VBox imageHolderVbox ;
    /**
     * Fixed at construction; it gives the submit button its text and picks which of the four flows
     * submitButtonAction runs.
     */
    private final StartType startType;
    /**
     * Null until a flow builds it. close() tests whether it is showing to decide if the running
     * conference must be kept.
     */
    private MeetingPage meetingPage;

    /**
     * Either taken from RunningConferenceManager (start, switch) or newly created and registered
     * there (join, rejoin). The callbacks read it later, so it must be set before a message is
     * queued.
     */
    private Conference conference;

    private Logger logger;
    private Scene scene;
    /**
     * Recreated on every submit. close() also closes it, so callbacks that close the window need
     * not close it themselves.
     */
    private LoginLoadingStage loginLoadingStage;
    /**
     * A non-null value marks that the user sits in a waiting room. close() then returns early and
     * keeps the running conference.
     */
    private WaitingPage waitingPage;

    public BeginMeetingFlow(StartType startType){
        // getLabel is static because it is evaluated as a super(...) argument, before the instance
        // exists.
        super(1070,100,600,getLabel(),"linear-gradient(to bottom, #F7F9FC, #F7FBFF)");
        setMinWidth(600);
        setMinHeight(600);
        getIcons().add(new Image(Resource.getUrlAsString("images/icon/other/logo@3x.png")));
        setTitle(XmlConstants.APPLICATION_NAME);
        initModality(Modality.WINDOW_MODAL);
        // Window-modal over the home page, so the home page cannot be used while this dialog is
        // open.
        initOwner(Application.homePage);
        logger = LoggerFactory.getLogger(BeginMeetingFlow.class);
        this.startType = startType;
        meetingPage = null;
        waitingPage = null;
        // createScene must run before setAction, because setAction attaches handlers to the
        // buttons createScene creates.
        createScene();
        setAction();

        // Closing the window by the system releases the meeting lock, like the cancel and
        // title-bar close buttons do.
        setOnCloseRequest(e->{
            Application.releaseMeetingLock();
            close();
        });
    }

    /**
     * Builds a fixed 427-pixel-wide card: a centre area, a bottom bar with mic and camera toggles
     * and a device-settings button, and a Cancel/submit button row beneath it.
     */
    private void createScene(){

        imageHolderVbox = new VBox();
        imageHolderVbox.setMinSize(427,286);
        imageHolderVbox.setMaxSize(427,286);
        imageHolderVbox.setStyle("-fx-background-color:transparent;-fx-background-radius: 8px 8px 0px 0px;");

        // The image scales to the holder's size while keeping its ratio. The holder only appears
        // in the card when the camera switch is turned on.
        ImageView imageView = new ImageView(new Image(Resource.getUrlAsString("images/icon/other/person.png")));
        imageView.fitWidthProperty().bind(imageHolderVbox.widthProperty());
        imageView.fitHeightProperty().bind(imageHolderVbox.heightProperty());
        imageHolderVbox.getChildren().add(imageView);
        imageHolderVbox.setAlignment(Pos.CENTER);
        imageView.setPreserveRatio(true);

        VBox camOffVbox = new VBox();
        camOffVbox.setMinSize(28,28);
        camOffVbox.setMaxSize(28,28);
        camOffVbox.getStyleClass().add("cam-off-vbox-scene");



        Label camOffLabel = new Label("Your camera is turned off");
        camOffLabel.setStyle("-fx-font-size:16px;-fx-font-weight:400;-fx-font-family:Roboto;-fx-text-fill:#3A3A3A;");

        // The "camera off" placeholder is the card's initial centre. camButtonAction swaps it with
        // imageHolderVbox.
        camOffSceneVbox = new VBox();
        HBox.setHgrow(camOffSceneVbox,Priority.ALWAYS);
        VBox.setVgrow(camOffSceneVbox,Priority.ALWAYS);
        camOffSceneVbox.setStyle("-fx-background-color:transparent;");
        camOffSceneVbox.setAlignment(Pos.CENTER);
        camOffSceneVbox.setSpacing(14);
        camOffSceneVbox.getChildren().addAll(camOffVbox,camOffLabel);

        micIconVbox = new VBox();
        micIconVbox.setMinSize(13,19);
        micIconVbox.setMaxSize(13,19);
        micIconVbox.getStyleClass().add("mic-off");

        micSwitchButton = new SwitchButton();

        camIconVbox = new VBox();
        camIconVbox.setMinSize(21,21);
        camIconVbox.setMaxSize(21,21);
        camIconVbox.getStyleClass().add("vid-cam-off");

        camSwitchButton = new SwitchButton();

        deviceSettingsButton = new Button("Device Settings");
        deviceSettingsButton.getStyleClass().add("device-settings-start-flow");

        HBox deviceSettingsHbox = new HBox();
        deviceSettingsHbox.setAlignment(Pos.CENTER_RIGHT);
        deviceSettingsHbox.setPadding(new Insets(0,19,0,0));
        deviceSettingsHbox.getChildren().add(deviceSettingsButton);
        HBox.setHgrow(deviceSettingsHbox,Priority.ALWAYS);

        HBox bottomHbox = new HBox();
        bottomHbox.setMinSize(427,57);
        bottomHbox.setMaxSize(427,57);
        bottomHbox.setStyle("-fx-background-color:#F9F9F9;-fx-background-radius:0px 0px 8px 8px;");
        bottomHbox.setAlignment(Pos.CENTER_LEFT);
        bottomHbox.setPadding(new Insets(0,0,0,19));


        // The order is left to right in the bottom bar. deviceSettingsHbox grows to fill the rest,
        // which pushes the settings button to the right edge.
        bottomHbox.getChildren().addAll(
                micIconVbox,
                new HorizontalSpace(11),
                micSwitchButton,
                new HorizontalSpace(28),
                camIconVbox,
                new HorizontalSpace(12),
                camSwitchButton,
                deviceSettingsHbox
        );

        // The camera icon and switch are hidden, so in this window only the mic toggle is
        // reachable and the centre stays on the camera-off placeholder.
        UIHelper.setVisible(camIconVbox, false);
        UIHelper.setVisible(camSwitchButton, false);

        Label chooseOptionLabel = new Label("Choose your audio and video option");
        chooseOptionLabel.setStyle("-fx-font-size:16px;-fx-font-weight:500;-fx-font-family:Roboto;-fx-text-fill:#3A3A3A;");

        borderPane = new BorderPane();
        borderPane.setMinSize(427,343);
        borderPane.setMaxSize(427,343);
        borderPane.setStyle("-fx-background-color:#E9E9E9;-fx-background-radius:8px;");
        borderPane.setBottom(bottomHbox);
        borderPane.setCenter(camOffSceneVbox);
        borderPane.setEffect(new DropShadow(6,0,3, Color.web("#00000029",1)));

        // The label comes from the start type, so one window class serves every flow.
        submitButton = new Button(startType.getValue());
        submitButton.setMinSize(206,35);
        submitButton.setMaxSize(206,35);
        submitButton.getStyleClass().add("start-flow-join-button");

        cancelButton= new Button("Cancel");
        cancelButton.setMinSize(206,35);
        cancelButton.setMaxSize(206,35);
        cancelButton.getStyleClass().add("start-flow-cancel-button");

        HBox buttonHolderHbox = new HBox();
        buttonHolderHbox.setSpacing(16);
        buttonHolderHbox.getChildren().addAll(
          cancelButton,submitButton
        );
        buttonHolderHbox.setAlignment(Pos.CENTER);

        VBox mainContainerVbox = new VBox();
        VBox.setVgrow(mainContainerVbox,Priority.ALWAYS);
        HBox.setHgrow(mainContainerVbox,Priority.ALWAYS);
        mainContainerVbox.setAlignment(Pos.CENTER);
        mainContainerVbox.setStyle("-fx-background-color: transparent;");

        mainContainerVbox.getChildren().addAll(
                chooseOptionLabel,
                new VerticalSpace(25),
                borderPane,
                new VerticalSpace(16),
                buttonHolderHbox);

        root.getChildren().add(mainContainerVbox);

        // The title-bar close also releases the meeting lock. The window close request does
        // the same.
        closeButton.setOnAction(e->{
            Application.releaseMeetingLock();
            close();
        });

        scene = new Scene(root,1080,600);
        scene.setFill(Color.TRANSPARENT);

        scene.getStylesheets().addAll(
                Resource.getUrlAsString("/css/startMeetingFlow.css"),
                Resource.getUrlAsString("/css/switchStyle.css"),
                Resource.getUrlAsString("css/settingStageTitleBar.css"),
                Resource.getUrlAsString("css/closeButtonSettingSchedule.css"),
                Resource.getUrlAsString("css/scheduleTitleBar.css"),
                Resource.getUrlAsString("css/settingsCustomButton.css"),
                Resource.getUrlAsString("css/settingsCustomCombo.css"),
                Resource.getUrlAsString("css/settingsElements.css"),
                Resource.getUrlAsString("css/generalScrollPane.css"),
                Resource.getUrlAsString("css/settingsButtonStyle.css"));
        // Passes this stage as the scene's key handler, so the key handling inherited from
        // TransparentStage applies here.
        scene.setOnKeyPressed(this);
        scene.setFill(Color.TRANSPARENT);
        setScene(scene);
    }

    /**
     * Wires every control. It is called once from the constructor after createScene.
     */
    private void setAction(){

        deviceSettingsButton.setOnAction(e-> settingButtonAction());

        submitButton.setOnAction(event -> submitButtonAction());

        // Unlike the title-bar close, the cancel button logs a failed lock release and still
        // closes the window.
        cancelButton.setOnAction(event -> {
            try {
                Application.releaseMeetingLock();
            }catch (Exception e){
                logger.error("Could not release lock ", e);
            }
            close();
        });

        micSwitchButton.selectedProperty().addListener((observable, oldValue, newValue) -> micButtonAction(newValue.booleanValue()));

        camSwitchButton.selectedProperty().addListener((observable, oldValue, newValue) -> camButtonAction(newValue));

        // Runs after the listener is attached, so any change it makes also updates the mic icon
        // and writes the mute flag back to Configurations.
        micSwitchButton.setSelected(!Configurations.getInstance().isAudioMuted());
    }

    /**
     * Shared by the submit button and performAction. It validates audio hardware before any
     * meeting message is built.
     */
    private void submitButtonAction() {
        logger.debug("Submit button pressed");
        // On macOS the microphone permission prompt comes before the device count, so devices can
        // be reported after access is granted.
        if(Application.currentOs==OSDetector.OsType.MAC_OS) {
            CSwitcher.getInstance().askMicrophoneAccess();
        }
        // If either count is zero, the flow ends. For example, 1 input and 0 output devices shows
        // the alert, closes this window and releases the meeting lock, and no message is sent.
        if(CSwitcher.getInstance().getDeviceCount(AudioDeviceType.Input.getIndex()) == 0 || CSwitcher.getInstance().getDeviceCount(AudioDeviceType.Output.getIndex()) == 0){
            CustomAlert failedAlert = new CustomAlert(1, "No Active Audio Mic/Speaker", "Your device does not have any active speaker/mic device.\nPlease check your speaker/mic and try again.");
            failedAlert.initOwner(this.getOwner());
            failedAlert.showToFront();
            close();
            Application.releaseMeetingLock();
            return;
        }

        // Closes a loading stage left by an earlier submit on this window, so stages do not stack
        // up.
        if (loginLoadingStage != null) {
            loginLoadingStage.close();
        }
        loginLoadingStage = new LoginLoadingStage();
        loginLoadingStage.initOwner(this);
        loginLoadingStage.initModality(Modality.WINDOW_MODAL);
        // On macOS the loading stage is created but not shown.
        if(Application.currentOs!=OSDetector.OsType.MAC_OS){
            loginLoadingStage.showToFront();
        }


        switch (startType){
            case Start:
                startMeeting();
                break;
            case Join:
                joinMeeting();
                break;
            case Switch:
                switchMeeting();
                break;
            case ReJoin:
                reJoinMeeting();
                break;
        }
    }

    /**
     * Public, so the rejoin can run without the button. It needs a non-null disconnected
     * conference in RunningConferenceManager, because its ID and password are copied into a fresh
     * Conference.
     */
    public void reJoinMeeting() {

        Stage parenStage = (Stage) Application.homePage.getScene().getWindow();

        meetingPage = new MeetingPage(parenStage);

        //Create a conference object
        conference = new Conference();
        // Registers the new conference before filling it in, so the running conference is this
        // object from the start.
        RunningConferenceManager.getInstance().setRunningConference(conference);

        Conference disconnectedConference = RunningConferenceManager.getInstance().getDisconnectedConference();
        conference.setConferenceID(disconnectedConference.getConferenceID());
        conference.setPass(disconnectedConference.getPass());
        conference.setMeetingScene(meetingPage);
        conference.setAudioConfigurations(Configurations.getInstance().getAudioConfigurations());
        conference.setRunningDeviceImei(Configurations.getInstance().getImeiNumber());
        // Every attempt gets a fresh random participant ID, the same as in the start and join
        // flows.
        Configurations.getInstance().setParticipantID(UUID.randomUUID().toString());

        JSONObject object=new JSONObject();
        Collection<Conference> meetings = ScheduledMeetingRepository.getInstance().getUpcomingMeetings();

        boolean checkJoin = true;

        // Looks for the conference ID among upcoming scheduled meetings. If found, the message is
        // built with 1, otherwise with 2, the value joinMeeting always uses.
        for(Conference meeting : meetings){
            if(meeting.getConferenceID().equals(conference.getConferenceID())){
                checkJoin = false;
                break;
            }
        }
        if(checkJoin)
            MessageBuilder.getInstance().addBasicInfoForMeeting(object,2,"Join Meeting",conference);
        else
            MessageBuilder.getInstance().addBasicInfoForMeeting(object,1,"Join Meeting",conference);

        RetransmittedMessage message = new RetransmittedMessage(object,0,2000,3);
        message.setFailedCallback(((errorHeader, errorDescription) -> {
            Platform.runLater(()->{
                failedCallBack(errorHeader,errorDescription);
            });
        }));
        // On success the disconnected conference is cleared, so a later rejoin will not reuse it,
        // and the join is recorded with the current time.
        message.setSuccessCallback(()->{
            Platform.runLater(()->{
                RunningConferenceManager.getInstance().setDisconnectedConference(null);
                JoinedMeetingHistory.getInstance().addToJoinHistory(conference,System.currentTimeMillis());
                successCallBack();
                if (loginLoadingStage != null) {
                    loginLoadingStage.close();
                }
            });
        });
        // The message is stored on the conference's waiting room and then queued for
        // retransmission. Start and join follow the same order.
        conference.getWaitingRoom().saveJoinRequest(message);
        RetransmittedMessage.saveMessageForRetransmission(message);
    }

    /**
     * Opens the shared settings stage with its general section hidden, leaving the device options.
     */
    private void settingButtonAction() {

        SettingStage.getInstance().hideGeneralSettings();
        SettingStage.getInstance().showFront();

    }

    /**
     * The switch means "mic on", so the stored flag is its inverse. For example, selected true
     * saves audioMuted false and shows the mic-on icon.
     */
    private void micButtonAction(boolean selected) {

        Configurations.getInstance().setAudioMuted(!selected);

        if(selected) {
            // Clearing first leaves exactly one icon class, so mic-on and mic-off never apply
            // together.
            micIconVbox.getStyleClass().clear();
            micIconVbox.getStyleClass().add("mic-on");
        } else {
            micIconVbox.getStyleClass().clear();
            micIconVbox.getStyleClass().add("mic-off");
        }
    }

    /**
     * Swaps both the icon class and the card's centre between the image holder and the camera-off
     * placeholder.
     */
    private void camButtonAction(boolean selected) {
        if(selected){
            camIconVbox.getStyleClass().clear();
            camIconVbox.getStyleClass().add("vid-cam-on");
            borderPane.setCenter(imageHolderVbox);
            cameraStartAction();
        }else{
            camIconVbox.getStyleClass().clear();
            camIconVbox.getStyleClass().add("vid-cam-off");
            borderPane.setCenter(camOffSceneVbox);
            cameraStopAction();
        }
    }

    // No camera preview; nothing to start
    private void cameraStartAction(){

    }

    // No camera preview; nothing to stop
    private void cameraStopAction(){

    }

    /**
     * Relies on a running conference already set in RunningConferenceManager. Unlike joining, it
     * creates none and sends the audio configuration under "aConfig".
     */
    private void startMeeting(){
        logger.debug("Entered in start meeting request sending block");
        conference = RunningConferenceManager.getInstance().getRunningConference();
        meetingPage = new MeetingPage((Stage)getOwner());
        conference.setMeetingScene(meetingPage);
        logger.debug("Created meeting page");
        conference.setAudioConfigurations(Configurations.getInstance().getAudioConfigurations());
        logger.debug("Audio configurations for conference has been set");
        conference.setRunningDeviceImei(Configurations.getInstance().getImeiNumber());
        logger.debug("Running device imei for conference has been set");
        Configurations.getInstance().setParticipantID(UUID.randomUUID().toString());


        JSONObject object = new JSONObject();
        MessageBuilder.getInstance().addBasicInfoForMeeting(object, 1,"Start Meeting",conference);
        object.put("aConfig", ModeratorControlMessageBuilder.getAudioConfigurationAsJSON(conference.getAudioConfigurations()));
        logger.debug("Created message object and the message is {}", object);
        RetransmittedMessage message = new RetransmittedMessage(object, 0, 2000, 3);

        message.setFailedCallback((errorHeader, errorDescription) -> Platform.runLater(() -> failedCallBack(errorHeader, errorDescription)));

        // Success only opens the meeting. Starting a meeting, unlike joining, adds no join-history
        // entry.
        message.setSuccessCallback(() -> Platform.runLater(this::successCallBack));
        logger.debug("Created retransmitted message object successfully");
        conference.getWaitingRoom().saveJoinRequest(message);
        RetransmittedMessage.saveMessageForRetransmission(message);
    }

    /**
     * The meeting ID and password come from the last-joined values in Configurations, which the
     * join screen is expected to have stored.
     */
    private void joinMeeting(){
        meetingPage = new MeetingPage((Stage)getOwner());

        //Create a conference object
        conference = new Conference();
        RunningConferenceManager.getInstance().setRunningConference(conference);
        conference.setConferenceID(Configurations.getInstance().getLastJoinedMeetingID());
        conference.setPass(Configurations.getInstance().getLastJoinedMeetingPass());
        conference.setMeetingScene(meetingPage);
        conference.setAudioConfigurations(Configurations.getInstance().getAudioConfigurations());
        conference.setRunningDeviceImei(Configurations.getInstance().getImeiNumber());
        Configurations.getInstance().setParticipantID(UUID.randomUUID().toString());

        JSONObject object=new JSONObject();
        MessageBuilder.getInstance().addBasicInfoForMeeting(object,2,"Join Meeting",conference);
        RetransmittedMessage message = new RetransmittedMessage(object,0,2000,3);
        message.setFailedCallback(((errorHeader, errorDescription) -> {
            Platform.runLater(()->{
                failedCallBack(errorHeader,errorDescription);
            });
        }));
        message.setSuccessCallback(()->{
            Platform.runLater(()->{
                JoinedMeetingHistory.getInstance().addToJoinHistory(conference,System.currentTimeMillis());
                successCallBack();
            });
        });
        conference.getWaitingRoom().saveJoinRequest(message);
        RetransmittedMessage.saveMessageForRetransmission(message);
    }

    /**
     * Moves an already running conference to this device. The meeting and waiting pages are
     * attached to the conference up front.
     */
    private void switchMeeting() {
        conference = RunningConferenceManager.getInstance().getRunningConference();
        meetingPage = new MeetingPage((Stage)getOwner());
        meetingPage.initOwner(this.getOwner());
        waitingPage = new WaitingPage("You are kept in waiting room. Host will let you enter soon..Please wait..");
        conference.setMeetingScene(meetingPage);
        conference.setWaitingScene(waitingPage);

        // On success the home page is told the meeting now runs here. Because waitingPage is set,
        // the following close() keeps the running conference.
        RetransmittedMessage.SuccessCallback successCallback = () -> Platform.runLater(() -> {
            logger.debug("Coming to switch device success call back");
            Application.homePage.onMeetingStartedThisDevice();
            loginLoadingStage.close();
            this.close();
        });

        MessageBuilder.getInstance().sendConfSwitchDevice(successCallback, null);

    }

    /**
     * Runs on the JavaFX thread after the server accepts a start, join or rejoin. It opens the
     * meeting, starts audio and then closes this dialog.
     */
    private void successCallBack() {
        logger.debug("Inside success call back of start or join meeting");
        meetingPage.show();
        SettingStage.getInstance().close();
        AudioManager.startAudioMedia();

        DeviceSettingsPopup deviceSettingsPopup = conference.getMeetingScene().getBottomBar().getDeviceSettings();
        // Copies the mic and speaker chosen in the settings stage into the meeting's device popup
        // without firing its listeners.
        deviceSettingsPopup.toggleMicWithoutListener((String) SettingStage.getInstance().getMicComboBox().getValue());
        deviceSettingsPopup.toggleSpeakerWithoutListener((String)SettingStage.getInstance().getSpeakerComboBox().getValue());
        //Close waitingpage if any page present
        waitingPage = conference.getWaitingScene();
        if(waitingPage!=null){
             waitingPage.close();
             waitingPage = null;
        }

        // The meeting page is showing by now, so close() keeps the running conference.
        this.close();
    }

    /**
     * Runs on the JavaFX thread. A header starting with 702 opens a waiting page with the server's
     * text. Any other header tears down the pages and shows an alert.
     */
    private void failedCallBack(String errorHeader, String errorDescription) {
        logger.debug("failed to enter meeting: {} {}", errorHeader, errorDescription);
        if (errorHeader.startsWith("702")) {
            logger.debug("Inside waiting_view processing {}", errorHeader);
            waitingPage = new WaitingPage(errorDescription);
            // Storing the waiting page on the conference lets successCallBack close it when the
            // meeting later opens. The non-null field makes close() keep the running conference.
            conference.setWaitingScene(waitingPage);
            waitingPage.show();
            close();

        } else {
            if(meetingPage != null){
                meetingPage.onClose();
            }

            logger.debug("error description {}",errorDescription);
            // waitingPage is cleared before close(), so close() goes on to clear the running
            // conference. The alert still reads the ID from this class's own field.
            waitingPage = conference.getWaitingScene();
            if(waitingPage != null){
                logger.debug("Closing waiting_view page");
                waitingPage.close();
                waitingPage = null;
            }
            close();
            logger.debug("Custom alert call reached");
            NewBigAlertBox bigAlertBox = new NewBigAlertBox(errorHeader, errorDescription, conference.getConferenceID());
            bigAlertBox.initOwner(Application.homePage);
            bigAlertBox.showToFront();
        }

        try {
            Application.acquireMeetingLock();
            Application.releaseMeetingLock();
        }catch (Exception e){
            Application.releaseMeetingLock();
        }
    }

    /**
     * Closes this window and its loading stage. It then clears the running conference unless the
     * meeting page is showing or a waiting page is held.
     */
    @Override
    public void close() {
        super.close();
        if (loginLoadingStage != null) {
            loginLoadingStage.close();
            loginLoadingStage = null;
        }

        // The running conference is cleared only when the meeting page is null or hidden and no
        // waiting page is held. For example, a plain cancel meets both conditions and clears it.
        if(meetingPage==null || !meetingPage.isShowing()) {
            if(waitingPage!=null){
                //Still in the waiting room, keep the running conference
                return;
            }
            RunningConferenceManager.getInstance().setRunningConference(null);
        }
    }

    /**
     * Lets other code trigger the submit flow without a button click.
     */
    public void performAction() {
        submitButtonAction();
    }

    /**
     * Builds the title-bar label passed to the TransparentStage constructor.
     */
    private static HBox getLabel() {
        HBox settingsLabel = new HBox(new Label("KloudTalk"));
        settingsLabel.setMinSize(99, 50);
        settingsLabel.setMaxSize(99, 50);
        settingsLabel.getStyleClass().add("setting-title-label");
        settingsLabel.setPadding(new Insets(16,0,0,16));
        return settingsLabel;
    }
}
