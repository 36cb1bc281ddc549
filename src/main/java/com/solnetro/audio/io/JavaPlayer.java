/*
 * Plays mixed audio frames on the speaker. run opens a SourceDataLine in the running conference's
 * audio format, then loops: it takes a frame from the shared blocking queue, stamps it with a
 * sequence number, writes it to the line, feeds the same bytes to the recorder's echo-cancellation
 * filter and returns the frame to its pool. The line is held in a static field so that
 * getSpeakerFilledSize can report buffer fill from other threads. shutDown clears the loop flag,
 * interrupts a blocked take and closes the line, and run's finally block also drains and closes
 * it.
 */
package com.solnetro.audio.io;

import com.solnetro.audio.AudioManager;
import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.libraries.dlls.hardware.GainControl;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.util.AudioDeviceType;
import com.solnetro.conference.Application;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.utils.sequence.SequenceUtils;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaPlayer extends Thread {

  private boolean running;

  private static final Logger logger = LoggerFactory.getLogger(JavaPlayer.class);

  /**
   * Static and shared: it stays null until run opens it, and getSpeakerFilledSize reads it from
   * outside this thread.
   */
  private static SourceDataLine speakerDataLine;

  private Timeline micTimeline;

  private final boolean applyPhaseShift_toReceivedVoice = false;

  /**
   * Sequence number for the next frame; it starts at 1 and is advanced with
   * SequenceUtils.nextSequence after each frame.
   */
  private int mixedSequence;

  /**
   * Filled by other threads with mixed frames; shutDown clears it and then sets it to null.
   */
  private LinkedBlockingQueue<AudioFrameBytePacket> mixedAudioPacketQueue;

  public JavaPlayer(LinkedBlockingQueue<AudioFrameBytePacket> mixedAudioPacketQueue) {
    super("JavaPlayer");
    this.mixedAudioPacketQueue = mixedAudioPacketQueue;
    this.mixedSequence = 1;
  }

  @Override
  public void run() {
    running = true;
    speakerDataLine = null;
    if (Configurations.getInstance().isAudioDebug()) {
      LoggerInterface.AudioConfig.info("{} is being started", getName());
    }

    File file = null;
    try {
      // ReceivedVoice.raw in the home directory is recreated empty on each start, and a failure
      // here is only logged, so playback still goes ahead.
      file = new File(Application.getHomeDirectory() + File.separator + "ReceivedVoice.raw");
      if (file.exists()) {
        file.delete();
      }
      file.createNewFile();
    } catch (Exception e) {
      if (Configurations.getInstance().isAudioDebug()) {
        LoggerInterface.AudioConfig.debug("{} Exception in creating file", getName(), e);
      }
    }
    try {
      // The format and frame size come from the running conference, so the player must be started
      // while a conference is running; any failure in this setup skips the loop and goes straight
      // to the finally block.
      AudioConfigurations audioConfigurations = RunningConferenceManager.getInstance().getRunningConference().getAudioConfigurations();
      AudioFormat format = audioConfigurations.getCustomAudioFormat(audioConfigurations.getSampleRate());
      DataLine.Info info = new DataLine.Info(SourceDataLine.class, format); // format is an AudioFormat object

      speakerDataLine = (SourceDataLine) AudioSystem.getLine(info);
      // The line buffer holds two frames; for example, a 640-byte frame gives a 1280-byte buffer,
      // which limits how far playback can run ahead of real time.
      speakerDataLine.open(format, audioConfigurations.getFrameSizeInByte() * 2);

      if (Configurations.getInstance().isAudioDebug()) {
        LoggerInterface.AudioConfig.debug("{} SpeakerDataLine buffersize : {}", getName(), speakerDataLine.getBufferSize());
      }

      if (speakerDataLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
        FloatControl vol = (FloatControl) speakerDataLine.getControl(FloatControl.Type.MASTER_GAIN);
        vol.setValue(vol.getMaximum()); // set appropriate value
      }
      speakerDataLine.start();
      speakerDataLine.flush();
      if (Configurations.getInstance().isAudioDebug()) {
        LoggerInterface.AudioConfig.debug("{} >>==========>>    SpeakerDataLine start : available {}", getName(), speakerDataLine.available());
      }

      AudioFrameBytePacket frame;

      // Drops frames queued before the line was ready, so playback starts from fresh audio.
      mixedAudioPacketQueue.clear();

      while (running) {
        try {
          // Blocks until a frame arrives; the interrupt from shutDown breaks the wait, the inner
          // catch absorbs it and the loop then sees running as false.
          frame = mixedAudioPacketQueue.take();
          frame.sequenceNumber = mixedSequence;
          mixedSequence = SequenceUtils.nextSequence(mixedSequence);

          LoggerInterface.AudioConfig.debug("{} Frame taken from queue is {}, queue size {}", getName(), frame, mixedAudioPacketQueue.size());

          if (Configurations.getInstance().isAudioDebug()) {
            LoggerInterface.AudioConfig.debug("{} SpeakerDataLine going to write len {} available {} buffer size {} ", getName(), frame.len,
                speakerDataLine.available(), speakerDataLine.getBufferSize());

            //this is blocking call work accordingly
            // only if writable bytes are available it will write to speaker otherwise it is stuck here
            // suppose available bytes are 1000 and we want to write 2048 bytes it will wait until it writes all the bytes - 2048
          }

          int offset = 0;

          speakerDataLine.write(frame.data, offset, frame.len);
          LoggerInterface.AudioConfig.debug("{} SpeakerDataLine wrote len {} byte len {} available {} buffer size {} ", getName(), frame.len,
              frame.data.length, speakerDataLine.available(), speakerDataLine.getBufferSize());

          // The bytes just written to the speaker are passed to the recorder's echo-cancellation
          // filter, so it knows what the speaker played.
          AudioManager
              .getInstance()
              .getAudioMiddleware()
              .getRecorderAudioFilters()
              .getAEC_feed_played_data(frame.data,
                  frame.offset,
                  frame.len
              );

          // Returns the frame to its pool; it must not be read after this call.
          AudioFrameBytePacket.freeFrame(frame);

          if (Configurations.getInstance().isAudioDebug()) {
            LoggerInterface.AudioConfig.debug("{} SpeakerDataLine frame_position : {} micro_sec : {}", getName(), speakerDataLine.getLongFramePosition(),
                speakerDataLine.getMicrosecondPosition());
          }
        } catch (Exception e) {
          // Per-frame errors are logged only in audio-debug mode and the loop carries on; once
          // running is false, the exception caused by the shutdown interrupt is not logged at all.
          if (running && Configurations.getInstance().isAudioDebug()) {
            LoggerInterface.AudioConfig.error("{} Exception in", getName(), e);
          }
        }
      }

    } catch (Exception e) {
      if (running && Configurations.getInstance().isAudioDebug()) {
        if (Configurations.getInstance().isAudioDebug()) {
          LoggerInterface.AudioConfig.error("{} Exception in", getName(), e);
        }
      }
    } finally {
      try {
        // Draining lets buffered audio finish before stopping. Close sits in its own try block so
        // it still runs if drain or stop throws, including when the line was never opened.
        speakerDataLine.drain();
        speakerDataLine.stop();
      } catch (Exception ex) {
      }
      try {
        speakerDataLine.close();
      } catch (Exception ex) {
      }
    }

  }

  public static int getSpeakerFilledSize() {
    // Bytes still waiting to play are the buffer size minus the writable space; for example, a
    // 1280-byte buffer with 320 bytes available gives 960.
    return speakerDataLine.getBufferSize() - speakerDataLine.available();
  }

  private void adjustGain(AudioFrameBytePacket frame) {
    double db = 0;
    if (frame != null && frame.rms != 0) {
      // Converts the 16-bit RMS into dBFS; for example, an RMS of 3277 gives 20·log10(0.1) = -20
      // dB, which is at least -28, so both gains are lowered.
      db = (20 * Math.log10((double) frame.rms / 32767.0));
      LoggerInterface.AudioConfig.debug("decibel value of mixed data is {}", db);
      if (db >= -28) {
        //adjust volume to low
        GainControl.getInstance().setGain(0.2f, AudioDeviceType.Input);
        GainControl.getInstance().setGain(0.6f, AudioDeviceType.Output);
        if (micTimeline == null) {
          // KeyFrame times count from the timeline's start, so the two 1000 ms frames fire one
          // second in and the 2000 ms frame fires last, leaving the input gain at 0.3 and the
          // output gain at 0.7.
          micTimeline = new Timeline(
              new KeyFrame(Duration.millis(2000), event -> {
                GainControl.getInstance().setGain(0.3f, AudioDeviceType.Input);
                GainControl.getInstance().setGain(0.7f, AudioDeviceType.Output);
              }),
              new KeyFrame(Duration.millis(1000), event -> {
                GainControl.getInstance().setGain(0.35f, AudioDeviceType.Input);
                GainControl.getInstance().setGain(0.8f, AudioDeviceType.Output);
              }),
              new KeyFrame(Duration.millis(1000), event -> {
                GainControl.getInstance().setGain(0.6f, AudioDeviceType.Input);
                GainControl.getInstance().setGain(0.8f, AudioDeviceType.Output);
              })
          );
          // perform only once
          micTimeline.setCycleCount(1);
        }
        // A new loud frame during a ramp stops the ramp, resets the gains and replays the ramp
        // from the start.
        if (micTimeline.getStatus() == Animation.Status.RUNNING) {
          micTimeline.stop();
          GainControl.getInstance().setGain(0.7f, AudioDeviceType.Output);
          GainControl.getInstance().setGain(0.6f, AudioDeviceType.Input);
        }
        micTimeline.play();
      }
    }
  }

  /**
   * Must only be called after run has opened the line, because draining a null line throws; the
   * interrupt wakes a take that is blocked on the queue.
   */
  public void shutDown() throws Exception {

    LoggerInterface.AudioConfig.debug("{} inside shutdown method", getName());

    running = false;
    try {
      this.interrupt();
    } catch (Exception ex) {
    }

    mixedAudioPacketQueue.clear();
    mixedAudioPacketQueue = null;

    speakerDataLine.drain();
    speakerDataLine.stop();
    speakerDataLine.close();

    LoggerInterface.AudioConfig.warn("{} stopped successfully", this.getName());

  }
}
