/*
 * Standalone window that shows a waiting message with a Leave button. The Leave button and the
 * window's close request both go to onClose. That method closes this window, closes the running
 * conference's meeting page if a conference exists, and then tells the conference manager to
 * leave. onStop lets code off the JavaFX thread trigger the same shutdown.
 */
package com.solnetro.ui.conference.waiting_view;

import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.custom_components.region.AlwaysVgrow;
import com.solnetro.ui.util.resource.Resource;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitingPage extends Stage {
    private Scene scene;
    private final String message;
    private Logger logger;

    public WaitingPage(String message){
        this.message = message;
        logger = LoggerFactory.getLogger(WaitingPage.class);
        createScene();
        setOnCloseRequest((event) -> onClose());
    }

    private void createScene() {
        Label messageLabel = new Label(message);
        messageLabel.setStyle("-fx-font-size:30px;" +
                "-fx-font-weight:bold;" +
                "-fx-text-fill:dodgerblue;" +
                "-fx-font-family:Roboto;"
        );
        // Long messages wrap onto further lines instead of being cut to a single line.
        messageLabel.setWrapText(true);
        Button endButton = new Button("Leave");
        endButton.setStyle("-fx-background-color:#DF0000;" +
                "-fx-background-radius:8px;" +
                "-fx-border-color:transparent;" +
                "-fx-font-size:12px;" +
                "-fx-font-family:Roboto;" +
                "-fx-text-fill:white;"
        );
        endButton.setMinSize(150,35);
        endButton.setMaxSize(150,35);
        endButton.setOnAction((event) -> onClose());
        HBox buttonHolder = new HBox(endButton);
        buttonHolder.setAlignment(Pos.BOTTOM_RIGHT);
        buttonHolder.setPadding(new Insets(0,0,0,0));
        VBox mainBox = new VBox(new AlwaysVgrow(), messageLabel,new AlwaysVgrow(),buttonHolder);
        mainBox.setPadding(new Insets(0, 40, 40, 40));
        mainBox.setAlignment(Pos.CENTER);
        mainBox.setStyle("-fx-background-color: linear-gradient(to bottom, #F7F9FC, #F7FBFF);");
        // Opens at 1080 by 600 pixels and cannot be shrunk below 600 by 600.
        scene = new Scene(mainBox,1080,600);
        setMinHeight(600);
        setMinWidth(600);
        getIcons().add(new Image(Resource.getUrlAsString("images/icon/other/logo@3x.png")));
        setTitle(XmlConstants.APPLICATION_NAME);
        setScene(scene);
    }

    public void onClose(){
        close();
        // Guarded because there may be no running conference; in that case only this window
        // closes, and leaveConference is still called afterwards.
        if(RunningConferenceManager.getInstance().getRunningConference()!=null){
            MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
            meetingPage.onClose();
        }
        RunningConferenceManager.getInstance().leaveConference();
    }

    public void onStop(){
        // Defers onClose to the JavaFX application thread, where stage operations must run, so any
        // thread may call onStop.
        Platform.runLater(this::onClose);
    }
}
