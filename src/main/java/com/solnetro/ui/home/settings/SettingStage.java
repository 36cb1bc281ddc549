/*
 * Builds the single settings window. A left column of selector buttons shares one toggle group,
 * and each button's listener swaps the audio, video or general pane into the centre of the right
 * border pane. The audio pane lists output and input devices from AudioManager, and changing a
 * combo asks AudioManager to make that device active. A toggle tests the speaker and a button
 * tests the microphone, both through AudioTestManager. updateCombo rebuilds both combos with fresh
 * device lists, and the toggle*WithoutListener methods hand the current combo and listener to
 * AudioManager for passive changes.
 */
package com.solnetro.ui.home.settings;

import com.solnetro.audio.AudioManager;
import com.solnetro.audio.AudioTestManager;
import com.solnetro.audio.libraries.dlls.hardware.CSwitcher;
import com.solnetro.audio.util.AudioDeviceType;
import com.solnetro.audio.util.ChangeType;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.custom_components.combobox.CustomComboBox;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.custom_components.stages.TransparentStage;
import com.solnetro.ui.home.settings.buttons.SettingSelectorButton;
import com.solnetro.ui.start.util.SmallLoadingStage;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.ui.util.resource.Resource;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reached only through getInstance, which keeps one window. The fields hold the controls that the
 * update, toggle and getter methods later rebuild or read.
 */
@SuppressWarnings("ALL")
public class SettingStage extends TransparentStage {
    //Width and height
    private static final double SETTING_STAGE_WIDTH = 616;
    /**
     * The body below the title bar is pinned to this minus TITLE_BAR_HEIGHT, so 456 − 42 = 414.
     */
    private static final double SETTING_STAGE_HEIGHT = 456;
    private static final double TITLE_BAR_HEIGHT = 42;

    //Audio scene
    private static final double AUDIO_COMBO_WIDTH = 340;
    private static final double AUDIO_COMBO_HEIGHT = 30;
    private static final double ELEMENT_SIZE = 30;
    private static final double VIDEO_COMBO_WIDTH = 280;
    private static final double VIDEO_FRAME_HEIGHT = 150;


    /**
     * Fixes the width of the "Settings" title box built in getLabel.
     */
    public static final int SETTINGS_TITLE_HBOX_WIDTH = 99;


    // Time for recording 10 seconds
    private static final long RECORDING_TIME = 10000;


    //State and Instance
    private static SettingStage instance = null;

    //Scene
    private Scene scene;

    //Left panel
    private VBox leftPanelVbox;

    //Right panel
    private final BorderPane rightPanelBorderPane = new BorderPane();

    //Left panel button
    private SettingSelectorButton audioBtn;
    private SettingSelectorButton videoBtn;
    private SettingSelectorButton generalBtn;

    private CustomComboBox<String> cameraComboBox;

    //Audio scene
    private VBox audioVbox;

    //Video scene
    private VBox videoVbox;


    //Audio combo
    private CustomComboBox<String> micComboBox;
    private CustomComboBox<String> speakerComboBox;

    //Video frame
    private VBox videoFrameHolder;

    //General scrolpane
    private ScrollPane generalScrollPane;

    /**
     * Assigned in the constructor, so it is null while the super constructor runs.
     */
    private Logger logger;
    /**
     * Shown while a microphone switch runs, then closed once toggleAudioDevice returns.
     */
    private final SmallLoadingStage smallLoadingStage = new SmallLoadingStage();
    private boolean checkBeforeCallingAudioManager = false;
    /**
     * Both listeners are kept in fields so the toggle*WithoutListener methods can pass them to
     * AudioManager together with their combo. The update methods replace them.
     */
    private ChangeListener<String> micComboListener;
    private ChangeListener<String> speakerComboListener;
    /**
     * Each wrapper HBox holds only its combo, so the update methods can swap in a new combo
     * without rebuilding the surrounding row.
     */
    private HBox speakerComboHbox;
    private HBox micComboHbox;

    private ToggleButton speakerButton;

