/*
 * Builds the left column of the JavaFX home page: a welcome heading with the account name, a split
 * "Start Meeting" control with a drop-down popup, and Join and Schedule buttons. The constructor
 * builds the layout, then the popup, and only then wires the handlers, because setActions uses
 * buttons created by both earlier steps. The panel registers itself with RunningConferenceManager
 * and Connection so that meeting and connection events switch the buttons between enabled and
 * disabled. The meetingRunning flag is the state those two kinds of callback share, and
 * onStageClose undoes the registrations.
 */
package com.solnetro.ui.home.left_panel;

import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.connection.Connection;
import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.conference.connection.state.ConnectionStateListener;
import com.solnetro.conference.current.running.RunningConferenceListener;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.custom_components.region.Line;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.home.PopUpButton;
import com.solnetro.ui.schedule.ScheduleMeetingStage;
import com.solnetro.ui.start.BeginMeetingFlow;
import com.solnetro.ui.start.join.JoinMeetingStage;
import com.solnetro.ui.start.util.StartType;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.ui.util.resource.Resource;
import com.solnetro.utils.configuration.OSDetector;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meeting callbacks and connection callbacks both set the disabled state of the same buttons, so
 * whichever callback runs last decides what the user sees.
 */
public class HomePageLeftPanel extends VBox implements RunningConferenceListener, ConnectionStateListener {

	private Button startMeetingButtonLeft;
	private Button startMeetingButtonRight;
	private Button joinButton;
	private Button scheduleButton;
	private Popup startMeetingPopup;
	private PopUpButton copyIdBtn;
	private PopUpButton copyInvBtn;
	private PopUpButton roomInfBtn;
	private final Stage stage;
	private final Logger logger;
	/**
	 * Shared by all instances and post-incremented on each construction, so every panel gets its
	 * own logger name.
	 */
	private static int LOGGER_ID = 0;
	private JoinMeetingStage joinMeetingStage;
	private Label nameLabel;
	private ScheduleMeetingStage scheduleMeetingStage;
	private BeginMeetingFlow beginMeetingFlow;
	/**
	 * Written by onMeetingStart and onMeetingStop and read by onConnectionStateChange, so a
	 * reconnect does not re-enable start and join while a meeting is running.
	 */
	private volatile boolean meetingRunning;

	public HomePageLeftPanel(Stage stage) {
		this.stage = stage;
		joinMeetingStage = null;
		scheduleMeetingStage = null;
		// With post-increment, the first panel logs as "HomePageLeftPanel[0]" and the second as
		// "HomePageLeftPanel[1]".
		logger = LoggerFactory.getLogger("HomePageLeftPanel[" + (LOGGER_ID++) + "]");
		// setLeftPanelVbox creates the start, join and schedule buttons, and
		// createStartButtonDropDown creates the popup buttons; setActions would hit null fields if
		// it ran before either of them.
		setLeftPanelVbox();
		createStartButtonDropDown();
		this.setActions();
		// These registrations keep the panel referenced by both singletons until onStageClose
		// removes them.
		RunningConferenceManager.getInstance().register(this);
		Connection.getInstance().registerConnectionStateListener(this);
	}
	public void setLeftPanelVbox() {
        Label welcomeLabel = new Label("Welcome,");
        welcomeLabel.setAlignment(Pos.BASELINE_LEFT);
        welcomeLabel.setStyle(
                "-fx-font-weight:600;" +
                "-fx-font-size:25px;" +
                "-fx-font-family:Nunito;" +
                "-fx-text-fill:#333333;");


        // Starts with getAccountName; refreshView later replaces it with getAccountDisplayName.
        nameLabel = new Label(Configurations.getInstance().getAccountName());
        nameLabel.setWrapText(true);
        // Wrapping under a 400 px cap makes a long name continue on further lines instead of
        // widening the panel.
        nameLabel.setMaxWidth(400);
        nameLabel.setAlignment(Pos.BASELINE_LEFT);
        nameLabel.setStyle(
                "-fx-font-weight:bold;" +
                "-fx-font-size:35px;" +
                "-fx-font-family:Nunito;" +
                "-fx-text-fill:#333333;" +
                "-fx-background-color:transparent;" +
                "-fx-border-color:transparent;");

        Label descriptionLabel = new Label(
                                    "Carry out your secure business meetings on the\n" +
                                    "best-ever KloudTalk, re-designed and free for\n" +
                                    "everyone.");
        descriptionLabel.setStyle(
                        "-fx-font-weight:400;" +
                        "-fx-font-size:18px;" +
                        "-fx-font-family:Nunito;" +
                        "-fx-text-fill:#333333;");

        // Children stack top to bottom in this order, and the two builder calls also assign the
        // button fields as a side effect.
        this.getChildren().addAll(
                        welcomeLabel,
                        nameLabel,
                        new VerticalSpace(25.0),
                        descriptionLabel,
                        new VerticalSpace(50.0),
                        this.getStartMeetingButton(),
                        new VerticalSpace(30.0),
                        this.getJoinAndScheduleButton()
        );
        this.setAlignment(Pos.CENTER_LEFT);
    }

