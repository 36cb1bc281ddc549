/*
 * Holds one joined meeting's ID, name, password and join time as public fields that Gson fills by
 * name. Only the ID and join time have getters; name and password can be set but are only read
 * through the fields.
 */
package com.solnetro.conference.cache;

/**
 * One entry of the joined-meeting history, stored with Gson under the field names.
 */
public class CachedConferenceInfo {
    public String conferenceID;
    public String conferenceName;
    public String conferencePass;
    public long joinedAt;

    public String getConferenceID() {
        return conferenceID;
    }

    public void setConferenceID(String conferenceID) {
        this.conferenceID = conferenceID;
    }

    public void setConferenceName(String conferenceName) {
        this.conferenceName = conferenceName;
    }

    public void setConferencePass(String conferencePass) {
        this.conferencePass = conferencePass;
    }

    public long getJoinedAt() {
        return joinedAt;
    }

    public void setJoinedAt(long joinedAt) {
        this.joinedAt = joinedAt;
    }
}