    private Button micButton;

    private Timeline speakerTimeLine;
    private Label micButtonBottomLabel;


    /**
     * Made visible while the speaker test plays and hidden by stopThreeDotAnimation.
     */
    private ThreeDotAnimation threeDotAnimation;
    private CircumfereAnimation circumfereAnimation;

    private VBox micButtonVbox;

    private Label playingLabel;


    /**
     * Lazy creation is synchronized so that two first calls cannot build two windows. The first
     * call builds the whole window, and JavaFX requires a Stage to be constructed on the FX
     * application thread.
     */
    public synchronized static SettingStage getInstance() {
        if (instance == null) {
            instance = new SettingStage();
        }
        return instance;
    }

    /**
     * Unlike getInstance, this never creates the window, so it is false before the first
     * getInstance call.
     */
    public static boolean isShown() {
        return instance != null && instance.isShowing();
    }

    /**
     * Order matters here. The panes and buttons must exist before createSettingScene places
     * leftPanelVbox and audioVbox, and before setAction adds listeners to the buttons. setScene
     * needs the scene that createSettingScene assigns.
     */
    private SettingStage() {
        super(SETTING_STAGE_WIDTH, TITLE_BAR_HEIGHT, SETTING_STAGE_HEIGHT, getLabel(), "white");
        logger = LoggerFactory.getLogger(SettingStage.class);
        createLeftPanelVbox();
        createAudioScene();
        createVideoScene();
        createGeneralScene();
        createSettingScene();
        setAction();
        setScene(this.scene);
        this.setAlwaysOnTop(true);
    }


    /**
     * Lays out left column, divider and right pane in one fixed-size row inside the root inherited
     * from TransparentStage, then wraps that root in a transparent holder for the scene.
     */
    private void createSettingScene() {
        Region dividerLine = new Region();
        // The region has almost no width of its own, so only its gray border shows, drawing a thin
        // vertical line.
        dividerLine.setPrefWidth(0.0002);
        dividerLine.setStyle("-fx-border-color:gray;-fx-border-width:0.08px;");
        VBox.setVgrow(dividerLine, Priority.ALWAYS);

        HBox mainBodyHbox = new HBox();
        // Setting min and max to the same values pins the body at 616 by 414.
        mainBodyHbox.setMinSize(SETTING_STAGE_WIDTH, SETTING_STAGE_HEIGHT - TITLE_BAR_HEIGHT);
        mainBodyHbox.setMaxSize(SETTING_STAGE_WIDTH, SETTING_STAGE_HEIGHT - TITLE_BAR_HEIGHT);
        mainBodyHbox.setStyle("-fx-background-radius:0px 0px 12px 12px;");
        mainBodyHbox.setPadding(new Insets(0, 16, 16, 16));
        mainBodyHbox.getChildren().addAll(leftPanelVbox, dividerLine, rightPanelBorderPane);

        // Event of scene change under right border pane
        rightPanelBorderPane.setCenter(audioVbox);

        this.root.getChildren().add(mainBodyHbox);

        VBox rootVboxHolderVbox = new VBox();
        rootVboxHolderVbox.setAlignment(Pos.CENTER);
        rootVboxHolderVbox.getChildren().addAll(this.root);
        rootVboxHolderVbox.setStyle("-fx-background-color:transparent;");

        // The holder size comes from the TransparentStage helpers, and a transparent fill lets the
        // rounded corners show.
        this.scene = new Scene(rootVboxHolderVbox, getRootHolderWidth(), getRootHolderHeight());
        this.scene.setFill(Color.TRANSPARENT);
        this.scene.getStylesheets().addAll(Resource.getUrlAsString("css/settingStageTitleBar.css"),
                Resource.getUrlAsString("css/closeButtonSettingSchedule.css"),
                Resource.getUrlAsString("css/scheduleTitleBar.css"),
                Resource.getUrlAsString("css/settingsCustomButton.css"),
                Resource.getUrlAsString("css/settingsCustomCombo.css"),
                Resource.getUrlAsString("css/settingsElements.css"),
                Resource.getUrlAsString("css/generalScrollPane.css"),
                Resource.getUrlAsString("css/settingsButtonStyle.css"));
        // The stage itself is passed as the key handler.
        this.scene.setOnKeyPressed(this);
    }

