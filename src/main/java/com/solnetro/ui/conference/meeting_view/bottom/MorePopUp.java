/*
 * Builds the "more" menu: a white, rounded, shadowed column of fixed-size PopUpButtons. The menu
 * wires no actions itself. Callers fetch the buttons through the getters, attach handlers and
 * decide visibility, because several buttons start hidden. showPopUp places the menu above a
 * chosen node by a vertical offset the caller supplies.
 */
package com.solnetro.ui.conference.meeting_view.bottom;

import com.solnetro.ui.home.PopUpButton;
import com.solnetro.ui.util.UIHelper;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;

public class MorePopUp extends Popup {

    public static final int MOVE_LEFT = 32;
    public double MOVE_UP = 192;
    public static final int POPUP_BUTTON_HEIGHT = 36;
    public static final int POPUP_BUTTON_WIDTH = 218;

    private PopUpButton deviceSettingButton;
    private PopUpButton meetingOptionButton;
    private PopUpButton meetingInfoButton;
    private PopUpButton gridViewButton;
    private PopUpButton shareButton;
    private PopUpButton participantButton;
    private PopUpButton chatButton;

    public MorePopUp() {
        // Buttons must exist before createScene runs, because it adds these fields to the
        // container.
        createPopUpButtons();
        setWidth(250);
        // Auto-hide closes the menu on an outside click without swallowing that click.
        setAutoHide(true);
        setConsumeAutoHidingEvents(false);
        createScene();


    }

    public void createScene() {

        VBox containerVbox = new VBox();
        containerVbox.setMinWidth(POPUP_BUTTON_WIDTH);
        containerVbox.setMaxWidth(POPUP_BUTTON_WIDTH);
        containerVbox.setStyle("-fx-background-color:white;-fx-background-radius:8px;");
        containerVbox.setEffect(new DropShadow(8,0,4, Color.web("#00000040",1)));
        containerVbox.getChildren().addAll(deviceSettingButton,meetingOptionButton,meetingInfoButton,shareButton,participantButton,chatButton);
        containerVbox.setPadding(new Insets(7,0,7,0));

        getContent().add(containerVbox);

    }
    public void createPopUpButtons(){

        deviceSettingButton = new PopUpButton("Device Settings", POPUP_BUTTON_WIDTH, POPUP_BUTTON_HEIGHT,"device-settings-btn");
        meetingOptionButton = new PopUpButton("Meeting Options",POPUP_BUTTON_WIDTH,POPUP_BUTTON_HEIGHT,"meeting-option-btn");
        meetingInfoButton = new PopUpButton("Meeting Info",POPUP_BUTTON_WIDTH,POPUP_BUTTON_HEIGHT,"meeting-info-btn");
        gridViewButton = new PopUpButton("Grid View",POPUP_BUTTON_WIDTH,POPUP_BUTTON_HEIGHT,"grid-view-btn");
        UIHelper.setVisible(gridViewButton,false);
        shareButton = new PopUpButton("Share",POPUP_BUTTON_WIDTH,POPUP_BUTTON_HEIGHT,"share-btn-more");
        UIHelper.setVisible(shareButton,false);
        participantButton = new PopUpButton("ClientParticipant",POPUP_BUTTON_WIDTH,POPUP_BUTTON_HEIGHT,"participant-btn-more");
        UIHelper.setVisible(participantButton,false);
        chatButton = new PopUpButton("Chat",POPUP_BUTTON_WIDTH,POPUP_BUTTON_HEIGHT,"chat-btn-more");
        UIHelper.setVisible(chatButton,false);
    }
    /**
     * Opens 32 pixels left of the anchor's left edge and moveUP pixels above its top edge, in
     * screen coordinates. For example, an anchor at (400, 700) with moveUP 192 opens at (368,
     * 508). The anchor also becomes the owner node, so it must be on screen.
     */
    public void showPopUp(Node around, double moveUP) {

        Bounds bounds = around.getBoundsInLocal();
        show(around, around.localToScreen(bounds).getMinX() - MOVE_LEFT, around.localToScreen(bounds).getMinY() - moveUP);

    }

    /**
     * The getters hand out the same button instances this menu shows, so handlers set on them take
     * effect here.
     */
    public PopUpButton getDeviceSettingButton() {
        return deviceSettingButton;
    }

    public PopUpButton getMeetingOptionButton() {
        return meetingOptionButton;
    }

    public PopUpButton getMeetingInfoButton() {
        return meetingInfoButton;
    }

    public PopUpButton getGridViewButton() {
        return gridViewButton;
    }

    public PopUpButton getShareButton() {
        return shareButton;
    }

    public PopUpButton getParticipantButton() {
        return participantButton;
    }

    public PopUpButton getChatButton() {
        return chatButton;
    }
}
