/*
 * Routes each incoming signaling JSON message to updates of the running conference, the
 * scheduled-meeting repository and the stored account configuration. processMessage reads the
 * request type ("rType") and status ("sts"). It pairs a reply with its pending retransmitted
 * request by signaling message ID. Error statuses go to that request's failure callback; 205, 9,
 * 200 and 401 go to profile, meeting-event, per-type success and challenge handlers. After a 200
 * reply is handled, the matched request's success callback fires. Shared state lives in the
 * RunningConferenceManager and Configurations singletons, and UI work is posted to the JavaFX
 * application thread with Platform.runLater.
 */
package com.solnetro.conference.connection.signaling;

import com.solnetro.audio.AudioManager;
import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.chat.Message;
import com.solnetro.conference.configuration.ConferenceSetting;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.connection.Connection;
import com.solnetro.conference.connection.signaling.util.MD5;
import com.solnetro.conference.connection.signaling.util.StatusCode;
import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ChangedState;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.conference.participants.ParticipantState;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.network.tcp.MessageProcessor;
import com.solnetro.ui.conference.meeting_view.body.popup.DeviceSettingsPopup;
import com.solnetro.ui.conference.meeting_view.body.popup.reaction.Reaction;
import com.solnetro.ui.conference.meeting_view.body.popup.reaction.ReactionManager;
import com.solnetro.ui.conference.waiting_view.WaitingPage;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.home.settings.SettingStage;
import com.solnetro.ui.start.BeginMeetingFlow;
import com.solnetro.ui.start.util.StartType;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no conference state of its own besides the logger. Every handler reads and writes the
 * singletons, so a handler sees whatever earlier handlers stored, such as the participant ID or
 * the running conference.
 */
public class SignalingMessageProcessor extends MessageProcessor {

	private final Logger logger;

	public SignalingMessageProcessor() {
		// The name has to be set before the logger is created, because the logger takes its name
		// from getName().
		setName("SignalingMessageProcessor");
		logger = LoggerFactory.getLogger(getName());
	}

	@Override
	public void processMessage(JSONObject message) throws UnknownHostException {

		// The indented dump of the whole message is built only when debug mode is on.
		if (Configurations.getInstance().isDebug()) {
			logger.debug("Received signaling message: " + message.toString(4));
		}

		// -1 stands for a message without "rType". It matches none of the type checks below, so it
		// still goes through the pending-request lookup and the status handling.
		int type = -1;

		if (message.has("rType")) {
			type = message.getInt("rType");
		}

		// Type 20 returns before "sts" is read and before any pending-request lookup, so such a
		// message needs no status field.
		if (type == 20) {
			logger.debug("Must update meeting repository");
			ScheduledMeetingRepository.getInstance().update(message);
			return;
		}

		String signalingMessageID = null;

		if (message.has("signalingMessageID")) {
			signalingMessageID = message.getString("signalingMessageID");
		}

		RetransmittedMessage removed = null;

		// Type 3 skips the lookup, so no pending request and no callback is tied to it. A type 2
		// reply with no matching ID falls back to the join request the waiting room saved (see
		// processSwitchDevice200OK), so that request's callbacks can still run.
		if (type != 3) {
			removed = RetransmittedMessage.onResponseReceived(signalingMessageID);

			if (removed == null && type == 2 &&
					RunningConferenceManager.getInstance().getRunningConference() != null) {
				removed = RunningConferenceManager.getInstance().getRunningConference().getWaitingRoom().getJoinRequestMessage();
			}
		}

		// Read with getInt, so any message other than type 20 that lacks "sts" throws
		// JSONException out of processMessage.
		int status = message.getInt("sts");

		// A non-null text marks the status as an error. Only then does the failure branch run, and
		// it ends processing at its return.
		String errorString = StatusCode.getErrorMessage(status);

		if (errorString != null) {

			logger.debug("Inside failed callback");

			// The callback gets the status joined to its text, e.g. status 404 gives "404 - "
			// followed by that text, plus the "desc" field. getString throws if "desc" is missing.
			if (removed != null && removed.getMessageFailedCallback() != null) {
				removed.getMessageFailedCallback().onFailed(status + " - " + errorString, message.getString("desc"));
			}

			// A 404 on a type 7 request stops and clears the running conference through
			// processBadRequest.
			if (status == 404 && type == 7) {

				processBadRequest(message);

			}

			// For a failed type 2 request, status 702 keeps the conference and only renames it
			// from "mName", which expects a running conference to exist. Any other error status
			// stops the running conference and clears it from the manager.
			if (type == 2) {

				switch (status) {
					case 702: {
						if (message.has("mName")) {
							Conference conference = RunningConferenceManager.getInstance().getRunningConference();
							conference.setName(message.getString("mName"));
						}
						break;
					}

					default: {
						if (RunningConferenceManager.getInstance().getRunningConference() != null) {
							RunningConferenceManager.getInstance().getRunningConference().stopped();
							RunningConferenceManager.getInstance().setRunningConference(null);
						}
					}
				}
			}
			return;
		}

		// Success-path statuses. Any status outside these four, and without an error text, is
		// ignored.
		switch (status) {
			case 205: {
				processUpdateProfile(message);
				break;
			}

			case 9: {
				processMeetingEvent(message);
				break;
			}

			case 200:
				process200OK(message, removed);
				break;

			case 401:
				processChallenge(message, removed);
				break;

		}
	}

