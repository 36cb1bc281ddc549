/*
 * Holds one conference's options, reads them from and writes them to a JSON object under fixed
 * keys, and tells the running meeting scene when the chat flag changes. parseFromJSON overwrites
 * only the fields whose key is present, so calling it on an existing instance merges in updates.
 * createJsonObject emits the same keys, adding the recurring block only when it is enabled.
 */
package com.solnetro.conference.configuration;

import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.util.recurring_meeting_scheduler.RecurringSetting;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceSetting {
    private boolean locked = false;
    /**
     * Null until parseFromJSON sees mRecurringSettings or setRecurring is called, so callers of
     * getRecurring must handle null.
     */
    private RecurringSetting recurring = null;
    private boolean lobbyEnabled = false;
    /**
     * The JSON key participantStartVideo maps to this field, while participantStartWithVideo below
     * is read and written only through its own getter and setter.
     */
    private boolean participantStartVideo = true;
    private boolean participantStartWithVideo = true;
    /**
     * hostStartWithVideo and chatEnabled are left at Java's default of false.
     */
    private boolean hostStartWithVideo;
    private boolean shareScreen = true;
    private boolean muteUponEntry = true;
    private boolean chatEnabled;
    private boolean renameThemselves = true;
    private boolean unmuteThemselves = true;
    private Logger logger = LoggerFactory.getLogger(ConferenceSetting.class);

    public ConferenceSetting() {
    }

    /**
     * Applies each known key that is present and keeps every other field as it is, e.g.
     * {"mLocked":true} changes only locked. getBoolean throws JSONException for a value that is
     * neither a boolean nor a true/false string, and keys handled before that point stay applied.
     */
    public void parseFromJSON(JSONObject jsonObject) {
        if (jsonObject.has("mlEnabled")) {
            // The lobby flag travels under the key mlEnabled.
            setLobbyEnabled(jsonObject.getBoolean("mlEnabled"));
        }

        if (jsonObject.has("mMuteUponEntry")) {
            setMuteUponEntry(jsonObject.getBoolean("mMuteUponEntry"));
        }

        if (jsonObject.has("participantStartVideo")) {
            setParticipantStartVideo(jsonObject.getBoolean("participantStartVideo"));
        }

        if (jsonObject.has("hostStartVideo")) {
            setHostStartWithVideo(jsonObject.getBoolean("hostStartVideo"));
        }

        if (jsonObject.has("screenShareEnabled")) {
            setShareScreen(jsonObject.getBoolean("screenShareEnabled"));
        }

        if (jsonObject.has("mRecurringSettings")) {
            // Creates the recurring object on first need and otherwise reuses the existing one,
            // handing it the nested object.
            if (recurring == null) {
                recurring = new RecurringSetting();
            }
            recurring.parseFromJSON(jsonObject.getJSONObject("mRecurringSettings"));
        }

        if (jsonObject.has("mLocked")) {
            setLocked(jsonObject.getBoolean("mLocked"));
        }

        if(jsonObject.has("mChatEnabled")) {
            // Goes through the setter, so parsing this key while a conference is running also
            // notifies the meeting scene.
            setChatEnabled(jsonObject.getBoolean("mChatEnabled"));
        }

        if (jsonObject.has("mRenameThemselves")) {
            setRenameThemselves(jsonObject.getBoolean("mRenameThemselves"));
        }

        if (jsonObject.has("mUnmuteThemselves")) {
            setUnmuteThemselves(jsonObject.getBoolean("mUnmuteThemselves"));
        }

    }

    /**
     * Writes every flag except participantStartWithVideo under the keys parseFromJSON reads, so
     * its output can be fed back into it.
     */
    public JSONObject createJsonObject() {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("mlEnabled", lobbyEnabled);
        jsonObject.put("mMuteUponEntry", muteUponEntry);
        jsonObject.put("participantStartVideo", participantStartVideo);
        jsonObject.put("mMuteUponEntry", muteUponEntry);
        jsonObject.put("hostStartVideo", hostStartWithVideo);
        jsonObject.put("screenShareEnabled", shareScreen);

        // A null or disabled recurring setting is left out, so parsing this output keeps whatever
        // recurring object the target already has.
        if (recurring != null && recurring.isEnabled()) {
            jsonObject.put("mRecurringSettings", recurring.createJsonObject());
        }

        jsonObject.put("mLocked", locked);

        jsonObject.put("mChatEnabled", chatEnabled);

        jsonObject.put("mRenameThemselves", renameThemselves);

        jsonObject.put("mUnmuteThemselves", unmuteThemselves);

        return jsonObject;
    }

    public boolean isLocked() {
        return locked;
    }

    public RecurringSetting getRecurring() {
        return recurring;
    }

    public boolean isLobbyEnabled() {
        return lobbyEnabled;
    }

    public boolean isParticipantStartWithVideo() {
        return participantStartWithVideo;
    }

    public boolean isHostStartWithVideo() {
        return hostStartWithVideo;
    }

    public boolean isShareScreen() {
        return shareScreen;
    }

    public boolean isChatEnabled() { return chatEnabled; }

    public boolean isRenameThemselves() { return renameThemselves; }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setRecurring(RecurringSetting recurring) {
        this.recurring = recurring;
    }

    public void setLobbyEnabled(boolean lobbyEnabled) {
        this.lobbyEnabled = lobbyEnabled;
    }

    public void setParticipantStartWithVideo(boolean startVideo) {
        this.participantStartWithVideo = startVideo;
    }

    public void setHostStartWithVideo(boolean hostStartWithVideo) {
        this.hostStartWithVideo = hostStartWithVideo;
    }

    public void setShareScreen(boolean shareScreen) {
        this.shareScreen = shareScreen;
    }

    /**
     * Stores the flag first, then notifies the meeting scene only when RunningConferenceManager
     * reports a running conference; otherwise only the field changes.
     */
    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
        if (RunningConferenceManager.getInstance().isConferenceRunning()) {
            RunningConferenceManager.getInstance().getRunningConference().getMeetingScene().onChatSettingChanged();
        }
    }

    public void setRenameThemselves(boolean renameThemselves) { this.renameThemselves = renameThemselves; }

    public boolean isUnmuteThemselves() {
        return unmuteThemselves;
    }

    public void setUnmuteThemselves(boolean unmuteThemselves) {
        this.unmuteThemselves = unmuteThemselves;
    }

    public boolean isMuteUponEntry() {
        return muteUponEntry;
    }

    public boolean isParticipantStartVideo() {
        return participantStartVideo;
    }

    public void setParticipantStartVideo(boolean participantStartVideo) {
        this.participantStartVideo = participantStartVideo;
    }

    public void setMuteUponEntry(boolean muteUponEntry) {
        this.muteUponEntry = muteUponEntry;
    }
}
