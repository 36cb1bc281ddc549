/*
 * Builds a drop-down menu for one participant and turns each button press into a signaling request
 * about that participant. createScene lays out every button once, then sets visibility from the
 * local user's role and from whether the target is the local user, so the menu does not follow
 * role changes made after construction. Most actions hide the popup first, then ask the
 * moderator-control builder to send a message, putting the local effect in a success callback.
 * Rename opens its own modal window, owned by the window of the node passed in, and keeps the
 * stored account name in step with the request outcome.
 */
package com.solnetro.ui.conference.meeting_view.body.popup;

import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.ConferenceSetting;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.conference.connection.signaling.MessageBuilder;
import com.solnetro.conference.connection.signaling.ModeratorControlMessageBuilder;
import com.solnetro.conference.connection.signaling.ModeratorControlMessageProcessor;
import com.solnetro.conference.connection.signaling.ModeratorControlSubtype;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ChangedState;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.conference.participants.ParticipantState;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.custom_components.region.AlwaysVgrow;
import com.solnetro.ui.custom_components.region.Line;
import com.solnetro.ui.home.PopUpButton;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.ui.util.resource.Resource;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

/**
 * Popup whose content is a single white rounded VBox of PopUpButtons; it hides itself on outside
 * clicks and on most button presses.
 */
public class ParticipantUIMore extends Popup {
    /**
     * Fixed size shared by every menu button, 242 by 33 pixels.
     */
    public static final int POP_UP_BUTTON_WIDTH = 242;
    public static final int POP_UP_BUTTON_HEIGHT = 33;
    /**
     * Participant every action targets; it is also compared with the local participant to remove
     * actions aimed at oneself.
     */
    private final ClientParticipant clientParticipant;
    private PopUpButton askAudioPopupButton;
    private PopUpButton askVideoPopupButton;
    private PopUpButton chatPopupButton;
    private PopUpButton pinPopupButton;
    private PopUpButton muteButton;
    private PopUpButton hidePopUpButton;
    private PopUpButton makeHostPopupButton;
    private PopUpButton renamePopupButton;
    private PopUpButton putWaitingPopupButton;
    private PopUpButton removePopupButton;
    private PopUpButton reportPopupButton;
    /**
     * Anchor node whose scene window owns the rename dialog and the failure alert, so it must be
     * in a shown scene when those open.
     */
    private final Node parentNode;


    /**
     * Builds all content eagerly; the running conference must already contain the local
     * participant, because createScene looks it up at once.
     */
    public ParticipantUIMore(ClientParticipant clientParticipant,Node node)
    {
        this.clientParticipant=clientParticipant;
        this.parentNode=node;
        createScene();
    }