	/**
	 * Account-level values are stored right away on the calling thread. The thumbnail link is only
	 * logged here. The running participant's update is deferred to the JavaFX thread together with
	 * the view refresh.
	 */
	public void processUpdateProfile(JSONObject request) throws JSONException {
		logger.debug("Entering here");

		String proPicLink = "";
		String thumbnailLink = "";

		if (request.has("mProfilePic")) {
			proPicLink = request.getString("mProfilePic");
			Configurations.getInstance().setAccountPropicLink(proPicLink);
		}
		if (request.has("mThumb")) {
			thumbnailLink = request.getString("mThumb");
		}
		if (request.has("dName")) {
			Configurations.getInstance().setAccountDisplayName(request.getString("dName"));
		}
		logger.debug("PROFILE UPDATE LOGS::: Profile pic link: " + proPicLink + " \nthumbnail link:" +
				thumbnailLink);

		// The lambda reads the request again when it runs. It expects this account's participant
		// ID to resolve in the running conference, because clientParticipant is used without a
		// null check.
		Platform.runLater(() -> {
			Application.refreshView();

			if (RunningConferenceManager.getInstance().isConferenceRunning()) {
				Conference conference = RunningConferenceManager.getInstance().getRunningConference();
				ClientParticipant clientParticipant = conference.getParticipant(Configurations.getInstance()
						.getParticipantID());
				if (request.has("dName")) {
					clientParticipant.setDisplayName(request.getString("dName"));
					clientParticipant.setNickName(request.getString("dName"));
				}
				if (request.has("mProfilePic")) {
					// A new picture link marks this participant's image as not downloaded, and the
					// scene is told about the state change below.
					clientParticipant.setImageDownloaded(false);
				}
				conference.getMeetingScene().onParticipantStateChange(clientParticipant);

			}
		});
	}

	/**
	 * Only rType 7 does anything, and it does nothing when no conference is running.
	 * processMessage calls this only for type 7 replies, so from there the case always matches.
	 */
	private void processBadRequest(JSONObject message) {
		Conference conference = RunningConferenceManager.getInstance().getRunningConference();
		if (conference == null) return;

		int rType = message.getInt("rType");

		switch (rType) {
			case 7: {
				logger.debug("Setting conference conference to null");

				conference.stopped();
				RunningConferenceManager.getInstance().setRunningConference(null);
			}
		}
	}

	/**
	 * Dispatches a successful reply by its request type. The matched pending request's success
	 * callback runs only after the type handler, so it sees the updated state. Unknown types still
	 * reach the callback.
	 */
	private void process200OK(JSONObject request, RetransmittedMessage message) throws UnknownHostException {
		int type = request.getInt("rType");

		switch (type) {
			// A type 1 reply that carries "partList" is handled as a join, which also adds the
			// participants. Without it, the reply is handled as a start with start set to true.
			case 1: {
				if (request.has("partList")) {
					processConfJoin200OK(request);
					break;
				}
				processConfStart200OK(request, true);
				break;
			}

			case 2: {
				processConfJoin200OK(request);
				break;
			}

			case 0: {
				saveScheduledConference(request);
				break;
			}

			case 13: {
				saveEditedConference(request);
				break;
			}

			case 4: {
				processConfLogin200OK(request);
				break;
			}

			case 8: {
				processConferenceParticipantList(request);
				break;
			}

			case 17: {
				processChat200OK(request);

				break;
			}

			case 19: {
				processChatHistoryFetch200OK(request);
				break;
			}

			case 12: {
				processScreenShareMessage(request);
				break;
			}

			case 5: {

				System.out.println("processing conf delete");

				// The exception is caught so that a reply without "mID" still falls through to the
				// success callback below.
				try {
					String meetingId = request.getString("mID");

					ScheduledMeetingRepository.getInstance().removeScheduleConference(meetingId);

				} catch (Exception e) {
					logger.error("could not find meeting id ", e);
				}

				break;
			}

			case 18: {
				processSwitchDevice200OK(request);
				break;
			}

			// Types 6 and 7 both stop the running conference, but only when its ID equals the
			// reply's "mID".
			case 6:
			case 7: {
				processConferenceStopped(request);
				break;
			}


		}

		if (message == null) return;

		RetransmittedMessage.SuccessCallback callback = message.getSuccessCallback();

		if (callback != null) {
			callback.onSuccess();
		}
	}

