/*
 * Checks the JSON request that ScheduleMeetingStage.buildRequest builds from the schedule form's
 * values, without opening a window. Its boolean picks the request kind. With true it builds the
 * create request, type 0, carrying the conference's dummy ID and no meeting ID. With false it
 * builds the edit request, type 13, carrying the stored meeting's ID. The start time is computed
 * with TimeHelper in the zone whose display name the form passes, and a recurring setting can move
 * that start.
 */
package com.solnetro.ui.schedule;

import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.util.date_time.TimeHelper;
import com.solnetro.conference.util.date_time.WeekDay;
import com.solnetro.conference.util.date_time.ZoneInfo;
import com.solnetro.conference.util.recurring_meeting_scheduler.RecurringSetting;
import com.solnetro.conference.util.recurring_meeting_scheduler.RecurringType;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ScheduleMeetingStageTest {

    /**
     * The form passes the zone's display name, not its ID, so this constant and the mTimeZone
     * field hold the same display text.
     */
    private static final String DHAKA = new ZoneInfo("Asia/Dhaka").getDisplayName();

    @Test
    void createRequestCarriesTheFormAndADummyId() {
        Conference conference = new Conference();
        LocalDate monday = LocalDate.of(2030, 3, 4);

        JSONObject request = ScheduleMeetingStage.buildRequest(conference, true, "Weekly sync", "123456", "notes",
                monday, "09:30 AM", 90, DHAKA, null);

        assertEquals(0, request.getInt("type"));
        assertEquals("Schedule Meeting", request.getString("desc"));
        assertEquals("Weekly sync", request.getString("mName"));
        assertEquals("123456", request.getString("mPass"));
        assertEquals(90, request.getInt("mDur"));
        assertEquals(DHAKA, request.getString("mTimeZone"));
        assertEquals(TimeHelper.getConvertedTime(monday, "09:30 AM", new ZoneInfo("Asia/Dhaka")), request.getLong("mStartTime"));
        assertFalse(request.has("mID"));
        assertEquals(conference.getDummyId(), request.getString("mdID"));
        // With no RecurringSetting passed, the settings object carries no recurrence entry at all.
        assertFalse(request.getJSONObject("settings").has("mRecurringSettings"));
    }

    @Test
    void weeklyMeetingStartsOnItsFirstListedDay() {
        RecurringSetting recurring = new RecurringSetting();
        recurring.setEnabled(true);
        recurring.setType(RecurringType.Weekly);
        recurring.addWeeklyOccursOn(WeekDay.Thursday);
        LocalDate monday = LocalDate.of(2030, 3, 4);

        JSONObject request = ScheduleMeetingStage.buildRequest(new Conference(), true, "Weekly sync", "123456", "",
                monday, "09:30 AM", 30, DHAKA, recurring);

        // The form's date is a Monday, but the weekly setting lists only Thursday. The start
        // therefore moves three days on to that Thursday, at the same clock time.
        assertEquals(TimeHelper.getConvertedTime(monday.plusDays(3), "09:30 AM", new ZoneInfo("Asia/Dhaka")), request.getLong("mStartTime"));
        assertEquals("Weekly", request.getJSONObject("settings").getJSONObject("mRecurringSettings").getString("RecurrenceType"));
    }

    @Test
    void editRequestChangesTheStoredMeeting() {
        Conference stored = new Conference();
        stored.setConferenceID("4455667788");
        // The meeting is saved to the shared ScheduledMeetingRepository first, because the edit
        // request also renames the stored entry, as the last assertion reads back.
        ScheduledMeetingRepository.getInstance().saveScheduledConference(stored);

        JSONObject request = ScheduleMeetingStage.buildRequest(stored, false, "Renamed", "654321", "",
                LocalDate.of(2030, 3, 4), "10:00 PM", 45, DHAKA, null);

        assertEquals(13, request.getInt("type"));
        assertEquals("Change Meeting Info", request.getString("desc"));
        assertEquals("4455667788", request.getString("mID"));
        assertEquals("Renamed", ScheduledMeetingRepository.getInstance().getScheduleConferenceByID("4455667788").getName());
    }
}
