/*
 * Maps the integer codes of moderator control actions and meeting settings to named constants and
 * back: each constant stores its code, getID reads it, and getType scans all constants for a
 * match.
 */
package com.solnetro.conference.connection.signaling;

/**
 * used in signaling, to send control action of moderator.
 */

public enum ModeratorControlSubtype {

    SETTINGS(-1),
    MUTE(1),
    ASK_TO_UNMUTE(2),
    ASK_TO_START_VIDEO(3),
    MAKE_HOST(4),
    RENAME(5),
    PUT_IN_WAITING_ROOM(6),
    REMOVE(7),
    MEETING_NAME(8),
    LOCK_MEETING(9),
    LOBBY_ENABLED(10),
    MUTE_UPON_ENTRY(11),
    ALLOW_SCREEN_SHARE(12),
    ALLOW_CHAT(13),
    ALLOW_PARTICIPANTS_TO_UNMUTE(14),
    ALLOW_PARTICIPANTS_TO_START_VIDEO(15),
    WAITING_APPROVAL(16),
    CHANGE_MEETING_INFO(17);


    private final int ID;

    ModeratorControlSubtype(int id) {
        this.ID = id;
    }

    public int getID() {
        return ID;
    }
    /**
     * Linear scan over values(); a code with no constant, such as 0, returns null, so callers must
     * check before using the result.
     */
    public static ModeratorControlSubtype getType(int type){
        for (ModeratorControlSubtype moderatorControlSubtype: ModeratorControlSubtype.values()){
            if(moderatorControlSubtype.ID == type)
                return moderatorControlSubtype;
        }
        return null;
    }
}
