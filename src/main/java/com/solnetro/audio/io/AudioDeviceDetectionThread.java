/*
 * Polls the system every two seconds to see whether the active microphone, the active speaker or
 * the input/output device counts differ from the values cached on the AudioManager singleton. When
 * anything differs, it logs the cached and live values side by side, refreshes the cache and
 * re-applies the live devices as active through toggleAudioDevice. It then refreshes the settings
 * combo and any running conference's devices on the JavaFX thread. It is started with start() and
 * stopped with shutDown().
 */
package com.solnetro.audio.io;

import com.solnetro.audio.AudioManager;
import com.solnetro.audio.util.AudioDeviceType;
import com.solnetro.audio.util.ChangeType;
import com.solnetro.conference.Conference;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.ui.home.settings.SettingStage;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This thread is continuously checking for any change in audio devices and updates the active devices and device counts
 */
public class AudioDeviceDetectionThread extends Thread {

  private final Logger logger = LoggerFactory.getLogger(AudioDeviceDetectionThread.class);

  /**
   * Loop flag; run sets it to true and shutDown clears it.
   */
  private boolean running;

  private int currentDeviceCount = 0;

  private String currentDeviceName;

  public AudioDeviceDetectionThread() {

    super("AudioDeviceDetectionThread");

    running = false;

  }

  @Override
  public void run() {

    running = true;

    while (running) {

      try {

        // Two-second poll interval; this sleep is where the interrupt from shutDown usually lands.
        Thread.sleep(2000);

        // Each cached value on AudioManager is compared with a live query; because of
        // short-circuiting, the device counts are only compared when both the mic and the speaker
        // still match.
        if (!AudioManager.getInstance().currentActiveMic.equals(AudioManager.getInstance().getCurrentActiveMic())
            || !AudioManager.getInstance().currentActiveSpeaker.equals(AudioManager.getInstance().getDeviceActiveSpeaker())
            || checkForChanges()) {

          LoggerInterface.AudioConfig.debug("Perform actions");

          LoggerInterface.AudioConfig.debug("Audio manager active mic " + AudioManager.getInstance().currentActiveMic);
          LoggerInterface.AudioConfig.debug("Actual active mic " + AudioManager.getInstance().getCurrentActiveMic());

          LoggerInterface.AudioConfig.debug("Audio manager active speaker " + AudioManager.getInstance().currentActiveSpeaker);
          LoggerInterface.AudioConfig.debug("Actual active speaker " + AudioManager.getInstance().getDeviceActiveSpeaker());

          LoggerInterface.AudioConfig.debug("Audio manager speaker count " + AudioManager.getInstance().currentSpeakerCount);
          LoggerInterface.AudioConfig.debug(
              "Actual speaker count " + AudioManager.getInstance().getDeviceCount(AudioDeviceType.Output.getIndex()));

          LoggerInterface.AudioConfig.debug("Audio manager mic count " + AudioManager.getInstance().currentMicCount);
          LoggerInterface.AudioConfig.debug("Actual mic count " + AudioManager.getInstance().getDeviceCount(AudioDeviceType.Input.getIndex()));

          // Storing the live mic and speaker in the cache keeps the next poll from reacting to the
          // same change again.
          AudioManager.getInstance().currentActiveMic = AudioManager.getInstance().getCurrentActiveMic();

          AudioManager.getInstance().currentActiveSpeaker = AudioManager.getInstance().getDeviceActiveSpeaker();

          AudioManager.getInstance().setDeviceCount();

          AudioManager.getInstance()
              .toggleAudioDevice(AudioDeviceType.Output, AudioManager.getInstance().getDeviceActiveSpeaker(), null, null, ChangeType.Active);

          AudioManager.getInstance().toggleAudioDevice(AudioDeviceType.Input, AudioManager.getInstance().getCurrentActiveMic(), null, null, ChangeType.Active);

          // The settings UI and the conference are updated through Platform.runLater because
          // JavaFX controls may only be touched on the FX application thread.
          Platform.runLater(() -> {

            SettingStage.getInstance().updateCombo();

            if (RunningConferenceManager.getInstance().isConferenceRunning()) {
              Conference conference = RunningConferenceManager.getInstance().getRunningConference();
              conference.updateDevices();
            }

          });

        }

      } catch (InterruptedException e) {
        // Rethrowing the interrupt as a RuntimeException ends run(), so an interrupt stops the
        // thread immediately instead of looping again.
        throw new RuntimeException(e);
      }
    }

  }

  /*
   *  for comparing no. of devices
   */
  private boolean checkForChanges() {

    // True when a cached count differs from the live count; for example, a cached speaker count of
    // 2 with 3 outputs now present after plugging in a headset returns true.
    if (AudioManager.getInstance().currentSpeakerCount != AudioManager.getInstance().getDeviceCount(AudioDeviceType.Output.getIndex())
        || AudioManager.getInstance().currentMicCount != AudioManager.getInstance().getDeviceCount(AudioDeviceType.Input.getIndex())) {
      return true;
    }
    return false;

  }

  public void shutDown() {
    // Clearing the flag ends the loop at its next check, and the interrupt cuts the current
    // two-second sleep short.
    this.running = false;
    interrupt();
    logger.warn("{} stopped successfully", this.getName());
  }

}
