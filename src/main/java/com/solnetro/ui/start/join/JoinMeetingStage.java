/*
 * Shows a dialog where the user enters a display name, a meeting ID and a password, then starts
 * the join flow. The meeting ID combo box lists the joined-meeting history, and a converter maps
 * typed text to a cached entry or a new one. A value listener then fills in the cached password
 * and checks the inputs again. enableJoinButton keeps Join enabled only while all three inputs are
 * valid, and joinMeetingAction checks again, saves the inputs and opens the meeting flow. Cancel
 * returns to the parent stage, and parseFromUrl fills the ID and password fields from a JSON
 * object and locks them.
 */
package com.solnetro.ui.start.join;

import com.solnetro.conference.Application;
import com.solnetro.conference.cache.CachedConferenceInfo;
import com.solnetro.conference.cache.repository.JoinedMeetingHistory;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.ui.custom_components.combobox.CustomComboBox;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.custom_components.stages.TransparentStage;
import com.solnetro.ui.start.BeginMeetingFlow;
import com.solnetro.ui.start.util.StartType;
import com.solnetro.ui.util.resource.Resource;
import com.solnetro.utils.configuration.OSDetector;

import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.controlsfx.control.Notifications;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JoinMeetingStage extends TransparentStage {

    public static final int JOIN_MEETING_WIDTH = 494;
    public static final int JOIN_MEETING_HEIGHT = 378;

    /**
     * Padding on each side; every input is JOIN_MEETING_WIDTH - 2 * 48 = 398px wide, so it fills
     * the padded body exactly.
     */
    private static final int LEFT_RIGHT_PADDING = 48;
    private static final int TEXT_ELEMENT_HEIGHT = 44;
    private static final int TEXT_ELEMENT_GAP = 13;

    private Scene scene;

    private CustomComboBox<CachedConferenceInfo> meetingIdComboBox;

    private TextField passwordTextField;
    private TextField displayNameTextField;

    private Button joinButton;
    private Button cancelButton;

    private final Logger logger;
    private static int ID = 0;
    /**
     * The stage this dialog was opened from; Cancel restores it, and outside macOS it owns the
     * meeting flow window.
     */
    private final Stage parentStage;

    public JoinMeetingStage(final Stage parentStage) {
        super(JOIN_MEETING_WIDTH, 40, JOIN_MEETING_HEIGHT,getLabel(),"linear-gradient(to bottom, #F7F9FC, #F7FBFF)");
        this.parentStage = parentStage;
        logger =  LoggerFactory.getLogger("JoinMeetingStage[" + ID++ + "]");

        // createScene comes first because setActions attaches listeners to the scene and controls
        // it creates. enableJoinButton is called here because the fields were prefilled before any
        // listener existed, so no change event has set the button state yet.
        createScene();
        setActions();
        enableJoinButton();
        setScene(scene);
        this.initModality(Modality.WINDOW_MODAL);

    }

    public void createScene(){

        Region topRegion= new Region();
        topRegion.setPrefHeight(33);
        Label joinMeetingLabel = new Label("Join Meeting");
        joinMeetingLabel.setStyle("-fx-font-family:Roboto;" +
                "-fx-font-weight:500;" +
                "-fx-font-size:15;" +
                "-fx-text-fill:#333333;");

        // The first entry of the history list, if there is one, prefills the meeting ID and
        // password; with an empty history both fields show prompt text instead.
        List<CachedConferenceInfo> list = JoinedMeetingHistory.getInstance().getJoinedHistory();
        CachedConferenceInfo lastConference = null;
        if (!list.isEmpty()){
            lastConference = list.get(0);
        }

        // Editable so an ID that is not in the history can be typed; typed text becomes a value
        // through the converter set in setActions.
        this.meetingIdComboBox = new CustomComboBox<>(JOIN_MEETING_WIDTH - 2 * LEFT_RIGHT_PADDING, TEXT_ELEMENT_HEIGHT, list , null,"joinCombo");
        this.meetingIdComboBox.setEditable(true);

        if(lastConference==null)
        this.meetingIdComboBox.setPromptText("Meeting ID or Personal Link Name");
        else meetingIdComboBox.setValue(lastConference);

        displayNameTextField = new TextField();
        displayNameTextField.setMinSize(JOIN_MEETING_WIDTH - 2 * LEFT_RIGHT_PADDING, TEXT_ELEMENT_HEIGHT);
        displayNameTextField.setMaxSize(JOIN_MEETING_WIDTH - 2 * LEFT_RIGHT_PADDING, TEXT_ELEMENT_HEIGHT);
        displayNameTextField.getStyleClass().add("textfield");


        // A stored account display name prefills the field; a null or empty name shows the prompt
        // instead.
        String displayName= Configurations.getInstance().getAccountDisplayName();
        if (displayName!=null&&!displayName.isEmpty()){
            displayNameTextField.setText(displayName);
        }else {
            displayNameTextField.setPromptText("Display Name");
        }



        passwordTextField = new TextField();
        passwordTextField.setMinSize(JOIN_MEETING_WIDTH - 2 * LEFT_RIGHT_PADDING, TEXT_ELEMENT_HEIGHT);
        passwordTextField.setMaxSize(JOIN_MEETING_WIDTH - 2 * LEFT_RIGHT_PADDING, TEXT_ELEMENT_HEIGHT);
        passwordTextField.getStyleClass().add("textfield");
        if(lastConference==null)
        passwordTextField.setPromptText("Password");
        else passwordTextField.setText(lastConference.conferencePass);


        joinButton = new Button("Join");
        // The disabled style class is set by hand because the disable listener that swaps jbtn and
        // jbtn-disable is only attached later, in setActions.
        joinButton.setDisable(true);
        joinButton.getStyleClass().clear();
        joinButton.getStyleClass().add("jbtn-disable");
        joinButton.setAlignment(Pos.CENTER);

        cancelButton = new Button("Cancel");
        cancelButton.getStyleClass().add("jbtn");

        HBox buttonHolderHbox = new HBox();
        buttonHolderHbox.getChildren().addAll(joinButton, cancelButton);
        buttonHolderHbox.setSpacing(16);
        buttonHolderHbox.setStyle("-fx-background-color:transparent;");
        buttonHolderHbox.setAlignment(Pos.TOP_RIGHT);


        VBox bodyVbox = new VBox(
                joinMeetingLabel,
                new VerticalSpace(33),
                this.displayNameTextField,
                new VerticalSpace(TEXT_ELEMENT_GAP),
                this.meetingIdComboBox,
                new VerticalSpace(TEXT_ELEMENT_GAP),
                this.passwordTextField,
                new VerticalSpace(31),
                buttonHolderHbox);
        bodyVbox.setPadding(new Insets(0, LEFT_RIGHT_PADDING, 0, LEFT_RIGHT_PADDING));
        root.setMinHeight(Region.USE_COMPUTED_SIZE);
        root.setMaxHeight(Region.USE_COMPUTED_SIZE);
        root.getChildren().addAll(topRegion, bodyVbox);
        root.setEffect(new DropShadow(16, 0, 4, Color.web("#00000040", 1)));
        root.setPadding(new Insets(0, 0, 48, 0));


        VBox rootHolder = new VBox(root);
        rootHolder.setMinSize(getRootHolderWidth(), getRootHolderHeight());
        rootHolder.setMaxSize(getRootHolderWidth(), getRootHolderHeight());
        rootHolder.setStyle("-fx-background-color:transparent;");
        rootHolder.setAlignment(Pos.CENTER);

        this.scene = new Scene(rootHolder);
        this.scene.setFill(Color.TRANSPARENT);
        this.scene.getStylesheets().add(Resource.getUrlAsString("css/choiceBox.css"));
        this.scene.getStylesheets().add(Resource.getUrlAsString("css/joinMeetTextField.css"));
        this.scene.getStylesheets().add(Resource.getUrlAsString("css/JoinCancelBtn.css"));
        this.scene.getStylesheets().add(Resource.getUrlAsString("css/closeButtonSettingSchedule.css"));
        this.scene.getStylesheets().add(Resource.getUrlAsString("css/joinSatgeTitileBar.css"));
        this.scene.getStylesheets().add(Resource.getUrlAsString("css/joinComboStyle.css"));

        this.scene.setOnKeyPressed(this);
    }


    private void setActions() {

        // clicking elsewhere in the scene takes focus away from the input fields
        this.scene.setOnMouseClicked(event -> {
            // A click anywhere in the scene while one of the three inputs has focus moves focus to
            // root, so clicking empty space ends editing.
            if(passwordTextField.isFocused()||meetingIdComboBox.isFocused()||displayNameTextField.isFocused()){
                root.requestFocus();
            }
        });

        // handle button size and color when enable or disable
        this.joinButton.disableProperty().addListener((observable, oldValue, newValue) -> {
            // The class list is cleared before each add, so the button carries only jbtn or
            // jbtn-disable and the two never accumulate.
            if (newValue) {
                List<String> styles = joinButton.getStyleClass();
                styles.clear();
                styles.add("jbtn-disable");
            }else{
                List<String> styles = joinButton.getStyleClass();
                styles.clear();
                styles.add("jbtn");

            }
        });

        // enable or disable the join button when the password or display name text changes
        this.passwordTextField.textProperty().addListener((observable, oldValue, newValue) -> enableJoinButton());
        this.displayNameTextField.textProperty().addListener((observable, oldValue, newValue) -> enableJoinButton());
        this.meetingIdComboBox.setConverter(new StringConverter<CachedConferenceInfo>() {
            // An entry is shown by its conference ID; a null value shows as an empty editor.
            @Override
            public String toString(CachedConferenceInfo object) {
                if (object == null){
                    return "";
                }
                return object.conferenceID;
            }

            @Override
            public CachedConferenceInfo fromString(String string) {
                // Typed text is looked up in the history; if nothing matches, a new entry is
                // returned with only its ID set here. For example, typing 55501 for an unknown
                // meeting gives an entry with ID 55501, and setOtherValue then leaves the password
                // field as it was.
                if (string == null){
                    return null;
                }
                CachedConferenceInfo conference = JoinedMeetingHistory.getInstance().getConference(string);
                if (conference == null){
                    conference = new CachedConferenceInfo();
                    conference.conferenceID = string;
                }
                return conference;
            }
        });

        // Each drop-down row shows the conference name in a fixed 260px column, then "ID: " and
        // the conference ID. Empty rows clear both text and graphic so a reused cell does not keep
        // an old entry's content.
        this.meetingIdComboBox.setCellFactory(listView -> {
            return new ListCell<CachedConferenceInfo>() {
                @Override
                protected void updateItem(CachedConferenceInfo item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        Label meetingName = new Label(item.conferenceName);
                        meetingName.getStyleClass().add("list-value-name");
                        meetingName.setMinWidth(260);
                        meetingName.setMaxWidth(260);
                        meetingName.setAlignment(Pos.CENTER_LEFT);
                        Label meetingId = new Label("ID: " + item.conferenceID);
                        meetingId.setAlignment(Pos.BOTTOM_RIGHT);
                        meetingId.getStyleClass().add("list-value-id");
                        HBox hBox = new HBox(meetingName, meetingId);
                        setGraphic(hBox);
                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
        });

        // show the other fields filled with the selected conference
        this.meetingIdComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            // On each new value, whether chosen from the list or converted from typed text, focus
            // moves to the display name, the cached password is filled in and the Join state is
            // checked again.
            positionCursorInNameField();
            setOtherValue(newValue);
            enableJoinButton();
        });
        this.cancelButton.setOnAction(event -> this.closingActionWithParent());
        this.joinButton.setOnAction(event -> this.joinMeetingAction());
        // Registered as a filter, not a handler, so Enter and Escape reach it before the focused
        // control can consume them.
        this.scene.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {

                if (keyEvent.getCode() == KeyCode.ENTER){
                    JoinMeetingStage.this.logger.debug("Enter key is pressed");
                    // Enter commits editor text that has not yet become the value. If the
                    // converter's text for the current value differs from the editor, the text is
                    // converted and set, which runs the value listener before the join. For
                    // example, a value of 1001 with the editor showing 1002 sets an entry for 1002
                    // first. joinMeetingAction is then called directly, so its own checks apply,
                    // not the button's enabled state.
                    String typedId = meetingIdComboBox.getEditor().getText();
                    if (!meetingIdComboBox.getConverter().toString(meetingIdComboBox.getValue()).equals(typedId)) {
                        meetingIdComboBox.setValue(meetingIdComboBox.getConverter().fromString(typedId));
                    }
                    JoinMeetingStage.this.joinMeetingAction();
                }
                else if (keyEvent.getCode() == KeyCode.ESCAPE){
                    // Escape closes only this dialog; unlike Cancel, it does not show the parent
                    // stage again.
                    JoinMeetingStage.this.logger.debug("Escape key is pressed");
                    JoinMeetingStage.this.closingAction();
                }

            }
        });
    }

    /**
     * Setting the same object again fires no second change event, because the value property only
     * notifies when the reference differs. The password is overwritten only when the entry has a
     * non-empty one, so a newly typed ID keeps the password already entered.
     */
    private void setOtherValue(CachedConferenceInfo conference) {
        if (conference == null){
            return;
        }
        this.meetingIdComboBox.setValue(conference);
        if (conference.conferencePass != null && !conference.conferencePass.isEmpty()){
            this.passwordTextField.setText(conference.conferencePass);
        }
    }

    /**
     * Join is enabled only when the display name and password are non-empty and the meeting ID is
     * one or more ASCII digits; the regex already rejects an empty ID. For example, 12345 passes,
     * while 123-45 or 123 45 keep the button disabled.
     */
    private void enableJoinButton() {
        String password = this.passwordTextField.getText();
        CachedConferenceInfo lastJoined = this.meetingIdComboBox.getValue();
        String meetingId = null;
        if (lastJoined != null) {
            meetingId = lastJoined.conferenceID;
        }
        String displayName = this.displayNameTextField.getText();
        this.joinButton.setDisable(displayName == null || displayName.isEmpty()
                || meetingId == null || meetingId.isEmpty() || !meetingId.matches("[0-9]+")
                || password == null || password.isEmpty());
    }


    /**
     * Static because it is evaluated inside the super(...) call, before the instance exists;
     * builds a fixed 300px title row of a 25x17 icon box and a grey caption.
     */
    private static HBox getLabel(){
        Label label= new Label("KloudTalk Meeting");
        label.setStyle("-fx-text-fill:#999999;-fx-font-size:12px;-fx-font-weight:bold;-fx-font-family:Roboto;-fx-background-color:transparent;");

        VBox icon=new VBox();
        icon.setMinSize(25,17);
        icon.setMaxSize(25,17);
        icon.getStyleClass().add("join-title-label");

        HBox titleLabel= new HBox(icon,label);
        titleLabel.setAlignment(Pos.CENTER_LEFT);
        titleLabel.setPadding(new Insets(7,0,0,10));
        titleLabel.setMinWidth(250+50);
        titleLabel.setMaxWidth(250+50);
        titleLabel.setSpacing(12);
        return titleLabel;
    }

    /**
     * join the meeting after naming
     */
    private void joinMeetingAction() {
        // Checks run in this order: meeting value, password, display name. The first failure shows
        // a two-second notification, but only while this window has focus, and returns without
        // saving anything. Here the ID is rejected only when the value is null; the digit check is
        // in enableJoinButton.
        if (this.meetingIdComboBox.getValue() == null ) {
            if (this.getScene().getWindow().isFocused()) {
                Notifications.create()
                        .text("Please enter valid conference ID")
                        .styleClass()
                        .hideAfter(Duration.seconds(2))
                        .position(Pos.TOP_CENTER)
                        .darkStyle()
                        .owner(this.scene.getWindow())
                        .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30, 30, false, true)))
                        .show();

            }

            return;
        } else if (this.passwordTextField.getText() == null
                || this.passwordTextField.getText().isEmpty()) {
            if (this.getScene().getWindow().isFocused()) {
                Notifications.create()
                        .text("Please enter valid password")
                        .styleClass()
                        .hideAfter(Duration.seconds(2))
                        .position(Pos.TOP_CENTER)
                        .darkStyle()
                        .owner(this.scene.getWindow())
                        .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30, 30, false, true)))
                        .show();

            }
            return;
        }else if(this.displayNameTextField.getText() == null
                || this.displayNameTextField.getText().isEmpty()){
            if (this.scene.getWindow().isFocused()) {
                Notifications.create()
                        .text("Please enter valid display name")
                        .styleClass()
                        .hideAfter(Duration.seconds(2))
                        .position(Pos.TOP_CENTER)
                        .darkStyle()
                        .owner(this.scene.getWindow())
                        .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30, 30, false, true)))
                        .show();
            }
            return;
        }

        // success;
        Configurations.getInstance().saveLastJoinedMeetingID(
                this.meetingIdComboBox.getValue().getConferenceID().trim());
        // The ID above, this password and the display name below are each trimmed before saving,
        // so surrounding spaces are not stored.
        Configurations.getInstance().saveLastJoinedMeetingPass(
                this.passwordTextField.getText().trim());
        Configurations.getInstance().setAccountDisplayName(
                    this.displayNameTextField.getText().trim());
        // The meeting flow starts only if the application-wide meeting lock is acquired; on macOS
        // it is shown without an owner, and elsewhere the parent stage owns it.
        if (Application.acquireMeetingLock()) {
            BeginMeetingFlow beginMeetingFlow = new BeginMeetingFlow(StartType.Join);
            if (!OSDetector.getOsType().equals(OSDetector.OsType.MAC_OS)) {
                beginMeetingFlow.initOwner(this.parentStage);
            }
            beginMeetingFlow.show();

        }
        // This dialog closes whether or not the lock was acquired.
        this.closingAction();
                }

    private void closingAction() {
        this.close();

    }



    /**
     * Used by Cancel: closes this dialog, then un-minimizes, shows and raises the parent, undoing
     * the hide the start page does when it opens this dialog.
     */
    public void closingActionWithParent() {
        super.close();
        this.parentStage.setIconified(false);
        this.parentStage.show();
        this.parentStage.toFront();
    }

    private void positionCursorInNameField() {
        this.displayNameTextField.requestFocus();
        // Puts the caret after the existing text, so a prefilled name can be extended without
        // first being selected.
        this.displayNameTextField.positionCaret(this.displayNameTextField.getText().length());
    }

    /**
     * If conference is called from url link, no need to take user input of meeting conference & pass
     */
    public void parseFromUrl(JSONObject jsonObject) {
        // Expects the keys meetingID and password; org.json's getString throws if either is
        // missing, and by then only the web socket connection has been made. Setting the value
        // runs the value listener, which focuses the display name and copies the password. Both
        // fields are then disabled, so only the display name can be edited.
        Application.connectWebSocket();
        CachedConferenceInfo cachedConferenceInfo = new CachedConferenceInfo();
        cachedConferenceInfo.setConferenceID(jsonObject.getString("meetingID")) ;
        cachedConferenceInfo.setConferencePass(jsonObject.getString("password")) ;
        JoinMeetingStage.this.meetingIdComboBox.setValue(cachedConferenceInfo);
        this.passwordTextField.setText(jsonObject.getString("password"));
        this.meetingIdComboBox.setDisable(true);
        this.passwordTextField.setDisable(true);
        displayNameTextField.requestFocus();
    }
}