	/**
	 * Takes over a conference from a device switch. It creates a conference if none is running and
	 * stamps it with this device's IMEI. It stores the meeting ID as the last joined one. Then it
	 * fills settings, audio configuration, participants and the waiting list from whichever fields
	 * are present. "mID", "mName", "partId" and "inWaiting" are read with getString/getBoolean and
	 * are required.
	 */
	private void processSwitchDevice200OK(JSONObject request) {
		logger.debug("Processing device switch 200Ok");

		Conference conference = RunningConferenceManager.getInstance().getRunningConference();

		if (conference == null) {
			conference = new Conference();
			RunningConferenceManager.getInstance().setRunningConference(conference);
		}

		conference.setConferenceID(request.getString("mID"));
		conference.setName(request.getString("mName"));
		conference.setRunningDeviceImei(Configurations.getInstance().getImeiNumber());
		Configurations.getInstance().saveLastJoinedMeetingID(conference.getConferenceID());

		ConferenceSetting setting = conference.getSetting();

		if (request.has("settings")) {
			// Parsed into the conference's existing setting object. A reply without "settings"
			// keeps its current values.
			setting.parseFromJSON(request.getJSONObject("settings"));
		}

		// Starts from the stored global audio configuration, then overlays any fields sent in
		// "aConfig".
		conference.setAudioConfigurations(Configurations.getInstance().getAudioConfigurations());
		if (request.has("aConfig")) {
			parseAudioConfigurationFromJSON(request.getJSONObject("aConfig"), conference.getAudioConfigurations());
		} else {
			conference.setAudioConfigurations(Configurations.getInstance().getAudioConfigurations());
		}


		if (request.has("partList")) {
			// Runs after the running conference is set above, because
			// addParticipantsToRunningConference reads it from the manager.
			addParticipantsToRunningConference(request.getJSONArray("partList"));
		}

		if (request.has("waitingList")) {
			conference.getWaitingRoom().parseWaitingList(request);
		}

		// The participant ID is stored before the lookup. If the participant is in the list, its
		// display name, media ID and mute state are copied into the global configuration for later
		// use on this device.
		String participantID = request.getString("partId");
		Configurations.getInstance().setParticipantID(participantID);


		ClientParticipant appUser = conference.getParticipant(participantID);

		if (appUser != null) {
			Configurations.getInstance().setAccountDisplayName(appUser.getDisplayName());
			Configurations.getInstance().setMediaID(appUser.getMediaID());
			Configurations.getInstance().setAudioMuted(appUser.getMuted());
		}

		if (request.has("mIpPorts")) {
			try {
				conference.parseMediaExtensions(request.getJSONArray("mIpPorts"));
			} catch (UnknownHostException e) {
				// This method does not declare UnknownHostException, so it is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}

		// Rebuilds the join request under its original message ID and stores it in the waiting
		// room. processMessage falls back on that stored entry for type 2 replies that match no
		// pending ID.
		if (request.has("orgJoinReqMessageID")) {
			RetransmittedMessage retransmittedMessage = conference.createJoinRequest();
			retransmittedMessage.setId(request.getString("orgJoinReqMessageID"));
			conference.getWaitingRoom().saveJoinRequest(retransmittedMessage);
		}

		final boolean inWaiting = request.getBoolean("inWaiting");

		// While waiting, only the waiting scene is shown. Otherwise chat history is requested from
		// the conference start time, the conference starts, and the JavaFX thread closes settings,
		// starts audio, applies the mic and speaker selected in the settings combo boxes without
		// firing listeners, and shows the meeting scene.
		if (inWaiting) {
			Platform.runLater(() -> {
				// Re-reads the running conference when the lambda runs rather than capturing the
				// local variable.
				Conference runningConference = RunningConferenceManager.getInstance().getRunningConference();
				runningConference.getWaitingScene().show();
			});
		} else {
			logger.debug("Conference was started at in other device at {}", conference.getStartedAt());
			MessageBuilder.getInstance().sendHistoryFetchReq(conference.getStartedAt());

			conference.start();

			Platform.runLater(() -> {
				Conference runningConference = RunningConferenceManager.getInstance().getRunningConference();
				SettingStage.getInstance().close();

				AudioManager.startAudioMedia();
				DeviceSettingsPopup deviceSettingsPopup = runningConference.getMeetingScene().getBottomBar().getDeviceSettings();
				deviceSettingsPopup.toggleMicWithoutListener((String) SettingStage.getInstance().getMicComboBox().getValue());
				deviceSettingsPopup.toggleSpeakerWithoutListener((String) SettingStage.getInstance().getSpeakerComboBox().getValue());
				runningConference.getMeetingScene().show();
			});
		}
	}

	/**
	 * Adds one page of chat history to the meeting scene and asks for the next page from the last
	 * message's server time. A reply with msgCount of 0 or less returns before sending, which ends
	 * the chain. Example: 3 messages with server times 100, 200 and 300 lead to a fetch request
	 * with 300. The loop is bounded by "msgCount", not by the array length, so the count must not
	 * exceed the array size.
	 */
	private void processChatHistoryFetch200OK(JSONObject request) throws JSONException {
		int msgCount = request.getInt("msgCount");

		long lastMsgTime = -1L;

		if (msgCount <= 0) return;

		Conference conference = RunningConferenceManager.getInstance().getRunningConference();

		JSONArray chatHistory = request.getJSONArray("chatHistory");

		for (int index = 0; index < msgCount; ++ index) {
			JSONObject messageObject = chatHistory.getJSONObject(index);
			Message message = new Message();
			message.parseJsonObject(messageObject);

			logger.debug("Message content is {}", message);
			conference.getMeetingScene().addMessage(message);
			lastMsgTime = message.getServerReceivedTime();
		}

		MessageBuilder.getInstance().sendHistoryFetchReq(lastMsgTime);
	}

	/**
	 * Dispatches a status 9 message on its "eType" field. Event types not listed are ignored.
	 */
	private void processMeetingEvent(JSONObject message) {

		int type = message.getInt("eType");

		switch (type) {
			case 2: {
				processEventParticipantJoined(message);
				break;
			}
			case 6: {
				processConferenceStopped(message);
				break;
			}

			case 11: {
				processModeratorControlMessage(message);
				break;
			}

			case 7: {
				processParticipantLeft(message);
				break;
			}

			case 10: {
				processParticipantStateChanged(message);
				break;
			}

			case 12: {
				processScreenShareMeetingEvent(message);
				break;
			}

			case 17: {
				processChatMeetingEvent(message);
				break;
			}

			case 18: {
				processSwitchDevice(message);
				break;
			}
		}

	}

	/**
	 * Handles switch-device events by their "rType". Types 1 and 2 replace any running conference
	 * with one parsed from "runningConf" and tell the home page the meeting runs on another
	 * device. Types 6 and 7 end the local session. Type 10 refreshes one participant whose stream
	 * moved. Type 10 expects a running conference, because conference is used without a null
	 * check.
	 */
	private void processSwitchDevice(JSONObject request) {
		logger.debug("Processing device switch");
		int rType = request.getInt("rType");

		Conference conference = RunningConferenceManager.getInstance().getRunningConference();

		switch (rType) {
			case 1:
			case 2: {

				// The old conference is stopped before it is replaced, so its teardown runs before
				// the new instance becomes the running one.
				if (conference != null) {
					conference.stopped();
				}

				conference = new Conference();
				JSONObject runningConfInfo = request.getJSONObject("runningConf");

				conference.parseDiffDeviceConfInfo(runningConfInfo);

				RunningConferenceManager.getInstance().setRunningConference(conference);

				Platform.runLater(() -> {
					Application.homePage.onMeetingRunningOtherDevice();
				});

				break;
			}

			case 6:
			case 7: {

				logger.debug("Inside conference leave or stop meeting");

				if (conference != null) {

					// The waiting page closes on the JavaFX thread, and its reference is cleared
					// at once so later code sees no waiting scene.
					if (conference.getWaitingScene() != null) {
						WaitingPage waitingPage = conference.getWaitingScene();

						Platform.runLater(waitingPage::close);
						conference.setWaitingScene(null);
					}

					RunningConferenceManager.getInstance().setStopped();
					conference.stoppedWithoutLeaveRequest();

					// If the conference was running on this device, its IMEI is set to "-1" so it
					// no longer matches this device, and it stays registered for the home page
					// card. Otherwise it is cleared and the home page shows the
					// started-on-this-device state.
					if (conference.getRunningDeviceImei().equals(Configurations.getInstance().getImeiNumber())) {
						logger.debug("Inside old device card show");

						conference.setRunningDeviceImei("-1");

						Platform.runLater(() -> {
							Application.homePage.onMeetingRunningOtherDevice();
						});

					} else {
						logger.debug("Inside setting conference conference null");
						Platform.runLater(() -> {
							Application.homePage.onMeetingStartedThisDevice();
						});
						RunningConferenceManager.getInstance().setRunningConference(null);
					}
				}

				break;
			}


			case 10: {
				String partID = request.getString("partId");

				ClientParticipant clientParticipant = conference.getParticipant(partID);

				if (clientParticipant == null) return;

				// Both fields are required, because getBoolean and getString throw when a key is
				// missing.
				boolean aMuted = request.getBoolean("aMuted");
				String dName = request.getString("dName");

				LoggerInterface.DeviceSwitchLogs.debug(" ");
				LoggerInterface.DeviceSwitchLogs.debug("switching for: {} queue_size: {} lastPlayedSeq: {} mic: {} queue: {}",
						clientParticipant.getDisplayName(),
						clientParticipant.getReceivedEncodedAudioFrameQueue().getSize(),
						clientParticipant.getLastPlayedAudioSequence(),
						aMuted,
						clientParticipant.getReceivedEncodedAudioFrameQueue());

				clientParticipant.setMuted(aMuted);
				clientParticipant.setDisplayName(dName);

				// Drops buffered received audio and resets the last played sequence to -1, so
				// playback for this participant no longer depends on frames received before the
				// switch.
				clientParticipant.getReceivedEncodedAudioFrameQueue().reset();
				clientParticipant.setLastPlayedAudioSequence(-1);

				LoggerInterface.DeviceSwitchLogs.debug("after switch for: {} queue_size: {} lastPlayedSeq: {} mic: {} queue: {}",
						clientParticipant.getDisplayName(),
						clientParticipant.getReceivedEncodedAudioFrameQueue().getSize(),
						clientParticipant.getLastPlayedAudioSequence(),
						aMuted,
						clientParticipant.getReceivedEncodedAudioFrameQueue());

				logger.debug("Newly set last played sequence is {}", clientParticipant.getLastPlayedAudioSequence());

				conference.getMeetingScene().onParticipantStateChange(clientParticipant);

				break;
			}

		}

	}

	/**
	 * A message is shown only if it has no receiver or is addressed to this participant's ID.
	 * Those messages are added to both the meeting scene and the chat history.
	 */
	private void processChatMeetingEvent(JSONObject request) {
		Message message = new Message();
		message.parseJsonObject(request);

		if (message.getReceiver() == null || message.getReceiver().getID().equals(Configurations.getInstance().getParticipantID())) {
			Conference conference = RunningConferenceManager.getInstance().getRunningConference();
			conference.getMeetingScene().addMessage(message);
			conference.getMeetingChat().addToChatHistory(message);
		}
	}

	/**
	 * Completes a schedule request. The pending conference is found by the temporary "mdID". It is
	 * removed under its dummy ID, given the server's "mID" and this account as owner, saved as
	 * scheduled, and listeners are notified. A reply whose "mdID" matches nothing is ignored.
	 */
	private void saveScheduledConference(JSONObject request) {
		Conference conference = ScheduledMeetingRepository.getInstance()
				.getSchedulePendingConferenceByID(request.getString("mdID"));

		if (conference == null) {
			if (Configurations.getInstance().isDebug()) {
				logger.debug("Ignoring 200 OK as meeting not found with this dummy id");
			}

			return;
		}

		ScheduledMeetingRepository.getInstance().removeSchedulePendingConference(conference.getDummyId());

		// The alert is built on the JavaFX thread and reads "desc" from the request when it runs.
		Platform.runLater(() -> {
			CustomAlert alert = new CustomAlert(2, "Success!!!", request.getString("desc"));
			alert.showToFront();
		});

		conference.setConferenceID(request.getString("mID"));
		conference.setOwner(Configurations.getInstance().getAccountUid());
		ScheduledMeetingRepository.getInstance().saveScheduledConference(conference);
		ScheduledMeetingRepository.getInstance().callListeners();

		if (Configurations.getInstance().isDebug()) {
			logger.debug("Saved conference count: "
					+ ScheduledMeetingRepository.getInstance().getScheduledMeetingCount());
		}
	}

	/**
	 * For an edit, the conference is looked up by server "mID". Only the repository listeners are
	 * notified; nothing is copied from the reply.
	 */
	private void saveEditedConference(JSONObject request) {
		Conference conference = ScheduledMeetingRepository.getInstance()
				.getScheduleConferenceByID(request.getString("mID"));

		if (conference == null) {
			if (Configurations.getInstance().isDebug()) {
				logger.debug("Ignoring 200 OK as meeting not found with this dummy id");
			}

			return;
		}

		ScheduledMeetingRepository.getInstance().callListeners();


		if (Configurations.getInstance().isDebug()) {
			logger.debug("Saved conference count: "
					+ ScheduledMeetingRepository.getInstance().getScheduledMeetingCount());
		}
	}

	/**
	 * Answers a 401 challenge for the request type in "rType". Types 0 and 13 resend the scheduled
	 * conference's JSON, and the rest send an empty body. Account credentials sign types 0, 1, 4,
	 * 5, 6 and 13. Types 2, 7, 11, 12 and 17 sign with the running conference's ID and password
	 * and use the reply's "desc" as label. Other types send nothing.
	 */
	private void processChallenge(JSONObject request, RetransmittedMessage oldMessage) {
		int type = request.getInt("rType");

		JSONObject response = new JSONObject();

		// Read before the switch, so a challenge without "WWW-Authenticate" throws for every type.
		JSONObject wwwAuthenticateObject = request.getJSONObject("WWW-Authenticate");

		switch (type) {

			case 0: {
				Conference scheduleconference = ScheduledMeetingRepository.getInstance().getSchedulePendingConferenceByID(
						request.getString("mdID"));

				if (scheduleconference == null) {
					if (Configurations.getInstance().isDebug()) {
						logger.warn("Ignoring challenge as meeting not found with this dummy id");
					}

					return;
				}

				response = scheduleconference.createJsonObject();

				MessageBuilder.getInstance().sendChallengeResponse(response, type,
						"Schedule Meeting", prepareChallengeResponse(wwwAuthenticateObject), oldMessage);
				break;
			}

			case 4: {
				MessageBuilder.getInstance().sendChallengeResponse(response, type, "Login",
						prepareChallengeResponse(wwwAuthenticateObject), oldMessage);
				break;
			}

			case 5: {
				MessageBuilder.getInstance().sendChallengeResponse(response, type, "Delete Conference",
						prepareChallengeResponse(wwwAuthenticateObject), oldMessage);
				break;
			}

			case 1: {
				MessageBuilder.getInstance().sendChallengeResponseForMeeting(response, type, "Start Meeting",
						RunningConferenceManager.getInstance().getRunningConference(),
						prepareChallengeResponse(wwwAuthenticateObject), oldMessage);
				break;
			}

			case 17:
			case 11:
			case 12:
			case 2:
			case 7: {
				Conference runningConference = RunningConferenceManager.getInstance().getRunningConference();

				// No answer is sent for these types when no conference is running, because its ID
				// and password are needed as credentials.
				if (runningConference != null) {
					MessageBuilder.getInstance().sendChallengeResponseForMeeting(response, type, request.getString("desc"),
							runningConference,
							prepareChallengeResponse(wwwAuthenticateObject, runningConference.getConferenceID(), runningConference.getPass()), oldMessage);
				}
				break;
			}

			case 6: {
				MessageBuilder.getInstance().sendChallengeResponseForMeeting(response, type, "Stop Meeting",
						RunningConferenceManager.getInstance().getRunningConference(),
						prepareChallengeResponse(wwwAuthenticateObject), oldMessage);
				break;
			}

			case 13: {

				Conference scheduleconference = ScheduledMeetingRepository.getInstance().getScheduleConferenceByID(
						request.getString("mID"));

				if (scheduleconference == null) {
					if (Configurations.getInstance().isDebug()) {
						logger.warn("Ignoring challenge as meeting not found with this meeting id");
					}

					return;
				}

				response = scheduleconference.createJsonObject();

				MessageBuilder.getInstance().sendChallengeResponse(response, type, "Change Meeting Info",
						prepareChallengeResponse(wwwAuthenticateObject), oldMessage);
				break;
			}
		}
	}

	/**
	 * Signs with the stored account UID and password.
	 */
	private JSONObject prepareChallengeResponse(JSONObject jsonObject) {
		logger.debug("Preparing challenge response with account credentials");
		return prepareChallengeResponse(jsonObject, Configurations.getInstance().getAccountUid(),
				Configurations.getInstance().getAccountPassword());
	}

	private JSONObject prepareChallengeResponse(JSONObject jsonObject, String userName, String password) {
		// Both "nonce" and "realm" must be present, because getString throws when a key is
		// missing.
		final String nonce = jsonObject.getString("nonce");
		final String realm = jsonObject.getString("realm");
		return prepareChallengeResponse(nonce, realm, userName, password);
	}

	// Digest response: MD5(MD5(uri:CONFERENCE):nonce:MD5(user:password[:realm]))
	private static JSONObject prepareChallengeResponse(String nonce, String realm, String userName, String password) {

		// The method is static, so it cannot use the instance logger and creates its own.
		Logger logger = LoggerFactory.getLogger(SignalingMessageProcessor.class);

		// The digest URI is "json:" followed by the signaling server address's toString().
		final String uri = "json:" + Configurations.getInstance().getSignalingServerAddress()
				.toString();

		StringBuilder a1Builder = new StringBuilder();

		a1Builder.append(userName);

		a1Builder.append(":");

		a1Builder.append(password);

		logger.debug("Appended username and password to a1 string");

		// The realm is appended only when non-null. Example: user "u", password "p", realm "r"
		// give A1 = "u:p:r". Without a realm, A1 = "u:p".
		if (realm != null) {
			a1Builder.append(":");
			a1Builder.append(realm);
		}

		String a1Value = a1Builder.toString();

		// A2 is the URI plus the fixed suffix ":CONFERENCE".
		String a2Value = uri + ":CONFERENCE";

		MD5 md5Processor = new MD5();

		// reset() runs before each update, so each hash covers only its own input. getBytes()
		// encodes with the platform default charset, so the hashes of non-ASCII credentials depend
		// on that charset.
		md5Processor.reset();
		md5Processor.update(a1Value.getBytes());
		a1Value = md5Processor.getHashString();

		logger.debug("Generated the hash string from a1");

		md5Processor.reset();
		md5Processor.update(a2Value.getBytes());
		a2Value = md5Processor.getHashString();

		// The builder is reused for the final input, H(A2):nonce:H(A1). With hashes X and Y and
		// nonce "n", the string is "X:n:Y".
		a1Builder.setLength(0);
		a1Builder.append(a2Value);
		a1Builder.append(":");
		a1Builder.append(nonce);
		a1Builder.append(":");
		a1Builder.append(a1Value);

		md5Processor.reset();
		md5Processor.update(a1Builder.toString().getBytes());

		String responseString = md5Processor.getHashString();

		logger.debug("The final hash response string is {}", responseString);

		// The password is not sent. The server gets the username, the realm if present, the nonce,
		// the URI, the algorithm name and the computed response.
		JSONObject authorization = new JSONObject();
		authorization.put("username", userName);

		if (realm != null) {
			authorization.put("realm", realm);
		}

		authorization.put("nonce", nonce);
		authorization.put("uri", uri);
		authorization.put("algorithm", "MD5");
		authorization.put("response", responseString);

		return authorization;
	}

	/**
	 * Login success. The connection is marked AUTHORIZED first. Optional account fields are
	 * copied, and the scheduled-meeting repository is rebuilt. A disconnected conference takes the
	 * rejoin path and returns without changing the running conference. Otherwise "runningConf"
	 * installs a conference running on another device and stores its ID and password as last
	 * joined. Without it, the running conference is cleared.
	 */
	private void processConfLogin200OK(JSONObject request) {
		logger.debug("Entered login200Ok");

		Connection.getInstance().setConnectionState(ConnectionState.AUTHORIZED);
		logger.debug("Connection state set");

		if (request.has("email")) {
			Configurations.getInstance().setAccountEmail(request.getString("email"));
		}

		if (request.has("fullName")) {
			Configurations.getInstance().setAccountName(request.getString("fullName"));
		}

		if (request.has("mThumb")) {
			Configurations.getInstance().setAccountThumbnailLink(request.getString("mThumb"));
		}

		if (request.has("mProfilePic")) {
			Configurations.getInstance().setAccountPropicLink(request.getString("mProfilePic"));
		}

		if (request.has("mMeetingLinkBaseURL")) {
			Configurations.getInstance().setMeetingLinkBaseUrl(request.getString("mMeetingLinkBaseURL"));
		}
		logger.debug("Configuration set from from request json");

		updateMeetingRepository(request);

		// If this is a rejoin action
		if (RunningConferenceManager.getInstance().isDisconnectedConference()) {
			logger.debug("Inside conference conference check during re login action");
			Platform.runLater(() -> {
				// The rejoin flow starts on the JavaFX thread only if the meeting lock is
				// acquired, so a second login reply cannot start another rejoin while the lock is
				// held.
				if (Application.acquireMeetingLock()) {
					logger.debug("Rejoining meeting");

					BeginMeetingFlow rejoinFlow = new BeginMeetingFlow(StartType.ReJoin);
					rejoinFlow.performAction();
				}
			});

			return;
		}

		// Running from other devices
		if (request.has("runningConf")) {

			logger.debug("Processing conference conference");

			JSONObject runningConfInfo = request.getJSONObject("runningConf");
			Conference conference = new Conference();

			conference.parseDiffDeviceConfInfo(runningConfInfo);
			Configurations.getInstance().saveLastJoinedMeetingID(conference.getConferenceID());
			Configurations.getInstance().saveLastJoinedMeetingPass(conference.getPass());

			RunningConferenceManager.getInstance().setRunningConference(conference);

			logger.debug("Running conference processing successful");
		} else {
			logger.debug("Setting conference conference to null or existing meeting");
			RunningConferenceManager.getInstance().setRunningConference(null);
		}

		logger.debug("End of login 200OK");
	}

	/**
	 * The scheduled map is cleared even when the reply has no "confList". Each listed meeting is
	 * parsed and owned by the current account. The one whose ID equals "pMeetingID" becomes the
	 * personal meeting instead of a scheduled one. Listeners are notified only when a list was
	 * present.
	 */
	private void updateMeetingRepository(JSONObject request) {
		String personalMeeting = "";

		if (request.has("pMeetingID")) {
			personalMeeting = request.getString("pMeetingID");
		}

		ScheduledMeetingRepository.getInstance().clearScheduledMap();

		if (request.has("confList")) {

			JSONArray array = request.getJSONArray("confList");

			for (Object obj : array) {
				JSONObject json = (JSONObject) obj;

				Conference conference = new Conference();
				conference.parseAllPublicInfo(json);
				conference.setOwner(Configurations.getInstance().getAccountUid());

				if (conference.getConferenceID().equals(personalMeeting)) {
					ScheduledMeetingRepository.getInstance().setPersonalMeeting(conference);
				} else {
					ScheduledMeetingRepository.getInstance().saveScheduledConference(conference);
				}
			}

			ScheduledMeetingRepository.getInstance().callListeners();
		}
	}

	/**
	 * Finishes a start or join for the running conference. Replies whose "mID" differs from it, or
	 * that arrive with no conference running, are dropped. It creates this client's participant
	 * from the stored account values and the media ID in "medID". It fills name, start time, audio
	 * and settings, parses "mIpPorts" (required), and starts the conference.
	 */
	private void processConfStart200OK(JSONObject request, boolean start) throws UnknownHostException {
		Conference conference = RunningConferenceManager.getInstance().getRunningConference();

		if (conference == null || !conference.getConferenceID().equals(request.getString("mID"))) {
			if (Configurations.getInstance().isDebug()) {
				logger.warn("Running conference is null, that's why not starting meeting");
			}
			return;
		}

		int mediaID = request.getInt("medID");
		Configurations.getInstance().setMediaID(mediaID);
		conference.addEvent("Meeting started!");

		ClientParticipant clientParticipant = new ClientParticipant(
				Configurations.getInstance().getParticipantID(),
				Configurations.getInstance().getAccountDisplayName(),
				Configurations.getInstance().isAudioMuted(), mediaID,
				conference.getAudioConfigurations());

		clientParticipant.setThumbnailLink(Configurations.getInstance().getAccountThumbnailLink());
		clientParticipant.setPropicLink(Configurations.getInstance().getAccountPropicLink());

		logger.debug("Joined clientParticipant url {}", clientParticipant.getPropicLink());

		// Role 1 is set only on the start path. The participant state is then set by the
		// "mlEnabled" check below: WAITING when the key is present and JOINED otherwise.
		if (start) {
			clientParticipant.setRole(1);
			clientParticipant.setParticipantState(ParticipantState.JOINED);
		}

		if (request.has("mlEnabled")) {
			clientParticipant.setParticipantState(ParticipantState.WAITING);
		} else {
			clientParticipant.setParticipantState(ParticipantState.JOINED);
		}

		conference.addParticipant(clientParticipant, true);

		if (request.has("mName")) {
			conference.setName(request.getString("mName"));
		}

		if (request.has("stAt")) {
			conference.setStartedAt(request.getLong("stAt"));
		} else {
			// Without "stAt", the local clock is used, and that start time later drives the chat
			// history fetch.
			conference.setStartedAt(System.currentTimeMillis());
		}

		if (request.has("aConfig")) {
			parseAudioConfigurationFromJSON(request.getJSONObject("aConfig"), conference.getAudioConfigurations());
		}

		if (request.has("settings")) {
			conference.getSetting().parseFromJSON(request.getJSONObject("settings"));
		}

		conference.parseMediaExtensions(request.getJSONArray("mIpPorts"));
		conference.start();

		logger.debug("After conference started");

		// A participant with role 1 returns here, so the mute-on-entry rule below applies only to
		// joiners.
		if (clientParticipant.getRole() == 1) {
			return;
		}

		// Joiners are muted if the settings mute upon entry or do not let participants unmute
		// themselves. Example: muteUponEntry false and unmuteThemselves false gives true, so the
		// participant is muted.
		boolean muteUponEntry = conference.getSetting().isMuteUponEntry() ||
				!conference.getSetting().isUnmuteThemselves();

		if (muteUponEntry) {
			logger.debug("Audio configuration is {}", Configurations.getInstance().isAudioMuted());
			Configurations.getInstance().setAudioMuted(true);
			clientParticipant.setMuted(true);

			conference.participantStateChanged(clientParticipant);
		}

		logger.debug("Audio configuration is {}", Configurations.getInstance().isAudioMuted());
	}

	/**
	 * A join is a start with start set to false, followed by adding the listed participants.
	 * "partList" is required here.
	 */
	private void processConfJoin200OK(JSONObject request) throws UnknownHostException {
		processConfStart200OK(request, false);
		addParticipantsToRunningConference(request.getJSONArray("partList"));
	}

	/**
	 * Stamps the server receive time onto the pending chat message that has the same signaling ID.
	 * This expects a running conference whenever "msgServerReceivedTime" is present.
	 */
	private void processChat200OK(JSONObject message) throws JSONException {
		String msgID = message.getString("signalingMessageID");

		if (message.has("msgServerReceivedTime")) {

			Message msg = RunningConferenceManager.getInstance().getRunningConference().getMeetingChat()
					.getPendingMessage(msgID);

			if (msg != null) {
				msg.setServerReceivedTime(message.getLong("msgServerReceivedTime"));
			}
		}
	}

	/**
	 * A null or empty list is a no-op. Otherwise all participants are parsed first and handed to
	 * the running conference in one call, which requires a conference to be running.
	 */
	private void addParticipantsToRunningConference(JSONArray participantList) {
		if (participantList == null || participantList.isEmpty()) return;

		List<ClientParticipant> clientParticipants = new ArrayList<>();
		Conference conference = RunningConferenceManager.getInstance().getRunningConference();

		for (Object obj : participantList) {
			clientParticipants.add(ClientParticipant.fromJSON((JSONObject) obj, conference));
		}

		conference.addParticipantList(clientParticipants);
	}

	/**
	 * Replaces the participant list: the old entries are cleared before the server's full list is
	 * added.
	 */
	private void processConferenceParticipantList(JSONObject request) {
		JSONArray participants = request.getJSONArray("partList");
		RunningConferenceManager.getInstance().getRunningConference().clearParticipant();
		addParticipantsToRunningConference(participants);
	}

	/**
	 * Adds the joined participant, then compares the server's "pCount" with the local count. On a
	 * mismatch, for example pCount 5 against 4 locally, it requests the full list as type 8, whose
	 * 200 reply replaces the list in processConferenceParticipantList.
	 */
	private void processEventParticipantJoined(JSONObject message) {
		int participantCount = message.getInt("pCount");

		Conference conference = RunningConferenceManager.getInstance().getRunningConference();
		ClientParticipant.fromJSON(message, conference);
		conference.addParticipant(ClientParticipant.fromJSON(message, conference), true);

		if (participantCount != conference.getParticipantCount()) {
			MessageBuilder.getInstance().sendMeetingRequest(8,
					"ClientParticipant List Request", conference);
		}
	}

	private void processConferenceStopped(JSONObject message) {
		String meetingID = message.getString("mID");
		Conference conference = RunningConferenceManager.getInstance().getRunningConference();

		// The stop is applied only when the message's "mID" matches the running conference, so
		// stop messages for other meetings are logged and ignored.
		if (conference != null && conference.getConferenceID().equals(meetingID)) {
			logger.debug("Stopping conference");
			conference.stopped();
			RunningConferenceManager.getInstance().setRunningConference(null);
		} else {
			if (Configurations.getInstance().isDebug()) {
				logger.debug("Got invalid conference stop message with meeting id: " + meetingID);
			}
		}
	}

	private void processParticipantLeft(JSONObject message) {
		String participantID = message.getString("partId");

		Conference conference = RunningConferenceManager.getInstance().getRunningConference();

		if (conference != null) {
			conference.removeParticipant(participantID);

			if (Configurations.getInstance().isDebug()) {
				logger.debug("ClientParticipant: " + participantID + " left the meeting");
			}

			// The conference stops when nobody is left or when the participant who left is this
			// client.
			if (conference.getParticipantCount() == 0 ||
					(participantID != null && participantID.equals(Configurations.getInstance().getParticipantID()))) {
				conference.stopped();
				RunningConferenceManager.getInstance().setRunningConference(null);
			}
		} else {
			if (Configurations.getInstance().isDebug()) {
				logger.debug("No meeting conference here. But got participant left message from signaling. " +
						"ID: " + participantID);
			}
		}
	}

	/**
	 * Applies one changed field, chosen by "changedState", to a known participant. Nothing happens
	 * when no conference is running or the participant is unknown. Each case adds a conference
	 * event only when the value differs, but stores the new value either way. The conference is
	 * notified after the switch.
	 */
	private void processParticipantStateChanged(JSONObject message) {
		if (!RunningConferenceManager.getInstance().isConferenceRunning()) return;

		String participantID = message.getString("partId");

		Conference conference = RunningConferenceManager.getInstance().getRunningConference();

		ClientParticipant clientParticipant = conference.getParticipant(participantID);
		if (clientParticipant == null) return;

		int stateShiftID = message.getInt("changedState");
		ChangedState stateCode = ChangedState.getCode(stateShiftID);

		switch (stateCode) {

			case AUDIO: {

				boolean isMuted = message.getBoolean("aMuted");

				if (clientParticipant.getMuted() != isMuted) {
					conference.addEvent(clientParticipant.getDisplayName() +
							(isMuted ? " muted" : " unmuted"));
				}

				clientParticipant.setMuted(isMuted);

				break;
			}

			case REACTION: {

				int reactionID = message.getInt("reaction");
				Reaction reaction = Reaction.getReaction(reactionID);

				if (clientParticipant.getReaction() != reaction) {
					conference.addEvent("ClientParticipant reaction changed to: " + reaction);
					// The reaction manager hears only real changes, before the new reaction is
					// stored on the participant.
					ReactionManager.getInstance().onReactionChange(clientParticipant, reaction);
				}

				clientParticipant.setReaction(reaction);

				break;
			}

			case DISPLAY_NAME: {

				String displayName = message.getString("dName");

				if (!clientParticipant.getDisplayName().equals(displayName)) {
					conference.addEvent(clientParticipant.getDisplayName() +
							" changed nickname to " + displayName);
				}

				clientParticipant.setDisplayName(displayName);

				break;
			}

			case PROFILE_PICTURE: {

				String proPicLink = message.getString("mProfilePic");

				if (!clientParticipant.getPropicLink().equals(proPicLink)) {
					conference.addEvent(clientParticipant.getDisplayName() + " changed their profile picture");
				}

				logger.debug("Entering here");
				clientParticipant.setPropicLink(proPicLink);
				// A new picture link marks the image as not downloaded. This event also carries
				// "dName", which overwrites the display name.
				clientParticipant.setImageDownloaded(false);
				clientParticipant.setDisplayName(message.getString("dName"));
				logger.debug("ClientParticipant name is {}", clientParticipant.getDisplayName());
				break;
			}

		}

		conference.participantStateChanged(clientParticipant);
	}

	/**
	 * Applies a moderator command to the running conference. Messages for another meeting ID, or
	 * without "mcSubType", are dropped. Some subtypes answer with an ACK carrying the command's
	 * signaling message ID.
	 */
	private void processModeratorControlMessage(JSONObject message) {
		Conference conference = RunningConferenceManager.getInstance().getRunningConference();
		if (conference == null) return;

		if (!conference.getConferenceID().equals(message.getString("mID"))) return;

		if (!message.has("mcSubType")) return;

		final int subTypeInt = message.getInt("mcSubType");
		final ModeratorControlSubtype subtype = ModeratorControlSubtype.getType(subTypeInt);

		String participantID = null;
		String requesterPartID = null;
		String signalingMessageID = null;

		switch (subtype) {

			// The host change is applied on every client. The waiting list is refreshed if sent.
			// Only the new host sends an ACK, addressed to the old host.
			case MAKE_HOST: {
				String newHostID = message.getString("mDirectedPartID");
				String oldHostID = message.getString("partId");
				ModeratorControlMessageProcessor.getInstance().changeHost(newHostID, oldHostID);
				signalingMessageID = message.getString("signalingMessageID");

				if (message.has("waitingList")) {
					RunningConferenceManager.getInstance().getRunningConference()
							.getWaitingRoom().parseWaitingList(message);
				}

				if (newHostID.equals(Configurations.getInstance().getParticipantID())) {
					ModeratorControlMessageBuilder.getInstance().buildACK(subtype, oldHostID, signalingMessageID);
				}

				break;
			}

			case MUTE: {
				participantID = message.getString("mDirectedPartID");
				ModeratorControlMessageProcessor.getInstance().forceMute(participantID);
				break;
			}

			case REMOVE: {
				participantID = message.getString("mDirectedPartID");
				requesterPartID = message.getString("partId");
				signalingMessageID = message.getString("signalingMessageID");

				// Only the removed participant acts. It ACKs to the requester and then stops its
				// conference; the mID check inside processConferenceStopped passes because it was
				// already matched above.
				if (participantID.equals(Configurations.getInstance().getParticipantID())) {
					ModeratorControlMessageBuilder.getInstance().buildACK(ModeratorControlSubtype.REMOVE,
							requesterPartID, signalingMessageID);
					processConferenceStopped(message);
				}

				break;
			}

			case ASK_TO_UNMUTE:
			case ASK_TO_START_VIDEO: {
				ModeratorControlMessageProcessor.getInstance().requestParticipantStateChange(subtype);
				break;
			}

			case PUT_IN_WAITING_ROOM: {
				ModeratorControlMessageProcessor.getInstance().sendWaitingRoomAck(message);
				break;
			}

			case SETTINGS: {
				// The cast fails if "settings" is not a JSON object.
				JSONObject setting = (JSONObject) message.get("settings");
				ModeratorControlMessageProcessor.getInstance().processAllSettingChanged(setting);
				break;
			}
		}

	}

	/**
	 * Answers this client's own screen-share request. "sharingScreen" chooses between the start
	 * and stop calls, which take no participant argument. Nothing happens when no conference is
	 * running.
	 */
	private void processScreenShareMessage(JSONObject request) {
		if (!RunningConferenceManager.getInstance().isConferenceRunning()) return;

		boolean startSharing = request.getBoolean("sharingScreen");

		if (startSharing) {
			RunningConferenceManager.getInstance().getRunningConference().startScreenSharing();
		} else {
			RunningConferenceManager.getInstance().getRunningConference().stopScreenShare();
		}
	}

	private void processScreenShareMeetingEvent(JSONObject request) {
		if (!RunningConferenceManager.getInstance().isConferenceRunning()) return;

		String participantID = request.getString("partId");

		// Events about this client are skipped, because its own share is handled by the reply path
		// in processScreenShareMessage.
		if (participantID.equals(Configurations.getInstance().getParticipantID())) return;

		boolean startSharing = request.getBoolean("sharingScreen");

		Conference conference = RunningConferenceManager.getInstance().getRunningConference();

		ClientParticipant clientParticipant = conference.getParticipant(participantID);
		if (clientParticipant == null) {
			logger.debug("Found screen share event from invalid clientParticipant id: {}", participantID);
			return;
		}

		if (startSharing) {
			conference.startScreenSharing(clientParticipant);
		} else {
			conference.stopScreenShare(clientParticipant);
		}
	}

	/**
	 * Only fields present in the JSON overwrite the target configuration, and the others keep
	 * their values. Sample rate, bits per sample, channels and frame duration are set with a
	 * second argument of false, while bit rate is set without one.
	 */
	public void parseAudioConfigurationFromJSON(JSONObject jsonObject, AudioConfigurations audioConfigurations) {

		if (jsonObject.has("aSampleRate")) {
			audioConfigurations.setSampleRate(jsonObject.getInt("aSampleRate"), false);
		}

		if (jsonObject.has("aBitsPerSample")) {
			audioConfigurations.setBitsPerSample(jsonObject.getInt("aBitsPerSample"), false);
		}

		if (jsonObject.has("aChannel")) {
			audioConfigurations.setChannels(jsonObject.getInt("aChannel"), false);
		}

		if (jsonObject.has("aFrameDuration")) {
			audioConfigurations.setFrameDuration(jsonObject.getInt("aFrameDuration"), false);
		}

		if (jsonObject.has("aBitRate")) {
			audioConfigurations.setBitRate(jsonObject.getInt("aBitRate"));
		}
	}
}