    private void createScene() {

        VBox popupVbox=new VBox();
        popupVbox.setStyle("-fx-background-color:white;-fx-background-radius: 8px 0px 8px 8px;");
        popupVbox.setEffect(new DropShadow(8,0,4,Color.web("#00000040",1)));
        popupVbox.setPadding(new Insets(8,0,8,0));
        // With auto-hide on and auto-hiding events not consumed, the click that closes the menu
        // still reaches whatever was clicked underneath.
        this.setConsumeAutoHidingEvents(false);
        this.getContent().add(popupVbox);
        this.setAutoHide(true);
        // Every button gets the same size and style class; the video, pin, hide and report entries
        // start hidden, and no later step in this class shows them.
        askAudioPopupButton =new PopUpButton("Ask to Unmute",POP_UP_BUTTON_WIDTH,POP_UP_BUTTON_HEIGHT,"popupMoreButton");
        askAudioPopupButton.setOnAction(actionEvent -> askToUnmuteAction());
        askVideoPopupButton=new PopUpButton("Ask to Start Video",POP_UP_BUTTON_WIDTH,POP_UP_BUTTON_HEIGHT,"popupMoreButton");
        askVideoPopupButton.setOnAction(actionEvent -> askVideoAction());
        UIHelper.setVisible(askVideoPopupButton,false);
        chatPopupButton=new PopUpButton("Chat",POP_UP_BUTTON_WIDTH,POP_UP_BUTTON_HEIGHT,"popupMoreButton");
        chatPopupButton.setOnAction(actionEvent -> chatButtonAction());
        pinPopupButton=new PopUpButton("Pin",POP_UP_BUTTON_WIDTH,POP_UP_BUTTON_HEIGHT,"popupMoreButton");
        pinPopupButton.setOnAction(actionEvent -> hide());
        UIHelper.setVisible(pinPopupButton,false);
        muteButton=new PopUpButton("Mute",POP_UP_BUTTON_WIDTH,POP_UP_BUTTON_HEIGHT,"popupMoreButton");
        muteButton.setOnAction(actionEvent -> muteButtonAction());
        hidePopUpButton=new PopUpButton("Hide Non-video Participants",POP_UP_BUTTON_WIDTH,POP_UP_BUTTON_HEIGHT,"popupMoreButton");
        hidePopUpButton.setOnAction(actionEvent -> hide());
        UIHelper.setVisible(hidePopUpButton,false);
        makeHostPopupButton=new PopUpButton("Make Host",POP_UP_BUTTON_WIDTH,POP_UP_BUTTON_HEIGHT,"popupMoreButton");
        makeHostPopupButton.setOnAction(actionEvent -> makeHostAction());
        renamePopupButton=new PopUpButton("Rename",POP_UP_BUTTON_WIDTH,POP_UP_BUTTON_HEIGHT,"popupMoreButton");
        renamePopupButton.setOnAction(actionEvent -> renameAction());
        putWaitingPopupButton=new PopUpButton("Put in Waiting Room",POP_UP_BUTTON_WIDTH,POP_UP_BUTTON_HEIGHT,"popupMoreButton");
        putWaitingPopupButton.setOnAction(actionEvent -> putInWaitingAction());
        removePopupButton=new PopUpButton("Remove",POP_UP_BUTTON_WIDTH,POP_UP_BUTTON_HEIGHT,"popupMoreButton");
        removePopupButton.setOnAction(actionEvent -> removeButtonAction());
        reportPopupButton=new PopUpButton("Report",POP_UP_BUTTON_WIDTH,POP_UP_BUTTON_HEIGHT,"popupMoreButton");
        reportPopupButton.setOnAction(actionEvent -> hide());
        UIHelper.setVisible(reportPopupButton,false);
        HBox lineOneHbox=new HBox(new Line(194,0.1,"-fx-background-color:lightgray;-fx-border-color:lightgray;-fx-border-height:0.8px;"));
        lineOneHbox.setPadding(new Insets(0,0,0,24));
        HBox lineOneHbox2=new HBox(new Line(194,0.1,"-fx-background-color:lightgray;-fx-border-color:lightgray;-fx-border-height:0.8px;"));
        lineOneHbox2.setPadding(new Insets(0,0,0,24));

        // Child order fixes menu order; hidden buttons stay in the list.
        popupVbox.getChildren().addAll(askAudioPopupButton,askVideoPopupButton,chatPopupButton,pinPopupButton,muteButton,
                hidePopUpButton,makeHostPopupButton,renamePopupButton,putWaitingPopupButton,removePopupButton,reportPopupButton);
        // The local user is found by the configured participant ID; if the conference has no such
        // entry, the getRole call below throws a NullPointerException.
        ClientParticipant myself= RunningConferenceManager.getInstance().getRunningConference().getParticipant(Configurations.getInstance().getParticipantID());
        // role 1 is the host
        boolean isHost=myself.getRole()==1;
        // Host-only entries are make host, put in waiting room, mute, ask to unmute and remove;
        // non-hosts keep chat and rename.
        UIHelper.setVisible(makeHostPopupButton,isHost);
        UIHelper.setVisible(putWaitingPopupButton,isHost);
        UIHelper.setVisible(muteButton,isHost);
        UIHelper.setVisible(askAudioPopupButton,isHost);
        UIHelper.setVisible(removePopupButton,isHost);
        UIHelper.setVisible(putWaitingPopupButton,isHost);
        // This is a reference comparison, so the self case applies only when the row holds the
        // same object the conference returns for the local ID; a host opening their own menu is
        // then left with just Rename.
        if(myself==clientParticipant)
        {
            UIHelper.setVisible(askAudioPopupButton,false);
            UIHelper.setVisible(chatPopupButton,false);
            UIHelper.setVisible(makeHostPopupButton,false);
            UIHelper.setVisible(muteButton,false);
            UIHelper.setVisible(putWaitingPopupButton,false);
            UIHelper.setVisible(removePopupButton,false);
        }

    }

    /**
     * Sends an unmute request with no callbacks, so nothing here changes local state.
     */
    private void askToUnmuteAction() {
        hide();
        Conference conference= RunningConferenceManager.getInstance().getRunningConference();
        ModeratorControlMessageBuilder.getInstance().buildGuestControlMessage(ModeratorControlSubtype.ASK_TO_UNMUTE,clientParticipant, conference,null,null);
    }