    /**
     * All three buttons join one toggle group, so selecting one deselects the others and fires the
     * listeners that setAction adds. The column holds only the audio button and spacers.
     */
    private void createLeftPanelVbox() {
        ToggleGroup toggleGroup = new ToggleGroup();
        this.audioBtn = new SettingSelectorButton(toggleGroup, "Audio", 0, true);
        this.audioBtn.getButton().setSelected(true);
        this.audioBtn.setButtonStyle("settings-active");

        this.videoBtn = new SettingSelectorButton(toggleGroup, "Video", 0, true);
        this.videoBtn.getButton().setSelected(false);
        this.videoBtn.setButtonStyle("settings-deactive");

        this.generalBtn = new SettingSelectorButton(toggleGroup, "General", 0, true);
        this.generalBtn.getButton().setSelected(false);
        this.generalBtn.setButtonStyle("settings-deactive");

        leftPanelVbox = new VBox(new VerticalSpace(10), this.audioBtn, new VerticalSpace(6));
        UIHelper.setVisible(this.videoBtn, false);//video tab is invisible by default.
        UIHelper.setVisible(this.videoBtn, false);
    }

    /**
     * The speaker combo preselects AudioManager's active speaker and the mic combo preselects its
     * current mic. Both listeners pass null combo and listener with ChangeType.Active, which marks
     * a change made by the user in this window.
     */
    private void createAudioScene() {
        String[] arr = AudioManager.getInstance().getDeviceList(AudioDeviceType.Output.getIndex());
        Label speakerLabel = new Label("Speaker");
        speakerLabel.setStyle("-fx-font-weight:bold;-fx-font-size:12px;");

        String defaultDevice = AudioManager.getInstance().getDeviceActiveSpeaker();

        this.speakerComboListener = (observable, oldValue, newValue) -> {
            AudioManager.getInstance().toggleAudioDevice(AudioDeviceType.Output, newValue, null, null, ChangeType.Active);
        };
        this.speakerComboBox = new CustomComboBox<>(AUDIO_COMBO_WIDTH, AUDIO_COMBO_HEIGHT, arr, defaultDevice, "ComboBox2");
        this.speakerComboBox.setEditable(false);
        this.speakerComboBox.valueProperty().addListener(this.speakerComboListener);


        // Speaker audio test button ********************
        this.speakerButton = new ToggleButton();
        this.speakerButton.setMinSize(ELEMENT_SIZE, ELEMENT_SIZE);
        this.speakerButton.setMaxSize(ELEMENT_SIZE, ELEMENT_SIZE);
        this.speakerButton.getStyleClass().add("volume");

        // When selected, the test plays only if CSwitcher reports at least one output device; with
        // zero devices an alert opens instead. Deselecting pauses the music and calls
        // stopThreeDotAnimation. That method sets selected to false again, which is already the
        // value, so the listener does not fire a second time.
        speakerButton.selectedProperty().addListener((obs, oldV, newV) -> {
            if (newV) {
                if (CSwitcher.getInstance().getDeviceCount(AudioDeviceType.Output.getIndex()) == 0) {
                    CustomAlert failedAlert = new CustomAlert(1, "No Active Audio Speaker!!!", "Your device does not have any active speaker device.\nPlease check your speaker and try again.");
                    failedAlert.initOwner(this.getOwner());
                    failedAlert.showToFront();
                } else {
                    AudioTestManager.getInstance().playMusic();
                    UIHelper.setVisible(threeDotAnimation, true);
                }
            } else {
                if (CSwitcher.getInstance().getDeviceCount(AudioDeviceType.Output.getIndex()) == 0) {
                    CustomAlert failedAlert = new CustomAlert(1, "No Active Audio Speaker!!!", "Your device does not have any active speaker device.\nPlease check your speaker and try again.");
                    failedAlert.initOwner(this.getOwner());
                    failedAlert.showToFront();
                } else {
                    AudioTestManager.getInstance().pauseMusic();
                    stopThreeDotAnimation();
                }
            }
        });

        speakerComboHbox = new HBox(speakerComboBox);

        // animation
        threeDotAnimation = new ThreeDotAnimation("#0080FF", 1, "-fx-background-color:transparent;", 40, 0.8);
        UIHelper.setVisible(threeDotAnimation, false);

        HBox threeDotHbox = new HBox(speakerButton);
        threeDotHbox.setPadding(new Insets(4, 0, 0, 0));
        HBox speakerHbox = new HBox(speakerComboHbox, new HorizontalSpace(44), threeDotHbox, new HorizontalSpace(6), threeDotAnimation);
        speakerHbox.setMinHeight(50);
        speakerHbox.setMaxHeight(50);


        Label micLabel = new Label("Microphone");
        micLabel.setStyle("-fx-font-weight:bold;-fx-font-size:12px;");
        String[] micArr = AudioManager.getInstance().getDeviceList(AudioDeviceType.Input.getIndex());

        // The combo is disabled and the loading stage shown around a synchronous toggleAudioDevice
        // call, then both are restored in reverse order.
        micComboListener = (observable, oldValue, newValue) -> {
            logger.debug("Change change");
            smallLoadingStage.show();
            micComboBox.setDisable(true);
            AudioManager.getInstance().toggleAudioDevice(AudioDeviceType.Input, newValue, null, null, ChangeType.Active);
            micComboBox.setDisable(false);
            smallLoadingStage.close();
        };

        micComboBox = new CustomComboBox<>(AUDIO_COMBO_WIDTH, AUDIO_COMBO_HEIGHT, micArr, AudioManager.getInstance().getCurrentActiveMic(), "ComboBox2");
        micComboBox.setEditable(false);
        micComboBox.valueProperty().addListener(micComboListener);

        // Button
        micButton = new Button();
        micButton.setMinSize(ELEMENT_SIZE, ELEMENT_SIZE);
        micButton.setMaxSize(ELEMENT_SIZE, ELEMENT_SIZE);
        micButton.getStyleClass().add("f-mic");

        micButtonVbox = new VBox(micButton);
        micButtonVbox.setAlignment(Pos.CENTER);
        circumfereAnimation = new CircumfereAnimation();


        playingLabel = new Label("Playing");
        playingLabel.setStyle("-fx-text-size:11px;-fx-font-family:Roboto;-fx-font-weight:400;-fx-text-fill:#707070;");
        playingLabel.setAlignment(Pos.CENTER);
        playingLabel.setPadding(new Insets(5, 0, 0, 2));

        // The mic test is handled entirely by AudioTestManager. It gets this stage, the button,
        // its holder and the "Playing" label so it can update them itself.
        micButton.setOnAction(e -> AudioTestManager.getInstance().micButtonAction(this, micButtonVbox, micButton, playingLabel));
        Tooltip tooltip = new Tooltip("Press this button to test your micro phone.");
        // A zero show delay makes the tooltip appear as soon as the pointer enters the button.
        tooltip.setShowDelay(new Duration(0));
        micButton.setTooltip(tooltip);


        micButtonBottomLabel = new Label();
        micButtonBottomLabel.setStyle("-fx-text-fill:#707070;-font-weight:500;-fx-font-size:10px;-fx-font-family:Roboto;");


        micComboHbox = new HBox(micComboBox);
        HBox micHbox = new HBox(micComboHbox, new HorizontalSpace(38), micButtonVbox, new HorizontalSpace(6), playingLabel);
        // Hidden until the mic test shows it.
        UIHelper.setVisible(playingLabel, false);

        this.audioVbox = new VBox();
        this.audioVbox.setPadding(new Insets(0, 0, 0, 15));
        this.audioVbox.getChildren().addAll(speakerLabel, new VerticalSpace(15), speakerHbox, new VerticalSpace(18), micLabel, new VerticalSpace(15), micHbox);
    }

