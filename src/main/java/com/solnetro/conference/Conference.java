package com.solnetro.conference;

import com.solnetro.audio.AudioManager;
import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.middleware.MediaParticipantInterface;
import com.solnetro.conference.cache.repository.JoinedMeetingHistory;
import com.solnetro.conference.cache.repository.TimeZoneRepository;
import com.solnetro.conference.chat.MeetingChat;
import com.solnetro.conference.configuration.AppModeConfig;
import com.solnetro.conference.configuration.ConferenceSetting;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.conference.connection.signaling.MessageBuilder;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.connection.signaling.util.StatusCode;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.current.waitinglist.WaitingRoom;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.conference.util.date_time.TimestampUtils;
import com.solnetro.network.util.MediaManager;
import com.solnetro.network.util.NetworkExtensions;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.conference.meeting_view.body.popup.chat.ChatManager;
import com.solnetro.ui.conference.waiting_view.WaitingPage;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.custom_components.alert.NotificationBuilder;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.video.streams.screen_share.ScreenShareManager;

import java.io.File;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class will contain all information of an conference which will be used in scope of
 * this application as whole
 */
public class Conference {
    private static final Logger logger = LoggerFactory.getLogger(Conference.class);

    /* Will contain all public details of conference like conference ID, participant list etc */
    private String conferenceID, dummyId, pass, name, owner;
    private int duration;
    private long creationTime = System.currentTimeMillis(), startTime;
    private String zoneName;
    private long startedAt;
    private MeetingPage meetingScene;
    private WaitingPage waitingScene;

    private final WaitingRoom waitingRoom;
    private final Map<String, ClientParticipant> participantList; // mapping of participants vs their id  -> Joined Participants (Have access to the meeting)
    private final Map<String, MediaParticipantInterface> audioMediaPipelineInterfaceList;
    private final Map<Integer, ClientParticipant> participantListByMediaID; // mapping of Participant vs their media id. This mapping include all the participants who are capable of accessing any contents for media (Audio/Video)

    /* Will contain all the media transport related details */
    private boolean started = false;
    private final ArrayList<NetworkExtensions> mediaExtensions = new ArrayList<>();

    /* Will contain all the configuration settings that will be used across the Application */
    private AudioConfigurations audioConfigurations;
    private TimestampUtils timestampUtils;
    private final ConferenceSetting setting;
    private String agenda;

    private MeetingChat meetingChat;
    private String runningDeviceImei;
    private int lastRecordedAudioSeq;

    /**
     * Construct the Conference object and set initial values
     */
    public Conference() {
        participantList = new ConcurrentHashMap<>();
        audioMediaPipelineInterfaceList = new ConcurrentHashMap<>();
        participantListByMediaID = new ConcurrentHashMap<>();
        setting = new ConferenceSetting();
        runningDeviceImei = "-1";
        meetingChat = new MeetingChat();
        lastRecordedAudioSeq = 0;
        agenda = "";
        waitingRoom = new WaitingRoom();
        zoneName = TimeZoneRepository.getInstance().getCurrentZoneDisplayName();

        meetingScene = null;
        waitingScene = null;
    }

    /**
     * Generate a unique random ID for the meetingcard (which id used only locally)
     *
     * @return unique random id to identify this conference locally
     */
    public static String createDummyId() {
        return UUID.randomUUID().toString();
    }

    /**
     * parse all public info of the meetingcard like name, other details etc and save in object
     *
     * @param jsonObject JSONObj with complete conference details
     */
    public void parseAllPublicInfo(JSONObject jsonObject) {
        // mName and mID are required and throw JSONException if missing; the other keys keep their
        // current values when absent.
        name = jsonObject.getString("mName");
        conferenceID = jsonObject.getString("mID");
        if (jsonObject.has("mPass"))
            pass = jsonObject.getString("mPass");
        if (jsonObject.has("mDur"))
            duration = jsonObject.getInt("mDur");
        if (jsonObject.has("settings"))
            setting.parseFromJSON(jsonObject.getJSONObject("settings"));
        if (jsonObject.has("mStartTime"))
            startTime = jsonObject.getLong("mStartTime");
        if (jsonObject.has("mTimeZone"))
            zoneName = jsonObject.getString("mTimeZone");
    }

    public void parseAllLocalInfo(JSONObject jsonObject) {
        // The owner is always the local account, whatever the JSON holds.
        owner = Configurations.getInstance().getAccountUid();
        if (jsonObject.has("mCreateTime"))
            creationTime = jsonObject.getLong("mCreateTime");
    }

