/*
 * Keeps a process-wide list of at most ten recently joined conferences, newest first. The list is
 * loaded once from preferences as JSON and written back after every addition. addToJoinHistory
 * skips conferences not yet started, and addToPastMeetings updates or inserts an entry, re-sorts
 * and persists. Clearing empties both the list and the stored value.
 */
package com.solnetro.conference.cache.repository;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.CachedConferenceInfo;
import com.solnetro.conference.configuration.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JoinedMeetingHistory {
    private static final String JOINED_MEETING_LIST = "JOINED_MEETING_LIST";
    private static final int MAX_PAST_MEETING_COUNT = 10;

    private final Logger logger;
    private static JoinedMeetingHistory repository;
    private final Gson gson;
    private final List<CachedConferenceInfo> conferenceList;
    private final TypeToken<List<CachedConferenceInfo>> typeToken;

    /**
     * Lazily created under the class lock; construction reads the stored history, so the first
     * call touches preferences.
     */
    public static synchronized JoinedMeetingHistory getInstance() {
        if (repository == null) {
            repository = new JoinedMeetingHistory();
        }
        return repository;
    }

    private JoinedMeetingHistory() {
        logger = LoggerFactory.getLogger(JoinedMeetingHistory.class);
        gson = new Gson();
        conferenceList = new ArrayList<>();
        typeToken = new TypeToken<List<CachedConferenceInfo>>() {
        };

        conferenceList.addAll(loadPastJoinedMeetings());
    }

    private List<CachedConferenceInfo> loadPastJoinedMeetings() {
        String pastMeetingsStr = PreferenceManager.getInstance().get(JOINED_MEETING_LIST, "");
        // Gson returns null for the empty default, which is replaced by an empty list so callers
        // never get null.
        List<CachedConferenceInfo> list = gson.fromJson(pastMeetingsStr, typeToken);
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Returns the live internal list, so caller changes affect this cache directly and are only
     * saved with the next addition.
     */
    public List<CachedConferenceInfo> getJoinedHistory() {
        return conferenceList;
    }

    public void addToPastMeetings(Conference conference, long joinedAt) {
        CachedConferenceInfo cachedConferenceInfo = getConference(conference.getConferenceID());

        // An existing entry only gets its new join time; its name and password stay as first
        // stored.
        if (cachedConferenceInfo != null) {
            cachedConferenceInfo.setJoinedAt(joinedAt);
        } else {
            cachedConferenceInfo = new CachedConferenceInfo();

            // When full, the oldest entry (last after sorting) is evicted and reused
            if (conferenceList.size() >= MAX_PAST_MEETING_COUNT) {
                cachedConferenceInfo = conferenceList.remove(conferenceList.size() - 1);
            }

            cachedConferenceInfo.setConferenceID(conference.getConferenceID());
            cachedConferenceInfo.setConferenceName(conference.getName());
            cachedConferenceInfo.setConferencePass(conference.getPass());
            cachedConferenceInfo.setJoinedAt(joinedAt);

            // With ten entries, one was removed above and is re-added here, so the size stays at
            // ten.
            conferenceList.add(cachedConferenceInfo);
        }

        // Sorts by join time descending, so index 0 is the most recent and the last index is the
        // next to be evicted.
        conferenceList.sort((conf1, conf2) -> -Long.compare(conf1.getJoinedAt(), conf2.getJoinedAt()));

        String json = gson.toJson(conferenceList);
        PreferenceManager.getInstance().put(JOINED_MEETING_LIST, json);
    }

    public void clearPastJoinHistory() {
        conferenceList.clear();
        PreferenceManager.getInstance().remove(JOINED_MEETING_LIST);
    }

    /**
     * Linear search by exact ID; returns null when no entry matches.
     */
    public CachedConferenceInfo getConference(String conferenceID) {
        for (CachedConferenceInfo cachedConferenceInfo : conferenceList) {
            if (cachedConferenceInfo.getConferenceID().equals(conferenceID)) {
                return cachedConferenceInfo;
            }
        }
        return null;
    }

    public void addToJoinHistory(Conference conference, long joinedAt) {
        if (conference.isStarted()) {
            addToPastMeetings(conference, joinedAt);
        }
    }
}
