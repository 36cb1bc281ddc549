/*
 * Builds one participant tile for the meeting grid as a fixed-size stack of four layers: a black
 * rounded-corner holder with a centred avatar, a name bar with a mic toggle, a raised-hand badge,
 * and a "more" button that opens a per-participant popup. The constructor fixes the tile size
 * first, because createContainer derives every layer's size from that minimum size. Layer sizes
 * are the tile size minus the padding constants. The avatar shows initials on a coloured disc,
 * with a profile image placed over it when the participant has a picture link.
 */
package com.solnetro.ui.conference.meeting_view.body;

import com.solnetro.conference.cache.repository.ImageDownloader;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.ui.conference.meeting_view.body.popup.ParticipantUIMore;
import com.solnetro.ui.conference.meeting_view.body.popup.reaction.Reaction;
import com.solnetro.ui.util.UIHelper;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticipantView extends StackPane {
    /**
     * Subtracted from the tile width (and the next constant from the height) to size every overlay
     * layer, so a 200x150 tile gets 190x144 layers.
     */
    public static final int GRID_VIEW_ELEMENT_PADDING = 10;
    public static final int GRID_VIEW_HEIGHT_PADDING  = 6;
    public static final int MIC_SIZE                  = 26;
    public static final int POP_UP_BUTTON_WIDTH       = 242;
    public static final int POP_UP_BUTTON_HEIGHT      = 33;
    public static final int MORE_BUTTON_WIDTH         = 20;
    public static final int MORE_BUTTON_HEIGHT        = 30;
    private AnchorPane                profileImageHolderAnchorPane;
    private StackPane                 profileImageView;
    private Button                    moreButton;
    private ParticipantUIMore         personMorePopup;
    private Label                     participantNameLabel;
    private final ClientParticipant   clientParticipant;
    private       ToggleButton        micImage;
    private       boolean             updateImage;
    private Logger                    logger = LoggerFactory.getLogger(ParticipantView.class);

    /**
     * Min and max size are both set to the given values, so the tile never grows or shrinks with
     * its parent; they must be set before createContainer, which reads getMinWidth and
     * getMinHeight.
     */
    public ParticipantView(double width, double height, ClientParticipant clientParticipant) {
        this.clientParticipant = clientParticipant;
        setMinSize(width, height);
        setMaxSize(width, height);
        createContainer();
        setAction();
    }

    private void createContainer() {
        setStyle("-fx-background-color:transparent;");
        moreButton = new Button();
        moreButton.setMinSize(20, 30);
        moreButton.setMaxSize(20, 30);
        moreButton.getStyleClass().add("clientParticipant-more-button");
        personMorePopup = new ParticipantUIMore(clientParticipant, moreButton);

        // The button is pinned to the top-right corner by a VBox sized to the full layer area.
        VBox buttonHolderVbox = new VBox(moreButton);
        buttonHolderVbox.setAlignment(Pos.TOP_RIGHT);
        participantNameLabel = new Label(clientParticipant.getDisplayName().trim());
        participantNameLabel.setStyle("-fx-font-size:12px;-fx-font-weight:500;-fx-font-family:Noto Sans;-fx-text-fill:#FFFFFF;");
        participantNameLabel.setPadding(new Insets(0, 0, 5, 0));
        micImage = new ToggleButton();
        micImage.getStyleClass().add("participantUIMic");
        micImage.setMinSize(MIC_SIZE, MIC_SIZE);
        micImage.setMaxSize(MIC_SIZE, MIC_SIZE);
        // The toggle is selected when the participant is not muted, so its selected state means
        // the mic is on.
        micImage.setSelected(!clientParticipant.getMuted());
        HBox participantNameHbox = new HBox(micImage, participantNameLabel);
        participantNameHbox.setAlignment(Pos.BOTTOM_LEFT);
        participantNameHbox.setPadding(new Insets(0, 0, 10, 16));
        double width = getMinWidth() - GRID_VIEW_ELEMENT_PADDING;
        double height = getMinHeight() - GRID_VIEW_HEIGHT_PADDING;
        buttonHolderVbox.setMinSize(width, height);
        buttonHolderVbox.setMaxSize(width, height);
        participantNameHbox.setMinSize(width, height);
        participantNameHbox.setMaxSize(width, height);

        Button raiseHandButton = new Button();
        raiseHandButton.setMinSize(21, 21);
        raiseHandButton.setMaxSize(21, 21);
        raiseHandButton.getStyleClass().add("hand-btn");
        VBox handHolderVbox = new VBox(raiseHandButton);
        handHolderVbox.setMinSize(width, height);
        handHolderVbox.setMaxSize(width, height);
        handHolderVbox.setAlignment(Pos.TOP_LEFT);
        handHolderVbox.setPadding(new Insets(4, 0, 0, 4));
        // The hand badge is built for every tile but shown only while the participant's reaction
        // is RAISE_HAND.
        UIHelper.setVisible(handHolderVbox, clientParticipant.getReaction() == Reaction.RAISE_HAND);
        profileImageHolderAnchorPane = new AnchorPane();
        profileImageHolderAnchorPane.setMinSize(width, height);
        profileImageHolderAnchorPane.setMaxSize(width, height);
        // The clip tracks the holder's size through bindings, so the rounded 18-pixel corners
        // follow any resize instead of fixing the first size.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(18);
        clip.setArcHeight(18);
        clip.widthProperty().bind(profileImageHolderAnchorPane.widthProperty());
        clip.heightProperty().bind(profileImageHolderAnchorPane.heightProperty());
        profileImageHolderAnchorPane.setStyle("-fx-background-color:black;");
        profileImageHolderAnchorPane.setClip(clip);
        // The avatar diameter is a fifth of the layer width: a 190-wide layer gives a 38-pixel
        // avatar.
        createVideoOffContainer(width * .2);
        // Later children are drawn on top, so the "more" button sits above the hand badge, the
        // name bar and the image holder.
        getChildren().addAll(profileImageHolderAnchorPane, participantNameHbox, handHolderVbox, buttonHolderVbox);
    }

    /**
     * Each call adds a new avatar stack and two more size listeners to the holder and replaces
     * profileImageView. The initials font is 40% of the diameter: with size 38 the font is 15.2,
     * the circular clip has radius 19, and the white circle of radius 20 shows as a one-pixel ring
     * around the coloured disc.
     */
    public void createVideoOffContainer(double size) {
        Label label = new Label();
        double labelSize = 0.4 * size;
        label.setText(UIHelper.getDisplayCharacters(clientParticipant.getDisplayName()));
        label.setMinSize(size, size);
        label.setMaxSize(size, size);
        label.setAlignment(Pos.CENTER);
        label.setClip(new Circle(size / 2, size / 2, size / 2));
        label.setFont(new Font(labelSize));
        label.setStyle("-fx-text-fill:white;");
        // The colour is chosen only when the participant has none and is stored on the
        // participant, so tiles rebuilt for the same person can keep the same colour.
        if (clientParticipant.getColorCode() == null) {
            clientParticipant.setColorCode(UIHelper.nextColor());
        }
        label.setBackground(new Background(new BackgroundFill(clientParticipant.getColorCode(), null, null)));
        Circle whiteCirc = new Circle((size + 2) / 2);
        whiteCirc.setFill(Color.WHITE);
        whiteCirc.setStyle("-fx-stroke: white;-fx-stroke-width: 1;");
        profileImageView = new StackPane();
        profileImageView.setAlignment(Pos.CENTER);
        // profileImageView is added last so a loaded picture covers the initials label beneath it.
        StackPane stackPane = new StackPane(whiteCirc, label, profileImageView);
        stackPane.setAlignment(Pos.CENTER);
        boolean imageCheck = clientParticipant.getPropicLink() != null;
        if (imageCheck) {
            logger.debug("Updating image");

            // A picture not yet downloaded is fetched by an ImageDownloader started here; once
            // marked downloaded, it is placed by participant ID through UIHelper instead.
            if (!clientParticipant.isImageDownloaded()) {
                ImageDownloader imageDownloader = new ImageDownloader(profileImageView, size, clientParticipant.getPropicLink(), clientParticipant, true);
                imageDownloader.start();
            } else {
                UIHelper.setImageContainer(clientParticipant.getID(), size, profileImageView);
            }
        }
        profileImageHolderAnchorPane.getChildren().addAll(stackPane);
        // These listeners centre the avatar whenever the holder resizes, including its first
        // layout: a 190-wide holder with a 38-pixel avatar gets a left anchor of (190 - 38) / 2 =
        // 76.
        profileImageHolderAnchorPane.widthProperty().addListener((obs, oldV, newV) -> {
            double widthDifference = profileImageHolderAnchorPane.getWidth() - size;
            AnchorPane.setLeftAnchor(stackPane, widthDifference / 2);
        });
        profileImageHolderAnchorPane.heightProperty().addListener((obs, oldV, newV) -> {
            double heightDifference = profileImageHolderAnchorPane.getHeight() - size;
            AnchorPane.setTopAnchor(stackPane, heightDifference / 2);
        });
    }

    private void setAction() {
        // The popup is shown on the button's window, 245 pixels left of the button's screen X and
        // 6 pixels below its top edge; the button must already be in a scene when clicked.
        moreButton.setOnAction(e -> {
            logger.debug("More button pressed 2");
            // Opens the popup to the left of the more button
            personMorePopup.show(moreButton.getScene().getWindow(), moreButton.localToScreen(moreButton.getBoundsInLocal()).getMinX() - 245, moreButton.localToScreen(moreButton.getBoundsInLocal()).getMinY() + 6);
        });
    }


}
