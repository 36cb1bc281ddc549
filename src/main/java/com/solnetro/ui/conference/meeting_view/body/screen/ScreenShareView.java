/*
 * Lays out the screen-share mode of a meeting: the shared image fills the center, and a right
 * column shows the app user's own tile above a scrollable list of the other participants. Frames
 * arrive through imageProperty, which the ImageView is bound to, so a producer obtains it with
 * getImageProperty and sets images on it. The center area's size is bound to this pane's size
 * minus room for the right column and the enclosing borderPane's bottom bar. A width listener
 * drops the right column below 800 pixels, and full-screen mode hides both and detaches that
 * listener.
 */
package com.solnetro.ui.conference.meeting_view.body.screen;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.ui.conference.meeting_view.body.ParticipantView;
import com.solnetro.ui.util.UIHelper;

import java.util.Collection;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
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

public class ScreenShareView extends BorderPane {

    public static final int SELF_CONTAINER_WIDTH = 260;
    public static final int SELF_CONTAINER_HEIGHT = 146;

    public static final int PARTICIPANT_WIDTH = 217;
    public static final int PARTICIPANT_HEIGHT = 132;

    public static final int WIDTH_SUBTRACT = 50;

    private ScrollPane participantListScroll;
    private AnchorPane screenAnchor;
    private BorderPane selfPane;

    private Logger logger = LoggerFactory.getLogger(ScreenShareView.class);
    private VBox rightPaneVbox;
    private ImageView imageView;
    private GridPane gridPane;

    private BorderPane borderPane;
    private ParticipantView myselfUI;
    private ObjectProperty<Image> imageProperty;

    ChangeListener<Number> widthListener;

    public ScreenShareView(BorderPane borderPane) {

        this.borderPane = borderPane;

        participantListScroll = new ScrollPane();
        screenAnchor = new AnchorPane();
        createScene();
        // listen() must run before the next line because it is what assigns widthListener;
        // registering it earlier would pass null.
        listen();

        widthProperty().addListener(widthListener);
    }

    private void createScene() {

        participantListScroll.getStyleClass().add("speakerViewScrollPane");

        participantListScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        participantListScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        VBox.setVgrow(participantListScroll, Priority.ALWAYS);
        rightPaneVbox = geListView();
        createScreen();

        setStyle("-fx-background-color: /*radial-gradient(center 0% 50%, radius 50%, */#051124/*, #051224)*/;");

        setCenter(gridPane);
        setRight(rightPaneVbox);
    }

    private VBox geListView() {

        VBox rightPaneVbox = new VBox();
        myselfUI = updateMyself();

        VBox participantListVBox = getListVbox();

        participantListScroll.setContent(participantListVBox);

        selfPane = new BorderPane();

        selfPane.setCenter(myselfUI);

        rightPaneVbox.getChildren().addAll(selfPane, participantListScroll);
        rightPaneVbox.setAlignment(Pos.TOP_LEFT);
        rightPaneVbox.setSpacing(10);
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
        // Subtracting 310 leaves width for the right column and subtracting 70 leaves height for
        // the bottom bar; for example, a 1280x720 pane gives a 970x650 screen area.
        gridPane.prefWidthProperty().bind(widthProperty().subtract(310));
        gridPane.prefHeightProperty().bind(heightProperty().subtract(70));
        // With preserveRatio on, the image scales to fit inside the area without stretching, so
        // one dimension may leave empty space.
        imageView.fitWidthProperty().bind(gridPane.prefWidthProperty());
        imageView.fitHeightProperty().bind(gridPane.prefHeightProperty());
    }

    private void listen() {

        /* Hides the participant list when the view gets narrow */
        widthListener = (observable, oldValue, newValue) -> {

            // widthProperty holds a Double, so the cast from Number holds.
            double width = (Double) newValue;

            // Below 800 the right column is removed and the image gets all but 50 pixels of the
            // width; at 700 wide, for example, that is 650. Each bind call replaces the previous
            // binding.
            if(width < 800.0) {

                setRight(null);

                gridPane.prefWidthProperty().bind(widthProperty().subtract(50));
            }

            else {

                setRight(rightPaneVbox);

                gridPane.prefWidthProperty().bind(widthProperty().subtract(310));
            }
        };
    }


    // Creates the view of the app user
    private ParticipantView updateMyself() {

        // Looks up the app user by the configured participant ID in the running conference;
        // getListVbox reads the same conference for the other tiles.
        ClientParticipant myself = RunningConferenceManager.getInstance().getRunningConference()
                .getParticipant(Configurations.getInstance().getParticipantID());

        return new ParticipantView(SELF_CONTAINER_WIDTH, SELF_CONTAINER_HEIGHT, myself);
    }


    private VBox getListVbox() {

        VBox participantListVBox = new VBox();

        Collection<ClientParticipant> clientParticipants =
                RunningConferenceManager.getInstance().getRunningConference().getParticipantList();

        // Adding the other participants into the list

        for (ClientParticipant clientParticipant : clientParticipants) {

            // Skips the app user, who already appears in the self tile above the list.
            if(clientParticipant.getID().equals(Configurations.getInstance().getParticipantID()))
                continue;

            participantListVBox.getChildren().add(new ParticipantView(PARTICIPANT_WIDTH, PARTICIPANT_HEIGHT, clientParticipant));
        }

        participantListVBox.setSpacing(0);

        return participantListVBox;
    }



    /**
     * Rebuilds both the self tile and the whole list from the current participant list instead of
     * patching them, so joins and leaves show after a single call.
     */
    public void refreshList() {

        myselfUI = updateMyself();

        selfPane.setCenter(myselfUI);

        VBox participantListVBox = getListVbox();
        participantListScroll.setContent(participantListVBox);
    }

    public void enterFullScreen(){

        // The bottom bar belongs to the enclosing borderPane given to the constructor, so full
        // screen hides it there.
        Node bottomBar = borderPane.getBottom();
        UIHelper.setVisible(bottomBar, false);
        UIHelper.setVisible(rightPaneVbox, false);

        gridPane.prefWidthProperty().bind(widthProperty());
        gridPane.prefHeightProperty().bind(heightProperty());

        // Without the listener, a width change cannot bring back the right column or rebind the
        // width while in full screen. exitFullScreen adds the listener again, so calls should
        // alternate between enter and exit.
        widthProperty().removeListener(widthListener);
    }

    public void exitFullScreen(){

        Node bottomBar = borderPane.getBottom();
        UIHelper.setVisible(bottomBar, true);
        UIHelper.setVisible(rightPaneVbox, true);

        gridPane.prefWidthProperty().bind(widthProperty().subtract(310));
        gridPane.prefHeightProperty().bind(heightProperty().subtract(70));

        widthProperty().addListener(widthListener);
    }

    public ObjectProperty<Image> getImageProperty() {

        // The property is created in createScreen during construction, so this logs whether it
        // exists yet.
        logger.debug("Image property null: {}", imageProperty == null);

        return imageProperty;
    }

}
