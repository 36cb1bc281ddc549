/*
 * Shows one conference as a fixed-width card with its name and its start time in "hh:mm a" form,
 * and lays a ToggleButton over the card to catch clicks. When the card becomes selected, it stores
 * the conference ID in HistoryListManager, swaps the card's style class, and replaces whatever the
 * history page's center HBox holds with this card's MeetingDetails panel. The MeetingDetails panel
 * is built once in the constructor and registers listeners there, so onClose must be called when
 * the card is discarded to release them.
 */
package com.solnetro.ui.meeting_list;

import com.solnetro.conference.Conference;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.utils.time.TimeFormatter;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetingCard extends StackPane {
    public static final int CARD_WIDTH = 360;
    private Conference conference;
    private HistoryPage historyPage;
    private ToggleButton toggleButton;
    private VBox vBox;
    /**
     * Captured once from the history page at construction and cast to HBox on selection, so that
     * center node must be an HBox or selecting the card throws ClassCastException.
     */
    private Node center;
    private MeetingDetails meetingDetails;
    private final Scene mainScene;
    private final Logger logger = LoggerFactory.getLogger(MeetingCard.class);

    public MeetingCard(Conference conference, HistoryPage historyPage, Scene scene) {
        this.conference = conference;
        this.historyPage = historyPage;
        this.center = historyPage.getCenter();
        this.mainScene = scene;
        vBox = new VBox();
        toggleButton = new ToggleButton();
        // Built eagerly, one per card; its constructor registers it with the running-conference
        // and connection managers, which onClose undoes.
        meetingDetails = new MeetingDetails(this.conference, mainScene);
        createScene();
        setOnAction();
    }

    private void createScene() {
        Label meetingName = new Label(conference.getName());
        TimeFormatter timeFormatter = new TimeFormatter();
        Label startTime = new Label(timeFormatter.getFormattedTime(conference.getStartTime(), "hh:mm a"));
        meetingName.setStyle("""
                -fx-font-size:18px;\
                -fx-font-family:Roboto;\
                -fx-font-weight:bold;\
                -fx-text-fill:#000000;""");
        meetingName.setWrapText(true);
        startTime.setStyle("""
                -fx-font-family:Nunito;\
                -fx-font-weight:400;\
                -fx-font-size:16px;\
                -fx-text-fill:#9A9A9A;""");
        vBox.setMinWidth(CARD_WIDTH);
        vBox.setMaxWidth(CARD_WIDTH);
        vBox.setPadding(new Insets(16));
        vBox.getChildren().addAll(
                meetingName,
                new VerticalSpace(4),
                startTime
        );
        vBox.getStyleClass().add("selectedCard");
        vBox.setEffect(new DropShadow(2, 0, 1, Color.web("#0000001A", 1)));
        toggleButton.setMinWidth(CARD_WIDTH);
        toggleButton.setMaxWidth(CARD_WIDTH);
        toggleButton.getStyleClass().add("toggleButton");
        // The toggle button is added after the VBox so the StackPane paints it on top, where it
        // receives every click on the card.
        getChildren().addAll(vBox, toggleButton);
        // The card's height depends on how the name wraps, so the overlay button tracks the VBox
        // height to keep covering the whole card; the Number from heightProperty is a boxed
        // Double.
        vBox.heightProperty().addListener((obs, oldV, newV) -> {
            toggleButton.setMinHeight((Double)newV);
            toggleButton.setMaxHeight((Double)newV);
        });

    }

    private void setOnAction() {
        toggleButton.setOnAction(e -> {
            // Firing a ToggleButton flips its state first, so clicking an already selected card
            // would deselect it; forcing true here means deselection only happens from outside
            // this handler.
            toggleButton.setSelected(true);
        });
        toggleButton.selectedProperty().addListener((obs, oldV, newV) -> {
            if(newV) {
                // The owner stage is read from the scene's current window on every selection
                // rather than at construction.
                meetingDetails.setPopupParent((Stage)mainScene.getWindow());
                logger.debug("Press on meeting card toggle button");
                HistoryListManager.getInstance().setMeetingId(conference.getConferenceID());
                // Clearing first means exactly one of the two card style classes is ever present
                // on the VBox.
                vBox.getStyleClass().clear();
                vBox.getStyleClass().add("unselectedCard");
                HBox hBox = (HBox)center;
                hBox.getChildren().clear();
                hBox.getChildren().add(meetingDetails);
            }else{
               vBox.getStyleClass().clear();
               vBox.getStyleClass().add("selectedCard");
            }
        });
    }

    /**
     * Delegates to the details panel so its manager registrations are removed along with the card.
     */
    public void onClose(){
        meetingDetails.onClose();
    }

    public ToggleButton getToggleButton() {
        return toggleButton;
    }
}
