/*
 * Stores which day of the month a monthly recurrence falls on and converts that choice to and from
 * JSON. A positive day number picks a fixed date such as the 15th. Otherwise the week number and
 * weekday together pick a day such as the last Friday.
 */
package com.solnetro.conference.util.recurring_meeting_scheduler;

import com.solnetro.conference.util.date_time.WeekDay;

import org.json.JSONObject;

public class MonthlyOccursOn {

    private int dayNumber = 0;
    private WeekNumber weekNumber = null;
    private WeekDay weekDay = null;

    public MonthlyOccursOn() {
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(int dayNumber) {
        this.dayNumber = dayNumber;
    }

    public WeekNumber getWeekNumber() {
        return weekNumber;
    }

    public void setWeekNumber(WeekNumber weekNumber) {
        this.weekNumber = weekNumber;
    }

    public WeekDay getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(WeekDay weekDay) {
        this.weekDay = weekDay;
    }

    public JSONObject createJsonObject() {
        JSONObject obj = new JSONObject();
        // Day-of-month mode applies whenever dayNumber is positive. The other branch needs both
        // weekNumber and weekDay set, because it calls toString on each of them.
        if (dayNumber > 0) {
            obj.put(RecurringConstants.DAY_OF_MONTH, dayNumber);
        } else {
            obj.put(RecurringConstants.WEEK_NUMBER, weekNumber.toString());
            obj.put(RecurringConstants.WEEK_DAY, weekDay.toString());
        }
        return obj;
    }

    public void parseFromJSON(JSONObject obj) {
        // The key's presence, not its value, picks the mode. Only the weekday branch resets
        // dayNumber to 0. The day branch leaves weekNumber and weekDay as they were.
        if (obj.has(RecurringConstants.DAY_OF_MONTH)) {
            this.dayNumber = obj.getInt(RecurringConstants.DAY_OF_MONTH);
        } else {
            this.dayNumber = 0;
            this.weekNumber = WeekNumber.valueOf(obj.getString(RecurringConstants.WEEK_NUMBER));
            this.weekDay = WeekDay.valueOf(obj.getString(RecurringConstants.WEEK_DAY));
        }
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MonthlyOccursOn{");
        sb.append("\n\tdayNumber=").append(dayNumber);
        sb.append("\n\tweekNumber=").append(weekNumber);
        sb.append("\n\tweekDay=").append(weekDay);
        sb.append("\n}");
        return sb.toString();
    }
}