    /**
     * Public so other code can end the speaker test. Deselecting the toggle also triggers its
     * listener, which pauses the music when an output device exists.
     */
    public void stopThreeDotAnimation() {
        UIHelper.setVisible(threeDotAnimation, false);
        this.speakerButton.setSelected(false);
    }

    private void changeSpeakerAnimation() {
    }

    /**
     * Hands AudioManager the current speaker combo and its listener, marked Passive, while the
     * combo listeners pass nulls and Active. It reads the fields at call time, so after
     * updateCombo it uses the rebuilt combo.
     */
    public void toggleSpeakerWithoutListener(String currentActiveSpeaker) {
        AudioManager.getInstance().toggleAudioDevice(AudioDeviceType.Output, currentActiveSpeaker, this.speakerComboBox, this.speakerComboListener, ChangeType.Passive);
    }

    /**
     * Same as toggleSpeakerWithoutListener, for the input side and the current mic combo.
     */
    public void toggleMicWithoutListener(String currentActiveMic) {
        AudioManager.getInstance().toggleAudioDevice(AudioDeviceType.Input, currentActiveMic, this.micComboBox, this.micComboListener, ChangeType.Passive);
    }


    /**
     * The camera combo holds three fixed entries with "a" selected and has no listener. The frame
     * shows a static image scaled to 280 by 150, keeping its ratio, with smooth scaling.
     */
    private void createVideoScene() {

        Label cameraLabel = new Label("Camera");
        cameraLabel.setStyle("-fx-font-weight:bold;-fx-font-size:12px;");
        String[] arr = {"a", "b", "c"};


        this.cameraComboBox = new CustomComboBox<>(VIDEO_COMBO_WIDTH, AUDIO_COMBO_HEIGHT, arr, "a", "ComboBox2");
        this.cameraComboBox.setEditable(false);


        // Video frame
        this.videoFrameHolder = new VBox(new ImageView(new Image(Resource.getUrlAsString("images/icon/participant/imagePerson2.png"), VIDEO_COMBO_WIDTH, VIDEO_FRAME_HEIGHT, true, true)));
        this.videoVbox = new VBox();
        this.videoVbox.setPadding(new Insets(0, 0, 0, 15));
        videoVbox.getChildren().addAll(cameraLabel, new VerticalSpace(15), cameraComboBox, new VerticalSpace(20), videoFrameHolder);
    }

