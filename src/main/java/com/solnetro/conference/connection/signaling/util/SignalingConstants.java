/*
 * Collects the shared constants of the signaling protocol: integer request type codes, moderator
 * action codes, and the string keys and fixed texts used in signaling JSON messages.
 * RetransmittedMessage, for one, stores its message id under SIGNALING_MESSAGE_ID. The class has
 * no state or methods. Every constant is a compile-time constant that the compiler copies into the
 * classes that use it, so those classes must be recompiled after a change. Changing a string value
 * changes the JSON keys this code writes and reads.
 */
package com.solnetro.conference.connection.signaling.util;

/**
 * Several names share a value and are interchangeable: CONFERENCE_PING_MESSAGE and SUBTYPE_3 are
 * both 3, MEETING_MUTE_UPON_ENTRY and MUTE_UPON_ENTRY are both mMuteUponEntry, and the MSG_ and
 * MESSAGE_ names for sent time and file URL hold the same keys. The type codes run 0 to 13 and 16
 * to 20, so 14 and 15 match no type constant here. The WWW_AUTHENTICATE to RESPONSE group uses the
 * field names of HTTP Digest authentication.
 */
public class SignalingConstants {

    //constants
    public static final int CONFERENCE_SCHEDULE_MEETING = 0, CONFERENCE_START_MEETING = 1, CONFERENCE_JOIN_MEETING = 2,
            CONFERENCE_PING_MESSAGE = 3, SUBTYPE_3 = 3, CONFERENCE_LOGIN_MESSAGE = 4,
            CONFERENCE_DELETE = 5, CONFERENCE_STOP_MEETING = 6, CONFERENCE_LEAVE_MEETING = 7,
            CONFERENCE_PARTICIPANT_LIST = 8, MEETING_EVENT = 9, PARTICIPANT_STATE_CHANGED = 10,
            MODERATOR_CONTROL_MESSAGE = 11,
            CONFERENCE_SCREEN_SHARE = 12, CONFERENCE_CHANGE_INFO = 13, MODERATOR_CONTROL_MESSAGE_ACK = 16,
            CONFERENCE_CHAT_MESSAGE = 17, PARTICIPANT_DEVICE_SWITCH = 18, CONFERENCE_CHAT_HISTORY = 19,
            UPDATE_MEETING_REPOSITORY = 20;

    /**
     * These action codes equal the IDs of ModeratorControlSubtype MUTE, ASK_TO_START_VIDEO,
     * MAKE_HOST and REMOVE (1, 3, 4 and 7), so changing one here without changing the enum makes
     * the two disagree. They overlap the type codes above, since 3 is also
     * CONFERENCE_PING_MESSAGE, so a bare number does not tell which list it belongs to.
     */
    public static final int  MUTE = 1,VIDEO_REQUEST = 3,MAKE_HOST = 4,REMOVE = 7;

    //constant for audio encoding
    public static final String AUDIO_CONFIGURATION = "aConfig",
            AUDIO_SAMPLE_RATE = "aSampleRate",
            AUDIO_BITS_PER_SAMPLE = "aBitsPerSample",
            AUDIO_CHANNEL_COUNT = "aChannel",
            AUDIO_FRAME_DURATION = "aFrameDuration",
            AUDIO_BIT_RATE = "aBitRate";

    //constant fields and headers
    public static final String  TYPE = "type",
            AUTHORIZATION_SIMPLE = "Authorization_Simple",
            REQUEST_TYPE = "rType", DESCRIPTION = "desc",
            MEETING_NAME = "mName", USER_FULL_NAME = "fullName",
            USER_EMAIL = "email", MEETING_DURATION = "mDur",
            USER_NAME = "username", DISPLAY_NAME = "dName", MEETING_MUTE_UPON_ENTRY = "mMuteUponEntry",
            MEETING_ALLOW_SCREEN_SHARE = "screenShareEnabled", PARTICIPANT_ROLE = "pRole",
            IN_WAITING = "inWaiting", MEETING_LOBBY_APPROVAL = "mAdmit",MEETING_LOBBY_ENABLED = "mlEnabled",
            CHANGED_STATE = "changedState",
            MEETING_PASSWORD = "mPass",MEETING_PARTICIPANT_START_VIDEO = "participantStartVideo",
            MEETING_HOST_START_VIDEO = "hostStartVideo", MEETING_START_SCREEN_SHARE = "startScreenShare",
            MEETING_START_TIME = "mStartTime", MEETING_TIME_ZONE = "mTimeZone",
            MEETING_RECURRING_SETTINGS = "mRecurringSettings",MEETING_LOCKED = "mLocked",
            MEETING_CHAT_ENABLED = "mChatEnabled", MEETING_RENAME_THEMSELVES = "mRenameThemselves",
            MEETING_UNMUTE_THEMSELVES = "mUnmuteThemselves", MUTE_UPON_ENTRY = "mMuteUponEntry",
            MEETING_CREATE_TIME = "mCreateTime", MEETING_SETTINGS = "settings";

