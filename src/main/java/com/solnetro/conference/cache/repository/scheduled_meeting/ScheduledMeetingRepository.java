/*
 * Keeps one process-wide store of scheduled meetings keyed by conference ID, plus a separate map
 * of conferences pending scheduling keyed by dummy ID. Filtered lists (upcoming, completed, today)
 * are built from the current clock, and each enabled recurring meeting is first handed to
 * RecurringUtil, except in the completed list. Removal, clearing and server updates notify every
 * registered ScheduleMeetingListener; plain saves do not.
 */
package com.solnetro.conference.cache.repository.scheduled_meeting;

import com.solnetro.conference.Conference;
import com.solnetro.conference.util.date_time.TimeHelper;
import com.solnetro.conference.util.recurring_meeting_scheduler.RecurringSetting;
import com.solnetro.conference.util.recurring_meeting_scheduler.RecurringUtil;
import com.solnetro.utils.time.TimeFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledMeetingRepository {

    /**
     * Selectors for getMeetingList; any other value makes it return null.
     */
    public static final int MEETING_TYPE_UPCOMING = 1;
    public static final int MEETING_TYPE_INCOMPLETE = 2;
    public static final int MEETING_TYPE_COMPLETED = 3;
    public static final int MEETING_TYPE_RECORDED = 4;
    public static final int MEETING_TODAY= 5;

    private static ScheduledMeetingRepository instance = null;

    /**
     * Lazily creates the single instance; the method is synchronized so two first callers cannot
     * each build one.
     */
    public static synchronized  ScheduledMeetingRepository getInstance() {
        if (instance == null) {
            instance = new ScheduledMeetingRepository();
        }
        return instance;
    }

    private final  Logger logger = LoggerFactory.getLogger(ScheduledMeetingRepository.class);

    /**
     * Keyed by conference ID; ConcurrentHashMap rejects null keys and values, so a conference with
     * a null ID cannot be stored.
     */
    private final Map<String,Conference> scheduledMeetingMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the conference's dummy ID, not its conference ID.
     */
    private final Map<String,Conference> schedulePendingConferenceMap = new ConcurrentHashMap<>();
    /**
     * Guarded by synchronizing on the set itself; as a HashSet it holds each listener once even if
     * registered twice.
     */
    private final Collection<ScheduleMeetingListener> listeners = new HashSet<>();
    private Conference personalMeeting;

    private ScheduledMeetingRepository() {
    }

    /**
     * Replaces any conference stored under the same ID; listeners are not notified here.
     */
    public void saveScheduledConference (Conference conference) {
        scheduledMeetingMap.put(conference.getConferenceID(), conference);
    }

    public Conference getScheduleConferenceByID (String conferenceId) {
        return scheduledMeetingMap.get(conferenceId);
    }

    public Collection<Conference> getScheduleConferenceList () {
        return scheduledMeetingMap.values();
    }

    public Collection<Conference> getUpcomingMeetings(){
        Collection<Conference> list = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        for (Conference conference : getScheduleConferenceList()) {
            RecurringSetting recurring = conference.getSetting().getRecurring();
            if(recurring != null && recurring.isEnabled()) {
                // Runs before the end time is read below, so enabled recurring meetings are
                // checked after RecurringUtil has handled them for this instant.
                RecurringUtil.setNextRecurringTime(conference,currentTime);
            }
            // An end time equal to now still counts as upcoming; getCompletedMeetings uses strict
            // less-than, so such a meeting is not completed.
            if(TimeHelper.getEndTime(conference) >= currentTime)
                list.add(conference);
        }
        return list;
    }
    /**
     * Same filtering as getUpcomingMeetings, including the recurring step, but returns only how
     * many meetings passed.
     */
    public int getUpcomingMeetingsNumber(){
        Collection<Conference> list = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        for (Conference conference : getScheduleConferenceList()) {
            RecurringSetting recurring = conference.getSetting().getRecurring();
            if(recurring != null && recurring.isEnabled()) {
                RecurringUtil.setNextRecurringTime(conference,currentTime);
            }
            if(TimeHelper.getEndTime(conference) >= currentTime)
                list.add(conference);
        }
        return list.size();
    }

    public Collection<Conference> getMeetingList(int meetingType) {

        Collection<Conference> list;
        // Incomplete and recorded requests are answered with the same upcoming list as
        // MEETING_TYPE_UPCOMING.
        switch (meetingType) {
            case MEETING_TYPE_UPCOMING:
                list = getUpcomingMeetings();
                break;
            case MEETING_TYPE_INCOMPLETE:
                list = getUpcomingMeetings();
                break;
            case MEETING_TYPE_COMPLETED:
                list = getCompletedMeetings();
                break;
            case MEETING_TYPE_RECORDED:
                list = getUpcomingMeetings();
                break;
            case MEETING_TODAY:
                list = getTodayMeetings();
                break;
            default:
                return null;
        }
        return list;
    }

    /**
     * Keeps meetings whose end time has already passed.
     */
    private Collection<Conference> getCompletedMeetings(){
        // No recurring step runs here, so a recurring meeting is judged by the end time it holds
        // when this is called.
        Collection<Conference> list = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        for (Conference conference : getScheduleConferenceList()) {
            if(TimeHelper.getEndTime(conference) < currentTime)
                list.add(conference);
        }
        return list;
    }

    private Collection<Conference> getTodayMeetings(){
        Collection<Conference> list = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        for (Conference conference : getScheduleConferenceList()) {

            RecurringSetting recurring = conference.getSetting().getRecurring();
            if(recurring != null && recurring.isEnabled()) {
                RecurringUtil.setNextRecurringTime(conference,currentTime);
            }

            // Both tests must pass: a meeting started late yesterday and still running after
            // midnight is not ended but fails the same-day test.
            if(TimeHelper.getEndTime(conference) >= currentTime && isScheduledForToday(conference.getStartTime()))
                list.add(conference);
        }
        return list;
    }

    /**
     * Compares only the calendar day, since both instants are formatted as day/month/year strings,
     * so the hour never matters.
     */
    private boolean isScheduledForToday(long startTime){
        TimeFormatter timeFormatter = new TimeFormatter();
        String startDay = timeFormatter.getFormattedTime(startTime,"dd/MM/yyyy");
        String today = timeFormatter.getFormattedTime(System.currentTimeMillis(),"dd/MM/yyyy");

        if (today.equals(startDay))
            return true;
        else
            return false;
    }

    public void removeScheduleConference (String id) {
        // A null ID returns early without notifying listeners; ConcurrentHashMap.remove would
        // throw on a null key.
        if (id == null)
            return;
        scheduledMeetingMap.remove(id);
        // Listeners are notified even when no meeting was stored under the ID.
        callListeners();
    }

    public void clearScheduledMap () {
        scheduledMeetingMap.clear();
        callListeners();
    }

    public int getScheduledMeetingCount() {
        return scheduledMeetingMap.size();
    }



    public void saveSchedulePendingConference (Conference conference){
        schedulePendingConferenceMap.put(conference.getDummyId(), conference);
        logger.debug("Scheduled");
    }

    public Conference getSchedulePendingConferenceByID (String id) {
        return schedulePendingConferenceMap.get(id);
    }

    public void removeSchedulePendingConference (String id) {
        schedulePendingConferenceMap.remove(id);
    }

    private String getMeetingListAsJSONString() {
        JSONArray jsonArray = new JSONArray();
        for (Conference conference : scheduledMeetingMap.values()) {
            JSONObject jsonObject = conference.createJsonObject();
            jsonObject = conference.addAllLocalInfo(jsonObject);
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

    /**
     * Each array element is cast to JSONObject, so a non-object element throws ClassCastException;
     * public and local info fill a fresh Conference.
     */
    private ArrayList<Conference> parseConferenceListFromString(String meetingListJSONString) {
        ArrayList<Conference> conferenceList = new ArrayList<>();
        JSONArray meetingArray = new JSONArray(meetingListJSONString);
        for (Object obj : meetingArray) {
            JSONObject conf = (JSONObject) obj;
            Conference conference = new Conference();
            conference.parseAllPublicInfo(conf);
            conference.parseAllLocalInfo(conf);
            conferenceList.add(conference);
        }
        return conferenceList;
    }

    public void callListeners () {
        // Listeners run under the set's lock while it is iterated, so a listener must not register
        // or unregister from inside onRepositoryChange.
        synchronized (listeners) {
            for (ScheduleMeetingListener listener : listeners) {
                listener.onRepositoryChange();
            }
        }
    }

    public void registerListener (ScheduleMeetingListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void unregisterLister (ScheduleMeetingListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void setPersonalMeeting(Conference conference){
        personalMeeting = conference;
    }

    public Conference getPersonalMeeting (){
        return personalMeeting;
    }


    /**
     * Only the first confList entry is used; an empty array makes getJSONObject(0) throw, and
     * without confList nothing changes or is notified.
     */
    public void update (JSONObject message) {
        if(message.has("confList")) {
            JSONArray array = message.getJSONArray("confList");
            JSONObject json = array.getJSONObject(0);

                Conference conference = new Conference();
                conference.parseAllPublicInfo(json);
                if (scheduledMeetingMap.containsKey(conference.getConferenceID())) {
                    Conference replacedConference = scheduledMeetingMap.get(conference.getConferenceID());
                    // The conditional replace stores the new conference only if the entry is still
                    // the one just read.
                    scheduledMeetingMap.replace(conference.getConferenceID(), replacedConference, conference);
                } else
                    scheduledMeetingMap.put(conference.getConferenceID(), conference);

            getInstance().callListeners();
        }
    }
}
