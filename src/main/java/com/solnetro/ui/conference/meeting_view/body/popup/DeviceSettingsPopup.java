/*
 * Builds a fixed-width (372 px) scrolling panel for picking the active speaker and microphone and
 * testing each, plus audio-processing controls whose values are written straight to
 * Configurations. The constructor calls createScene, which stacks a title bar from getTopContainer
 * over the device rows from getElements. Each device combo box has a change listener that asks
 * AudioManager to switch the device with ChangeType.Active. toggleSpeakerWithoutListener and
 * toggleMicWithoutListener instead hand the current combo and its listener to AudioManager with
 * ChangeType.Passive. updateCombo rebuilds both combos inside their wrapper boxes and replaces the
 * combo and listener fields, so later calls to those methods and to getMicComboBox use the new
 * instances.
 */
package com.solnetro.ui.conference.meeting_view.body.popup;

import com.solnetro.audio.AudioManager;
import com.solnetro.audio.AudioTestManager;
import com.solnetro.audio.libraries.dlls.hardware.CSwitcher;
import com.solnetro.audio.util.AudioDeviceType;
import com.solnetro.audio.util.ChangeType;
import com.solnetro.conference.Application;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.custom_components.combobox.CustomComboBox;
import com.solnetro.ui.custom_components.node.SwitchButton;
import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.home.settings.ThreeDotAnimation;
import com.solnetro.ui.start.util.SmallLoadingStage;
import com.solnetro.ui.util.UIHelper;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSettingsPopup extends ScrollPane {

    /**
     * Created in getTopContainer with no action attached in this class; callers reach it through
     * getCloseButton.
     */
    private Button closeButton;
    private CustomComboBox<String> speakerComboBox;
    private CustomComboBox<String> micComboBox;
    private CustomComboBox<String> cameraComboBox;
    private AnchorPane imgAnchorPane;
    /**
     * Listeners live in fields so the passive toggle methods can pass AudioManager the exact
     * listener attached to the current combo; the update methods replace each listener together
     * with its combo.
     */
    private ChangeListener<String> micChangeListener;
    private ChangeListener<String> speakerChangeListener;
    private final Logger logger;
    /**
     * One loading stage shared by every mic change listener: shown before the input switch and
     * closed after it.
     */
    private final SmallLoadingStage smallLoadingStage;
    /**
     * Wrapper boxes stay in the layout while the update methods clear their single combo child and
     * insert a replacement.
     */
    private HBox speakerComboHbox;
    private HBox micComboHbox;
    private ToggleButton speakerButton;
    private Button micButton;
    /**
     * Visible only while the speaker test sound plays: shown by the speaker button listener and
     * hidden by stopThreeDotAnimation.
     */
    private ThreeDotAnimation threeDotAnimation;

    private SwitchButton switchNS, switchEcho, switchSTC, switchAGC, switchLogDebug;
    private ToggleGroup nsGroup;
    private TextField delayField;
    private Button applyButton;

    public DeviceSettingsPopup() {
        // Equal min and max width pin the popup at 372 px; with the horizontal bar off, content
        // can't scroll sideways, and the vertical bar appears only when the content is taller than
        // the viewport.
        setMinWidth(372);
        setMaxWidth(372);
        logger = LoggerFactory.getLogger(DeviceSettingsPopup.class);
        this.smallLoadingStage = new SmallLoadingStage();
        this.getStyleClass().add("scrollView");
        this.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        this.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // Builds the whole node tree and fills the fields the other methods read, so it must run
        // before stopThreeDotAnimation, the toggle methods, updateCombo or the getters are used.
        createScene();
    }


    public void createScene() {

        VBox mainContainerVbox = new VBox();
        mainContainerVbox.setMinWidth(372);
        mainContainerVbox.setMaxWidth(372);
        VBox.setVgrow(mainContainerVbox, Priority.ALWAYS);
        mainContainerVbox.setStyle("-fx-background-color:transparent;");
        // Title bar above, device sections below, both inside one VBox that becomes the scroll
        // content.
        mainContainerVbox.getChildren().addAll(getTopContainer(),
                                               getElements());
        this.setContent(mainContainerVbox);
        // VBox.setVgrow only has an effect when this popup's parent is a VBox.
        VBox.setVgrow(this, Priority.ALWAYS);

    }

    // top container
    private HBox getTopContainer() {
        Label deviceSettingsLabel = new Label("Device Settings");
        deviceSettingsLabel.setMinHeight(22);
        deviceSettingsLabel.setMaxHeight(22);
        deviceSettingsLabel.getStyleClass().add("participant-label");
        closeButton = new Button();
        closeButton.setMinSize(28, 28);
        closeButton.setMaxSize(28, 28);
        closeButton.getStyleClass().add("close-btn");
        HBox topContainerHbox = new HBox();
        topContainerHbox.setMinSize(372, 52);
        topContainerHbox.setMaxSize(372, 52);
        topContainerHbox.setStyle("-fx-background-color:transparent;");
        // The colour is an eight-digit web colour, so its last two hex digits (1F, about 12%) set
        // the alpha of a black shadow with radius 4 and a 2 px downward offset.
        topContainerHbox.setEffect(new DropShadow(4, 0, 2, Color.web("#0000001F", 1)));
        // Padding is 12 top and bottom and 22 left and right, so the 52 px bar leaves exactly 28
        // px of content height for the 28 px close button.
        topContainerHbox.setPadding(new Insets(12, 22, 12, 22));
        // AlwaysHgrow between the label and the button takes the spare width and pushes the close
        // button to the right edge.
        topContainerHbox.getChildren().addAll(deviceSettingsLabel,
                                              new AlwaysHgrow(),
                                              closeButton);
        return topContainerHbox;
    }

    // elements vbox
    private VBox getElements() {
        Label audioSettingsLabel = new Label("Audio Settings");
        audioSettingsLabel.setStyle("-fx-font-size:16px;-fx-font-weight:bold;-fx-font-family:Nunito;-fx-text-fill:#000000;");
        audioSettingsLabel.setPadding(new Insets(0, 0, 0, 22));

        Label speakerLabel = new Label("Speaker");
        speakerLabel.setStyle("-fx-font-size:15px;-fx-font-weight:400;-fx-font-family:Nunito;-fx-text-fill:#000000;");
        speakerLabel.setPadding(new Insets(0, 0, 0, 22));

        // Output device names from AudioManager become the combo items; defaultDevice preselects
        // the currently active speaker.
        String[] speakerListArray = AudioManager.getInstance().getDeviceList(AudioDeviceType.Output.getIndex());

        String defaultDevice = AudioManager.getInstance().getDeviceActiveSpeaker();
        // User-driven change: switches the output device with ChangeType.Active and null combo and
        // listener, unlike toggleSpeakerWithoutListener, which passes both.
        speakerChangeListener = (observable, oldValue, newValue) -> AudioManager.getInstance().toggleAudioDevice(AudioDeviceType.Output,
                                                                                                                 newValue,
                                                                                                                 null,
                                                                                                                 null,
                                                                                                                 ChangeType.Active);
        speakerComboBox = new CustomComboBox<>(237, 37, speakerListArray, defaultDevice, "ComboBox2");
        speakerComboBox.setEditable(false);
        // The listener is attached only after the combo is constructed with defaultDevice, so any
        // value set inside that constructor can't reach it and trigger a device switch.
        speakerComboBox.valueProperty().addListener(speakerChangeListener);


        threeDotAnimation = new ThreeDotAnimation("#0080FF", 1, "-fx-background-color:transparent;", 40, 0.8);
        // The dots start hidden and appear only once a test sound is playing.
        UIHelper.setVisible(threeDotAnimation, false);

        speakerButton = new ToggleButton();
        speakerButton.setMinSize(30, 30);
        speakerButton.setMaxSize(30, 30);
        speakerButton.getStyleClass().add("volume");
        // Each selection change first asks CSwitcher for the output device count. With zero
        // devices it shows an alert owned by the home page, touches neither sound nor animation,
        // and leaves the button in its new state, so selecting and then deselecting shows the
        // alert twice. Otherwise selecting plays the test music and shows the dots, and
        // deselecting pauses the music and calls stopThreeDotAnimation.
        speakerButton.selectedProperty().addListener((obs, oldV, newV) -> {
            if (newV) { // toggle selected: play the test sound and start the animation
                if (CSwitcher.getInstance().getDeviceCount(AudioDeviceType.Output.getIndex())==0) {
                    final CustomAlert failedAlert = new CustomAlert(1,
                                                                    "No Active Audio Speaker!!!",
                                                                    "Your device does not have any active speaker device.\nPlease check your speaker and try again.");
                    failedAlert.initOwner(Application.homePage);
                    failedAlert.showToFront();
                }
                else {
                    AudioTestManager.getInstance().playMusic();
                    UIHelper.setVisible(threeDotAnimation, true);
                }
            } else {
                if (CSwitcher.getInstance().getDeviceCount(AudioDeviceType.Output.getIndex())==0) {
                    final CustomAlert failedAlert = new CustomAlert(1,
                                                                    "No Active Audio Speaker!!!",
                                                                    "Your device does not have any active speaker device.\nPlease check your speaker and try again.");
                    failedAlert.initOwner(Application.homePage);
                    failedAlert.showToFront();
                }
                else {
                    AudioTestManager.getInstance().pauseMusic();
                    // stopThreeDotAnimation sets selected to false, which it already is here, so
                    // no further change event fires and this listener doesn't recurse.
                    stopThreeDotAnimation();
                }
            }
        });


        VBox blueSignVbox = new VBox();
        blueSignVbox.setMinSize(30, 30);
        blueSignVbox.setMaxSize(30, 30);
        blueSignVbox.getStyleClass().add("c-sound");


        // Row layout: combo wrapper, a 22 px gap, the speaker toggle, a 3 px gap, then the dots,
        // centred with 6 px of left padding.
        HBox speakerComboHolderHbox = new HBox();
        speakerComboHolderHbox.setMinWidth(372);
        speakerComboHolderHbox.setMaxWidth(372);
        speakerComboHolderHbox.setPadding(new Insets(0, 0, 0, 6));
        speakerComboHbox = new HBox(speakerComboBox);
        speakerComboHolderHbox.getChildren().addAll(speakerComboHbox,
                                                    new HorizontalSpace(22),
                                                    speakerButton, new HorizontalSpace(3),
                                                    threeDotAnimation);
        speakerComboHolderHbox.setAlignment(Pos.CENTER);


        Label microphoneLabel = new Label("Microphone");
        microphoneLabel.setStyle("-fx-font-size:15px;-fx-font-weight:400;-fx-font-family:Nunito;-fx-text-fill:#000000;");
        microphoneLabel.setPadding(new Insets(0, 0, 0, 22));

        // Input device names for the microphone combo, fetched once here and fetched again in
        // updateMicCombo.
        String[] micArr = AudioManager.getInstance().getDeviceList(AudioDeviceType.Input.getIndex());

        // Runs on each mic selection. It shows the shared loading stage and disables the combo,
        // switches the input device inline on the listener's thread, then re-enables the combo and
        // closes the stage in reverse order. If toggleAudioDevice throws, the two closing steps
        // are skipped.
        micChangeListener = (observable, oldValue, newValue) -> {
            smallLoadingStage.show();

            // micComboBox is read from the field when the listener runs, so it always targets
            // whichever combo is current.
            micComboBox.setDisable(true);
            AudioManager.getInstance().toggleAudioDevice(AudioDeviceType.Input,
                                                         newValue,
                                                         null,
                                                         null,
                                                         ChangeType.Active);
            micComboBox.setDisable(false);
            smallLoadingStage.close();

        };
        // Preselects AudioManager's current active mic; as with the speaker combo, the listener is
        // added only after construction.
        micComboBox = new CustomComboBox<>(237, 37,
                                           micArr,
                                           AudioManager.getInstance().getCurrentActiveMic(), "ComboBox2");
        micComboBox.setEditable(false);
        micComboBox.valueProperty().addListener(micChangeListener);



        micButton = new Button();
        micButton.setMinSize(30, 30);
        micButton.setMaxSize(30, 30);
        micButton.getStyleClass().add("f-mic");

        Label testLabel = new Label("Test");
        testLabel.setStyle("-fx-font-size:14px;-fx-font-weight:500;-fx-font-family:Roboto;-fx-text-fill:#707070;");

        VBox micVbox = new VBox(micButton);
        micVbox.setAlignment(Pos.CENTER);

        // playing label
        Label playingLabel = new Label("Playing");
        playingLabel.setStyle("-fx-text-size:11px;-fx-font-family:Roboto;-fx-font-weight:400;-fx-text-fill:#707070;");
        playingLabel.setAlignment(Pos.CENTER);
        playingLabel.setPadding(new Insets(5, 0, 0, 2));
        UIHelper.setVisible(playingLabel, false);

        // Each press hands the whole mic test to AudioTestManager with the home page as owner and
        // the three nodes it may update.
        micButton.setOnAction(e -> AudioTestManager.getInstance().micButtonAction(Application.homePage,
                                                                                  micVbox,
                                                                                  micButton,
                                                                                  playingLabel));

        HBox micHbox = new HBox();
        micHbox.setMinWidth(372);
        micHbox.setMaxWidth(372);
        micHbox.setPadding(new Insets(0, 0, 0, 6));
        micComboHbox = new HBox(micComboBox);
        // Same row shape as the speaker row: combo wrapper, a 22 px gap, the mic box, a 2 px gap,
        // then the playing label.
        micHbox.getChildren().addAll(micComboHbox,
                                     new HorizontalSpace(22),
                                     micVbox,
                                     new HorizontalSpace(2),
                                     playingLabel);
        micHbox.setAlignment(Pos.CENTER);

        Label audioConfigLabel = new Label("Audio Configurations");
        audioConfigLabel.setStyle("-fx-font-size:16px;-fx-font-weight:bold;-fx-font-family:Nunito;-fx-text-fill:#000000;");
        audioConfigLabel.setPadding(new Insets(0, 0, 0, 22));

        // noise suppression switch
        switchNS = new SwitchButton();
        switchNS.getStyleClass().add("switch-button");

        // The switch mirrors the WebRTC noise-cancel flag at build time.
        switchNS.setSelected(Configurations.getInstance().isWebRTCNoiseCancel());

        Label nsLabel = new Label("NS_mode");
        nsLabel.setStyle("-fx-font-family:Roboto;-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#000000;-fx-padding:-2px 0px 0px 0px;");

        // The three radio buttons share this group, so at most one of them is selected at a time.
        nsGroup = new ToggleGroup();

        RadioButton rnnoise = new RadioButton("RNNoise");
        rnnoise.setToggleGroup(nsGroup);
        rnnoise.setSelected(Configurations.getInstance().isRnnoiseCancel());
        rnnoise.getStyleClass().add("radiob");

        RadioButton webRTCNS = new RadioButton("WebRTCNS");
        webRTCNS.setToggleGroup(nsGroup);
        webRTCNS.setSelected(Configurations.getInstance().isWebRTCNoiseCancel());
        webRTCNS.getStyleClass().add("radiob");

        RadioButton none = new RadioButton("None");
        none.setToggleGroup(nsGroup);
        // Selections are applied in the order RNNoise, WebRTCNS, None, and the group keeps only
        // the last one. If both flags are true, WebRTCNS, set later, ends up selected. None is
        // selected only when both flags are false.
        none.setSelected(!Configurations.getInstance().isWebRTCNoiseCancel() &&
                         !Configurations.getInstance().isRnnoiseCancel());
        none.getStyleClass().add("radiob");

        // Registered after the initial selections so that loading the saved flags doesn't write
        // them back. Every branch sets both flags, keeping them mutually exclusive: picking
        // RNNoise gives WebRTC false and RNNoise true. The else branch also catches a null toggle,
        // which clears both flags.
        nsGroup.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
            if (newToggle == rnnoise) {
                // RNNoise selected: disable WebRTCNoiseCancel
                Configurations.getInstance().setWebRTCNoiseCancel(false);
                Configurations.getInstance().setRNNoiseCancel(true);

            } else if (newToggle == webRTCNS) {
                // WebRTCNS selected: disable RNNoise
                Configurations.getInstance().setWebRTCNoiseCancel(true);
                Configurations.getInstance().setRNNoiseCancel(false);
            } else {
                // None selected: disable both
                Configurations.getInstance().setWebRTCNoiseCancel(false);
                Configurations.getInstance().setRNNoiseCancel(false);
            }
        });

        HBox nsHbox = new HBox(rnnoise,new HorizontalSpace(6),
                               webRTCNS,new HorizontalSpace(6),
                               none);
        nsHbox.setPadding(new Insets(0, 0, 0, 22));

        switchEcho = new SwitchButton();
        switchEcho.getStyleClass().add("switch-button");

        // Starts from the saved echo-cancel flag; the handler copies the switch's current
        // selection back into Configurations.
        switchEcho.setSelected(Configurations.getInstance().isWebRTCEchoCancel());
        switchEcho.setOnAction(e -> {
            Configurations.getInstance().setWebRTCEchoCancel(switchEcho.isSelected());
        });

        Label echoLabel = new Label("Echo");
        echoLabel.setStyle("-fx-font-family:Roboto;-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#000000;-fx-padding:-2px 0px 0px 0px;");

        HBox echoHbox = new HBox(switchEcho, new HorizontalSpace(12), echoLabel);
        echoHbox.setPadding(new Insets(0, 0, 0, 22));


        switchAGC = new SwitchButton();
        switchAGC.getStyleClass().add("switch-button");

        // Same pattern for gain control: initial state from Configurations, and the handler writes
        // the selection back.
        switchAGC.setSelected(Configurations.getInstance().isGainControl());
        switchAGC.setOnAction(e -> {
            Configurations.getInstance().setGainControl(switchAGC.isSelected());
        });

        Label agcLabel = new Label("AGC_mode");
        agcLabel.setStyle("-fx-font-family:Roboto;-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#000000;-fx-padding:-2px 0px 0px 0px;");

        HBox agcHbox = new HBox(switchAGC, new HorizontalSpace(12), agcLabel);
        agcHbox.setPadding(new Insets(0, 0, 0, 22));

        switchLogDebug = new SwitchButton();
        switchLogDebug.getStyleClass().add("switch-button");

        // Starts selected regardless of any stored setting.
        switchLogDebug.setSelected(true);

        Label logDebugLabel = new Label("logDebug");
        logDebugLabel.setStyle("-fx-font-family:Roboto;-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#000000;-fx-padding:-2px 0px 0px 0px;");

        HBox logDebugHbox = new HBox(switchLogDebug, new HorizontalSpace(12), logDebugLabel);
        logDebugHbox.setPadding(new Insets(0, 0, 0, 22));

        Label echoOP = new Label("Enter delay");
        echoOP.setStyle("-fx-font-family:Roboto;-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#000000;-fx-padding:-2px 0px 0px 0px;");

        delayField = new TextField();
        delayField.setMinSize(200, 40);
        delayField.setMaxSize(200, 40);

        // Apply the delay on Enter
        delayField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                reInitAec();
            }
        });

        HBox echo_hbox = new HBox(echoOP, new HorizontalSpace(4), delayField);
        echo_hbox.setAlignment(Pos.CENTER_LEFT);

        // Create the apply button with custom styles
        applyButton = new Button("Apply");
        applyButton.setMinSize(60, 30);
        applyButton.setMaxSize(60, 30);
        applyButton.getStyleClass().add("jbtn");

        // Handle apply button click
        applyButton.setOnAction(e -> {
            reInitAec();
        });

        // Delay row above, an 8 px gap, then the Apply button, indented 22 px like the other
        // configuration rows.
        VBox aec_vbox = new VBox(echo_hbox, new VerticalSpace(8), applyButton);
        aec_vbox.setPadding(new Insets(0, 0, 0, 22));

        VBox elementsVbox = new VBox();
        elementsVbox.setMinWidth(372);
        elementsVbox.setMaxWidth(372);
        VBox.setVgrow(elementsVbox, Priority.ALWAYS);
        // Top-to-bottom order and gaps: 20 px, audio heading, 13 px, speaker label, 8 px, speaker
        // row, 17 px, microphone label, 8 px, microphone row.
        elementsVbox.getChildren().addAll(new VerticalSpace(20),
                                          audioSettingsLabel,
                                          new VerticalSpace(13),
                                          speakerLabel,
                                          new VerticalSpace(8),
                                          speakerComboHolderHbox,
                                          new VerticalSpace(17),
                                          microphoneLabel,
                                          new VerticalSpace(8),
                                          micHbox
                                         );
        return elementsVbox;
    }

    /**
     * Hides the dots and clears the speaker toggle. If the toggle was selected, clearing it fires
     * the deselect branch of its listener, which pauses the test music when an output device
     * exists and calls back here once; the toggle is then already false, so nothing further
     * happens.
     */
    public void stopThreeDotAnimation() {
        UIHelper.setVisible(threeDotAnimation, false);
        speakerButton.setSelected(false);
    }

    /**
     * Passes the current speaker combo and its listener with ChangeType.Passive, whereas the
     * combo's own listener passes nulls with ChangeType.Active; AudioManager decides how it uses
     * the combo and listener.
     */
    public void toggleSpeakerWithoutListener(String currentActiveSpeaker) {
        AudioManager.getInstance().toggleAudioDevice(AudioDeviceType.Output,
                                                     currentActiveSpeaker,
                                                     speakerComboBox,
                                                     speakerChangeListener,
                                                     ChangeType.Passive);

    }

    /**
     * Mic counterpart of toggleSpeakerWithoutListener, passing the current mic combo and its
     * listener with ChangeType.Passive.
     */
    public void toggleMicWithoutListener(String currentActiveMic) {
        AudioManager.getInstance().toggleAudioDevice(AudioDeviceType.Input,
                                                     currentActiveMic,
                                                     micComboBox,
                                                     micChangeListener,
                                                     ChangeType.Passive);

    }

    /**
     * Reloads both device lists, speaker first and then mic. Because each rebuild replaces the
     * combo and listener fields, a reference taken earlier from getMicComboBox points at a combo
     * no longer shown.
     */
    public void updateCombo() {
        updateSpeakerCombo();
        updateMicCombo();
    }

    private void updateMicCombo() {
        // Clearing the wrapper first removes the old combo from the scene before its replacement
        // is added.
        micComboHbox.getChildren().clear();
        String[] micArr = AudioManager.getInstance().getDeviceList(AudioDeviceType.Input.getIndex());

        // A fresh listener with the same steps as the one built in getElements, assigned before
        // the new combo so the field and the attached listener match.
        micChangeListener = (observable, oldValue, newValue) -> {
            smallLoadingStage.show();

            micComboBox.setDisable(true);
            AudioManager.getInstance().toggleAudioDevice(AudioDeviceType.Input,
                                                         newValue,
                                                         null,
                                                         null,
                                                         ChangeType.Active);
            micComboBox.setDisable(false);
            smallLoadingStage.close();

        };
        // The new combo preselects the mic AudioManager now reports as active, and the listener is
        // attached afterwards.
        micComboBox = new CustomComboBox<>(237, 37,
                                           micArr,
                                           AudioManager.getInstance().getCurrentActiveMic(),
                                           "ComboBox2");
        micComboBox.setEditable(false);
        micComboBox.valueProperty().addListener(micChangeListener);
        micComboHbox.getChildren().add(micComboBox);
    }

    private void updateSpeakerCombo() {
        // Same rebuild as updateMicCombo for the output side: clear the wrapper, refetch the list
        // and the active speaker, then build a new listener and combo.
        speakerComboHbox.getChildren().clear();
        String[] speakerListArray = AudioManager.getInstance().getDeviceList(AudioDeviceType.Output.getIndex());
        String defaultDevice = AudioManager.getInstance().getDeviceActiveSpeaker();
        speakerChangeListener = (observable, oldValue, newValue) -> AudioManager.getInstance().toggleAudioDevice(AudioDeviceType.Output,
                                                                                                             newValue,
                                                                                                             null,
                                                                                                             null,
                                                                                                             ChangeType.Active);
        speakerComboBox = new CustomComboBox<>(237, 37, speakerListArray, defaultDevice, "ComboBox2");
        speakerComboBox.setEditable(false);
        speakerComboBox.valueProperty().addListener(speakerChangeListener);
        speakerComboHbox.getChildren().add(speakerComboBox);
    }

    /**
     * The only check is for empty text: empty shows a cross notification and changes nothing.
     * Otherwise the "Changes made" notification is shown first, then the text is parsed and passed
     * to AudioManager.redefineDelay, and the field is cleared. For example "40" sets a delay of
     * 40. Text such as "40ms" or a single space passes the empty check, so Integer.parseInt throws
     * NumberFormatException after the notification has appeared, and the field keeps its text.
     */
    private void reInitAec() {
        if (delayField.getText().isEmpty()) {
            // Both notifications are owned by the running conference's meeting scene, sit at the
            // top centre in dark style, and hide after 2 seconds.
            Notifications.create().text("Please input a valid value")
                    .styleClass()
                    .hideAfter(Duration.seconds(2))
                    .position(Pos.TOP_CENTER)
                    .darkStyle()
                    .owner(RunningConferenceManager.getInstance().getRunningConference().getMeetingScene())
                    .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png",
                                                     30,
                                                     30,
                                                     false,
                                                     true)))
                    .show();
        } else {
            Notifications.create()
                    .text("Changes made")
                    .styleClass()
                    .hideAfter(Duration.seconds(2))
                    .position(Pos.TOP_CENTER)
                    .darkStyle()
                    .owner(RunningConferenceManager.getInstance()
                                                   .getRunningConference()
                                                   .getMeetingScene())
                    .graphic(new ImageView(new Image("images/icon/tick-mark/tick-mark-logo-tiny.png",
                                                     30,
                                                     30,
                                                     false,
                                                     true)))
                    .show();
            // Runs after the success notification, so the message is already on screen whether or
            // not the parse succeeds.
            AudioManager.getInstance().redefineDelay(Integer.parseInt(delayField.getText()));
            delayField.clear();
        }
    }

    /**
     * Returns the current mic combo; updateCombo replaces it, so callers should fetch it again
     * after an update rather than keep it.
     */
    public CustomComboBox<String> getMicComboBox() {
        return micComboBox;
    }

    /**
     * Exposes the title-bar close button so the owner of the popup can attach the action that
     * dismisses it.
     */
    public Button getCloseButton() {
        return closeButton;
    }


}
