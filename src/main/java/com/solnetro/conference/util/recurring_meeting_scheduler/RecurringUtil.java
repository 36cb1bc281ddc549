/*
 * Computes recurring meeting start times in the meeting's own time zone. getUpdatedStartTime moves
 * a start forward to the first day the rule allows. Once a meeting has ended, setNextRecurringTime
 * advances the start to the next occurrence, spending one occurrence or checking the end date.
 * Both methods use one shared static Calendar: they load the zone and then the start time into it
 * before the private helpers read and shift it. Both are synchronized on the class so that calls
 * cannot interleave.
 */
package com.solnetro.conference.util.recurring_meeting_scheduler;

import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.TimeZoneRepository;
import com.solnetro.conference.util.date_time.TimeHelper;
import com.solnetro.conference.util.date_time.WeekDay;
import com.solnetro.conference.util.date_time.ZoneInfo;

import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecurringUtil {

    private static final Logger logger = LoggerFactory.getLogger(RecurringUtil.class);
    /**
     * Mutable and shared by every method. Each helper assumes its caller has already set the zone
     * and time.
     */
    private static final Calendar calendar = Calendar.getInstance();

    public synchronized static void setNextRecurringTime(Conference conference, long time) {
        // Nothing happens until the given time is past the meeting's end.
        if (TimeHelper.getEndTime(conference) >= time) {
            return;
        }
        RecurringSetting rSetting = conference.getSetting().getRecurring();
        long endDate = rSetting.getEndByDate();
        if (endDate > 0) {
            if (endDate < time) {
                return;
            }
        } else if (rSetting.getEndByOccurrence() > 0) {
            rSetting.setEndByOccurrence(rSetting.getEndByOccurrence() - 1);
        } else {
            return;
        }
        long newStart;
        switch (rSetting.getType()) {
            case Daily:
                // Adds whole days as milliseconds, ignoring the time zone. For example, an
                // interval of 2 adds 2 × 86,400,000 = 172,800,000 ms.
                newStart = conference.getStartTime() + ((long) rSetting.getInterval() * 24 * 60 * 60 * 1000);
                break;
            case Weekly:
                newStart = getNextWeeklyTime(conference, rSetting);
                break;
            case Monthly:
                newStart = getNextMonthlyTime(conference, rSetting);
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        // A computed start past the end date is discarded, and the start stays as it was.
        if (endDate > 0 && endDate < newStart) {
            return;
        }
        conference.setStartTime(newStart);
    }

    private static long getNextWeeklyTime(Conference conference, RecurringSetting rSetting) {
        ZoneInfo info = TimeZoneRepository.getInstance().getZone(conference.getZoneName());
        calendar.setTimeZone(info.getTimeZone());
        calendar.setTimeInMillis(conference.getStartTime());
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        WeekDay nextDay = null;
        // Takes the first entry, in list order, whose number exceeds the start's weekday,
        // comparing WeekDay numbers directly with Calendar.DAY_OF_WEEK. With an ascending list,
        // this is the nearest later day.
        for (WeekDay weekDay : rSetting.getWeeklyOccursOn()) {
            if (weekDay.getNumber() > day) {
                nextDay = weekDay;
                break;
            }
        }
        if (nextDay == null) {
            // No later day this week, so jump interval weeks ahead and use the first listed day.
            // For example, with Monday and Wednesday every 2 weeks, a Wednesday start moves to the
            // Monday of the week two weeks on.
            calendar.add(Calendar.WEEK_OF_YEAR, rSetting.getInterval());
            nextDay = rSetting.getWeeklyOccursOn().get(0);
        }
        calendar.set(Calendar.DAY_OF_WEEK, nextDay.getNumber());
        return calendar.getTimeInMillis();
    }

    private static long getNextMonthlyTime(Conference conference, RecurringSetting rSetting) {
        ZoneInfo info = TimeZoneRepository.getInstance().getZone(conference.getZoneName());
        calendar.setTimeZone(info.getTimeZone());
        calendar.setTimeInMillis(conference.getStartTime());
        MonthlyOccursOn mOccursOn = rSetting.getMonthlyOccursOn();

        // For a fixed date, tryNextMonthlyDate steps the month forward. For the weekday form, the
        // interval is added first and the weekday is then found within that month.
        if (mOccursOn.getDayNumber() > 0) {
            tryNextMonthlyDate(rSetting, mOccursOn);

        } else { //Month week weekday
            calendar.add(Calendar.MONTH, rSetting.getInterval());
            tryNextMonthlyWeekday(mOccursOn);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the start moved to the first allowed day at or after it, keeping the time of day.
     * Daily, disabled or absent rules return the start unchanged, and an empty weekday list
     * returns 0.
     */
    public synchronized static long getUpdatedStartTime(Conference conference) {
        RecurringSetting rSetting = conference.getSetting().getRecurring();
        if (rSetting != null && rSetting.isEnabled() &&
                (rSetting.getType() != RecurringType.Daily)) {
            ZoneInfo info = TimeZoneRepository.getInstance().getZone(conference.getZoneName());
            calendar.setTimeZone(info.getTimeZone());
            calendar.setTimeInMillis(conference.getStartTime());

            if (rSetting.getType() == RecurringType.Weekly) {
                List<WeekDay> list = rSetting.getWeeklyOccursOn();
                if (list.isEmpty()) {
                    return 0;
                }
                int day = calendar.get(Calendar.DAY_OF_WEEK);
                int dayToSet = -1;
                for (WeekDay weekDay : list) {
                    if (weekDay.getNumber() == day) {
                        return conference.getStartTime();
                    }
                    if (dayToSet == -1 && weekDay.getNumber() > day) {
                        dayToSet = weekDay.getNumber();
                    }
                }
                if (dayToSet == -1) {
                    calendar.set(Calendar.DAY_OF_WEEK, list.get(0).getNumber());
                    calendar.add(Calendar.WEEK_OF_MONTH, rSetting.getInterval());
                } else {
                    calendar.set(Calendar.DAY_OF_WEEK, dayToSet);
                }

            } else { //Monthly
                logger.debug("Inside monthly occurs on");
                MonthlyOccursOn mOccursOn = rSetting.getMonthlyOccursOn();

                //MonthlyOccursON
                if (mOccursOn.getDayNumber() > 0) {

                    //The day does not exist in this month: move to a later month that has it
                    if (mOccursOn.getDayNumber() > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                        tryNextMonthlyDate(rSetting, mOccursOn);
                    } else {
                        calendar.set(Calendar.DAY_OF_MONTH, mOccursOn.getDayNumber());
                        // The date fell before the start, so move on interval months. For example,
                        // a start on the 20th with day 15 ends on the 15th of the next allowed
                        // month.
                        if (calendar.getTimeInMillis() < conference.getStartTime()) {
                            tryNextMonthlyDate(rSetting, mOccursOn);
                        }
                    }

                } else {
                    tryNextMonthlyWeekday(mOccursOn);
                    // The weekday form works the same way: a match earlier in the start's month is
                    // replaced by the match interval months later.
                    if (calendar.getTimeInMillis() < conference.getStartTime()) {
                        calendar.add(Calendar.MONTH, rSetting.getInterval());
                        tryNextMonthlyWeekday(mOccursOn);
                    }
                }
            }
            return calendar.getTimeInMillis();
        }
        return conference.getStartTime();
    }

    //Move to the configured week and weekday within the calendar's current month
    private static void tryNextMonthlyWeekday(MonthlyOccursOn mOccursOn) {
        // Last walks back from the month's final day to the weekday. Other weeks walk forward from
        // the 1st and then add index weeks, so Third Tuesday is the first Tuesday plus 2 weeks.
        if (mOccursOn.getWeekNumber() == WeekNumber.Last) {
            //Set the day to last
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            while (calendar.get(Calendar.DAY_OF_WEEK) != mOccursOn.getWeekDay().getNumber()) {
                calendar.add(Calendar.DAY_OF_WEEK, -1);
            }
        } else {
            logger.debug("Inside try next monthly week day else");
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            while (calendar.get(Calendar.DAY_OF_WEEK) != mOccursOn.getWeekDay().getNumber()) {
                calendar.add(Calendar.DAY_OF_WEEK, 1);
            }
            calendar.add(Calendar.WEEK_OF_MONTH, mOccursOn.getWeekNumber().getIndex());
        }
    }

    //Step forward by the interval until a month contains the configured day
    private static void tryNextMonthlyDate(RecurringSetting rSetting, MonthlyOccursOn mOccursOn) {
        // Tries up to 12 / interval months: 12 tries for interval 1, 2 for interval 5, and none
        // above 12. Monthly on day 31 from 31 January skips February and lands on 31 March. If no
        // month fits, the calendar stays at the last month tried and the day is not set.
        for (int i = 0; i < 12 / rSetting.getInterval(); i++) {
            calendar.add(Calendar.MONTH, rSetting.getInterval());
            int actualMaxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (mOccursOn.getDayNumber() <= actualMaxDay) {
                calendar.set(Calendar.DAY_OF_MONTH, mOccursOn.getDayNumber());
                break;
            }
        }
    }

}
