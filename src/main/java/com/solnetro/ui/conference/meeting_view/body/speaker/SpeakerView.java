/*
 * Builds the speaker layout of a meeting. A large center image sits beside a right column, and the
 * column holds the local user's own tile above a scrolling list of tiles for every other
 * participant. Participants come from the running conference held by RunningConferenceManager, and
 * the local user is matched by the participant ID in Configurations. Callers set images through
 * getImageProperty and call refreshList when the participant set changes.
 */
package com.solnetro.ui.conference.meeting_view.body.speaker;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.ui.conference.meeting_view.body.ParticipantView;

import java.util.Collection;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeakerView extends BorderPane {

    /**
     * Tile sizes in pixels: the local user's tile uses the SELF_ pair and the other tiles use the
     * PARTICIPANT_ pair. WIDTH_SUBTRACT is the margin beside the image while the right column is
     * hidden.
     */
    public static final int SELF_CAONTAINER_WIDTH = 260;
    public static final int SELF_CONTAINER_HEIGHT = 146;
    public static final int PARTICIPANT_WIDTH = 217;
    public static final int PARTICIPANT_HEIGHT = 132;
    public static final int WIDTH_SUBTRACT = 50;
    private ScrollPane participantListScroll;
    private AnchorPane screenAnchor;
    private BorderPane selfPane;
    private Logger logger = LoggerFactory.getLogger(SpeakerView.class);
    private VBox rightPaneVbox;
    private ImageView imageView;
    private GridPane gridPane;
    private BorderPane borderPane;
    private ParticipantView myselfUI;
    private ObjectProperty<Image> imageProperty;
    /**
     * The scroll pane and anchor pane are created before createScene because its helpers fill and
     * place them. The borderPane argument is only stored.
     */
    public SpeakerView(BorderPane borderPane) {
        this.borderPane = borderPane;
        participantListScroll = new ScrollPane();
        screenAnchor = new AnchorPane();
        createScene();
    }

    private void createScene() {
        participantListScroll.getStyleClass().add("speakerViewScrollPane");
        participantListScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        participantListScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(participantListScroll,Priority.ALWAYS);


        rightPaneVbox = geListView();
        createScreen();

        this.setStyle("-fx-background-color: radial-gradient(center 0% 50%, radius 50%, #051124, #051224);");

        this.setCenter(gridPane);

        this.setRight(rightPaneVbox);

    }

    /**
     * Also sets myselfUI and the scroll content, and refreshList later replaces both.
     */
    private VBox geListView() {

        VBox rightPaneVbox = new VBox();

        myselfUI =updateMyself();

        VBox participantListVBox = getListVbox();
        participantListScroll.setContent(participantListVBox);

        selfPane = new BorderPane();
        selfPane.setCenter(myselfUI);
        rightPaneVbox.getChildren().addAll(selfPane,participantListScroll);
        rightPaneVbox.setAlignment(Pos.TOP_LEFT);
        rightPaneVbox.setSpacing(10.0);
        rightPaneVbox.setStyle("-fx-background-color:transparent;");

        return rightPaneVbox;

    }
    private void createScreen() {

        imageProperty = new SimpleObjectProperty<>();
        imageView = new ImageView();
        imageView.imageProperty().bind(imageProperty);
        imageView.setPreserveRatio(true);

        screenAnchor.getChildren().add(imageView);

        gridPane = new GridPane();
        gridPane.getChildren().add(screenAnchor);
        gridPane.setAlignment(Pos.CENTER);

        // The image area tracks the view size minus room for the right column and the bottom
        // margin. A 1000 by 600 view gives 690 by 530, and the ImageView fits inside that while
        // keeping its aspect ratio.
        gridPane.prefWidthProperty().bind(widthProperty().subtract(310));
        gridPane.prefHeightProperty().bind(heightProperty().subtract(70));
        imageView.fitWidthProperty().bind(gridPane.prefWidthProperty());
        imageView.fitHeightProperty().bind(gridPane.prefHeightProperty());

        // Runs only when the width changes, so the first layout keeps the right column until a
        // resize happens. Calling bind again replaces the previous binding.
        widthProperty().addListener((observable, oldValue, newValue) -> {

            double width = newValue.doubleValue();

            // Below 800 pixels the column is removed and the image takes the width minus 50, so
            // 700 gives 650. At 800 or more the column returns and the image width is again the
            // width minus 310.
            if (width < 800) {

                this.setRight(null);
                gridPane.prefWidthProperty().bind(widthProperty().subtract(WIDTH_SUBTRACT));

            } else {

                this.setRight(rightPaneVbox);
                gridPane.prefWidthProperty().bind(widthProperty().subtract(310));
            }
        });

    }
    /**
     * Builds a new 260 by 146 tile on every call for the participant whose ID matches the
     * configured one.
     */
    private ParticipantView updateMyself(){

        ClientParticipant myself =
                RunningConferenceManager.getInstance()
                        .getRunningConference().getParticipant(Configurations.getInstance().getParticipantID());

        ParticipantView returnUi = new ParticipantView(SELF_CAONTAINER_WIDTH,SELF_CONTAINER_HEIGHT,myself);

        return returnUi;

    }
    private VBox getListVbox(){

        VBox participantListVBox = new VBox();

        Collection<ClientParticipant> clientParticipants =
                RunningConferenceManager.getInstance()
                        .getRunningConference().getParticipantList();

        for (ClientParticipant clientParticipant : clientParticipants) {

            // The local user already has its own tile above the list, so its entry is skipped
            // here.
            if(clientParticipant.getID().equals(Configurations.getInstance().getParticipantID())) continue;

            participantListVBox.getChildren().add(new ParticipantView(PARTICIPANT_WIDTH, PARTICIPANT_HEIGHT,clientParticipant));
        }
        participantListVBox.setSpacing(10.0);

        return participantListVBox;

    }

    /**
     * Replaces the self tile and the whole list with nodes rebuilt from the current conference
     * state. It relies on selfPane, which the constructor creates.
     */
    public void refreshList(){

        myselfUI = updateMyself();
        selfPane.setCenter(myselfUI);
        VBox participantListVBox = getListVbox();
        participantListScroll.setContent(participantListVBox);

    }

    /**
     * Setting this property's value changes the picture in the center ImageView, which is bound to
     * it.
     */
    public ObjectProperty<Image> getImageProperty() {
        logger.debug("Image property null: {}",imageProperty==null);
        return imageProperty;
    }



}
