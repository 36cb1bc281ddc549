/*
 * Runs the client's audio session as a lazily created singleton. It starts and stops the playback
 * and capture pipelines, keeps recently sent frames for resending on NACK, switches input and
 * output devices, and creates audio log files. On start, JavaPlayer drains mixedAudioPacketQueue,
 * which the play middleware fills. Captured audio flows from JavaRecorder into recordedDataQueue,
 * then through the recorder middleware's processor chain and Opus encoder into
 * recordedProcessedDataQueue, and on to BuildAudioPacketThread. Device changes go through
 * CSwitcher and update the settings combo boxes on the JavaFX thread. They also restart the
 * pipelines when a conference is running, and then notify the registered listeners.
 */
package com.solnetro.audio;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.io.AudioDeviceDetectionThread;
import com.solnetro.audio.io.JavaPlayer;
import com.solnetro.audio.io.JavaRecorder;
import com.solnetro.audio.libraries.AudioLibDesktopProcessorTypesInterface;
import com.solnetro.audio.libraries.AudioProcessorEngine;
import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcApmConfig;
import com.solnetro.audio.libraries.dlls.codec.opus.OPUSEncoder;
import com.solnetro.audio.libraries.dlls.codec.opus.OpusEncoderConfig;
import com.solnetro.audio.libraries.dlls.hardware.CSwitcher;
import com.solnetro.audio.libraries.javaImpl.drc.DynamicRangeCompressionConfig;
import com.solnetro.audio.middleware.client.ClientAudioMiddleware;
import com.solnetro.audio.middleware.client.ClientAudioMiddlewareConfiguration;
import com.solnetro.audio.middleware.client.recordedDataProcessing.RecordedDataState;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.util.AudioDeviceType;
import com.solnetro.audio.util.AudioEventListener;
import com.solnetro.audio.util.ChangeType;
import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.core.audio.codecs.AudioCodecGlobalConfig;
import com.solnetro.core.audio.codecs.AudioCodecInterface;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.core.audio.processors.AudioProcessorModuleChain;
import com.solnetro.core.protocol.RtpPacket;
import com.solnetro.core.util.LinkedPriorityQueue;
import com.solnetro.core.util.ObjectPair;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.network.util.NetworkMonitorThread;
import com.solnetro.ui.conference.meeting_view.body.popup.DeviceSettingsPopup;
import com.solnetro.ui.custom_components.combobox.CustomComboBox;
import com.solnetro.ui.home.settings.SettingStage;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.sequence.SequenceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioManager {

    private static final Logger logger = LoggerFactory.getLogger(AudioManager.class);
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static AudioManager manager = null;
    private JavaRecorder javaRecorder;
    private JavaPlayer javaPlayer;
    /**
     * Store of recently sent audio frames kept for NACK replies; frames are looked up by sequence
     * number and dropped by reset when media restarts.
     */
    private final LinkedPriorityQueue backupFrames;
    public int currentMicCount;
    public int currentSpeakerCount;
    public String currentActiveMic;
    public String modelPath;
    public String currentActiveSpeaker;
    public static int count = 0;
    public int echoCancelDelay = 490;
    private AudioDeviceDetectionThread audioDeviceDetectionThread;
    /**
     * Scratch lists reused by getbackupFrames and retransmitAudioPacket, so their contents are
     * only valid until the next call of either method.
     */
    ArrayList<RtpPacket> audio_rtpPackets;
    ArrayList<AudioFrameBytePacket> audioFrameBytePackets;
    private final ArrayList<AudioEventListener> listenerList;
    private ClientAudioMiddleware clientAudioMiddleware;
    /**
     * Capture path queues: JavaRecorder fills recordedDataQueue and recordedDataStateQueue, and
     * the recorder middleware reads them and writes encoded frames to recordedProcessedDataQueue
     * for BuildAudioPacketThread.
     */
    LinkedBlockingQueue<AudioFrameBytePacket> recordedDataQueue;
    LinkedBlockingQueue<RecordedDataState> recordedDataStateQueue;
    LinkedBlockingQueue<AudioFrameBytePacket> recordedProcessedDataQueue;
    private AudioCodecInterface audioCodecEncoder;
    /**
     * Mixed playback frames written by the play middleware and drained by JavaPlayer.
     */
    LinkedBlockingQueue<AudioFrameBytePacket> mixedAudioPacketQueue;
    BuildAudioPacketThread buildAudioPacketThread;

    private AudioManager() {

        // Reads the current default devices and device counts from CSwitcher, so these fields hold
        // values before the device detection thread starts running.
        currentActiveMic = getCurrentActiveMic();
        currentActiveSpeaker = getDeviceActiveSpeaker();

        currentMicCount = getDeviceCount(AudioDeviceType.Input.getIndex());
        currentSpeakerCount = getDeviceCount(AudioDeviceType.Output.getIndex());

        audioDeviceDetectionThread = new AudioDeviceDetectionThread();
        audioDeviceDetectionThread.start();

        audio_rtpPackets = new ArrayList<>();
        audioFrameBytePackets = new ArrayList<>();

        javaRecorder=null;
        javaPlayer=null;

        backupFrames = new LinkedPriorityQueue(
                256,
                1);

        listenerList = new ArrayList<>();

        clientAudioMiddleware =new ClientAudioMiddleware(OSDetector.getOsType());

        // The queues are created once here and are only cleared on stop, so restarted threads
        // share the same queue objects.
        recordedDataQueue=new LinkedBlockingQueue<>();
        recordedDataStateQueue=new LinkedBlockingQueue<>();
        recordedProcessedDataQueue=new LinkedBlockingQueue<>();
        mixedAudioPacketQueue=new LinkedBlockingQueue<>();


    }

    public ClientAudioMiddleware getAudioMiddleware() {
        return clientAudioMiddleware;
    }

    private void copyResourceToTemp() {
        if (modelPath !=null) {
            return;
        }
        String tempFilePath = Application.homeDirectory + File.separator + "weights_blob.bin";

        try (InputStream resourceStream = this.getClass().getResourceAsStream("/lib/audio/rnnoise_model/weights_blob.bin")) {
            if (resourceStream == null) {
                throw new FileNotFoundException("Resource not found: /lib/audio/rnnoise_model/weights_blob.bin");
            }

            File tempFile = new File(tempFilePath);
            tempFile.getParentFile().mkdirs(); // Ensure directories exist

            try (OutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = resourceStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            this.modelPath = tempFile.getAbsolutePath().replace("\\","/");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so two threads calling at once cannot build two managers; the first call has
     * side effects, because the constructor queries the audio devices and starts a thread.
     */
    public static synchronized AudioManager getInstance() {
        if (manager == null) {
            manager = new AudioManager();
        }
        return manager;
    }

    /***
     *
     * Sets audio ui_settings test raw data,NOT MAIN CALL FLOW
     */

    public void uiMicTesting(byte[] micData,int offset,int len)
    {
        // Appends the chunk at the test manager's current read length and then advances that
        // length by len. If the test buffer has less than len bytes of room left, System.arraycopy
        // throws IndexOutOfBoundsException and the length is not advanced.
        System.arraycopy(micData, offset, AudioTestManager.getInstance().data,AudioTestManager.getInstance().getReadLen(), len);
        AudioTestManager.getInstance().incReadLen(len);
    }


    /**
     * On macOS this picks a time-stamped folder under the user's Documents. Elsewhere it picks a
     * time-stamped folder on D: when that drive exists, otherwise a fixed AudioLogs folder under
     * the application home with no time stamp. The folder is created if missing, and a failed
     * mkdirs is not reported.
     */
    public static String getAudioLogDirectory() {
        String audioDirectoryPath;
        if (OSDetector.getOsType() == OSDetector.OsType.MAC_OS) {
            String userHome = System.getProperty("user.home");
            audioDirectoryPath = userHome + "/Documents/ReveConferenceAudioLog" + File.separator + Application.timeFormatter.getFormattedTime(System.currentTimeMillis(), "yyyy-MM-dd HH.mm.ss");

        } else {
            File dDrive = new File("D:\\");
            if (dDrive.exists() && dDrive.isDirectory()) {
                audioDirectoryPath =  "D:\\ReveConferenceAudioLog" + File.separator + Application.timeFormatter.getFormattedTime(System.currentTimeMillis(), "yyyy-MM-dd HH.mm.ss");
            } else {
                audioDirectoryPath =  Application.homeDirectory + File.separator+ "AudioLogs";
            }
        }

        File directory = new File(audioDirectoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        return audioDirectoryPath;
    }

    /**
     * Keeps a sent frame so that a later NACK can resend it.
     */
    public void pushBackupAudioFrame(AudioFrameBytePacket audioFrameBytePacket) {
        backupFrames.enqueue(audioFrameBytePacket);
    }

    public AudioFrameBytePacket getBackupFrame(int sequenceNumber) {
        return (AudioFrameBytePacket) backupFrames.getPacket(sequenceNumber);
    }

    /**
     * Fills the shared list with clones of the backed-up frames between the two sequence numbers,
     * so callers can change the clones without touching the stored frames. The same list object is
     * cleared and refilled on the next call.
     */
    public ArrayList<AudioFrameBytePacket> getbackupFrames(
            int startSequence,
            int endSequence
    ) {
        audio_rtpPackets.clear();
        audioFrameBytePackets.clear();


        backupFrames.getPackets(audio_rtpPackets, startSequence, endSequence);
        for (RtpPacket rtpPacket : audio_rtpPackets) {
            audioFrameBytePackets.add(((AudioFrameBytePacket) rtpPacket).cloneFrame());
        }
        return audioFrameBytePackets;

    }

    public void retransmitAudioPacket(
            int startSequence,
            int endSequence
    ) {

        // Both sequence numbers must be valid, and their distance must lie between 0 and 256, the
        // same 256 passed when backupFrames is built; otherwise the request is only logged.
        if (!SequenceUtils.isSequenceInvalid(startSequence) && !SequenceUtils.isSequenceInvalid(endSequence)) {

            int lossDifference = SequenceUtils.distance(startSequence, endSequence);

            if (lossDifference >= 0 && lossDifference <= 256) {
                
                LoggerInterface.AudioNackDetails.debug("reply audio Nack starting .. seq start : {},seq end : {}", startSequence, endSequence);
                
                // Each frame is cloned before it is queued to the sender, so the stored copy stays
                // intact for further NACKs; the bytes of each reply are added to the NACK reply
                // network statistic.
                backupFrames.getPackets(audio_rtpPackets, startSequence, endSequence);
                
                for (RtpPacket rtpPacket : audio_rtpPackets) {
                        Application.mediamanager.getRtpSenderThread().pushRtpFrameToBeSent(((AudioFrameBytePacket) rtpPacket).cloneFrame());
                        NetworkMonitorThread.stream_AUDIO_NACK_REPLY.addUpBytes(rtpPacket.len);
                }

                // Clears the shared list after sending so the next caller does not see these
                // frames.
                audio_rtpPackets.clear();

            } else {
                LoggerInterface.AudioNackDetails.debug("     error audio Nack,invalid loss difference : {},seq start : {},seq end : {}", lossDifference, startSequence, endSequence);
            }

        } else {
            LoggerInterface.AudioNackDetails.debug("     error audio Nack,invalid sequence,start : {} or end : {} ", startSequence, endSequence);

        }

    }


    /**
     * Restarts audio from a clean state: backup frames are dropped, the running pipelines are
     * stopped and new ones started, then the mic and speaker chosen in the settings combo boxes
     * are applied again through CSwitcher.
     */
    public static synchronized void startAudioMedia() {
        getInstance().reset();
        getInstance().stopRecorderAndPlayer();
        getInstance().startRecorderAndPlayer();
        CSwitcher.getInstance().toggleMic(SettingStage.getInstance().getMicComboBox().getValue());
        CSwitcher.getInstance().toggleAudio(SettingStage.getInstance().getSpeakerComboBox().getValue());
    }

    public void reset() {

        logger.debug("Resetting audio configs");

        backupFrames.reset();

        logger.debug("Audio config resetting successful");
    }

    /**
     * Needs a running conference, because its audio configuration and pipeline list are read here.
     * Threads are wired consumer first: the player starts before the play middleware that feeds
     * it, and BuildAudioPacketThread and the recorder middleware start before JavaRecorder begins
     * producing captured data.
     */
    public synchronized void startRecorderAndPlayer() {

        logger.debug("Starting java recorder-player beginning block");

        AudioConfigurations audioConfigurations = RunningConferenceManager.getInstance().getRunningConference().getAudioConfigurations();
        AudioProcessorGlobalConfig audioProcessorGlobalConfig = new AudioProcessorGlobalConfig(audioConfigurations.getSampleRate(),audioConfigurations.getChannels());

        /////////////////////////////////////////////////////////////////////////////////////////////////////////////PLAYER
        if (javaPlayer == null) {
            logger.debug("Starting java player1");


            javaPlayer = new JavaPlayer(mixedAudioPacketQueue);
            javaPlayer.setPriority(Thread.MAX_PRIORITY);
            javaPlayer.start();
        }


        /////////////////////Processor
        AudioProcessorModuleChain audioProcessorModuleChain_receive=new AudioProcessorModuleChain(audioProcessorGlobalConfig,new ArrayList<>(Arrays.asList(
                new ObjectPair(AudioLibDesktopProcessorTypesInterface.DRC,new DynamicRangeCompressionConfig(-10.0,2.0)),
                new ObjectPair(AudioLibDesktopProcessorTypesInterface.MA,null)
        ))
        ,new AudioFileSaveState(2,"RECEIVE"
                ));
        // The receive chain holds the compression and MA modules built above; the middleware gets
        // the running conference's pipeline list and writes its output to mixedAudioPacketQueue.
        try {
            clientAudioMiddleware.setAudioPlayerMiddleware(

                     new ClientAudioMiddlewareConfiguration(
                             audioConfigurations
                             , Configurations.getInstance().getParticipantID(),
                             true),

                    RunningConferenceManager.getInstance().getRunningConference().getAudioMediaPipelineInterfaceList(),
                    mixedAudioPacketQueue,new AudioProcessorEngine(audioProcessorModuleChain_receive));

        } catch (InvocationTargetException e) {
            // Reflection failures while building the middleware are rethrown unchecked, so the
            // method stops here and neither the play middleware nor the capture side is started.
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        clientAudioMiddleware.startPlayMiddleware();

        ////////////////////////////////////////////////////////////////////////////RECORDER


        logger.debug("Starting java recorder, so if you are in windows : your javaRecorder is on, otherwise : you are in mac/linux");



        // Started before the recorder middleware so that encoded frames placed in
        // recordedProcessedDataQueue have a consumer.
        buildAudioPacketThread=new BuildAudioPacketThread(recordedProcessedDataQueue,audioConfigurations);
        buildAudioPacketThread.start();




        ////////////////////////Processor
         AudioProcessorModuleChain audioProcessorModuleChain_send=new AudioProcessorModuleChain(audioProcessorGlobalConfig,new ArrayList<>(Arrays.asList(
                new ObjectPair(AudioLibDesktopProcessorTypesInterface.webrtcAPM,new WebrtcApmConfig()),
                 new ObjectPair(AudioLibDesktopProcessorTypesInterface.DRC,new DynamicRangeCompressionConfig(-10.0,2.0)),
                 new ObjectPair(AudioLibDesktopProcessorTypesInterface.rnnNS,null),

                 new ObjectPair(AudioLibDesktopProcessorTypesInterface.MA,null)

          ))
         ,new AudioFileSaveState(2,"SEND"
                ));






        //Encoder

        audioCodecEncoder  = new OPUSEncoder(new AudioCodecGlobalConfig(
                audioConfigurations.
                        getSampleRate(),
                1,
                audioConfigurations.getBitRate(),
                audioConfigurations.getFrameDuration()
                ));


        // The encoder is built for one channel whatever the configured channel count, using the
        // configured sample rate, bit rate and frame duration, and then takes the settings of a
        // new OpusEncoderConfig.
        audioCodecEncoder.setParam(new OpusEncoderConfig());


        // The send chain holds webrtcAPM, compression, rnnNS and MA as listed above; the
        // middleware reads the raw capture and state queues and writes encoded frames for
        // BuildAudioPacketThread.
        try {
            clientAudioMiddleware.
                    setAudioRecorderMiddleware(
                            new ClientAudioMiddlewareConfiguration(
                                    audioConfigurations
                                    , Configurations.getInstance().getParticipantID(),
                                    true),
                            recordedDataQueue,recordedDataStateQueue,
                            recordedProcessedDataQueue,
                            new AudioProcessorEngine(audioProcessorModuleChain_send),
                            audioCodecEncoder
                            );

        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        clientAudioMiddleware.startRecorderMiddleware();


        // JavaRecorder is started last, once everything that reads from recordedDataQueue is
        // running.
        if (javaRecorder == null) {

            logger.debug("Starting java recorder");

            javaRecorder = new JavaRecorder(recordedDataQueue,recordedDataStateQueue);
            javaRecorder.setPriority(Thread.MAX_PRIORITY);
            javaRecorder.start();

        }

    }


    /**
     * Stops producers before their consumers and clears each queue after its consumer stops, so a
     * later start does not process stale frames. Any exception is logged and swallowed, and the
     * steps after it are skipped.
     */
    public synchronized void stopRecorderAndPlayer() {

        try {

            logger.debug("Stopping recorder and player starting");

            if (javaRecorder != null) {
                javaRecorder.shutDown();
                javaRecorder = null;
            }

            buildAudioPacketThread.shutdown();
            clientAudioMiddleware.stopRecorderMiddleware();
            recordedDataQueue.clear();
            recordedDataStateQueue.clear();
            recordedProcessedDataQueue.clear();

            clientAudioMiddleware.stopPlayMiddleware();

            if (javaPlayer != null) {
                javaPlayer.shutDown();
                javaPlayer = null;
            }
            mixedAudioPacketQueue.clear();

            logger.debug("Stopping recorder and player successful");

        } catch (Exception exception) {
            logger.error("Exception during stop recording and exception is ", exception);
        }

    }

    public int getDeviceCount(int type) {
        return CSwitcher.getInstance().getDeviceCount(type);
    }

    /**
     * Refreshes both cached counts from CSwitcher, using the same device type indexes as the
     * constructor.
     */
    public void setDeviceCount() {
        currentMicCount = CSwitcher.getInstance().getDeviceCount(AudioDeviceType.Input.getIndex());
        currentSpeakerCount = CSwitcher.getInstance().getDeviceCount(AudioDeviceType.Output.getIndex());
    }

    public String[] getDeviceList(int deviceType) {
        // CSwitcher returns all names as one string separated by '#', which is split here; for
        // example "Mic A#Mic B" gives two entries.
        return CSwitcher.getInstance().getAvailableDeviceList(deviceType).split("#");
    }

    public String getDeviceActiveSpeaker() {
        return CSwitcher.getInstance().getCurrentDefaultSpeaker();
    }

    /**
     * Active changes switch the real device, while Passive changes only update the given combo
     * box. Listeners are notified for every change type, on the calling thread and while this
     * manager's lock is held.
     */
    public synchronized void toggleAudioDevice(
            AudioDeviceType audioDeviceType,
            String deviceName,
            CustomComboBox<String> customComboBox,
            ChangeListener<String> listener,
            ChangeType changeType
    ) {

        if (changeType == ChangeType.Active) {
            if (audioDeviceType == AudioDeviceType.Input)
                toggleMicDevice(deviceName);
            else if (audioDeviceType == AudioDeviceType.Output)
                toggleSpeakerDevice(deviceName);
        } else if (changeType == ChangeType.Passive) {
            passiveAudioDeviceToggle(customComboBox, listener, deviceName);
        }
        callListeners();
    }

    private void passiveAudioDeviceToggle(
            CustomComboBox<String> customComboBox,
            ChangeListener<String> listener,
            String deviceName) {
        // Detaching the listener around setValue stops it from firing for this programmatic
        // change.
        customComboBox.valueProperty().removeListener(listener); // Remove the listener
        customComboBox.setValue(deviceName);
        customComboBox.valueProperty().addListener(listener); // Add the listener back
    }

    private void toggleMicDevice(String deviceName) {

        CSwitcher.getInstance().toggleMic(deviceName);
        currentActiveMic = deviceName;

        // UI updates run on the JavaFX thread, and the combo box is only changed when it does not
        // already show the device.
        Platform.runLater(
                () -> {
                    if (!SettingStage.getInstance().getMicComboBox().getValue().equals(deviceName))
                        SettingStage.getInstance().toggleMicWithoutListener(deviceName);
                }
        );

        // During a conference the pipelines are restarted on the JavaFX thread, so new recorder
        // and player threads are built after the switch; the meeting's device popup is synced
        // afterwards.
        if (RunningConferenceManager.getInstance().isConferenceRunning()) {
            Conference conference = RunningConferenceManager.getInstance().getRunningConference();
            Platform.runLater(() -> {
                logger.debug("Reached toggle mic restart point");
                stopRecorderAndPlayer();
                javaRecorder = null;
                javaPlayer = null;
                startRecorderAndPlayer();
                DeviceSettingsPopup deviceSettingsPopup = conference.getMeetingScene().getBottomBar().getDeviceSettings();
                if (!deviceSettingsPopup.getMicComboBox().getValue().equals(deviceName))
                    deviceSettingsPopup.toggleMicWithoutListener(deviceName);
            });
        }


    }

    private void toggleSpeakerDevice(String deviceName) {


        CSwitcher.getInstance().toggleAudio(deviceName);
        currentActiveSpeaker = deviceName;
        Platform.runLater(
                () -> SettingStage.getInstance().toggleSpeakerWithoutListener(deviceName)
        );

        // Unlike a mic change, a speaker change does not restart the pipelines; only the settings
        // and meeting popup combo boxes are updated.
        if(RunningConferenceManager.getInstance().isConferenceRunning())
        {
            Conference conference =RunningConferenceManager.getInstance().getRunningConference();
            Platform.runLater(()->
            {
                DeviceSettingsPopup deviceSettingsPopup = conference.getMeetingScene().getBottomBar().getDeviceSettings();
                deviceSettingsPopup.toggleSpeakerWithoutListener(deviceName);

            }) ;
        }
    }

    /**
     * Any existing file with that name is deleted first, so each call starts an empty file in
     * Application.audioLogDirectory. The caller owns the returned stream and must close it; on
     * failure null is returned and the error is only logged at debug level.
     */
    public FileOutputStream createAudioFile(String fileName) {

        File file = null;

        try {
            file = new File(Application.audioLogDirectory + File.separator + fileName);
            System.out.println("Audio File Path : " + file.getAbsolutePath());
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            return new FileOutputStream(file);
        } catch (Exception exception) {
            logger.debug("Exception in creating file: {}", file.getAbsolutePath(), exception);
            return null;
        }


    }

    public String getCurrentActiveMic() {
        return CSwitcher.getInstance().getCurrentDefaultMic();
    }

    public void registerLister(AudioEventListener audioEventListener) {
        // Registration locks the list itself, the same lock callListeners holds while it iterates.
        synchronized (listenerList) {
            listenerList.add(audioEventListener);
        }
    }

    public void unregisterLister(AudioEventListener audioEventListener) {
        synchronized (listenerList) {
            listenerList.remove(audioEventListener);
        }
    }

    private void callListeners() {
        // Listeners run on the caller's thread while the list lock is held, so registering from
        // another thread waits until all callbacks finish. A listener that registers or
        // unregisters from inside handleEventChange changes the list mid-iteration, which
        // ArrayList reports with ConcurrentModificationException.
        synchronized (listenerList) {

            for (AudioEventListener audioEventListener : listenerList) {
                audioEventListener.handleEventChange();
            }
        }
    }

    public void redefineDelay(int initDelay) {
        echoCancelDelay = initDelay;
    }

    public void stopAudioTestingFunction() {
        // Notifies listeners in the same way a device toggle does, without changing any device.
        callListeners();

    }

}
