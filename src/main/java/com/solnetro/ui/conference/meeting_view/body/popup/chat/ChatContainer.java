/*
 * Lays out one chat message as a vertical stack: a spacer, a "direction, time" header, a spacer,
 * and a row that pairs the ChatBubble with the sender's avatar. Sent messages are right-aligned
 * with the avatar after the bubble; received messages are left-aligned with the avatar first.
 * Consecutive messages are grouped using the previous message's sender, receiver and time, read
 * from the ChatManager singleton. When the same pair continues within 15 minutes, the header, the
 * spacers and the avatar are hidden, and this message's values are then stored for the next
 * container. Containers must therefore be built in message order.
 */
package com.solnetro.ui.conference.meeting_view.body.popup.chat;

import com.solnetro.conference.cache.repository.ImageDownloader;
import com.solnetro.conference.chat.Message;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.util.UIHelper;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatContainer extends VBox {
    /**
     * Avatar diameter in pixels; it also fixes the initials font at 13.6 (34 × 0.4).
     */
    public static final int LOGO_SIZE = 34;
    public static final int DIRECTION_LABEL_WIDTH = 286;
    private final Message message;
    private final ChatBubble chatBubble;
    private final ClientParticipant clientParticipant;
    private Label timeDirectionLabel;
    /**
     * Receives the profile picture, either downloaded or from cache, and is stacked above the
     * initials label inside participantView.
     */
    private StackPane proPicContainer = new StackPane();
    private StackPane participantView = new StackPane();
    private final Logger logger = LoggerFactory.getLogger(ChatContainer.class);

    public ChatContainer(Message message) {
        this.message = message;
        timeDirectionLabel = new Label();
        clientParticipant = message.getSender();
        // The bubble is created before createScene updates ChatManager, so its own grouping check
        // still sees the previous message.
        chatBubble = new ChatBubble(this.message);
        createScene();
    }

    private void createScene() {
        Label participantLabel = createLabel();
        participantView.getChildren().addAll(participantLabel, proPicContainer);
        HBox hBox = new HBox();
        hBox.setSpacing(6);
        hBox.setAlignment(Pos.TOP_LEFT);
        timeDirectionLabel.setText(message.getTextDirection() + ", " + UIHelper.getFormattedTime(message.getSentTime()));
        timeDirectionLabel.setStyle("-fx-text-fill:#B8B8B8");
        timeDirectionLabel.setMaxWidth(DIRECTION_LABEL_WIDTH);
        timeDirectionLabel.setWrapText(true);
        Region vGrowRegion = new VerticalSpace(6);
        Region vGrowUpper = new VerticalSpace(6);
        HBox timeAndDirectionBox = new HBox(timeDirectionLabel);
        switch (message.getBubbleType()) {
            case SENT:
                hBox.getChildren().addAll(chatBubble, participantView);
                hBox.setAlignment(Pos.TOP_RIGHT);
                timeAndDirectionBox.setAlignment(Pos.CENTER_RIGHT);
                // The header is indented 36 px on the avatar side so it lines up over the bubble
                // rather than the avatar.
                timeAndDirectionBox.setPadding(new Insets(0, 36, 0, 0));
                break;
            case RECEIVED:
                hBox.getChildren().addAll(participantView, chatBubble);
                hBox.setAlignment(Pos.TOP_LEFT);
                timeAndDirectionBox.setAlignment(Pos.CENTER_LEFT);
                timeAndDirectionBox.setPadding(new Insets(0, 0, 0, 36));
                break;
        }
        getChildren().addAll(vGrowUpper, timeAndDirectionBox, vGrowRegion, hBox);
        setAlignment(Pos.CENTER);

        // A missing receiver becomes "-1", matching ChatBubble, so both checks treat it the same
        // way.
        String receiverID = "";
        if (message.getReceiver() == null) {
            receiverID = "-1";
        } else {
            receiverID = message.getReceiver().getID();
        }
        // Group with the previous message: hide header and avatar when same sender/receiver within the time window
        if (message.getSender().getID().equals(ChatManager.getInstance().getSenderID()) &&
                receiverID.equals(ChatManager.getInstance().getReceiverID()) && !isTimeExceeded()) {
            UIHelper.setVisible(timeDirectionLabel, false);
            // participantView uses plain setVisible, so in JavaFX it keeps its layout width and
            // the bubble stays in line with earlier bubbles that show an avatar.
            participantView.setVisible(false);
            UIHelper.setVisible(vGrowRegion, false);
            UIHelper.setVisible(vGrowUpper, false);
        }

        // This message becomes the new "previous" one; the update must come after the grouping
        // check above, or every message would match itself.
        ChatManager.getInstance().setSenderID(message.getSender().getID());
        ChatManager.getInstance().setReceiverID(receiverID);
        ChatManager.getInstance().setPrevTextTime(message.getSentTime());
    }

    /**
     * Returns a circular label with the sender's initials. If a picture link exists, it either
     * starts a download into proPicContainer or fills that container from the already-downloaded
     * image, which then covers the label.
     */
    private Label createLabel() {
        logger.debug("ClientParticipant {}'s image download status is {}", clientParticipant.getDisplayName(),
                clientParticipant.isImageDownloaded());
        boolean imageCheck = clientParticipant.getPropicLink() != null;
        if (imageCheck) {
            if (!clientParticipant.isImageDownloaded()) {
                ImageDownloader imageDownloader = new ImageDownloader(proPicContainer, LOGO_SIZE,
                        clientParticipant.getPropicLink(), clientParticipant, true);
                imageDownloader.start();
            } else {
                UIHelper.setImageContainer(clientParticipant.getID(), LOGO_SIZE, proPicContainer);
            }
        }
        Label label = new Label();
        label.setText(UIHelper.getDisplayCharacters(clientParticipant.getDisplayName()));
        label.setMinSize(LOGO_SIZE, LOGO_SIZE);
        label.setMaxSize(LOGO_SIZE, LOGO_SIZE);
        label.setAlignment(Pos.CENTER);
        // Integer division gives a clip circle centred at (17, 17) with radius 17, which exactly
        // fills the 34 px square.
        label.setClip(new Circle(LOGO_SIZE / 2, LOGO_SIZE / 2, LOGO_SIZE / 2));
        label.setFont(new Font(LOGO_SIZE * 0.4));
        // A colour is assigned only once per participant, so every later message from them reuses
        // it.
        if (clientParticipant.getColorCode() == null) {
            clientParticipant.setColorCode(UIHelper.nextColor());
        }
        label.setBackground(new Background(new BackgroundFill(clientParticipant.getColorCode(), null, null)));
        label.setStyle("-fx-text-fill:white;");
        return label;
    }

    // True when at least 15 minutes passed since the previous message
    private boolean isTimeExceeded() {
        // 1000*60*15 is 900000 ms. If the previous message came at 10:00:00, one at 10:14:59
        // (899000 ms later) is grouped, while one at exactly 10:15:00 is not. Math.abs makes an
        // earlier timestamp count the same way.
        return (Math.abs(message.getSentTime() - ChatManager.getInstance().getPrevTextTime())) >= 1000 * 60 * 15;
    }
}
