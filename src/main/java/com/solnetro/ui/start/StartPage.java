/*
 * Builds the start window, which offers two paths: join a meeting or sign in. The constructor
 * builds the scene, attaches the button actions, then installs the scene. Each button opens its
 * own window with this page as the parent and then hides this page. Closing the page closes the
 * whole application, and getInstance lazily creates one shared page.
 */
package com.solnetro.ui.start;

import com.solnetro.conference.Application;
import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.ui.custom_components.region.AlwaysVgrow;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.custom_components.stages.TransparentStage;
import com.solnetro.ui.start.join.JoinMeetingStage;
import com.solnetro.ui.start.login.LoginStage;
import com.solnetro.ui.util.resource.Resource;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartPage extends TransparentStage {

    private static StartPage instance = null;

    public static final int PREF_WIDTH = 494;
    public static final int PREF_HEIGHT = 323;

    private static final int BUTTON_WIDTH = 234;
    private static final int BUTTON_HEIGHT = 29;

    private static final int ICON_WIDTH = 73;
    private static final int ICON_HEIGHT = 50;

    protected Scene scene;

    private Button joinButton;
    private Button signInButton;

    private final Logger logger;
    /**
     * Counter shared by all pages; each constructor call uses the current value in its logger name
     * and then increments it, so the first page logs as StartPage[0] and the next as StartPage[1].
     */
    private static int ID = 0;

    /**
     * Synchronized so two threads making the first call at once cannot both see null and build two
     * pages; later calls return the stored page.
     */
    public static synchronized StartPage getInstance() {
        if (instance == null) {
            instance = new StartPage();
        }
        return instance;
    }

    public StartPage() {
        super(PREF_WIDTH, 40, PREF_HEIGHT, getLabel(),"linear-gradient(to bottom, #F7F9FC, #F7FBFF)");
        logger =  LoggerFactory.getLogger("StartPage[" + ID++ + "]");
        // createScene must run before setActions, which attaches handlers to the buttons it
        // creates, and before setScene installs the scene it builds.
        createScene();
        setActions();
        setScene(scene);
    }

    public void createScene(){

        // start page; join a meeting or sign in.
        joinButton = new Button("Join a Meeting");
        joinButton.getStyleClass().add("join-button");
        joinButton.setMinSize(BUTTON_WIDTH, BUTTON_HEIGHT);
        joinButton.setMaxSize(BUTTON_WIDTH, BUTTON_HEIGHT);

        signInButton = new Button("Sign In");
        signInButton.getStyleClass().add("sign-in-button");
        signInButton.setMinSize(BUTTON_WIDTH, BUTTON_HEIGHT);
        signInButton.setMaxSize(BUTTON_WIDTH, BUTTON_HEIGHT);
        signInButton.setEffect(new DropShadow(6.0, 0, 3, Color.web("#00000029", 1.0)));

        Label versionLabel = new Label("Version-1.0.22");
        versionLabel.setStyle("-fx-font-family:Roboto;-fx-font-weight:400;-fx-font-size:9px;-fx-text-fill:#3A3A3A;");

        VBox kloudTalkIcon = new VBox();
        kloudTalkIcon.setMinSize(ICON_WIDTH, ICON_HEIGHT);
        kloudTalkIcon.setMaxSize(ICON_WIDTH, ICON_HEIGHT);
        kloudTalkIcon.getStyleClass().add("icon-box");

        // The spacers, icon and buttons stack from the top; AlwaysVgrow takes the leftover height,
        // which pushes the version label to the bottom, above the 20px bottom padding.
        root.getChildren().addAll(
                new VerticalSpace(52),
                kloudTalkIcon,
                new VerticalSpace(23),
                this.joinButton,
                new VerticalSpace(12),
                this.signInButton,
                new AlwaysVgrow(),
                versionLabel
        );
        root.setEffect(new DropShadow(16, 0, 4, Color.web("#00000040", 1)));
        root.setPadding(new Insets(0,0,20,0));
        root.setAlignment(Pos.CENTER);
        // The transparent holder is sized by the superclass around root, leaving room for root's
        // drop shadow; the transparent scene fill keeps that margin see-through.
        VBox rootHolder = new VBox(root);
        rootHolder.setMinSize(getRootHolderWidth(), getRootHolderHeight());
        rootHolder.setMaxSize(getRootHolderWidth(), getRootHolderHeight());
        rootHolder.setStyle("-fx-background-color:transparent;");
        rootHolder.setAlignment(Pos.CENTER);
        this.scene = new Scene(rootHolder);
        this.scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(Resource.getUrlAsString("css/firstPage.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/joinMeetTextField.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/JoinCancelBtn.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/closeButtonSettingSchedule.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/joinSatgeTitileBar.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/joinComboStyle.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/checkBoxStyle.css"));

        scene.setOnKeyPressed(this);
    }

    private void setActions(){
        // Connects the web socket before the join dialog opens, and only hides this page, because
        // close() would end the application; the dialog's Cancel shows this page again.
        this.joinButton.setOnAction(event -> {
            Application.connectWebSocket();
            JoinMeetingStage joinMeetingStage = new JoinMeetingStage(StartPage.this);
            joinMeetingStage.showFront();
            StartPage.this.hide();
        });

        // Sign-in follows the same hand-off: the login window gets this page as parent and this
        // page is hidden.
        this.signInButton.setOnAction(event -> {
            LoginStage loginStage=new LoginStage(StartPage.this);
            loginStage.show();
            StartPage.this.hide();
        });
    }

    /**
     * Static because its result is passed to super(...), where no instance method can run yet; the
     * title row is a 25x17 icon box plus the application name, fixed at 300px wide.
     */
    private static HBox getLabel(){
        Label label= new Label(XmlConstants.APPLICATION_NAME);
        label.setStyle("-fx-text-fill:black;-fx-font-size:12px;-fx-font-weight:bold;-fx-font-family:Roboto;-fx-background-color:transparent;");

        VBox icon=new VBox();
        icon.setMinSize(25,17);
        icon.setMaxSize(25,17);
        icon.getStyleClass().add("join-title-label");

        HBox titleLabel= new HBox(icon,label);
        titleLabel.setAlignment(Pos.CENTER_LEFT);
        titleLabel.setPadding(new Insets(7,0,0,10));
        titleLabel.setMinWidth(250+50);
        titleLabel.setMaxWidth(250+50);
        titleLabel.setSpacing(12);
        return titleLabel;
    }

    /**
     * Closing the start window shuts down the application, not just this stage.
     */
    @Override
    public void close() {
        Application.closeApplication();
    }

}
