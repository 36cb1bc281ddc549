/*
 * Builds the advanced options panel of the schedule-meeting form: a checkbox shows or hides a
 * group of six labeled switch rows. Lock meeting, waiting room and mute on entry start off. Screen
 * sharing, chat and self-unmute start on. Callers read the switches through the getters, and this
 * view never reads or acts on their states itself.
 */
package com.solnetro.ui.schedule;

import com.solnetro.ui.custom_components.node.SwitchButton;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.util.UIHelper;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AdvancedSettingsView extends VBox {
    /**
     * Holds the six switch rows. Its visibility follows the checkbox.
     */
    private VBox settingsOptionVbox;
    private CheckBox advancedSettingsCheckBox;
    private SwitchButton lockMeetingSwitchButton;
    private SwitchButton waitingRoomSwitchButton;
    private SwitchButton muteUponEnterSwitchButton;
    private SwitchButton screenShareSwitchButton;
    private SwitchButton chatSwitchButton;
    private SwitchButton unmuteThemselvesSwitchButton;

    public AdvancedSettingsView(){
        createScene();
    }

    private void createScene(){
        //Advanced setting checkbox
        advancedSettingsCheckBox = new CheckBox("Show Advanced Settings");
        advancedSettingsCheckBox.getStyleClass().add("checkbox");
        // Starts unchecked, so the option group starts hidden.
        advancedSettingsCheckBox.setSelected(false);

        //Lock Meeting
        Label lockMeetingLabel = new Label("Lock Meeting");
        // Every option label gets this same inline style.
        lockMeetingLabel.setStyle("-fx-font-family:Roboto;-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:black;");
        lockMeetingSwitchButton = new SwitchButton();
        lockMeetingSwitchButton.getStyleClass().add("waiting-switch");
        lockMeetingSwitchButton.setSelected(false);

        //Enable Waiting Room
        Label enableWaitingRoomLabel = new Label("Waiting Room");
        enableWaitingRoomLabel.setStyle("-fx-font-family:Roboto;-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:black;");
        waitingRoomSwitchButton = new SwitchButton();
        waitingRoomSwitchButton.getStyleClass().add("waiting-switch");
        waitingRoomSwitchButton.setSelected(false);

        //Mute Upon Entry
        Label muteUponEntryLabel = new Label("Mute Upon Entry");
        muteUponEntryLabel.setStyle("-fx-font-family:Roboto;-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:black;");
        muteUponEnterSwitchButton = new SwitchButton();
        muteUponEnterSwitchButton.getStyleClass().add("waiting-switch");
        muteUponEnterSwitchButton.setSelected(false);

        //Allow participants to share screen
        Label shareScreenLabel = new Label("Allow participants to share screen");
        shareScreenLabel.setStyle("-fx-font-family:Roboto;-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:black;");
        screenShareSwitchButton = new SwitchButton();
        screenShareSwitchButton.getStyleClass().add("waiting-switch");
        // Unlike the three switches above, the participant permissions start enabled.
        screenShareSwitchButton.setSelected(true);

        //Allow participants to chat
        Label chatLabel = new Label("Allow participants to chat");
        chatLabel.setStyle("-fx-font-family:Roboto;-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:black;");
        chatSwitchButton = new SwitchButton();
        chatSwitchButton.getStyleClass().add("waiting-switch");
        chatSwitchButton.setSelected(true);

        //Allow participants to unmute themselves
        Label unmuteThemselves = new Label("Allow participants to unmute themselves");
        unmuteThemselves.setStyle("-fx-font-family:Roboto;-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:black;");
        unmuteThemselvesSwitchButton = new SwitchButton();
        unmuteThemselvesSwitchButton.getStyleClass().add("waiting-switch");
        unmuteThemselvesSwitchButton.setSelected(true);

        //vbox for that show/hide group of advanced setting features
        settingsOptionVbox = new VBox(
                new HBox(lockMeetingSwitchButton, new HorizontalSpace(10), lockMeetingLabel),
                new VerticalSpace(6),

                new HBox(waitingRoomSwitchButton, new HorizontalSpace(10), enableWaitingRoomLabel),
                new VerticalSpace(6),

                new HBox(muteUponEnterSwitchButton, new HorizontalSpace(10), muteUponEntryLabel),
                new VerticalSpace(6),

                new HBox(screenShareSwitchButton, new HorizontalSpace(10), shareScreenLabel),
                new VerticalSpace(6),

                new HBox(chatSwitchButton, new HorizontalSpace(10), chatLabel),
                new VerticalSpace(6),

                new HBox(unmuteThemselvesSwitchButton, new HorizontalSpace(10), unmuteThemselves),
                new VerticalSpace(6)
        );


        //add handler
        advancedSettingsCheckBox.selectedProperty().addListener((obs, oldV, newV) -> {
            // Shows the group when the box is checked and hides it when unchecked.
            UIHelper.setVisible(settingsOptionVbox, newV);
        });
        // The listener only fires on changes, so this call applies the starting state. Without it
        // the group would stay visible under an unchecked box.
        UIHelper.setVisible(settingsOptionVbox, advancedSettingsCheckBox.isSelected());

        //add all
        getChildren().addAll(advancedSettingsCheckBox, new VerticalSpace(6), settingsOptionVbox);
    }

    /**
     * Each getter returns the switch control, not its state, so a caller sees whatever value the
     * switch holds at the moment it reads it.
     */
    public SwitchButton getLockMeetingSwitchButton() {
        return lockMeetingSwitchButton;
    }

    public SwitchButton getWaitingRoomSwitchButton() {
        return waitingRoomSwitchButton;
    }

    public SwitchButton getMuteUponEnterSwitchButton() {
        return muteUponEnterSwitchButton;
    }

    public SwitchButton getScreenShareSwitchButton() {
        return screenShareSwitchButton;
    }

    public SwitchButton getChatSwitchButton() {
        return chatSwitchButton;
    }

    public SwitchButton getUnmuteThemselvesSwitchButton() {
        return unmuteThemselvesSwitchButton;
    }
}