    /**
     * Create json obj with all info of the meetingcard, which can be used to reconstruct
     *
     * @return JSONObj with complete conference details that can be reconstructed
     */
    public JSONObject createJsonObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mdID", dummyId);
        // mID is written only when known, so a meeting not yet created on the server is stored by
        // its local dummy id alone.
        if (conferenceID != null && !conferenceID.isEmpty())
            jsonObject.put("mID", conferenceID);
        if (pass != null)
            jsonObject.put("mPass", pass);
        jsonObject.put("mName", name);
        jsonObject.put("mDur", duration);
        jsonObject.put("settings", setting.createJsonObject());
        jsonObject.put("mStartTime", startTime);
        jsonObject.put("mTimeZone", zoneName);
        return jsonObject;
    }

    public JSONObject addAllLocalInfo(JSONObject jsonObject) {
        jsonObject.put("mID", conferenceID);
        jsonObject.put("mCreateTime", creationTime);

        return jsonObject;
    }

    /**
     * Parse and configure current conference with information received for a meeting running on a different device
     *
     * @param jsonObject JSONObj with the conference details sent for the different device
     * @throws JSONException json parse error
     */
    public void parseDiffDeviceConfInfo(JSONObject jsonObject) throws JSONException {
        parseAllPublicInfo(jsonObject);
        if (jsonObject.has("imei")) {
            runningDeviceImei = jsonObject.getString("imei");
            logger.debug("Resetting conference device imei and the value is {}", runningDeviceImei);
        }
        // stAt is required; a missing key throws JSONException to the caller.
        startedAt = jsonObject.getLong("stAt");
        // A conference running on another device is marked not started here; start() must be
        // called to begin media locally.
        started = false;
    }

    /**
     * use this to get the request for joining the meetingcard
     *
     * @return retransmitted msg with join request
     */
    public RetransmittedMessage createJoinRequest() {
        // Both callbacks act on the running conference looked up at send time, not necessarily on
        // this instance.
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        JSONObject jsonObject = new JSONObject();
        MessageBuilder.getInstance().addBasicInfoForMeeting(jsonObject, 2, "Join Meeting", conference);

        // The join request is retransmitted with a 5000 ms interval and 3 attempts before the
        // failure callback runs.
        RetransmittedMessage msg = new RetransmittedMessage(jsonObject, 0, 5000, 3);
        msg.setSuccessCallback(() -> {
            // On success the meeting is started, recorded in join history, and the meeting page is
            // shown before the waiting page is closed.
            RunningConferenceManager.getInstance().getRunningConference().start();

            JoinedMeetingHistory.getInstance().addToJoinHistory(conference, System.currentTimeMillis());

            Conference runningConference = RunningConferenceManager.getInstance().getRunningConference();
            Platform.runLater(() -> {
                runningConference.getMeetingScene().show();//   show Meeting
                if (runningConference.getWaitingScene() != null) {
                    runningConference.getWaitingScene().close();
                }
            });
        });

        msg.setFailedCallback((errorMessage, description) -> {
            // A failure with no message is ignored and leaves the UI unchanged.
            if (errorMessage == null) return;

            // Status 702 shows the waiting page; 703 closes it and shows an alert; any other error
            // is a short notification, shown only if the meeting page has focus.
            if (errorMessage.equals(StatusCode.constructFullErrorMsg(702))) {
                Platform.runLater(() -> {
                    Conference runningConference = RunningConferenceManager.getInstance().getRunningConference();
                    runningConference.getWaitingScene().show();
                });
            } else if (errorMessage.equals(StatusCode.constructFullErrorMsg(703))) {
                WaitingPage waitingPage = conference.getWaitingScene();
                Platform.runLater(() -> {
                    waitingPage.close();

                    CustomAlert failedAlert = new CustomAlert(1, errorMessage, description);

                    failedAlert.initOwner(conference.meetingScene);
                    failedAlert.showToFront();
                });
            } else {
                Platform.runLater(() -> {
                    MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
                    if (meetingPage.isFocused()) {
                        //  Create a Notification
                        Notifications.create()
                                .text(errorMessage)
                                .styleClass()
                                .hideAfter(Duration.seconds(2))
                                .position(Pos.TOP_CENTER)
                                .darkStyle()
                                .owner(meetingPage)
                                .graphic(new ImageView(new Image("images/icon/tick-mark/cross.png", 30, 30, false, true)))
                                .show();
                    }
                });
            }
        });

        return msg;
    }

    /**
     * this will return the object containing different settings configured for the conference
     *
     * @return All the conference settings
     */
    public ConferenceSetting getSetting() {
        return setting;
    }

    /**
     * Fast way to get number of participants in current conference.
     *
     * @return Number of participants in current conference
     */
    public int getParticipantCount() {
        return participantList.size();
    }

    /**
     * Add the new participant to the meetingcard, also display their joining status
     *
     * @param clientParticipant new ClientParticipant object to be added
     * @param updateUI          whether the participant views should be refreshed right away
     */
    public synchronized void addParticipant(ClientParticipant clientParticipant, boolean updateUI) {
        // Re-adding a known joined id is ignored, so repeated join notifications never create a
        // second view for the same participant.
        if (participantList.containsKey(clientParticipant.getID())) return;

        switch (clientParticipant.participantState) {
            case JOINED -> {
                if (participantList.containsKey(clientParticipant.getID())) return;

                // Joined participants go into all three maps under the same participant, keyed by
                // participant id, media id and id again; removeParticipant undoes all three, so a
                // new map added here must also be cleared there.
                logger.debug("Processing joined clientParticipant");
                participantList.put(clientParticipant.getID(), clientParticipant);
                participantListByMediaID.put(clientParticipant.getMediaID(), clientParticipant);
                audioMediaPipelineInterfaceList.put(clientParticipant.getID(), clientParticipant);

                meetingScene.onParticipantsAdd(clientParticipant, updateUI);
            }
            case WAITING -> {
                // A waiting participant is skipped if already joined or already waiting, which
                // keeps one id in at most one of the two lists.
                if (participantList.containsKey(clientParticipant.getID()) || waitingRoom.hasParticipant(clientParticipant.getID())) return;

                waitingRoom.addParticipant(clientParticipant);

                // Waiting participants are passed to the meeting page as well, so the host can see
                // and admit them.
                meetingScene.onParticipantsAdd(clientParticipant, updateUI);

                Platform.runLater(() -> {
                    if (meetingScene.isFocused()) {
                        Notifications.create()
                                .text(clientParticipant.getDisplayName() + " is in the waiting room")
                                .styleClass()
                                .hideAfter(Duration.seconds(2))
                                .position(Pos.TOP_CENTER)
                                .darkStyle()
                                .owner(meetingScene)
                                .graphic(new ImageView(NotificationBuilder.img))
                                .show();
                    }
                });
            }
        }

        // Screen sharing is only started for a participant that passed the checks above; an early
        // return for a duplicate skips it.
        if (clientParticipant.isSharingScreen()) startScreenSharing(clientParticipant);
    }

    public void addParticipantList(Collection<ClientParticipant> clientParticipants) {
        for (ClientParticipant participant : clientParticipants) {
            if (participantList.containsKey(participant.getID())) continue;

            // Views are not refreshed per participant here; one refresh with a null participant
            // follows once the whole batch is added.
            addParticipant(participant, false);
        }

        meetingScene.onParticipantsAdd(null, true);
    }

    /**
     * This method remove the participant from the conference and resets other values related with it
     *
     * @param participantID id of the participant to be removed from the conference
     */
    public void removeParticipant(String participantID) {
        if (participantID == null)
            return;

        ClientParticipant clientParticipant = participantList.remove(participantID);
        // An id not in the joined list may still belong to the waiting room; it is removed from
        // there, and the warning is still logged.
        if (clientParticipant == null) {
            ClientParticipant waitingClientParticipant = waitingRoom.getParticipantList().remove(participantID);
            if (waitingClientParticipant != null)
                Platform.runLater(() -> meetingScene.removeParticipant(waitingClientParticipant));

            logger.warn("No clientParticipant found for id: {}", participantID);
            return;
        }

        participantListByMediaID.remove(clientParticipant.getMediaID());
        audioMediaPipelineInterfaceList.remove(clientParticipant.getID());

        // UI removal is posted to the JavaFX thread because this method can be called from non-UI
        // threads.
        Platform.runLater(() -> meetingScene.removeParticipant(clientParticipant));
        addEvent(clientParticipant.getDisplayName() + " left the meeting");
        // The screen share is stopped after the participant has left the maps, so no media lookup
        // finds it mid-teardown.
        clientParticipant.stopScreenShare();
    }

    public void participantStateChanged(ClientParticipant clientParticipant) {
        meetingScene.onParticipantStateChange(clientParticipant);
    }

    /**
     * this will free all the memory allocated for distinguished conference participants and ui, this will nullify the participant list in
     * conference object and remove elements in ui
     */
    public void clearParticipant() {
        // Only the UI clearing is deferred; the maps below are cleared at once on the calling
        // thread.
        Platform.runLater(() -> {
            if (meetingScene != null)
                meetingScene.clearParticipant();
        });
        //Separate loop for releasing share screen memory
        for (ClientParticipant participant : participantList.values()) {
            participant.stopScreenShare();
        }
        participantList.clear();
        participantListByMediaID.clear();
        waitingRoom.getParticipantList().clear();
    }

    /* ============= Media Related Methods ============= */

    /**
     * start the media manager for this conference
     */
    public void startMedia() {
        // The timestamp helper is anchored to the server start time, so it must be set before
        // media starts using it.
        timestampUtils = new TimestampUtils(startedAt);
        // Media begins on the first extension by priority from the list parsed in
        // parseMediaExtensions; that list must be filled beforehand.
        Application.mediamanager = new MediaManager(NetworkExtensions.getNextPriorityExtension(mediaExtensions, 0));
        Application.mediamanager.start();
    }

    /* ============= Conference flow related Methods ============= */

    private void stopMedia() {
        AudioManager.getInstance().stopRecorderAndPlayer();
        if (ScreenShareManager.getInstance().isShareOn()) ScreenShareManager.getInstance().stopShare();
        if (Application.mediamanager != null) {
            try {
                Application.mediamanager.shutDown();
            } catch (Exception exception) {
                // A failing shutdown is only logged so the manager reference is still dropped and
                // the rest of the stop sequence runs.
                logger.error("", exception);
            }
            Application.mediamanager = null;
        }
    }

    /**
     * This will configure the conference object and the respective ui to show the stopping state of the
     * conference,
     * this will free related memory associated with the conference media
     */
    public void stopped() {
        // A started meeting logs an event and tears down media; a meeting that never started only
        // has its waiting page and any meeting page stopped.
        if (started) {
            started = false;
            addEvent("Meeting stopped");
            stopMedia();
            clearParticipant();
            mediaExtensions.clear();
            meetingScene.onStop();
        } else {
            if (waitingScene != null)
                waitingScene.onStop();

            // Without a meeting page there is no media or participant state to release, so
            // teardown ends here; chat and the meeting lock are then left as they are.
            if (meetingScene == null) return;

            stopMedia();
            clearParticipant();
            mediaExtensions.clear();

            if (meetingScene != null)
                meetingScene.onStop();
        }

        if (ChatManager.getInstance() != null)
            ChatManager.getInstance().onClose();

        meetingChat.clearChatHistory();

        // The meeting lock is kept in debug mode and released in every other mode.
        if (XmlConstants.APPLICATION_MODE != AppModeConfig.DEBUG) Application.releaseMeetingLock();
    }

    //  method for deleting the images stored during the meeting
    private void deleteImages() {
        // Specify the directory path of the folder containing the images
        Path directoryPath = Paths.get(UIHelper.getDirectoryPath());
        //now create a file object for this path
        List<File> fileList = List.of(directoryPath.toFile().listFiles());

        if (fileList != null) {
            for (File file : Objects.requireNonNull(directoryPath.toFile().listFiles())) {
                if (!file.isDirectory() && !file.toString().contains("self")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * This will configure the conference object and the respective ui to show the stopping state of the
     * conference,
     * this will free related memory associated with the conference media and will close the meeting anyway
     */
    public void stoppedWithoutLeaveRequest() {
        // Unlike stopped(), this closes the meeting page directly and always releases the meeting
        // lock, whatever the application mode.
        if (started) {
            started = false;
            addEvent("MeetingCard stopped");
            stopMedia();
            clearParticipant();
            mediaExtensions.clear();
            if (meetingScene != null)
                meetingScene.directClose();

            if (meetingChat.getChatHistory() != null)
                meetingChat.clearChatHistory();

            logger.debug("Running conference is {}", RunningConferenceManager.getInstance().getRunningConference());
        } else if (meetingScene != null) {
            meetingScene.directClose();
        }

        if (ChatManager.getInstance() != null)
            ChatManager.getInstance().onClose();

        Application.releaseMeetingLock();
    }

    /**
     * this will set different fields in the conference object and the respective ui to convey that the conference has been started
     */
    public void start() {
        // started is set before the page and media start, so a stop call arriving meanwhile takes
        // the full teardown branch.
        started = true;
        meetingScene.onStart(startedAt);
        startMedia();
    }

    /* =================================== Events Related Methods =================================== */

    public void addEvent(String event) {
        meetingScene.onEvent(event, false);
    }

    /**
     * to get the user's agenda for joining the meetingcard
     *
     * @return user agenda
     */
    public String getAgenda() {
        return agenda;
    }

    /**
     * set the agenda for this conference
     *
     * @param agenda user's agenda to join the conference
     */
    public void setAgenda(String agenda) {
        // A null agenda is stored as an empty string, so getAgenda never returns null.
        this.agenda = Objects.requireNonNullElse(agenda, "");
    }

    /**
     * to get a reference to the conference scene (ui) for which different ui elements can be accessed
     *
     * @return a reference to the conference scene (ui)
     */
    public MeetingPage getMeetingScene() {
        return meetingScene;
    }

    /**
     * set a reference to the conference scene (ui) for conference related ui manipulation
     *
     * @param meetingScene a reference to the conference scene (ui)
     */
    public void setMeetingScene(MeetingPage meetingScene) {
        this.meetingScene = meetingScene;
    }

    /**
     * returns the joined or waiting participant with the given participant id,
     * if no participant is there, returns null
     *
     * @param participantID id of the participant to return
     * @return the participant that is sought
     */
    public ClientParticipant getParticipant(String participantID) {
        if (participantID == null) return null;

        if (participantList.containsKey(participantID))
            return participantList.get(participantID);
        else if (waitingRoom.getParticipantList().containsKey(participantID))
            return waitingRoom.getParticipant(participantID);

        return null;
    }

    /* find participant on the basis of mediaID and return particular view if exist */
    public ClientParticipant getParticipant(int mediaID) {
        return participantListByMediaID.get(mediaID);
    }

    public Collection<ClientParticipant> getParticipantList() {
        return participantList.values();
    }

    public Collection<MediaParticipantInterface> getAudioMediaPipelineInterfaceList() {
        return audioMediaPipelineInterfaceList.values();
    }

    /* =================================== getter and setters =================================== */

    public void parseMediaExtensions(JSONArray extensions) throws UnknownHostException {
        // Each element must be a JSONObject; any other element throws ClassCastException, and
        // extensions parsed before it stay in the list.
        for (Object extension : extensions) {
            NetworkExtensions extensionInfo = new NetworkExtensions();
            extensionInfo.parseFromJSON((JSONObject) extension);
            mediaExtensions.add(extensionInfo);
        }
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    /* ======================== Audio Configuration Methods ======================== */

    public AudioConfigurations getAudioConfigurations() {
        return audioConfigurations;
    }

    public void setAudioConfigurations(AudioConfigurations audioConfigurations) {
        // The given settings are copied into an object this conference owns; later changes to the
        // argument do not reach it.
        if (this.audioConfigurations == null) {
            this.audioConfigurations = new AudioConfigurations();
        }
        this.audioConfigurations.copy(audioConfigurations);
    }

    /* ======================== Screen Share Configuration Methods ======================== */

    public void startScreenSharing() {
    }

    public void startScreenSharing(ClientParticipant clientParticipant) {
        meetingScene.startScreenShare(clientParticipant);
    }

    public void stopScreenShare() {
    }

    public void stopScreenShare(ClientParticipant clientParticipant) {
        clientParticipant.stopScreenShare();
        meetingScene.stopScreenShare(clientParticipant);
    }

    /* =================================== getter and setters =================================== */

    public String getConferenceID() {
        return conferenceID;
    }

    public void setConferenceID(String conferenceID) {
        this.conferenceID = conferenceID;
    }

    public String getDummyId() {
        return dummyId;
    }

    public void setDummyId(String dummyId) {
        this.dummyId = dummyId;
    }

    public String getPass() {
        return pass;
    }

    public WaitingRoom getWaitingRoom() {
        return waitingRoom;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public TimestampUtils getTimestampUtils() {
        return timestampUtils;
    }

    public WaitingPage getWaitingScene() {
        if (waitingScene == null) return null;

        return waitingScene;
    }

    public String getRunningDeviceImei() {
        return runningDeviceImei;
    }

    public MeetingChat getMeetingChat() {
        return meetingChat;
    }

    public void setRunningDeviceImei(String runningDeviceImei) {
        this.runningDeviceImei = runningDeviceImei;
    }

    public void setWaitingScene(WaitingPage waitingScene) {
        logger.debug("Setting waiting_view scene");
        this.waitingScene = waitingScene;
    }

    public int getLastRecordedAudioSeq() {
        return lastRecordedAudioSeq;
    }

    public void setLastRecordedAudioSeq(int lastRecordedAudioSeq) {
        this.lastRecordedAudioSeq = lastRecordedAudioSeq;
    }

    public void updateDevices() {
        meetingScene.updateDevices();
    }

    public void stopThreeDotAnimation() {
        meetingScene.stopThreeDotAnimation();
    }
}
