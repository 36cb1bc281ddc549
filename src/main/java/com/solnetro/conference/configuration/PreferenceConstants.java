package com.solnetro.conference.configuration;

/**
 *         Container class for all preferences.
 */
public class PreferenceConstants {

    /**
     * Values are stored in java.util.prefs under these strings, so changing a string loses values
     * already saved under the old one.
     */
    public static final String REMEMBER_ME = "REMEMBER_ME";
    /**
     * Stored under "DEST_ADDRESS", not under the constant's name.
     */
    public static final String SIGNALING_ADDRESS = "DEST_ADDRESS";
    public static final String JAVA_RECORDING = "JAVA_RECORDING";

    public static final String ACCOUNT_UID = "ACCOUNT_UID";
    public static final String ACCOUNT_DISPLAY_NAME = "ACCOUNT_DISPLAY_NAME";
    public static final String ACCOUNT_PASSWORD = "ACCOUNT_PASSWORD";
    public static final String ACCOUNT_PRO_PIC = "ACCOUNT_PRO_PIC";
    public static final String ACCOUNT_THUMBNAIL = "ACCOUNT_THUMBNAIL";

    public static final String ECHO_CANCELLATION_MODE = "ECHO_CANCELLATION_MODE";
    public static final String ECHO_CANCELLATION_DELAY = "ECHO_CANCELLATION_DELAY";

    public static final String LAST_JOINED_MEETING_ID = "LAST_JOINED_MEETING_ID";
    public static final String LAST_JOINED_MEETING_PASS = "LAST_JOINED_MEETING_PASS";

    /**
     * Stored under "FILE_WRITE_AFTER_ECHO_CANCEL", not under the constant's name.
     */
    public static final String FILE_WRITE_AFTER_DSP = "FILE_WRITE_AFTER_ECHO_CANCEL";
    public static final String FILE_WRITE_FOR_INDIVIDUAL = "FILE_WRITE_FOR_INDIVIDUAL";

    public static final String DEBUG = "DEBUG";
    public static final String SAVE_AUDIO_FILES = "SAVE_AUDIO_FILES";
    public static final String USE_OPUS = "USE_OPUS";
    public static final String IMEI_NUMBER = "IMEI_NUMBER";

    public static final String FFT_NOISE_CANCEL = "FFT_NOISE_CANCEL";
    public static final String GAIN_CONTROL = "GAIN_CONTROL";
    public static final String WEBRTC_ECHO_CANCEL = "WEBRTC_ECHO_CANCEL";

    public static final String APP_VERSION = "APP_VERSION";
    public static final String JOINED_MEETING_LIST = "JOINED_MEETING_LIST";
    public static final String REMOTE_IMG_BASE_URL = "REMOTE_IMG_BASE_URL";

    /**
     * This key is the same text that InitializeConnections accepts as the fallback JSON field name
     * for the meeting link base URL.
     */
    public static final String MEETING_LINK_BASE_URL = "mMeetingLinkBaseURL";

    /**
     * Not a preference key but a plain count; nothing is stored under it.
     */
    public static final int JOIN_HISTORY_COUNT = 10;

    /**
     * The field will be used as preference key of MUTE_UPON_ENTRY meeting setting
     */
    public static final String MUTE_UPON_ENTRY = "MUTE_UPON_ENTRY";

    /**
     * The field will be used as preference key of PLAY_SOUND meeting setting
     */
    public static final String PLAY_SOUND = "PLAY_SOUND";

    /**
     * The field will be used as preference key of LOCKED meeting setting
     */
    public static final String LOCKED = "LOCKED";

    /**
     * The field will be used as preference key of LOBBY_ENABLED meeting setting
     */
    public static final String LOBBY_ENABLED = "LOBBY_ENABLED";

    /**
     * The field will be used as preference key of ALLOW_CHAT meeting setting
     */
    public static final String ALLOW_CHAT = "CHAT_ENABLED";

    /**
     * The field will be used as preference key of ALLOW_SCREEN_SHARE meeting setting
     */
    public static final String ALLOW_SCREEN_SHARE = "SCREEN_SHARE_ENABLED";

    /**
     * The field will be used as preference key of ALLOW_UNMUTE_THEMSELVES meeting setting
     */
    public static final String ALLOW_UNMUTE_THEMSELVES = "UNMUTE_THEMSELVES";

    /**
     * The field will be used as preference key of ALLOW_START_VIDEO meeting settings
     */
    public static final String ALLOW_START_VIDEO = "ALLOW_START_VIDEO";


    /**
     * The field will be used as preference key of ALWAYS_SHOW_MEETING_BARS meeting setting
     */
    public static final String ALWAYS_SHOW_MEETING_BARS = "ALWAYS_SHOW_MEETING_BARS";

    /**
     * Key text equals the constant name; like the others, renaming the string orphans saved
     * values.
     */
    public static final String SHOW_NAME_ON_JOIN = "SHOW_NAME_ON_JOIN";

    /**
     * The field will be used as preference key of showing non video participants
     */
    public static final String SHOW_NON_VIDEO_PARTICIPANTS = "SHOW_NON_VIDEO_PARTICIPANTS";

    /**
     * The field will be used as preference key of not showing unpinned incoming video of a participant
     */
    public static final String STOP_INCOMING_VIDEO = "STOP_INCOMING_VIDEO";

}
