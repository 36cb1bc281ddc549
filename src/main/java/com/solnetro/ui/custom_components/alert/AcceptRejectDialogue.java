/*
 * Two-button confirmation window built on TransparentStage, with a header in the title area, a
 * message, and a right-aligned pair of buttons. The constructor stores the texts, creates the
 * buttons, and then builds the scene that places them. On systems other than macOS it also makes
 * the window modal to its parent. The negative button closes the window. The positive button gets
 * no action here, so callers attach one through getPositiveButton.
 */
package com.solnetro.ui.custom_components.alert;

import com.solnetro.ui.custom_components.region.AlwaysVgrow;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.custom_components.stages.TransparentStage;
import com.solnetro.ui.util.resource.Resource;
import com.solnetro.utils.configuration.OSDetector;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcceptRejectDialogue extends TransparentStage {
    private static final double WIDTH = 400;
    private static final double HEIGHT = 200;
    /**
     * Passed to TransparentStage as the height of its title area.
     */
    private static final double TITLE_BAR_HEIGHT = 40;
    private static final double BUTTON_WIDTH = 60;
    private static final double BUTTON_HEIGHT = 25;
    private Scene scene;
    private final String alertMessage;
    private final String allowButtonMessage;
    private final String denyButtonMessage;
    private Button positiveButton;
    private Button negativeButton;
    private final Stage parentStage;
    private final Logger logger =  LoggerFactory.getLogger(AcceptRejectDialogue.class);

    public AcceptRejectDialogue(Stage parent,String header,String alertMessage,String allowButtonMessage,String denyButtonMessage){
        // getLabel must be static because it is evaluated as a constructor argument, before this
        // object exists and before any field here is assigned.
        super(WIDTH, TITLE_BAR_HEIGHT, HEIGHT, getLabel(header),"linear-gradient(to right, #F7F9FC, #F7FBFF)");
        parentStage = parent;
        this.alertMessage = alertMessage;
        this.allowButtonMessage = allowButtonMessage;
        this.denyButtonMessage = denyButtonMessage;
        // createScene adds positiveButton and negativeButton to its button row, so they must be
        // created before it runs.
        createButtons();
        createScene();
        // initOwner and initModality may only be called before the stage is first shown, which is
        // why they sit in the constructor. On macOS the dialogue gets neither an owner nor
        // modality, so it does not block the parent window.
        if (!OSDetector.getOsType().equals(OSDetector.OsType.MAC_OS)) {
            initOwner(parentStage);
            initModality(Modality.WINDOW_MODAL);
        }
        setScene(scene);
    }

    private void createButtons() {
        positiveButton = new Button(allowButtonMessage);
        // Only the positive button may widen to fill the row; the negative one is pinned to 60 by
        // 25.
        HBox.setHgrow(positiveButton, Priority.ALWAYS);
        // confirmYes and confirmNo are ids that the stylesheets loaded in createScene can target.
        positiveButton.setId("confirmYes");
        negativeButton = new Button(denyButtonMessage);
        negativeButton.setMinSize(BUTTON_WIDTH,BUTTON_HEIGHT);
        negativeButton.setMaxSize(BUTTON_WIDTH,BUTTON_HEIGHT);
        negativeButton.setId("confirmNo");
        negativeButton.setOnAction((event) -> onClose());
    }

    private void createScene() {
        Label messageLabel = new Label(alertMessage);
        messageLabel.setStyle("-fx-font-family:Nunito;" +
                "-fx-font-size:14px;" +
                "-fx-font-weight:400;" +
                "-fx-text-fill:#292929;"
        );
        messageLabel.setAlignment(Pos.TOP_CENTER);
        HBox buttonHolderHbox = new HBox();
        // An 8-pixel HorizontalSpace separates the two buttons.
        buttonHolderHbox.getChildren().addAll(positiveButton, new HorizontalSpace(8), negativeButton);
        buttonHolderHbox.setAlignment(Pos.BOTTOM_RIGHT);
        VBox.setVgrow(buttonHolderHbox, Priority.ALWAYS);
        VBox mainContainer = new VBox();
        mainContainer.getChildren().addAll(messageLabel, new AlwaysVgrow(), buttonHolderHbox);
        mainContainer.setAlignment(Pos.CENTER);
        mainContainer.setPadding(new Insets(14, 14, 14, 14));
        VBox.setVgrow(mainContainer, Priority.ALWAYS);
        // root is inherited from TransparentStage and receives the message layout. It is then
        // wrapped in a transparent holder fixed to the size given by the superclass's
        // getRootHolderWidth and getRootHolderHeight.
        root.getChildren().addAll(mainContainer);
        VBox rootHolder = new VBox(root);
        rootHolder.setMinSize(getRootHolderWidth(), getRootHolderHeight());
        rootHolder.setMaxSize(getRootHolderWidth(), getRootHolderHeight());
        rootHolder.setStyle("-fx-background-color:transparent;");
        rootHolder.setAlignment(Pos.CENTER);
        scene = new Scene(rootHolder);
        // Without a transparent fill, the scene's default white background would fill the area the
        // holder leaves uncovered.
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(Resource.getUrlAsString("css/choiceBox.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/joinMeetTextField.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/JoinCancelBtn.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/closeButtonSettingSchedule.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/joinSatgeTitileBar.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/joinComboStyle.css"));
        scene.getStylesheets().add(Resource.getUrlAsString("css/alert.css"));
        // This stage itself receives key presses, through the key handler it inherits from
        // TransparentStage.
        scene.setOnKeyPressed(this);
    }

    public void onClose() {
        // Only closes the window and records no choice, so callers that need the answer act inside
        // the positive button's own handler.
        super.close();
    }

    private static HBox getLabel(String header) {
        Label label = new Label(header);
        label.setStyle("-fx-text-fill:#999999;" +
                "-fx-font-size:12px;" +
                "-fx-font-weight:bold;" +
                "-fx-font-family:Roboto;" +
                "-fx-background-color:transparent;"
        );
        VBox icon = new VBox();
        // A 25 by 17 box whose look comes only from the join-title-label style class.
        icon.setMinSize(25,17);
        icon.setMaxSize(25,17);
        icon.getStyleClass().add("join-title-label");
        HBox titleLabel = new HBox(icon,label);
        titleLabel.setAlignment(Pos.CENTER_LEFT);
        titleLabel.setPadding(new Insets(7,0,0,10));
        // The title row is fixed at 300 pixels (WIDTH 400 minus 100).
        titleLabel.setMinWidth(WIDTH-100);
        titleLabel.setMaxWidth(WIDTH-100);
        titleLabel.setSpacing(12);
        return titleLabel;
    }

    public Button getPositiveButton() {
        return positiveButton;
    }

}
