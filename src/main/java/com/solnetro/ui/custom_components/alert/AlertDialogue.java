/*
 * Builds the body of a CustomAlert: a header row, a separator, the message text and a row of
 * buttons chosen by a numeric type. Every button closes the owning alert. For the two-choice
 * kinds, the buttons also record the choice with setPositiveResult, which the caller reads back
 * through getResult. The panel has a fixed height of 150 pixels and a drop shadow.
 */
package com.solnetro.ui.custom_components.alert;

import com.solnetro.ui.custom_components.region.AlwaysVgrow;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertDialogue extends VBox {

    Logger logger = LoggerFactory.getLogger(AlertDialogue.class);
    public AlertDialogue(CustomAlert alert, int type, String header, String content){
        createScene(alert, type, header, content);
        // Drop shadow with a blur radius of 12, offset 4 pixels downward and none sideways.
        setEffect(new DropShadow(12, 0, 4, Color.web("#00000040", 1)));
        // container, headerBox, confirmYes and confirmNo are ids that a stylesheet can target;
        // CustomAlert loads css/alert.css into the same scene.
        setId("container");
        setSpacing(6);
        setMinHeight(150);
        setMaxHeight(150);
    }

    private void createScene(CustomAlert alert, int type, String header, String content) {
        Label headerLabel = new Label(header);
        headerLabel.setStyle("-fx-font-family:Roboto;" +
                "-fx-font-size:14px;" +
                "-fx-font-weight:bold;" +
                "-fx-text-fill:white;"
        );
        HBox headerBox = new HBox(headerLabel);
        headerBox.setAlignment(Pos.CENTER);
        headerBox.setId("headerBox");
        headerBox.setPrefSize(350,30);
        Label contentLabel = new Label(content);
        contentLabel.setStyle("-fx-font-family:Roboto;" +
                "-fx-font-size:16px;" +
                "-fx-font-weight:600;" +
                 "-fx-text-fill:#333333;"
        );
        HBox contentBox = new HBox(contentLabel);
        contentBox.setAlignment(Pos.TOP_LEFT);
        contentBox.setPadding(new Insets(15));
        VBox box = new VBox(headerBox,new Separator(Orientation.HORIZONTAL),contentBox);
        HBox buttonBox;

        // Type 1 gives an error row, 2 information and 3 warning; 0 or any other value falls
        // through to a yes/no confirmation. For example, type 7 shows Yes and No.
        buttonBox = switch (type) {
            case 1 -> error(alert);
            case 2 -> information(alert);
            case 3 -> warning(alert);
            default -> confirmation(alert);
        };

        // Right and bottom padding of 15 pixels keep the buttons off the panel's edge.
        buttonBox.setPadding(new Insets(0,15,15,0));

        // Clearing first means that if createScene runs again, the content is replaced rather than
        // appended.
        getChildren().clear();
        getChildren().addAll(box,new AlwaysVgrow(),buttonBox);
    }

    private HBox confirmation(CustomAlert alert) {
        logger.debug("Inside confirmation");
        Button yesButton =new Button("Yes");
        yesButton.setId("confirmYes");
        // Yes stores true and No stores false. In both handlers the alert is closed before the
        // result is stored.
        yesButton.setOnAction(event -> {
            alert.close();
            alert.setPositiveResult(true);
        });
        Button noButton =new Button("No");
        noButton.setId("confirmNo");
        noButton.setOnAction(event -> {
            alert.close();
            alert.setPositiveResult(false);
        });
        HBox buttonBox = new HBox(yesButton, noButton);
        buttonBox.setAlignment(Pos.BOTTOM_RIGHT);
        buttonBox.setSpacing(6);
        return buttonBox;
    }

    private HBox error(CustomAlert alert) {
        logger.debug("Inside error");
        Button okButton =new Button("Ok");
        // Uses the confirmNo id, so this lone Ok is styled like a negative button, unlike the
        // information alert's confirmYes.
        okButton.setId("confirmNo");
        // The error and information buttons only close the alert and never call setPositiveResult,
        // so getResult keeps CustomAlert's initial true.
        okButton.setOnAction(event ->{
            alert.close();
        });
        HBox buttonBox = new HBox(okButton);
        buttonBox.setAlignment(Pos.BOTTOM_RIGHT);
        return buttonBox;
    }

    private HBox information(CustomAlert alert) {
        logger.debug("Inside information");
        Button okButton =new Button("Ok");
        okButton.setId("confirmYes");
        okButton.setOnAction(event ->{
            alert.close();
        });
        HBox buttonBox = new HBox(okButton);
        buttonBox.setAlignment(Pos.BOTTOM_RIGHT);
        return buttonBox;
    }

    private HBox warning(CustomAlert alert) {
        logger.debug("Inside warning");
        Button ignoreButton =new Button("Ok,ignore ");
        ignoreButton.setId("confirmYes");
        // Ok,ignore stores true and Exit stores false, mirroring Yes and No in the confirmation
        // row.
        ignoreButton.setOnAction(event ->{
            alert.close();
            alert.setPositiveResult(true);
        });
        Button exitButton =new Button("Exit");
        exitButton.setId("confirmNo");
        exitButton.setOnAction(event -> {
            alert.close();
            alert.setPositiveResult(false);
        });
        HBox buttonBox = new HBox(ignoreButton, exitButton);
        buttonBox.setSpacing(6);

        buttonBox.setAlignment(Pos.BOTTOM_RIGHT);
        return buttonBox;
    }

}
