/*
 * Thin 20-pixel connection-status bar that changes its colour and text for each connection state.
 * It is hidden at construction. It becomes visible for the connecting, authenticating and
 * no-internet states. The connected and authorized states start a delayed fade meant to hide it
 * again. setStatus may be called from any thread and re-posts itself to the JavaFX thread.
 */
package com.solnetro.ui.connection;

import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.util.UIHelper;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusIndicator extends VBox {

    private final Label statusLabel;
    private final Logger logger;

    public StatusIndicator(){
        setMinHeight(20);
        setMaxHeight(20);
        logger = LoggerFactory.getLogger(StatusIndicator.class);
        statusLabel = new Label();
        statusLabel.setStyle("-fx-font-family:Roboto;" +
                "-fx-text-fill:white;"
        );
        getChildren().addAll(statusLabel);
        setAlignment(Pos.CENTER);
        UIHelper.setVisible(this,false);
    }

    public void setStatus(ConnectionState status) {
        // Calls made off the JavaFX thread are re-queued through runLater and return at once, so
        // the switch below always runs on the application thread.
        if(!Platform.isFxApplicationThread()){
            Platform.runLater(()->setStatus(status));
            return;
        }
        // A status with no case here leaves the bar's colour, text and visibility unchanged.
        switch (status){
            case CONNECTED -> setConnected();
            case CONNECTING -> setConnecting();
            case AUTHENTICATING -> setAuthenticating();
            case AUTHORIZED -> setAuthorized();
            case NO_INTERNET -> setNoInternet();
        }
    }

    private void setConnected() {
        setStyle("-fx-background-color:green;");
        statusLabel.setText("Connected");
        showTransition();
    }
    private void setConnecting() {
        setStyle("-fx-background-color:red;");
        statusLabel.setText("Connecting");
        UIHelper.setVisible(this,true);

    }
    private void setAuthenticating() {
        setStyle("-fx-background-color:orange;");
        statusLabel.setText("Logging in ......");
        UIHelper.setVisible(this,true);
    }

    private void setAuthorized() {
        setStyle("-fx-background-color:green;");
        statusLabel.setText("Authorized Successfully");
        showTransition();
    }

    private void setNoInternet() {
        setStyle("-fx-background-color:red;");
        statusLabel.setText("No Internet");
        UIHelper.setVisible(this,true);
        // When a conference is running this branch only writes a debug log; nothing is stopped
        // here.
        if(RunningConferenceManager.getInstance().isConferenceRunning()){
            logger.debug("Conference is conference and has to be stopped");
        }
    }

    private void showTransition() {
        // After a two-second pause, a one-second FadeTransition from opacity 1 to 0 is played, and
        // its finish handler hides the bar. The single cycle means the pause fires once per call.
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(2), e ->{
            FadeTransition fadeTransition = new FadeTransition(Duration.seconds(1));
            fadeTransition.setFromValue(1);
            fadeTransition.setToValue(0);
            fadeTransition.setOnFinished(e2 -> UIHelper.setVisible(this,false));
            fadeTransition.play();
        }));
        timeline.setCycleCount(1);
        timeline.play();
    }
}