	/**
	 * Builds a split button out of two layers: an HBox underneath draws the camera icon, label and
	 * arrow, and two buttons on top receive the clicks. The left button is 330 px wide and the
	 * right one is 50 px, over the arrow, so 330 + 50 = 380 matches the fixed width of every
	 * layer.
	 */
	private Node getStartMeetingButton(){
        VBox cameraVbox = new VBox();
        cameraVbox.setMinSize(28.0, 28.0);
        cameraVbox.getStyleClass().add("camImg");

        HBox camIcnHolderHbox = new HBox();
        camIcnHolderHbox.setMaxSize(55, 46);
        camIcnHolderHbox.setMinSize(55, 46);
        camIcnHolderHbox.getStyleClass().add("camImgHolder");
        camIcnHolderHbox.getChildren().addAll(cameraVbox);
        camIcnHolderHbox.setAlignment(Pos.CENTER);

       Label startMeetingLabel = new Label("Start Meeting");
        startMeetingLabel.setStyle(
                "-fx-font-weight:600;" +
                "-fx-font-size:17px;" +
                "-fx-font-family:Roboto;" +
                "-fx-text-fill:#FFFFFF;");
        startMeetingLabel.setPadding(new Insets(0,0,0,17));
        startMeetingLabel.setPrefWidth(160);

        HBox arrowHolderHbox = new HBox();
        arrowHolderHbox.setMinSize(46, 42);
        arrowHolderHbox.setMaxSize(46, 42);
        arrowHolderHbox.setPadding(new Insets(0,100,0,0));
        arrowHolderHbox.getStyleClass().add("arrowHB");

        HBox startMeetingImageHolderHbox = new HBox(
                camIcnHolderHbox,
                new HorizontalSpace(15.0),
                startMeetingLabel,
                new HorizontalSpace(175.0),
                new AlwaysHgrow(),
                arrowHolderHbox);
        startMeetingImageHolderHbox.setPadding(new Insets(0,8,0,0));
        startMeetingImageHolderHbox.setAlignment(Pos.CENTER_LEFT);

        startMeetingButtonLeft = new Button();
        startMeetingButtonLeft.setAlignment(Pos.CENTER_LEFT);
        startMeetingButtonLeft.setMinSize(330, 48);
        startMeetingButtonLeft.setMaxSize(330,48);
        startMeetingButtonLeft.getStyleClass().add("startMeetingButtonLeft");

        startMeetingButtonRight = new Button();
        startMeetingButtonRight.setMaxSize(50,48);
        startMeetingButtonRight.setMinSize(50,48);
        startMeetingButtonRight.setAlignment(Pos.CENTER_RIGHT);
        startMeetingButtonRight.getStyleClass().add("startMeetingButtonRight");

        HBox startMeetingButtonsHolderHbox = new HBox(startMeetingButtonLeft,  startMeetingButtonRight);
        startMeetingButtonsHolderHbox.setMinSize(380, 48);
        startMeetingButtonsHolderHbox.setMaxSize(380,48);
        // This replaces the padding set a few lines above, so the insets in effect are 0.5, 2,
        // 0.5, 0.5.
        startMeetingImageHolderHbox.setPadding(new Insets(0.5,2,0.5,0.5));
        startMeetingImageHolderHbox.setMinSize(380,48);
        startMeetingImageHolderHbox.setMaxSize(380,48);
        startMeetingImageHolderHbox.getStyleClass().add("startHbox");

        // StackPane paints later children above earlier ones, so the button row lies over the
        // decorated HBox and gets the mouse events.
        StackPane startMeetingStackPane = new StackPane(startMeetingImageHolderHbox, startMeetingButtonsHolderHbox);
        startMeetingStackPane.setMinSize(380,48);
        startMeetingStackPane.setMaxSize(380,48);

        return  startMeetingStackPane;
    }