    /**
     * Same request shape as ask-to-unmute, with the start-video subtype; its button is never made
     * visible in this class.
     */
    private void askVideoAction() {
        hide();
        Conference conference= RunningConferenceManager.getInstance().getRunningConference();
        ModeratorControlMessageBuilder.getInstance().buildGuestControlMessage(ModeratorControlSubtype.ASK_TO_START_VIDEO,clientParticipant, conference,null,null);
    }

    /**
     * Opens a private chat with the target unless chat is disabled for the meeting and the local
     * user is not the host; hosts bypass the setting.
     */
    private void chatButtonAction() {
        hide();
        Conference conference= RunningConferenceManager.getInstance().getRunningConference();
        ConferenceSetting conferenceSetting=conference.getSetting();
        ClientParticipant selfClientParticipant=conference.getParticipant(Configurations.getInstance().getParticipantID());
        if(!conferenceSetting.isChatEnabled() && selfClientParticipant.getRole()!=1)
        {
            // The two-second toast appears only when the meeting window has focus; otherwise the
            // press is dropped without feedback.
            if(conference.getMeetingScene().isFocused())
            {
                Notifications.create()
                        .text("Chat is disabled")
                        .styleClass()
                        .hideAfter(Duration.seconds(2))
                        .position(Pos.TOP_CENTER)
                        .darkStyle()
                        .owner(RunningConferenceManager.getInstance().getRunningConference().getMeetingScene())
                        .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30, 30, false, true)))
                        .show();
            }
            return;
        }
        conference.getMeetingScene().openChatForSpecificParticipant(clientParticipant);
    }

    /**
     * The local force-mute by ID runs only if the builder invokes the success callback; no failure
     * callback is given.
     */
    private void muteButtonAction() {
        hide();
        Conference conference= RunningConferenceManager.getInstance().getRunningConference();
        RetransmittedMessage.SuccessCallback successCallback=()->{
            ModeratorControlMessageProcessor.getInstance().forceMute(clientParticipant.getID());
        };
        ModeratorControlMessageBuilder.getInstance().buildGuestControlMessage(ModeratorControlSubtype.MUTE,clientParticipant, conference,successCallback,null);
    }
    /**
     * The MAKE_HOST request carries no failure callback; the processor's hostToGuest step runs
     * with the target only from the success callback.
     */
    private void makeHostAction() {
        hide();
        RetransmittedMessage.SuccessCallback successCallback=()->{
            ModeratorControlMessageProcessor.getInstance().hostToGuest(clientParticipant);
        };
        ModeratorControlMessageBuilder.getInstance().buildGuestControlMessage(ModeratorControlSubtype.MAKE_HOST,clientParticipant,RunningConferenceManager.getInstance().getRunningConference(),successCallback,null);
    }
    /**
     * Builds a 400 by 200 application-modal dialog prefilled with the current display name; the
     * Save and Cancel handlers are attached after show, which works because show returns without
     * blocking.
     */
    private void renameAction() {
        hide();
        TextField renameTextField=new TextField(clientParticipant.getDisplayName());
        renameTextField.getStyleClass().add("textfield");
        renameTextField.setMinSize(300,45);
        renameTextField.setMaxSize(300,45);

        Button saveButton=new Button("Save");
        saveButton.getStyleClass().add("admitButton");
        saveButton.setMinSize(120,35);
        saveButton.setMaxSize(120,35);

        Button cancelButton=new Button("Cancel");
        cancelButton.setMinSize(120,35);
        cancelButton.setMaxSize(120,35);

        HBox buttonHbox=new HBox(saveButton,cancelButton);
        buttonHbox.setSpacing(12);
        buttonHbox.setAlignment(Pos.BOTTOM_RIGHT);
        buttonHbox.setPadding(new Insets(0,8,8,0));
        cancelButton.getStyleClass().add("denyButton");

        VBox renameVbox=new VBox(new AlwaysVgrow(),renameTextField,new AlwaysVgrow(),buttonHbox);
        renameVbox.setAlignment(Pos.CENTER);
        renameVbox.setStyle("-fx-background-color: linear-gradient(to bottom, #F7F9FC, #F7FBFF);");
        Scene renameScene=new Scene(renameVbox,400,200);
        renameScene.getStylesheets().addAll(Resource.getUrlAsString("css/admitDenyButton.css"),Resource.getUrlAsString("css/joinMeetTextField.css"));
        Stage renameStage=new Stage();
        renameStage.getIcons().add(new Image(Resource.getUrlAsString("images/icon/other/logo@3x.png")));
        renameStage.setTitle(XmlConstants.APPLICATION_NAME);
        renameStage.setScene(renameScene);
        // The cast requires the anchor's window to be a Stage; any other window type throws
        // ClassCastException here.
        Stage parentStage=(Stage) parentNode.getScene().getWindow();
        renameStage.initOwner(parentStage);
        renameStage.initModality(Modality.APPLICATION_MODAL);
        renameStage.setMinHeight(200);
        renameStage.setMinWidth(400);
        renameStage.show();
        cancelButton.setOnAction(e->renameStage.close());
        saveButton.setOnAction(e->{
            // A self-rename goes through signaling: the stored account name changes at once, the
            // previous one is kept for rollback, and the participant object changes only on
            // success, using the trimmed text. For example, typing " Ann " stores " Ann " in the
            // configuration at once and sets "Ann" on success.
            if(clientParticipant.getID().equals(Configurations.getInstance().getParticipantID()))
            {
                String previousDisplayName=Configurations.getInstance().getAccountDisplayName();
                RetransmittedMessage.SuccessCallback successCallback=()-> renameSuccessCallBack(renameTextField.getText().trim());
                // The failure handler is posted to the FX thread because it builds and shows an
                // alert.
                RetransmittedMessage.FailedCallback failedCallback=(errorHead, errorDescription)-> Platform.runLater(()-> renameFailCallBack(previousDisplayName,errorHead,errorDescription));
                Configurations.getInstance().setAccountDisplayName(renameTextField.getText());
                MessageBuilder.getInstance().changeParticipantState(RunningConferenceManager.getInstance().getRunningConference(),ChangedState.DISPLAY_NAME, "dName",renameTextField.getText(),successCallback,failedCallback);
            }
            else
            {
                // Renaming someone else stays local: no message is sent, the untrimmed text is set
                // as the display name, and the conference is told the participant changed.
                clientParticipant.setDisplayName(renameTextField.getText());
                Conference conference= RunningConferenceManager.getInstance().getRunningConference();
                conference.participantStateChanged(clientParticipant);
            }
            // The dialog closes on Save whatever the outcome; the result of a self-rename arrives
            // later through the callbacks.
            renameStage.close();
        });
    }
    /**
     * Restores the account name saved before the request and shows an error alert owned by the
     * anchor's window; the participant's display name was not changed on this path, so nothing
     * else needs undoing.
     */
    private void renameFailCallBack(String accountDisplayName,String errorHead, String errorDescription)
    {
        Configurations.getInstance().setAccountDisplayName(accountDisplayName);
        CustomAlert failedAlert=new CustomAlert(1,errorHead,errorDescription);
        failedAlert.initOwner((Stage) parentNode.getScene().getWindow());
        failedAlert.showToFront();
    }

    /**
     * The self branch sets both display name and nickname, while any other participant only gets
     * the nickname, and then participantStateChanged notifies the conference. Only the self path
     * of renameAction registers this callback.
     */
    private void renameSuccessCallBack(String newName) {
        if(clientParticipant.getID().equals(Configurations.getInstance().getParticipantID()))
        {
            clientParticipant.setDisplayName(newName);
            clientParticipant.setNickName(newName);
        }
        else
        {
            clientParticipant.setNickName(newName);
        }
        Conference conference= RunningConferenceManager.getInstance().getRunningConference();
        conference.participantStateChanged(clientParticipant);
    }

    /**
     * Removal is requested with no failure callback; the local removal through the processor
     * happens only from the success callback.
     */
    private void removeButtonAction() {
        hide();
        Conference conference= RunningConferenceManager.getInstance().getRunningConference();
        RetransmittedMessage.SuccessCallback successCallback=()->{
            ModeratorControlMessageProcessor.getInstance().removeParticipant(clientParticipant);
        };
        ModeratorControlMessageBuilder.getInstance().buildGuestControlMessage(ModeratorControlSubtype.REMOVE,clientParticipant, conference,successCallback,null);
    }

    private void putInWaitingAction() {
        hide();
        // The state flips to WAITING at once, before the request is sent, while the processor's
        // waiting-room move waits for the success callback.
        clientParticipant.participantState= ParticipantState.WAITING;
        Conference conference= RunningConferenceManager.getInstance().getRunningConference();
        RetransmittedMessage.SuccessCallback successCallback=()->{
            ModeratorControlMessageProcessor.getInstance().putParticipantInWaitingRoom(clientParticipant);
        };
        ModeratorControlMessageBuilder.getInstance().buildGuestControlMessage(ModeratorControlSubtype.PUT_IN_WAITING_ROOM,clientParticipant, conference,successCallback,null);
    }

}
