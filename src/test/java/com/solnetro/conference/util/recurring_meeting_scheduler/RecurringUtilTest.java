/*
 * Checks how RecurringUtil moves the start of a recurring meeting. Each test builds a one-hour
 * meeting in Asia/Dhaka with a RecurringSetting, calls setNextRecurringTime with a current time
 * and compares the new start. The daily, weekly and both monthly rules (weekday and day of month)
 * are covered, along with getUpdatedStartTime, which aligns a monthly start to its first valid
 * occurrence.
 */
package com.solnetro.conference.util.recurring_meeting_scheduler;

import com.solnetro.conference.Conference;
import com.solnetro.conference.util.date_time.WeekDay;
import com.solnetro.conference.util.date_time.ZoneInfo;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RecurringUtilTest {

    /**
     * Times are read in Asia/Dhaka, the zone the meetings use, so the wall-clock hours here line
     * up with the meeting's own.
     */
    private static long at(String dateTime) {
        return LocalDateTime.parse(dateTime).atZone(ZoneId.of("Asia/Dhaka")).toInstant().toEpochMilli();
    }

    private static RecurringSetting recurring(RecurringType type, int interval) {
        RecurringSetting recurring = new RecurringSetting();
        recurring.setEnabled(true);
        recurring.setType(type);
        recurring.setInterval(interval);
        return recurring;
    }

    private static Conference meeting(String start, RecurringSetting recurring) {
        Conference conference = new Conference();
        conference.setZoneName(new ZoneInfo("Asia/Dhaka").getDisplayName());
        conference.setStartTime(at(start));
        // A 60-minute meeting that starts at 10:00 ends at 11:00.
        conference.setDuration(60);
        conference.getSetting().setRecurring(recurring);
        return conference;
    }

    @Test
    void dailyMovesByTheIntervalOnceTheMeetingEnded() {
        RecurringSetting recurring = recurring(RecurringType.Daily, 2);
        recurring.setEndByOccurrence(5);
        Conference conference = meeting("2024-03-04T10:00", recurring);

        // At 10:30 the meeting is still running, so its start stays where it is.
        RecurringUtil.setNextRecurringTime(conference, at("2024-03-04T10:30"));
        assertEquals(at("2024-03-04T10:00"), conference.getStartTime());

        // At 12:00 the meeting has ended. Interval 2 moves it two days ahead and uses up one of
        // the five occurrences.
        RecurringUtil.setNextRecurringTime(conference, at("2024-03-04T12:00"));
        assertEquals(at("2024-03-06T10:00"), conference.getStartTime());
        assertEquals(4, recurring.getEndByOccurrence());
    }

    @Test
    void weeklyTakesTheNextListedDayThenWrapsToTheFirst() {
        RecurringSetting recurring = recurring(RecurringType.Weekly, 1);
        recurring.setEndByDate(at("2024-12-31T23:59"));
        recurring.addWeeklyOccursOn(WeekDay.Monday);
        recurring.addWeeklyOccursOn(WeekDay.Wednesday);
        // The start day is a Monday, one of the two listed days.
        Conference conference = meeting("2024-03-04T10:00", recurring);

        // On the day after the Monday start, the next listed day is Wednesday, two days later.
        RecurringUtil.setNextRecurringTime(conference, at("2024-03-05T00:00"));
        assertEquals(at("2024-03-06T10:00"), conference.getStartTime());

        // After Wednesday no listed day is left in the week, so the start wraps to the following
        // Monday; interval 1 skips no weeks.
        RecurringUtil.setNextRecurringTime(conference, at("2024-03-07T00:00"));
        assertEquals(at("2024-03-11T10:00"), conference.getStartTime());
    }

    private static RecurringSetting monthly(MonthlyOccursOn occursOn) {
        RecurringSetting recurring = recurring(RecurringType.Monthly, 1);
        recurring.setEndByOccurrence(3);
        recurring.setMonthlyOccursOn(occursOn);
        return recurring;
    }

    @Test
    void monthlyLastWeekdayOfTheNextMonth() {
        MonthlyOccursOn occursOn = new MonthlyOccursOn();
        occursOn.setWeekNumber(WeekNumber.Last);
        occursOn.setWeekDay(WeekDay.Friday);
        // The start is the last Friday of January. February's Fridays fall on the 2nd, 9th, 16th
        // and 23rd, so the next start is the 23rd.
        Conference conference = meeting("2024-01-26T10:00", monthly(occursOn));

        RecurringUtil.setNextRecurringTime(conference, at("2024-01-27T00:00"));
        assertEquals(at("2024-02-23T10:00"), conference.getStartTime());
    }

    @Test
    void monthlyDaySkipsMonthsWithoutIt() {
        MonthlyOccursOn occursOn = new MonthlyOccursOn();
        occursOn.setDayNumber(31);
        Conference conference = meeting("2024-01-31T10:00", monthly(occursOn));

        // February has no 31st, so the next occurrence is March 31.
        RecurringUtil.setNextRecurringTime(conference, at("2024-02-01T00:00"));
        assertEquals(at("2024-03-31T10:00"), conference.getStartTime());
    }

    @Test
    void monthlyStartIsAlignedToTheFirstOccurrenceAtOrAfterIt() {
        MonthlyOccursOn day = new MonthlyOccursOn();
        day.setDayNumber(10);
        // The 20th is past the 10th, so the first day-10 occurrence falls in the following month.
        assertEquals(at("2024-02-10T10:00"), RecurringUtil.getUpdatedStartTime(meeting("2024-01-20T10:00", monthly(day))));

        MonthlyOccursOn firstMonday = new MonthlyOccursOn();
        firstMonday.setWeekNumber(WeekNumber.First);
        firstMonday.setWeekDay(WeekDay.Monday);
        // The start is past January's first Monday, so it moves to February's first Monday, the
        // 5th.
        assertEquals(at("2024-02-05T10:00"), RecurringUtil.getUpdatedStartTime(meeting("2024-01-26T10:00", monthly(firstMonday))));
    }
}
