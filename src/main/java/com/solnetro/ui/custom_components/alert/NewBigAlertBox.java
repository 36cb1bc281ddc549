/*
 * Shows a fixed-size, borderless, transparent window that reports a meeting error, with a ring
 * spinner that fills over about three seconds before the window closes. The constructor picks the
 * header colour and body text from the description, then createScene builds the spinner, a
 * background task that advances it, a closing timer and the layered layout. Nothing moves until
 * showToFront shows the stage and starts both the task thread and the timer. An instance can be
 * shown this way only once, since a Thread cannot be started twice.
 */
package com.solnetro.ui.custom_components.alert;

import com.solnetro.ui.util.resource.Resource;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewBigAlertBox extends Stage {

    private Label topLabel, meetingType, headerLabel, descriptionLabel, bottomLabel;
    private VBox root;
    private ProgressIndicator spinner;
    private Thread taskThread;
    private Timeline timeline;

    private Logger logger = LoggerFactory.getLogger(NewBigAlertBox.class);

    public NewBigAlertBox(String errorHeader, String errorDesc, String conferenceID) {
        super(StageStyle.TRANSPARENT);

        headerLabel = new Label(errorDesc);

        String bodyString = "";
        // Only the exact text "Meeting Not Running" gives the amber header and "not running" body;
        // any other description, even with different case, gives the red header and "invalid
        // meeting" body. A null description throws here.
        if (errorDesc.equals("Meeting Not Running")) {
            bodyString = "Meeting ID: " + conferenceID + " is not running";
            headerLabel.setStyle("-fx-font-size:19px;-fx-font-weight:700;-fx-font-family:Nunito;-fx-text-fill:#F6B500;");
        }
        else {
            bodyString = "Meeting ID: " + conferenceID + " is an invalid meeting";
            headerLabel.setStyle("-fx-font-size:19px;-fx-font-weight:700;-fx-font-family:Nunito;-fx-text-fill:#FF0000;");
        }

        descriptionLabel = new Label(bodyString);
        descriptionLabel.setStyle("-fx-font-size:14px;-fx-font-weight:600;-fx-font-family:Nunito;-fx-text-fill:#000000;");

        descriptionLabel.setWrapText(true);

        // createScene adds headerLabel and descriptionLabel to the card, so both must be set
        // before this call.
        createScene();
    }

    private void createScene() {
        this.setResizable(false);
        this.setMinWidth(500);
        this.setMaxWidth(500);
        this.setMinHeight(320);
        this.setMaxHeight(320);

        //Add circular spinner
        spinner = new ProgressIndicator();
        // Setting zero makes the ring start empty instead of spinning as an indeterminate
        // indicator, which is the ProgressIndicator default.
        spinner.setProgress(0.0);
        spinner.setMinSize(40, 40);
        spinner.setMaxSize(40, 40);
        spinner.getStyleClass().add("custom-spinner");

        //Create thread for progress transition
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The loop runs 101 steps of 30 ms each, about 3.03 seconds, close to the
                // three-second closing timer.
                for (int i = 0; i <= 100; i++) {
                    // The copy is effectively final, so the lambda can capture it where it could
                    // not capture i.
                    int progress = i;
                    Thread.sleep(30);
                    // The task runs off the FX thread, so each update is posted back to it; for
                    // example i = 45 sets the progress to 0.45.
                    Platform.runLater(() -> spinner.setProgress(progress / 100.0));
                }
                return null;
            }
        };
        // The thread is only created here; showToFront starts it.
        taskThread = new Thread(task);

        //Create timer to close alert after timer has ended
        timeline = new Timeline(new KeyFrame(
                Duration.seconds(3),
                e -> close()
        ));
        timeline.setCycleCount(-1);//-1 means Infinite Loop

        //Create main container
        root = new VBox();
        // The 400 by 250 card sits inside a 500 by 320 transparent scene, leaving a margin where
        // the drop shadow can render.
        root.setMinSize(400, 250);
        root.setMaxSize(400, 250);
        root.setStyle("-fx-background-radius:8px;-fx-border-color:transparent;-fx-background-color:#FFFFFF;");
        root.getChildren().addAll(spinner, headerLabel, descriptionLabel);

        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(10, 10, 10, 10));
        root.setSpacing(20);
        root.setEffect(new DropShadow(12.0, 0.0, 4.0, Color.web("#00000040",1.0)));

        VBox rootVboxHolderVbox = new VBox();
        rootVboxHolderVbox.setAlignment(Pos.CENTER);
        rootVboxHolderVbox.getChildren().addAll(root);
        rootVboxHolderVbox.setStyle("-fx-background-color:transparent;");

        // The scene size matches the stage's fixed bounds, and the transparent fill together with
        // the transparent stage style leaves only the rounded card and its shadow visible.
        Scene scene = new Scene(rootVboxHolderVbox, 500, 320);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().addAll(Resource.getUrlAsString("css/settingsElements.css"));

        this.setScene(scene);
    }

    public void showToFront() {
        logger.debug("called show method of new alert");
        this.show();
        this.toFront();
        // The task and the timer start after the stage is shown, so the three seconds count from
        // when the window is visible.
        taskThread.start();
        timeline.play();
    }
}
