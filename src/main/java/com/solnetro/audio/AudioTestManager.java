/*
 * Runs the settings screen's speaker and microphone tests as a single listener registered with
 * AudioManager. The speaker test plays a bundled ringtone; the mic test shows a spinner and a
 * countdown, starts a CustomAudioRecorder, and drives a one-shot timeline that shows a playing
 * indicator at 5 seconds and restores the mic button at 10 seconds. Recorded bytes live in the
 * public data buffer, with readLen as a fill counter moved by other code; saveAsWav writes that
 * buffer to a WAV and a raw file and plays the WAV back while the timeline still runs. Starting
 * either test resets the other, and an audio event change resets both.
 */
package com.solnetro.audio;

import com.solnetro.audio.libraries.dlls.hardware.CSwitcher;
import com.solnetro.audio.util.AudioDeviceType;
import com.solnetro.audio.util.AudioEventListener;
import com.solnetro.audio.util.DataConverterEngine;
import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.home.settings.CustomAudioProcessor;
import com.solnetro.ui.home.settings.CustomAudioRecorder;
import com.solnetro.ui.home.settings.SettingStage;
import com.solnetro.ui.home.settings.ThreeDotAnimation;
import com.solnetro.ui.util.UIHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioTestManager implements AudioEventListener {
    private final Logger logger = LoggerFactory.getLogger(AudioTestManager.class);
    private static AudioTestManager instance = null;

    private boolean isAudioTesting = false;

    /**
     * Holds the recorded samples, sized as frame size in bytes × 5 × 18; a 1,920-byte frame gives
     * 172,800 bytes. saveAsWav writes the whole array, including any part never filled.
     */
    public byte[] data = new byte[Configurations.getInstance().getAudioConfigurations().getFrameSizeInByte() * 5 * 18];
    /**
     * Bytes per chunk: the sample count the audio configuration returns for 10, times the bytes
     * per sample.
     */
    public int chunkSize = Configurations.getInstance().getAudioConfigurations().getSampleCountInBetween(10) * Configurations.getInstance().getAudioConfigurations().getBytesPerSample();

    /**
     * Running byte count, advanced through incReadLen and zeroed through resetReadLen.
     */
    private int readLen = 0;

    private MediaPlayer recordPlayer;
    private Media media;
    private CustomAudioRecorder customAudioRecorder;
    private DataConverterEngine dataConverterEngine;

    private Timeline micTimeline;
    private Label playingLabel;
    private VBox micButtonVbox;
    private Button micButton;
    private Thread taskThread;

    /**
     * Lazily creates the one instance under the class lock; construction loads the ringtone and
     * registers this object with AudioManager, so the first call carries those side effects.
     */
    public static synchronized AudioTestManager getInstance() {
        if (instance == null) {
            instance = new AudioTestManager();
        }
        return instance;
    }

    private AudioTestManager() {
        loadAudio();
        AudioManager.getInstance().registerLister(this);
    }

    /**
     * Looks up the ringtone on the classpath; when it is missing the method returns before a
     * player is created, leaving mediaPlayer null. The end-of-media handler seeks the player back
     * to its start time.
     */
    private void loadAudio() {
        URL resourceUrl = getClass().getResource("/music/supido_ringtone.mp3");
        if (resourceUrl == null) {
            logger.debug("Resource not found: /music/supido_ringtone.mp3");
            return;
        }

        Media media = new Media(resourceUrl.toString());
        mediaPlayer = new MediaPlayer(media);
        mediaPlayer.setOnEndOfMedia(() -> mediaPlayer.seek(mediaPlayer.getStartTime()));
    }

    private MediaPlayer mediaPlayer;

    /**
     * Stops a mic test still inside its 10-second timeline before the ringtone starts, so the
     * ringtone does not begin over an active mic test.
     */
    public synchronized void playMusic() {
        resetMicTest();
        mediaPlayer.play();
    }

    public synchronized void pauseMusic() {
        mediaPlayer.pause();
    }

    /**
     * Stores the passed controls for resetMicUI, then stops with an alert when no input device is
     * reported. Otherwise it builds three timers: a task that fills the spinner over 101 steps of
     * 50 ms (about 5 seconds), a countdown label, and micTimeline; the recorder is started last.
     */
    public synchronized void micButtonAction(Stage owner, VBox micButtonVbox, Button micButton, Label playingLabel) {
        resetSpeakerTest();
        this.playingLabel = playingLabel;
        this.micButtonVbox = micButtonVbox;
        this.micButton = micButton;
        if (CSwitcher.getInstance().getDeviceCount(AudioDeviceType.Input.getIndex()) == 0) {
            CustomAlert failedAlert = new CustomAlert(1, "No Active Audio Mic!!", "Your device does not have any active mic device.\nPlease check your mic and try again.");
            failedAlert.initOwner(owner);
            failedAlert.showToFront();
            return;
        }

        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setProgress(0);
        spinner.getStyleClass().add("custom-spinner");

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Runs on taskThread, so each progress value is posted to the FX thread with
                // Platform.runLater; an interrupt during the sleep ends the task early.
                for (int i = 0; i <= 100; i++) {
                    final int progress = i;
                    Thread.sleep(50);
                    Platform.runLater(() -> {
                        spinner.setProgress(progress / 100.0);
                    });
                }
                return null;
            }
        };
        taskThread = new Thread(task);
        taskThread.start();

        Label countdownLabel = new Label("5");
        countdownLabel.setStyle("-fx-text-size:11px;-fx-font-family:Roboto;-fx-font-weight:400;-fx-text-fill:#707070;");

        // Each one-second tick lowers count; ticks 1 to 5 show 4 down to 0, and the sixth tick,
        // with count at -1, stops this otherwise endless timeline.
        timelinex = new Timeline(new KeyFrame(Duration.seconds(1), new EventHandler<ActionEvent>() {
            int count = 5;

            @Override
            public void handle(ActionEvent event) {
                count--;
                if (count >= 0) {
                    countdownLabel.setText(String.valueOf(count));
                } else {
                    timelinex.stop();
                }
            }
        }));
        timelinex.setCycleCount(Timeline.INDEFINITE);
        timelinex.play();

        micButtonVbox.getChildren().clear();
        micButtonVbox.getChildren().addAll(spinner, countdownLabel);
        // A single cycle: at 5 seconds it either alerts, when the output device count is 0, or
        // shows the playing label and a three-dot indicator; at 10 seconds it restores the mic
        // button and stops any playback. playRecordedAudio and resetMicTest treat its RUNNING
        // status as the test window.
        micTimeline = new Timeline(
                new KeyFrame(Duration.seconds(5), event -> {
                    if (CSwitcher.getInstance().getDeviceCount(AudioDeviceType.Output.getIndex()) == 0) {
                        CustomAlert failedAlert = new CustomAlert(1, "No Active Audio Mic!!", "Your device does not have any active mic device.\nPlease check your mic and try again.");
                        failedAlert.initOwner(owner);
                        failedAlert.showToFront();
                    } else {
                        UIHelper.setVisible(playingLabel, true);
                        micButtonVbox.getChildren().clear();
                        micButtonVbox.getChildren().add(new ThreeDotAnimation("#FFFFFF", 0.4, "-fx-background-color:#0080FF;-fx-background-radius:50%;-fx-border-color:transparent;", 23, 0.4));
                    }
                }),
                new KeyFrame(Duration.seconds(10), event -> {
                    Platform.runLater(() -> {
                        resetMicUI();
                    });
                    if (recordPlayer != null) {
                        recordPlayer.stop();
                    }
                }));
        micTimeline.setCycleCount(1);
        micTimeline.play();

        customAudioRecorder = new CustomAudioRecorder();
        customAudioRecorder.start();
    }

    /**
     * Hides the playing label and puts the stored mic button back in its box in place of the
     * spinner or indicator.
     */
    private void resetMicUI() {
        if (playingLabel != null) {
            UIHelper.setVisible(playingLabel, false);
        }
        if (micButtonVbox != null) {
            micButtonVbox.getChildren().clear();
        }
        if (micButton != null) {
            micButtonVbox.getChildren().add(micButton);
        }
    }

    /**
     * Plays the saved WAV only while micTimeline is running, so a recording saved after the
     * 10-second window is not played; the 10-second keyframe or resetAllMicAction stops this
     * player.
     */
    public void playRecordedAudio() {
        if (micTimeline.getStatus() != Animation.Status.RUNNING) {
            return;
        }
        File f = new File(Application.homeDirectory + File.separator + "RecordedVoice" + 2 + ".wav");
        URI u = f.toURI();
        media = new Media(u.toString());
        recordPlayer = new MediaPlayer(media);
        recordPlayer.play();
    }


    /**
     * Called by AudioManager on an audio event change; stops both the mic and the speaker test.
     */
    @Override
    public void handleEventChange() {
        resetMicTest();
        resetSpeakerTest();
    }

    /**
     * Pauses the ringtone and stops the three-dot indicator in the settings stage and, when a
     * conference is running, in that conference too.
     */
    private void resetSpeakerTest() {
        pauseMusic();
        SettingStage.getInstance().stopThreeDotAnimation();
        if (RunningConferenceManager.getInstance().isConferenceRunning()) {
            Conference conference = RunningConferenceManager.getInstance().getRunningConference();
            conference.stopThreeDotAnimation();
        }
    }

    /**
     * Acts only inside the mic test's timeline window; once micTimeline has finished, or if it was
     * never created, nothing is reset.
     */
    private void resetMicTest() {
        if (micTimeline != null && micTimeline.getStatus() == Animation.Status.RUNNING) {
            resetAllMicAction();
        }
    }

    /**
     * Reached only through resetMicTest, where micTimeline exists; micButtonAction creates
     * taskThread and timelinex before micTimeline, so both are set here. Order: stop recording,
     * stop playback, interrupt the spinner task, stop both timelines, then restore the mic button
     * on the FX thread.
     */
    private void resetAllMicAction() {

        if (customAudioRecorder != null) {
            if (customAudioRecorder.isRunning()) {
                try {
                    customAudioRecorder.shutDown();
                } catch (Exception e) {
                    logger.error("could not shutdown custom recorder");
                }
                // isAudioTesting is cleared only when the recorder was running and shutdown was
                // attempted, even if shutDown threw.
                isAudioTesting = false;
            }
        }

        if (recordPlayer != null) {
            recordPlayer.stop();
            recordPlayer = null;
        }

        if (recordPlayer != null && recordPlayer.getStatus().equals(MediaPlayer.Status.PLAYING)) {
            recordPlayer.stop();
            recordPlayer = null;
        }

        // Interrupting wakes the sleep in the progress task so the spinner stops advancing.
        this.taskThread.interrupt();
        timelinex.stop();

        micTimeline.stop();
        Platform.runLater(() -> {
            resetMicUI();
        });
    }

    private Timeline timelinex;

    /**
     * Writes the whole data buffer to the WAV file through DataConverterEngine, after deleting any
     * previous WAV, and the same bytes to a raw file opened by AudioManager, then starts playback.
     * The converter is created on first use and reused. An IOException on the raw write is
     * rethrown unchecked, so playback is then skipped.
     */
    public void saveAsWav() {
        if (dataConverterEngine == null) {
            dataConverterEngine = new DataConverterEngine();
        }

        CustomAudioProcessor.getInstance().createAudioFile("RecordedVoice" + 2 + ".wav");

        FileOutputStream raw_Fos = null;
        raw_Fos = AudioManager.getInstance().createAudioFile("RecordedVoice" + 2 + "_raw" + ".raw");
        if (raw_Fos == null) {
            System.out.println("raw fos null");
        }

        File wavFile = new File(Application.homeDirectory + File.separator + "RecordedVoice" + 2 + ".wav");
        if (wavFile.exists()) {
            wavFile.delete();
        }

        wavFile = new File(Application.homeDirectory + File.separator + "RecordedVoice" + 2 + ".wav");

        dataConverterEngine.SaveFile(data, 0, data.length, Application.homeDirectory + File.separator + "RecordedVoice" + 2 + ".wav");
        try {
            raw_Fos.write(data, 0, data.length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        playRecordedAudio();
    }

    /**
     * Writes data as a WAV through javax.sound with 48,000 Hz, 16-bit, mono, signed little-endian
     * samples; an IOException is printed and swallowed.
     */
    private void saveAsWavBackup() {
        CustomAudioProcessor.getInstance().createAudioFile("RecordedVoice" + 2 + ".wav");

        File wavFile = new File(Application.homeDirectory + File.separator + "RecordedVoice" + 2 + ".wav");
        if (wavFile.exists()) {
            wavFile.delete();
        }

        wavFile = new File(Application.homeDirectory + File.separator + "RecordedVoice" + 2 + ".wav");

        // Define the audio format for the WAV file
        AudioFormat format2 = new AudioFormat(48000, 16, 1, true, false);

        try {
            // Create an AudioInputStream from the combined byte array
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // Frame length is bytes divided by frame size: with 2-byte frames, 96,000 bytes give
            // 48,000 frames, one second at this rate.
            AudioInputStream audioInputStream = new AudioInputStream(bais, format2, data.length / format2.getFrameSize());

            // Write the combined audio data to the WAV file
            AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, wavFile);
            System.out.println("WAV file created successfully.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Zeroes every byte of data so a new recording starts from silence; readLen is reset
     * separately.
     */
    public void clearData() {
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
    }

    public int getReadLen() {
        return readLen;
    }

    /**
     * Adds value to readLen with no bound against data.length.
     */
    public void incReadLen(int value) {
        this.readLen += value;
    }

    public void resetReadLen() {
        this.readLen = 0;
    }

    public boolean isAudioTesting() {
        return isAudioTesting;
    }

    public void setAudioTesting(boolean audioTesting) {
        isAudioTesting = audioTesting;
    }

    /**
     * Detaches the singleton from AudioManager; the instance itself stays cached by getInstance.
     */
    public void onClose() {
        AudioManager.getInstance().unregisterLister(instance);
    }

}