    /**
     * The two labels are 400 high each, giving 800 of content, which exceeds the 414 body height.
     * The vertical bar therefore appears; the horizontal bar is never shown. Hgrow lets the scroll
     * pane fill the remaining row width.
     */
    private void createGeneralScene() {
        Label lb = new Label("Hello");
        lb.setMaxSize(393, 400);
        lb.setMinSize(100, 400);


        Label ll = new Label("world");
        ll.setMinSize(100, 400);
        ll.setMaxSize(100, 400);

        VBox generalVbox = new VBox();
        generalVbox.getChildren().addAll(lb, ll);

        this.generalScrollPane = new ScrollPane(generalVbox);
        this.generalScrollPane.getStyleClass().add("generalScrollPane");
        this.generalScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        this.generalScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        HBox.setHgrow(this.generalScrollPane, Priority.ALWAYS);
    }

    /**
     * Selecting a button restyles it and puts its pane in the right centre. Deselecting only
     * restyles it, because the newly selected button's listener replaces the centre.
     */
    private void setAction() {
        this.audioBtn.getButton().selectedProperty().addListener((obs, oldV, newV) -> {
            if (newV) {
                this.audioBtn.setButtonStyle("settings-active");
                rightPanelBorderPane.setCenter(audioVbox);
            } else {
                this.audioBtn.setButtonStyle("settings-deactive");
            }
        });

        this.videoBtn.getButton().selectedProperty().addListener((obs, oldV, newV) -> {
            if (newV) {
                this.videoBtn.setButtonStyle("settings-active");
                rightPanelBorderPane.setCenter(videoVbox);
            } else {
                this.videoBtn.setButtonStyle("settings-deactive");
            }
        });

        this.generalBtn.getButton().selectedProperty().addListener((obs, oldV, newV) -> {
            if (newV) {
                this.generalBtn.setButtonStyle("settings-active");
                rightPanelBorderPane.setCenter(generalScrollPane);
            } else {
                this.generalBtn.setButtonStyle("settings-deactive");
            }
        });
    }

