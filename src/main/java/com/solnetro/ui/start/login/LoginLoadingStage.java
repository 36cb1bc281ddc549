/*
 * Shows a small window with a loading animation while the login request is pending, then sends the
 * application down the success or failure path. sendLoginMessage attaches both callbacks to the
 * login request and then queues it. Each callback moves its work to the JavaFX thread. On failure
 * the login window reopens with an alert. On success the home page is built, the tray icon is
 * created once and, if Application.domain_info holds link data, meetingAction starts or joins the
 * meeting it describes. The tray menu handlers run on the AWT thread and pass their work to the
 * JavaFX thread, reading window state from shared static Application fields.
 */
package com.solnetro.ui.start.login;

import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.configuration.AppModeConfig;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.PreferenceManager;
import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.conference.connection.Connection;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.home.top_panel.HomePageTopBar;
import com.solnetro.ui.start.BeginMeetingFlow;
import com.solnetro.ui.start.StartPage;
import com.solnetro.ui.start.join.JoinMeetingStage;
import com.solnetro.ui.start.util.StartType;
import com.solnetro.ui.start.util.URLStartType;
import com.solnetro.ui.util.resource.Resource;
import com.solnetro.utils.configuration.OSDetector;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Collection;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginLoadingStage extends Stage {

    /**
     * Width and height in pixels of the square loading scene.
     */
    public static final int SIZE=650;

    private final Logger logger;

    public LoginLoadingStage(){
        ImageView loadingImage=new ImageView(new Image(Resource.getUrlAsString("images/icon/other/loading.gif")));
        VBox root= new VBox(loadingImage);
        root.setAlignment(Pos.CENTER);
        root.setStyle("-fx-background-color:transparent;");
        logger= LoggerFactory.getLogger(LoginLoadingStage.class);
        Scene scene= new Scene(root,SIZE,SIZE);
        setScene(scene);
        setTitle(XmlConstants.APPLICATION_NAME);
        getIcons().add(new Image(Resource.getUrlAsString("images/icon/other/logo@3x.png")));
        setResizable(false);
    }

    public void sendLoginMessage(){
        // The socket is connected before the lock probe and before the login request is queued.
        Application.connectWebSocket();
        // Outside debug mode the lock is only probed. If it can't be taken the application is
        // closed; otherwise it is released at once, so it is not held during login.
        if(XmlConstants.APPLICATION_MODE!= AppModeConfig.DEBUG){
            if(!Application.acquireMeetingLock()){
                Application.closeApplication();
                logger.debug("Could not acquire meeting lock");
            }else {
                Application.releaseMeetingLock();
                logger.debug("acquired meeting lock");
            }
        }
        RetransmittedMessage retransmittedMessage= LoginAction.getInstance().getLoginMessage();
        // On failure the stored password is cleared and the state drops back from authenticating
        // to connected. A fresh login window, owned by the start page, is then opened with an
        // alert built from the two callback strings. The work runs through runLater because the
        // callback may arrive off the JavaFX thread.
        retransmittedMessage.setFailedCallback((s, s1) -> {
            Platform.runLater(()->{
                Configurations.getInstance().setAccountPassword(null);
                Connection.getInstance().setConnectionState(ConnectionState.CONNECTED);
                LoginStage loginStage= new LoginStage(StartPage.getInstance());
                // A duplicate instance never shows the login window, yet the alert still uses it
                // as owner.
                if (!Application.isDuplicateInstance) loginStage.show();
                this.close();
                CustomAlert alert= new CustomAlert(1,s,s1);
                alert.initOwner(loginStage);
                alert.showToFront();
            });

        });
        retransmittedMessage.setSuccessCallback(() -> {
            Platform.runLater(()->{
                // Hides the placeholder stage that LoginStage shows on macOS during login, before
                // the home page appears.
                if(Application.dummyStage!=null) Application.dummyStage.hide();
                // homePage is replaced on each successful login; the tray handlers and
                // meetingAction read it from this field.
                Application.homePage=new HomePageTopBar();
                if(!Application.isDuplicateInstance) {
                    Application.homePage.show();
                    if(Application.currentOs== OSDetector.OsType.MAC_OS){
                        if(Application.dummyStage!=null) Application.dummyStage.hide();
                    }
                    // isTrayCreated limits the tray icon to one per process across repeated
                    // logins; debug mode never creates it.
                    if(!Application.isTrayCreated && XmlConstants.APPLICATION_MODE!=AppModeConfig.DEBUG){
                        createSystemTrayIcon();
                    }
                }
                // A duplicate instance builds the home page but closes it straight away;
                // meetingAction below still uses it as owner for meeting windows.
                if(Application.isDuplicateInstance){
                    Application.homePage.close();
                }
                logger.debug("Received message from URL is {}",Application.domain_info);
                if(RunningConferenceManager.getInstance().getRunningConference()!=null) Application.homePage.onMeetingRunningOtherDevice();
                // With link data present, the meeting is started or joined. Without it, a
                // duplicate instance has nothing further to do and exits. UTF-8 is always
                // supported by the JVM, so the wrapped exception is not expected here.
                if (Application.domain_info != null && !Application.domain_info.isEmpty()) {
                    try {
                        meetingAction();
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
                else if(Application.isDuplicateInstance){
                    logger.debug("Closing application from here");
                    Application.closeApplication();
                }
                logger.debug("Meeting link base url is {}",Configurations.getInstance().getMeetingLinkBaseUrl());
                this.close();
            });

        });
        // The state is set and both callbacks are attached before the message is queued, so they
        // are in place whenever the request completes.
        Connection.getInstance().setConnectionState(ConnectionState.AUTHENTICATING);
        RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
    }


    /**
     * Adds a tray icon with Join, Start, Sign Out and Exit entries; a left click brings the home
     * page forward.
     */
    private void createSystemTrayIcon(){
        // The flag is set before the support check, so an unsupported tray or a failure below is
        // not retried on later logins.
        Application.isTrayCreated=true;
        if(SystemTray.isSupported()){
            try {
                SystemTray tray=SystemTray.getSystemTray();
                InputStream imgStream= this.getClass().getResourceAsStream("/images/icon/other/logo@3x.png");
                if(imgStream!=null){
                    Image loadImage= new Image(imgStream);
                    // TrayIcon takes an AWT image, so the JavaFX image is converted to a
                    // BufferedImage first.
                    BufferedImage image= SwingFXUtils.fromFXImage(loadImage,null);
                    PopupMenu popupMenu= new PopupMenu();
                    MenuItem join= new MenuItem("Join");
                    MenuItem exit= new MenuItem("Exit");
                    MenuItem start= new MenuItem("Start");
                    MenuItem signOut= new MenuItem("Sign Out");
                    join.addActionListener(this::handleJoin);
                    exit.addActionListener(this::handleExit);
                    start.addActionListener(this::handleStart);
                    signOut.addActionListener(this::handleSignOut);
                    popupMenu.add(join);
                    popupMenu.addSeparator();
                    popupMenu.add(start);
                    popupMenu.addSeparator();
                    popupMenu.add(signOut);
                    popupMenu.addSeparator();
                    popupMenu.add(exit);
                    TrayIcon trayIcon= new TrayIcon(image, XmlConstants.APPLICATION_NAME,popupMenu);
                    trayIcon.setImageAutoSize(true);
                    trayIcon.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            // Only the primary button restores the home page; clicks with other
                            // buttons are ignored by this listener.
                            if(e.getButton()==MouseEvent.BUTTON1){
                                logger.debug("Mouse button is being pressed");
                                logger.debug("Application home page is {}",Application.homePage);
                               // AWT listeners run on the AWT event thread, so the stage calls are
                               // passed to the JavaFX thread through runLater.
                               Platform.runLater(()->{
                                   logger.debug("Inside platform runlater");
                                   Application.homePage.show();
                                   Application.homePage.toFront();
                                   Application.dummyStage.hide();
                               });
                            }
                        }
                    });
                    tray.add(trayIcon);
                }
                else {
                    System.err.println("Icon not found");
                }
            }catch (Exception e){
                logger.error("Error during creation of system tray icon ",e);
            }
        }
    }

    /**
     * Clears remember-me and all stored preferences but the server address, then lets the
     * application react to the configuration change.
     */
    private void handleSignOut(ActionEvent actionEvent) {
        Platform.runLater(()->{
            PreferenceManager.getInstance().setRememberMe(false);
            // The server address outlives the clear, as on a version upgrade.
            final String ipPort = PreferenceManager.getInstance().get("DEST_ADDRESS", null);
            PreferenceManager.getInstance().clear();
            Configurations.getInstance().setIpPort(ipPort);
            Application.configurationChanged();
        });
    }

    /**
     * Does nothing while a conference is running. With no home page the user is not signed in, so
     * an alert is shown instead of starting.
     */
    private void handleStart(ActionEvent actionEvent) {
        Platform.runLater(()->{
            if(!RunningConferenceManager.getInstance().isConferenceRunning()){
                if (Application.homePage==null){
                    CustomAlert alert= new CustomAlert(1,"Can't Start Meeting!!!","Please login and try again!");
                    alert.showToFront();
                }else{
                    Application.homePage.startAction();
                }
            }
        });
    }

    private void handleExit(ActionEvent actionEvent) {
        Application.closeApplication();
    }

    /**
     * Does nothing while a conference is running. When signed out (no home page), the socket is
     * connected, the join window opens with the start page as parent, and the start page is
     * hidden. When signed in, the home page handles the join.
     */
    private void handleJoin(ActionEvent actionEvent) {
        Platform.runLater(()->{
            if(!RunningConferenceManager.getInstance().isConferenceRunning()){
                if(Application.homePage==null){
                    logger.debug("Handling join action from sys tray while signed out");
                    Application.connectWebSocket();
                    JoinMeetingStage joinMeetingStage= new JoinMeetingStage(StartPage.getInstance());
                    joinMeetingStage.showFront();
                    StartPage.getInstance().hide();
                }else {
                    Application.homePage.joinAction();
                }
            }
        });
    }

    /**
     * Shows the window and keeps it above other windows while login is pending.
     */
    public void showToFront(){
        this.show();
        this.setAlwaysOnTop(true);
    }

    /**
     * The link data is URL-decoded, then Base64-decoded, then parsed as JSON. An action equal to
     * the START value starts the given meeting; an action equal to the JOIN value joins it; any
     * other action, or none, does nothing. Invalid Base64 throws IllegalArgumentException and
     * malformed JSON throws JSONException, and both leave the success callback.
     */
    private void meetingAction() throws UnsupportedEncodingException {
        if(!Application.acquireMeetingLock()) Application.closeApplication();
        String decodedURLString = URLDecoder.decode(Application.domain_info, "UTF-8");
        byte[] decodedBytes = Base64.getDecoder().decode(decodedURLString);
        // The bytes are turned into text with the platform default charset.
        String decodedString = new String(decodedBytes);
        logger.debug("Decoded string is {}",decodedString);
        JSONObject meetingJsonObject = new JSONObject(decodedString);
        if(meetingJsonObject.has("action")){
            String actionType = meetingJsonObject.getString("action");
            // The start branch requires the meetingID and password keys, because getString throws
            // a JSONException when either one is missing.
            if(actionType.equals(URLStartType.START.getValue())){
                Conference conference = new Conference();
                conference.setConferenceID(meetingJsonObject.getString("meetingID"));
                conference.setPass(meetingJsonObject.getString("password"));
                Collection<Conference> infoList=ScheduledMeetingRepository.getInstance().getMeetingList(1);
                // The name is copied from the scheduled meeting that has the same ID. With several
                // matches the last one wins; with none, no name is set here.
                for(Conference existingConference:infoList){
                    if(existingConference.getConferenceID().equals(conference.getConferenceID())) conference.setName(existingConference.getName());
                }
                RunningConferenceManager.getInstance().setRunningConference(conference);
                BeginMeetingFlow beginMeetingFlow = new BeginMeetingFlow(StartType.Start);
                // On macOS the meeting window is left unowned and non-modal; elsewhere it is modal
                // to the home page.
                if(!OSDetector.getOsType().equals(OSDetector.OsType.MAC_OS)){
                    beginMeetingFlow.initOwner(Application.homePage);
                    beginMeetingFlow.initModality(Modality.WINDOW_MODAL);
                }
                beginMeetingFlow.show();
                beginMeetingFlow.toFront();
            }
            else if(actionType.equals(URLStartType.JOIN.getValue())){
                // With both keys, they are saved as the last joined meeting and the join flow
                // opens directly. Without them, the join form opens so the user can fill them in.
                if(meetingJsonObject.has("meetingID") && meetingJsonObject.has("password")){
                    if(meetingJsonObject.has("meetingID") && meetingJsonObject.has("password")){
                        logger.debug("Conference meeting id and password saved id {}",meetingJsonObject.getString("meetingID"));
                        Configurations.getInstance().saveLastJoinedMeetingID(meetingJsonObject.getString("meetingID"));
                        Configurations.getInstance().saveLastJoinedMeetingPass(meetingJsonObject.getString("password"));
                        BeginMeetingFlow beginMeetingFlow = new BeginMeetingFlow(StartType.Join);
                        if(!OSDetector.getOsType().equals(OSDetector.OsType.MAC_OS)){
                            beginMeetingFlow.initOwner(Application.homePage);
                            beginMeetingFlow.initModality(Modality.WINDOW_MODAL);
                        }
                        beginMeetingFlow.show();
                        beginMeetingFlow.toFront();
                    }
                }
                else {
                    JoinMeetingStage joinMeetingStage = new JoinMeetingStage(Application.homePage);
                    joinMeetingStage.showFront();
                }
            }
        }
        // Cleared so the same link data is not acted on after a later login; this line is skipped
        // if a step above throws.
        Application.domain_info=null;
    }

    @Override
    public void close() {
        super.close();

    }
}