    /**
     * Builds the row with the Join and Schedule buttons and stores both in fields for setActions
     * and the state callbacks.
     */
    private Node getJoinAndScheduleButton() {
        //begin-> JOIN-BUTTON
        Image joinImg = new Image(Resource.getUrlAsString("/images/icon/other/join_meeting@3x.png"));
        ImageView joinImgVw = new ImageView(joinImg);
        joinImgVw.setFitWidth(20);
        joinImgVw.setFitHeight(20);

        joinButton = new Button("Join Meeting");
        joinButton.getStyleClass().add("joinButton");
        joinButton.setGraphic(joinImgVw);
        joinButton.setAlignment(Pos.CENTER);
        joinButton.setMinSize(160, 33);
        joinButton.setMaxSize(160,33);

        //begin-> SCHEDULE-BUTTON
        Image schedIm = new Image(Resource.getUrlAsString("/images/icon/other/schedule_meeting@3x.png"));
        ImageView schedImVw = new ImageView(schedIm);
        schedImVw.setFitHeight(22);
        schedImVw.setFitWidth(20);

        scheduleButton = new Button("Schedule Meeting");
        scheduleButton.getStyleClass().add("scheduleButton");
        scheduleButton.setAlignment(Pos.CENTER);
        scheduleButton.setGraphic(schedImVw);
        scheduleButton.setMaxSize(183,33);
        scheduleButton.setMinSize(183,33);

         HBox joinAndScheduleHbox = new HBox();
        joinAndScheduleHbox.getChildren().addAll(
                joinButton,
                new HorizontalSpace(17.5),
                new Line(0.01, 27.0, "-fx-background-color:black;"),
                new HorizontalSpace(17.5),
                scheduleButton);
        return joinAndScheduleHbox;
    }

    /**
     * Creates the popup for the right half of the start button, with three 30 px rows (90 px in
     * total) inside a 380×95 box that matches the button's width.
     */
    public void createStartButtonDropDown(){
        copyIdBtn = new PopUpButton("Copy Id", 380,30, "popupButton");
        copyInvBtn = new PopUpButton("Copy Invitation", 380,30,"popupButton");
        roomInfBtn = new PopUpButton("Meeting Room Info",380,30, "popupButton");
        VBox popupVbox = new VBox();
        popupVbox.setMinSize(380,95);
        popupVbox.setMaxSize(380,95);

        popupVbox.getChildren().addAll(copyIdBtn, copyInvBtn, roomInfBtn);
        popupVbox.setStyle("-fx-background-color:#FFFFFF;-fx-background-radius:4px;");
        popupVbox.setEffect(new DropShadow(6,0,3, Color.web("#000000",0.16)));

        startMeetingPopup = new Popup();
        startMeetingPopup.setWidth(380);
        startMeetingPopup.setHeight(150);
        startMeetingPopup.getContent().add(popupVbox);
        // Clicking outside closes the popup.
        startMeetingPopup.setAutoHide(true);
        // Because auto-hide does not consume that click, it still reaches its target; a click on
        // Join, for example, both closes the popup and opens the join window.
        startMeetingPopup.setConsumeAutoHidingEvents(false);
    }

    private void setActions(){
        joinButton.setOnAction((event)->joinButtonAction());
        scheduleButton.setOnAction((event)->scheduleButtonAction());
        startMeetingButtonLeft.setOnAction(event->startMeetingAction());
        // The popup opens from the arrow button but is placed relative to the left button, so it
        // lines up with the whole 380 px control.
        startMeetingButtonRight.setOnAction(event -> showStartButtonDropDown(startMeetingButtonLeft));
        copyIdBtn.setOnAction(event -> copyIDButtonAction());
        copyInvBtn.setOnAction(event -> copyInviteButtonAction());
        roomInfBtn.setOnAction(event -> roomInfoButtonAction());
    }

    /**
     * Any earlier join window is closed before a new one replaces the field, so only the newest is
     * tracked and onStageClose can close it. On macOS the window gets no owner; on other systems
     * it is owned by the home stage.
     */
    private void joinButtonAction() {
        if(joinMeetingStage!=null){
            joinMeetingStage.close();
        }
        joinMeetingStage = new JoinMeetingStage(stage);
        if (!OSDetector.getOsType().equals(OSDetector.OsType.MAC_OS)) {
            joinMeetingStage.initOwner(stage);
        }
        joinMeetingStage.showFront();
    }

    /**
     * Follows the same close-then-recreate pattern as the join window, but the schedule window
     * always gets the home stage as its owner.
     */
    private void scheduleButtonAction() {
        if(scheduleMeetingStage!=null){
            scheduleMeetingStage.close();
        }
        scheduleMeetingStage = new ScheduleMeetingStage(null);
        scheduleMeetingStage.initOwner(stage);
        scheduleMeetingStage.showFront();
    }

    /**
     * Hides the popup first, then passes the personal meeting from the repository, with this panel
     * as the node argument, to UIHelper.
     */
    private void copyIDButtonAction(){
        startMeetingPopup.hide();
        UIHelper.copyMeetingID(ScheduledMeetingRepository.getInstance().getPersonalMeeting(),this);
    }