    /**
     * Selecting audio through the shared toggle group deselects general. If general was showing,
     * the right pane switches back to audio and does not keep a hidden tab's content.
     */
    public void hideGeneralSettings() {
        UIHelper.setVisible(this.generalBtn, false);
        this.audioBtn.getButton().setSelected(true);
    }

    public void showGeneralSettings() {
        UIHelper.setVisible(this.generalBtn, true);
    }

    /**
     * Static because it runs as an argument to the super constructor, before the instance fields
     * exist.
     */
    private static HBox getLabel() {
        HBox settingsLabel = new HBox(new Label("Settings"));
        settingsLabel.setMinSize(SETTINGS_TITLE_HBOX_WIDTH, TITLE_BAR_HEIGHT);
        settingsLabel.setMaxSize(SETTINGS_TITLE_HBOX_WIDTH, TITLE_BAR_HEIGHT);
        settingsLabel.getStyleClass().add("setting-title-label");
        settingsLabel.setPadding(new Insets(16, 0, 0, 16));
        return settingsLabel;
    }

    /**
     * Rebuilds both combos from fresh device lists, speaker first and then mic.
     */
    public void updateCombo() {
        updateSpeakerCombo();
        updateMicCombo();
    }

    /**
     * Replaces the combo and listener fields with new ones; the old combo, still holding the old
     * listener, leaves the row. This listener switches the input device only while
     * RunningConferenceManager reports a running conference. Otherwise a selection changes just
     * the combo.
     */
    private void updateMicCombo() {
        micComboHbox.getChildren().clear();
        String[] micArr = AudioManager.getInstance().getDeviceList(AudioDeviceType.Input.getIndex());
        micComboListener = (observable, oldValue, newValue) -> {
            if (RunningConferenceManager.getInstance().isConferenceRunning()) {
                smallLoadingStage.show();
                micComboBox.setDisable(true);
                AudioManager.getInstance().toggleAudioDevice(AudioDeviceType.Input, newValue, null, null, ChangeType.Active);
                micComboBox.setDisable(false);
                smallLoadingStage.close();
            }
        };
        micComboBox = new CustomComboBox<>(AUDIO_COMBO_WIDTH, AUDIO_COMBO_HEIGHT, micArr, AudioManager.getInstance().getCurrentActiveMic(), "ComboBox2");
        micComboBox.setEditable(false);
        micComboBox.valueProperty().addListener(micComboListener);
        micComboHbox.getChildren().add(micComboBox);
    }

    /**
     * The listener is attached before setValue, so setValue calls toggleAudioDevice only if the
     * active speaker differs from the value the new combo already holds.
     */
    private void updateSpeakerCombo() {
        speakerComboHbox.getChildren().clear();
        String[] arr = AudioManager.getInstance().getDeviceList(AudioDeviceType.Output.getIndex());

        String defaultDevice = AudioManager.getInstance().getDeviceActiveSpeaker();
        speakerComboListener = (observable, oldValue, newValue) -> {
            AudioManager.getInstance().toggleAudioDevice(AudioDeviceType.Output, newValue, null, null, ChangeType.Active);
        };
        speakerComboBox = new CustomComboBox<>(AUDIO_COMBO_WIDTH, AUDIO_COMBO_HEIGHT, arr, defaultDevice, "ComboBox2");
        speakerComboBox.setEditable(false);
        speakerComboBox.valueProperty().addListener(speakerComboListener);
        speakerComboBox.setValue(AudioManager.getInstance().getDeviceActiveSpeaker());
        speakerComboHbox.getChildren().add(speakerComboBox);
    }

