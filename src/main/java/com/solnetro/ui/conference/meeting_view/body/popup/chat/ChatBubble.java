/*
 * Builds a wrapping text label for one chat message, with a send-time tooltip and a right-click
 * "Copy" popup. The label's style class comes from the bubble type and from whether the message
 * continues the previous message's sender/receiver pair. That pair is read from the ChatManager
 * singleton, which ChatContainer updates only after it has built this bubble, so the comparison is
 * always against the previous message. The popup is built once per bubble and reused on every
 * right-click.
 */
package com.solnetro.ui.conference.meeting_view.body.popup.chat;

import com.solnetro.conference.chat.Message;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.custom_components.alert.NotificationBuilder;
import com.solnetro.ui.home.PopUpButton;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatBubble extends Label {
    /**
     * Maximum bubble width in pixels; longer text wraps inside it.
     */
    public static final int TEXT_WIDTH = 253;
    private final Message message;
    private final Logger logger = LoggerFactory.getLogger(ChatBubble.class);
    private final String textContent;
    private Popup copyTextPopup;

    public ChatBubble(Message message) {
        this.message = message;
        textContent = message.getTextContent();
        createCopyPopup();
        createScene();
    }

    private void createScene() {
        setText(textContent);
        setWrapText(true);
        setMaxWidth(TEXT_WIDTH);

        // A message without a receiver is compared as "-1", the same value ChatContainer records
        // in ChatManager, so the two grouping checks agree.
        String receiverID = "-1";
        if (message.getReceiver() != null) {
            receiverID = message.getReceiver().getID();
        }
        // Consecutive messages in the same conversation use the "2" bubble variant
        switch (message.getBubbleType()) {
            // Only SENT and RECEIVED add a style class; other types, such as EVENT, keep the
            // default label look. Unlike the header grouping in ChatContainer, this check ignores
            // elapsed time.
            case SENT:
                if (message.getSender().getID().equals(ChatManager.getInstance().getSenderID()) &&
                        receiverID.equals(ChatManager.getInstance().getReceiverID())) {
                    getStyleClass().add("blueBubble2");
                    break;
                }
                getStyleClass().add("blueBubble");
                break;
            case RECEIVED:
                if (message.getSender().getID().equals(ChatManager.getInstance().getSenderID()) &&
                        receiverID.equals(ChatManager.getInstance().getReceiverID())) {
                    getStyleClass().add("grayBubble2");
                    break;
                }
                getStyleClass().add("grayBubble");
        }
        // Only the secondary (right) mouse button opens the copy popup.
        setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.SECONDARY) {
                showPopup();
            }
        });
        // The "hh:mm a" pattern gives 12-hour time, so a send time of 14:05 local shows as "sent
        // 02:05 PM". getSentTime is passed to Date as epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        String formattedTime = sdf.format(new Date(message.getSentTime()));
        Tooltip tooltip = new Tooltip("sent " + formattedTime);
        Tooltip.install(this, tooltip);
        // A zero delay makes the tooltip appear at once, and the exit handler below hides it as
        // soon as the pointer leaves.
        tooltip.setShowDelay(Duration.millis(0));
        setOnMouseExited(event -> {
            tooltip.hide();
        });
        setPadding(new Insets(3));
    }

    /**
     * Builds a small white popup holding one 80x30 "Copy" button wired to copyAction.
     */
    private void createCopyPopup() {
        PopUpButton copyTextBtn = new PopUpButton("Copy", 80, 30, "popupButton");
        copyTextBtn.setOnAction(event -> copyAction());
        VBox popupVbox = new VBox();
        popupVbox.getChildren().addAll(copyTextBtn);
        popupVbox.setStyle("-fx-background-color:#FFFFFF;-fx-background-radius:4px;");
        // The shadow has radius 6, no horizontal offset, a 3 px downward offset and black at 16%
        // opacity.
        popupVbox.setEffect(new DropShadow(3 * 2, 0, 3, Color.web("#000000", 0.16)));
        copyTextPopup = new Popup();
        copyTextPopup.setWidth(80);
        copyTextPopup.setHeight(30);
        copyTextPopup.getContent().add(popupVbox);
        // Auto-hide closes the popup on an outside click, and with consuming turned off that click
        // still reaches the node underneath.
        copyTextPopup.setAutoHide(true);
        copyTextPopup.setConsumeAutoHidingEvents(false);
    }

    /**
     * Hides the popup, puts the message text on the system clipboard, then shows a "Copied!"
     * notice for 2 seconds at the top centre of the meeting window.
     */
    private void copyAction() {
        copyTextPopup.hide();
        ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(textContent);
        Clipboard.getSystemClipboard().setContent(clipboardContent);
        MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
        // The notice is shown only while the meeting window has focus.
        if (meetingPage.isFocused()) {
            Notifications.create().text("Copied!").styleClass().hideAfter(Duration.seconds(2))
                    .position(Pos.TOP_CENTER).darkStyle()
                    .owner(RunningConferenceManager.getInstance().getRunningConference().getMeetingScene())
                    .graphic(new ImageView(NotificationBuilder.img)).show();
        }
    }

    /**
     * Places the popup at the bubble's bottom-left corner in screen coordinates, shifted 5 px
     * left. The bubble must already be in a shown window, because the owner comes from
     * getScene().getWindow().
     */
    private void showPopup() {
        copyTextPopup.show(getScene().getWindow(), localToScreen(this.getBoundsInLocal()).getMinX() - 5,
                localToScreen(this.getBoundsInLocal()).getMaxY());
    }
}
