/*
 * Builds a fixed-width popup panel that lists the running conference's participants and its
 * waiting room, under a header with a participant count, a mute-all button, a close button, and a
 * row holding share-invite and raise-hand buttons. The constructor builds the layout once through
 * createScene and then wires the button handlers. Both lists stay empty until refreshView is
 * called. Each refreshView call rebuilds every row from the current running conference. Raise hand
 * toggles the local participant's reaction and reports the change through ReactionManager, while
 * mute all sends a moderator MUTE control message.
 */
package com.solnetro.ui.conference.meeting_view.body.popup;

import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.connection.signaling.ModeratorControlMessageBuilder;
import com.solnetro.conference.connection.signaling.ModeratorControlMessageProcessor;
import com.solnetro.conference.connection.signaling.ModeratorControlSubtype;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.ui.conference.meeting_view.body.popup.reaction.Reaction;
import com.solnetro.ui.conference.meeting_view.body.popup.reaction.ReactionManager;
import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.utils.time.TimeFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticipantListPopup extends VBox {
    private static final TimeFormatter timeFormatter = new TimeFormatter();
    /**
     * Header text, rewritten on each refreshView with the total participant count.
     */
    private Label participantNum;
    private Button muteAllButton;
    private Button closeButton;
    private Button shareLinkButton;
    private Button raisehandButton;
    /**
     * Both list containers are created in the constructor and reused, and refreshView clears their
     * children rather than replacing the boxes.
     */
    private final VBox participantListVbox;
    private final VBox waitingListVbox;
    private Logger logger;

    public ParticipantListPopup(final ToggleButton toggleButton) {
        setMinWidth(372);
        setMaxWidth(372);
        setStyle("-fx-background-color:white;-fx-background-radius: 8px;");
        setSpacing(20);
        this.participantListVbox = new VBox();
        this.waitingListVbox = new VBox();
        this.logger = LoggerFactory.getLogger(ParticipantListPopup.class);
        // createScene must run before setActions, because setActions dereferences the close, share
        // and mute buttons that are only assigned while createScene builds its containers;
        // reversing the calls would throw a NullPointerException.
        createScene();
        setActions(toggleButton);
    }

    public void createScene() {
        this.participantNum = new Label();
        this.participantNum.setMinHeight(22);
        this.participantNum.setMaxHeight(22);
        this.participantNum.getStyleClass().add("participant-label");

        this.participantListVbox.setPadding(new Insets(0, 0, 0, 8));
        this.participantListVbox.setMinWidth(372);
        this.participantListVbox.setMaxWidth(372);
        this.participantListVbox.setAlignment(Pos.TOP_LEFT);
        this.participantListVbox.setStyle("-fx-background-color:transparent;");
        this.participantListVbox.setSpacing(19.5);

        this.waitingListVbox.setPadding(new Insets(0, 0, 0, 8));
        this.waitingListVbox.setMinWidth(372);
        this.waitingListVbox.setMaxWidth(372);
        this.waitingListVbox.setAlignment(Pos.TOP_LEFT);
        this.waitingListVbox.setStyle("-fx-background-color:transparent;");
        this.waitingListVbox.setSpacing(19.5);

        ScrollPane participantListScrollPane = new ScrollPane();
        participantListScrollPane.setMinWidth(372);
        participantListScrollPane.setMaxWidth(372);
        // The participant list takes all remaining vertical space, while the waiting list below is
        // limited to between 0 and 200 pixels, so a long waiting room scrolls inside its own pane.
        VBox.setVgrow(participantListScrollPane, Priority.ALWAYS);
        participantListScrollPane.setContent(this.participantListVbox);
        participantListScrollPane.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
        participantListScrollPane.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        participantListScrollPane.getStyleClass().add("particiapntPopupScrollView");

        ScrollPane waitingListScrollPane = new ScrollPane();
        waitingListScrollPane.setMinWidth(372);
        waitingListScrollPane.setMaxWidth(372);
        waitingListScrollPane.setMinHeight(0);
        waitingListScrollPane.setMaxHeight(200);
        waitingListScrollPane.setContent(this.waitingListVbox);
        waitingListScrollPane.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
        waitingListScrollPane.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        waitingListScrollPane.getStyleClass().add("particiapntPopupScrollView");

        // The waiting list starts hidden, and refreshView shows it only when the waiting room has
        // someone in it.
        UIHelper.setVisible(waitingListVbox, false);
        // The order of children sets the vertical layout: the header, then the share/raise row,
        // then the waiting list above the participant list.
        getChildren().addAll(getTopContainer(), getShareRaiseContainer(), waitingListScrollPane, participantListScrollPane);
    }

    private HBox getTopContainer() {
        this.muteAllButton = new Button("Mute All");
        muteAllButton.setMinSize(90, 28);
        muteAllButton.setMaxSize(90, 28);
        muteAllButton.getStyleClass().add("mute-all-btn");
        muteAllButton.setEffect(new DropShadow(1, 0, 1, Color.web("#00000029", 1.0)));

        this.closeButton = new Button();
        closeButton.setMinSize(28, 28);
        closeButton.setMaxSize(28, 28);
        closeButton.getStyleClass().add("close-btn");

        HBox topContainerHbox = new HBox();
        topContainerHbox.setMinSize(372, 52);
        topContainerHbox.setMaxSize(372, 52);
        topContainerHbox.setStyle("-fx-background-color:transparent;");
        topContainerHbox.setEffect(new DropShadow(4, 0, 2, Color.web("#0000001F", 1.0)));
        topContainerHbox.setPadding(new Insets(12, 22, 12, 22));
        // The participant count sits on the left, with the mute-all and close buttons after the
        // grow region and an 18-pixel gap between those two buttons.
        topContainerHbox.getChildren().addAll(this.participantNum, new AlwaysHgrow(),
                this.muteAllButton, new HorizontalSpace(18), this.closeButton);
        return topContainerHbox;
    }

    private HBox getShareRaiseContainer() {
        this.shareLinkButton = new Button("Share Invite");
        shareLinkButton.setMaxSize(143, 34);
        shareLinkButton.setMinSize(143, 34);
        shareLinkButton.getStyleClass().add("share-link-btn");
        shareLinkButton.setEffect(new DropShadow(1, 0, 1, Color.web("#00000029", 1.0)));

        this.raisehandButton = new Button("Raise Hand");
        raisehandButton.setMaxSize(143, 34);
        raisehandButton.setMinSize(143, 34);
        raisehandButton.getStyleClass().add("raise-hand-btn");
        raisehandButton.setEffect(new DropShadow(1, 0, 1, Color.web("#00000029", 1.0)));

        // Raise hand is wired here while the other buttons are wired in setActions, but each
        // handler is attached once at construction.
        raisehandButton.setOnAction(e -> raiseHandAction());

        HBox shareRaiseContainerHbox = new HBox();
        shareRaiseContainerHbox.setPadding(new Insets(0, 22, 0, 22));
        shareRaiseContainerHbox.setStyle("-fx-background-color:transparent;");
        shareRaiseContainerHbox.getChildren().addAll(this.shareLinkButton, new AlwaysHgrow(),
                this.raisehandButton);
        return shareRaiseContainerHbox;
    }

    /**
     * Unlike refreshView, this method does no null checks, so it expects a running conference that
     * contains a participant with the configured local ID.
     */
    private void raiseHandAction() {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        ClientParticipant clientParticipant = conference.getParticipant(Configurations.getInstance().getParticipantID());

        Reaction prevReaction = clientParticipant.getReaction();
        // Any reaction other than RAISE_HAND is replaced by it. For example, NO_REACTION becomes
        // RAISE_HAND and the request carries (RAISE_HAND, NO_REACTION), while a second press sends
        // (NO_REACTION, RAISE_HAND). The local state changes before the request is sent.
        if (prevReaction != Reaction.RAISE_HAND) {
            clientParticipant.setReaction(Reaction.RAISE_HAND);

            ReactionManager.getInstance()
                    .sendReactionChangeRequest(Reaction.RAISE_HAND, prevReaction);
        } else {
            clientParticipant.setReaction(Reaction.NO_REACTION);
            ReactionManager.getInstance()
                    .sendReactionChangeRequest(Reaction.NO_REACTION, prevReaction);
        }
    }

    private void setActions(ToggleButton toggleButton) {
        // Closing only deselects the toggle button passed to the constructor, and the popup does
        // nothing else itself.
        closeButton.setOnAction(e -> toggleButton.setSelected(false));
        shareLinkButton.setOnAction(e -> UIHelper.copyRunningMeetingInvitation());
        muteAllButton.setOnAction(e -> muteAllButtonAction());
    }

    private void muteAllButtonAction() {
        logger.debug("Mute all button pressed");

        Conference conference = RunningConferenceManager.getInstance().getRunningConference();

        // The forceMute call with the literal "-1" runs only when the message builder invokes this
        // callback, not at the moment of the button press.
        RetransmittedMessage.SuccessCallback successCallback = () ->
                ModeratorControlMessageProcessor.getInstance()
                        .forceMute("-1");

        // The second argument and the last argument are passed as null, so the only follow-up
        // action supplied is the callback above.
        ModeratorControlMessageBuilder.getInstance()
                .buildGuestControlMessage(ModeratorControlSubtype.MUTE, null, conference, successCallback, null);
    }

    public void refreshView() {
        logger.debug("Refresh view of meeting_list popup is being called");
        // Clearing both boxes first keeps repeated refreshes from piling up duplicate rows.
        this.participantListVbox.getChildren().clear();
        this.waitingListVbox.getChildren().clear();

        final Label listLabel = new Label("ClientParticipant List");
        listLabel.setStyle("-fx-font-size:16px;-fx-font-family:Nunito;-fx-font-weight:bold;-fx-text-fill:#000000;");
        final Label waitingLabel = new Label("Waiting List");
        waitingLabel.setStyle("-fx-font-size:16px;-fx-font-family:Nunito;-fx-font-weight:bold;-fx-text-fill:#000000;");

        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        // With no running conference, both lists are left empty and the count label keeps whatever
        // text it had before.
        if (conference == null) return;

        // Copying the list gives the two passes below the same snapshot, even if the conference's
        // list changes between them.
        List<ClientParticipant> clientParticipants = new ArrayList<>(conference.getParticipantList());

        // The count covers only conference participants and leaves out the waiting room.
        this.participantNum.setText("ClientParticipant (" + clientParticipants.size() + ")");

        this.participantListVbox.getChildren().add(listLabel);

        // Participants with a raised hand are listed first
        for (ClientParticipant clientParticipant : clientParticipants) {
            if (clientParticipant.getReaction() == Reaction.RAISE_HAND) {
                final PopupParticipant row = new PopupParticipant(clientParticipant);
                this.participantListVbox.getChildren().add(row);
            }
        }

        // The second pass adds everyone left, in their original order. For example, A (no
        // reaction), B (raised hand) and C (no reaction) are shown as B, A, C.
        for (ClientParticipant clientParticipant : clientParticipants) {
            if (clientParticipant.getReaction() != Reaction.RAISE_HAND) {
                final PopupParticipant row = new PopupParticipant(clientParticipant);
                this.participantListVbox.getChildren().add(row);
            }
        }

        Collection<ClientParticipant> participantsWaiting = conference.getWaitingRoom().getParticipantCollection();

        // The "Waiting List" heading is added only when at least one participant is waiting, so an
        // empty waiting room shows neither a heading nor rows.
        if (participantsWaiting.size() > 0) {
            UIHelper.setVisible(waitingListVbox, true);
            this.waitingListVbox.getChildren().add(waitingLabel);
        } else {
            UIHelper.setVisible(waitingListVbox, false);
        }

        // Waiting participants keep the waiting room collection's order, and no reordering by
        // reaction is done here.
        for (ClientParticipant clientParticipant : participantsWaiting) {
            final PopupParticipant row = new PopupParticipant(clientParticipant);
            this.waitingListVbox.getChildren().add(row);

        }
    }

    public void updateHostView(boolean isHost) {
        // This uses plain setVisible rather than UIHelper, so a hidden mute-all button stays
        // managed and still takes its space in the header's layout.
        this.muteAllButton.setVisible(isHost);
    }
}