    /**
     * Both setValue calls fire the combo listeners when the value changes, so each can switch the
     * active device through AudioManager.
     */
    public void setValues(String micDevice, String speakerDevice) {
        micComboBox.setValue(micDevice);
        speakerComboBox.setValue(speakerDevice);
    }

    /**
     * Stops any audio test through AudioManager after the window closes, so a test does not keep
     * playing with no visible control.
     */
    @Override
    public void close() {
        super.close();
        AudioManager.getInstance().stopAudioTestingFunction();
    }

    /**
     * Walks every mixer's target lines and opens each one. Where MUTE is supported, the line whose
     * Line.Info text equals deviceName is unmuted and every other line is muted. A
     * LineUnavailableException on any line is rethrown unchecked, which ends the walk partway.
     */
    private void changeAudioOutputDevice(final String deviceName) {
        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        for (Mixer.Info info : mixerInfo) {
            Mixer mixer = AudioSystem.getMixer(info);
            Line.Info[] lineInfos = mixer.getTargetLineInfo();

            for (Line.Info lineInfo : lineInfos) {
                if ((lineInfo.toString()).equals(deviceName)) {
                    logger.debug("Line info name matcher with device {}", deviceName);
                    try {
                        Line line = mixer.getLine(lineInfo);
                        line.open();

                        if (line.isControlSupported(BooleanControl.Type.MUTE)) {
                            BooleanControl muteControl = (BooleanControl) line.getControl(BooleanControl.Type.MUTE);
                            muteControl.setValue(false);
                        }
                    } catch (LineUnavailableException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    try {
                        Line line = mixer.getLine(lineInfo);
                        line.open();

                        if (line.isControlSupported(BooleanControl.Type.MUTE)) {
                            BooleanControl muteControl = (BooleanControl) line.getControl(BooleanControl.Type.MUTE);
                            muteControl.setValue(true);
                        }
                    } catch (LineUnavailableException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Collects the Line.Info text of every target line on every mixer, the same text
     * changeAudioOutputDevice compares against. A LineUnavailableException from getLine ends the
     * scan with an unchecked exception.
     */
    private String[] getAudioDeviceList() {
        List<String> deviceArrayList = new ArrayList<>();
        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        for (Mixer.Info info : mixerInfo) {
            Mixer mixer = AudioSystem.getMixer(info);
            Line.Info[] lineInfos = mixer.getTargetLineInfo();

            for (Line.Info lineInfo : lineInfos) {
                try {
                    Line line = mixer.getLine(lineInfo);
                    logger.debug("Line info is {}", lineInfo);
                    logger.debug("Line is {}", line);
                    deviceArrayList.add(lineInfo.toString());
                } catch (LineUnavailableException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return deviceArrayList.toArray(deviceArrayList.toArray(new String[0]));
    }

    /**
     * Reads in chunks of one fifth of the line buffer until duration milliseconds have passed.
     * With a 44100-byte buffer, each read asks for 8820 bytes. Elapsed time is checked only before
     * each read, so a 10000 ms run can last slightly longer. The caller must open and start the
     * line, or read waits for data. An exception prints its trace and the bytes gathered so far
     * are returned.
     */
    private byte[] recordForDuration(final TargetDataLine line, long duration) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long startTime = System.currentTimeMillis();

        try {
            byte[] buffer = new byte[line.getBufferSize()/5];
            while (System.currentTimeMillis() - startTime < duration) {
                int bytesRead = line.read(buffer, 0, buffer.length);
                out.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return out.toByteArray();
    }

    /**
     * Returns whichever combo is current; updateCombo replaces both, so a reference held from
     * before it is stale.
     */
    public CustomComboBox<String> getMicComboBox() {
        return micComboBox;
    }

    public CustomComboBox<String> getSpeakerComboBox() {
        return speakerComboBox;
    }
}