    private void copyInviteButtonAction(){
        startMeetingPopup.hide();
        UIHelper.copyInvitation(ScheduledMeetingRepository.getInstance().getPersonalMeeting(),this);
    }

    private void roomInfoButtonAction(){
        startMeetingPopup.hide();
        UIHelper.copyMeetingID(ScheduledMeetingRepository.getInstance().getPersonalMeeting(),this);
    }

    /**
     * If acquireMeetingLock returns false, the method returns without doing anything. A missing
     * personal meeting is only logged at debug level and does not stop the flow.
     */
    private void startMeetingAction() {
        if (!Application.acquireMeetingLock()) {
            return;
        }
       Conference conference = ScheduledMeetingRepository.getInstance().getPersonalMeeting();
        if (conference == null) {
            logger.debug("personal meeting not found");
        }
        RunningConferenceManager.getInstance().setRunningConference(conference);
        beginMeetingFlow = new BeginMeetingFlow(StartType.Start);
        // On systems other than macOS, the flow window is window-modal to the home stage and
        // blocks input to it while it is open.
        if (!OSDetector.getOsType().equals(OSDetector.OsType.MAC_OS)) {
            beginMeetingFlow.initOwner(stage);
            beginMeetingFlow.initModality(Modality.WINDOW_MODAL);
        }
        beginMeetingFlow.show();
    }

    /**
     * setActions passes startMeetingButtonLeft as b, so the bounds are converted through the same
     * node and give its screen rectangle. The popup opens 5 px left of that rectangle's left edge
     * and at its bottom edge, so it drops down below the button.
     */
    private void showStartButtonDropDown(Button b) {
        startMeetingPopup.show(this.startMeetingButtonRight.getScene().getWindow(),
                startMeetingButtonLeft.localToScreen(b.getBoundsInLocal()).getMinX()-5,
                startMeetingButtonLeft.localToScreen(b.getBoundsInLocal()).getMaxY());
    }

    /**
     * Must be called when the owning stage closes, to remove the listeners registered in the
     * constructor and to close any join or schedule window still open.
     */
    public void onStageClose() {
        RunningConferenceManager.getInstance().unRegister(this);
        Connection.getInstance().unregisterConnectionStateListener(this);
        if(joinMeetingStage!=null){
            joinMeetingStage.close();
        }
        if(scheduleMeetingStage!=null){
            scheduleMeetingStage.close();
        }
    }

    @Override
    public void onMeetingStart() {
        // The flag is set before the buttons are disabled, so a connection callback that runs
        // later leaves start and join disabled. Scheduling stays available during a meeting.
        meetingRunning = true;
        this.startMeetingButtonLeft.setDisable(true);
        this.startMeetingButtonRight.setDisable(true);
        this.joinButton.setDisable(true);
    }

    @Override
    public void onMeetingStop() {
        meetingRunning = false;
        this.startMeetingButtonLeft.setDisable(false);
        this.startMeetingButtonRight.setDisable(false);
        this.joinButton.setDisable(false);
    }
    /**
     * Reads the display name, which can differ from the account name the label showed at
     * construction.
     */
    public void refreshView(){
        this.nameLabel.setText(Configurations.getInstance().getAccountDisplayName());
    }

    @Override
    public void onConnectionStateChange(ConnectionState oldState, ConnectionState newState) {
        // Start and join need a live connection. This branch re-enables them only when no meeting
        // is running, and a later onMeetingStart or onMeetingStop can override what is set here.
        if(newState== ConnectionState.CONNECTED){
            this.startMeetingButtonLeft.setDisable(meetingRunning);
            this.startMeetingButtonRight.setDisable(meetingRunning);
            this.joinButton.setDisable(meetingRunning);
        }
        else {
            this.startMeetingButtonLeft.setDisable(true);
            this.startMeetingButtonRight.setDisable(true);
            this.joinButton.setDisable(true);
        }

        // The schedule button depends only on this state: for example, a change from CONNECTING to
        // any other state, including a disconnected one, enables it again.
        if(newState==ConnectionState.CONNECTING)
            this.scheduleButton.setDisable(true);
        else
            this.scheduleButton.setDisable(false);
    }

    /**
     * Lets other code trigger the same action as a click; it does not check whether the join
     * button is currently disabled.
     */
    public void joinAction(){
	    this.joinButtonAction();
    }
    /**
     * Runs startMeetingAction directly without checking the disabled state; that method's meeting
     * lock still decides whether anything happens.
     */
    public void startAction(){
	    this.startMeetingAction();
    }
}