    //constant fields
    public static final String  STATUS = "sts", MEETING_ID = "mID", MEETING_DUMMY_ID = "mdID", TO_USER = "to",
            FROM_USER = "from", REALM = "realm", QOP = "qop", NONCE = "nonce",
            ALGORITHM = "algorithm", URI = "uri", RESPONSE = "response",
            WWW_AUTHENTICATE = "WWW-Authenticate", AUTHORIZATION = "Authorization",
            CONFERENCE_LIST = "confList", RUNNING_CONFERENCE = "runningConf",
            PARTICIPANT_ID = "partId", MEDIA_IP = "medIP", MEDIA_PORT = "medPort", PARTICIPANT_LIST = "partList",
            WAITING_LIST = "waitingList",
            EVENT_TYPE = "eType", PARTICIPANT_COUNT = "pCount", AUDIO_MUTED = "aMuted",
            MEDIA_ID = "medID", STARTED_AT = "stAt", JOINED_AT = "joinAt",
            MEDIA_EXTENSION = "mExt", MEDIA_EXTENSION_IP_PORTS = "mIpPorts", SIGNALING_MESSAGE_ID = "signalingMessageID",
            ORG_JOIN_REQ_MESSAGE_ID = "orgJoinReqMessageID",IMEI="imei",APP_VERSION="appVersion",
            SHARING_SCREEN = "sharingScreen",MODERATOR_CONTROL_NOISE_CANCEL = "mcNoiseCancel",
            MODERATOR_CONTROL_GAIN_CONTROL = "mcGainControl",MODERATOR_CONTROL_ECHO_CANCEL = "mcEchoCancel",
            PERSONAL_MEETING_ID = "pMeetingID" ,MODERATOR_CONTROL_SUBTYPE = "mcSubType";

    /**
     * Both names hold the same key, mDirectedPartID, so either one reads the same JSON field.
     * MESSAGE_ID below (msgID) is a chat key and differs from SIGNALING_MESSAGE_ID above, which
     * holds the id stamped by RetransmittedMessage.
     */
    public static final String  MD_DIRECTED_PART_ID = "mDirectedPartID", MODERATOR_DIRECTED_PARTICIPANT_ID = "mDirectedPartID";

    //constant fields for reactions and pictures
    public static final String  REACTION_HEADER = "reaction", THUMBNAIL_PICTURE = "mThumb",
            PROFILE_PICTURE = "mProfilePic", MEETING_LINK_BASE_URL = "mMeetingLinkBaseURL";
    //constant fields for chat
    public static final String  MSG_SENT_TIME = "msgSentTime", MSG_FILE_URL = "msgFileUrl",
            MSG_CONTENT = "msgContent",
            MSG_COUNT = "msgCount", CHAT_HISTORY = "chatHistory", MESSAGE_ID = "msgID",
            MESSAGE_SENT_TIME = "msgSentTime",
            MESSAGE_FILE_URL = "msgFileUrl", MESSAGE_SENDER = "msgSender", MESSAGE_RECEIVER = "msgReceiver",
            IS_MESSAGE_SENT = "isMsgSent", MSG_SERVER_TIME = "msgServerReceivedTime", MSG_TIMEZONE = "msgTimezone",
            LAST_MSG_TIME = "lastTextTime";

    //constant message headers
    public static final String DESCRIPTION_PING = "Ping Message", DESCRIPTION_PONG = "Pong Message",
            DESCRIPTION_INVALID_USERNAME_OR_PASS = "Invalid participants name or password",
            DESCRIPTION_INVALID_MEETING_PASS = "Invalid meeting password", PARTICIPANT_NOT_FOUND = "You are not in the meeting.";

    //for conference fields
    public static final String  DESCRIPTION_SCHEDULE_MEETING = "Schedule Meeting",
            DESCRIPTION_CHANGE_MEETING_INFO = "Change Meeting Info",
            DESCRIPTION_LOGIN = "Login",
            DESCRIPTION_DELETE = "Delete Conference", DESCRIPTION_START_MEETING = "Start Meeting",
            DESCRIPTION_STOP_MEETING = "Stop Meeting", DESCRIPTION_JOIN_MEETING = "Join Meeting",
            DESCRIPTION_LEAVE_MEETING = "Leave Meeting",DESCRIPTION_SCREEN_SHARING = "Screen sharing",
            DESCRIPTION_MODERATOR_CONTROL = "Moderator Control",
            DESCRIPTION_MODERATOR_CONTROL_ACK = "Moderator Control ACK";

    //for chat related field
    public static final String  DESCRIPTION_CONFERENCE_CHAT_MSG = "ClientParticipant sent message",
            DESCRIPTION_DEVICE_SWITCH = "Switch device",
            DESCRIPTION_CHAT_HISTORY = "Request chat history";

    //url related constants
    public static final String  URL_KEY_ACTION = "action", MEETING_LINK_BASE = "meetingLinkBaseURL",
            URL_MEETING_ID = "meetingID", URL_SIGNALING_DOMAIN = "signalingURL",
            URL_PASSWORD = "password";

    //debug log prefix
    public static final String SHAON_DEBUG = "Alex:";

}
