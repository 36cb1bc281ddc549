/*
 * Holds a meeting's recurrence rule and converts it to and from JSON: its type, its interval, when
 * it stops, and which weekdays or which monthly day it falls on. The rule stops at endByDate when
 * that is positive, otherwise after endByOccurrence repetitions. Only the field that matches the
 * type is written: the weekday list for Weekly, the nested monthly rule for Monthly, and nothing
 * extra for Daily. The scheduler reads this object and decrements endByOccurrence as it uses up
 * occurrences.
 */
package com.solnetro.conference.util.recurring_meeting_scheduler;

import com.solnetro.conference.util.date_time.WeekDay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecurringSetting {

    private boolean enabled = false;

    private RecurringType type = RecurringType.Daily;
    /**
     * Number of days, weeks or months between occurrences, depending on the type. The scheduler
     * multiplies by it or adds it directly.
     */
    private int interval = 1;

    //endBy
    //1. endByDate is greater than 0 -> EndBy Date
    //  Else ->
    //2. endByOccurrence is greater than 0 -> EndBy Occurrence
    private long endByDate = 0;
    /**
     * Occurrences remaining. It is consulted only while endByDate is 0 or less.
     */
    private int endByOccurrence = 1;

    //Weekly occurs on
    private List<WeekDay> weeklyOccursOn = null;

    private MonthlyOccursOn monthlyOccursOn = null;

    public RecurringSetting() {
    }

    public RecurringType getType() {
        return type;
    }

    public void setType(RecurringType type) {
        this.type = type;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public long getEndByDate() {
        return endByDate;
    }

    public void setEndByDate(long endByDate) {
        this.endByDate = endByDate;
    }

    public int getEndByOccurrence() {
        return endByOccurrence;
    }

    public void setEndByOccurrence(int endByOccurrence) {
        this.endByOccurrence = endByOccurrence;
    }


    /**
     * Returns the stored list itself, so a caller's changes alter this setting. It is null until
     * the first add or a Weekly parse.
     */
    public List<WeekDay> getWeeklyOccursOn() {
        return weeklyOccursOn;
    }

    public void addWeeklyOccursOn(WeekDay weekDay) {
        if (weeklyOccursOn == null) {
            this.weeklyOccursOn = new ArrayList<>();
        }
        weeklyOccursOn.add(weekDay);
    }

    public MonthlyOccursOn getMonthlyOccursOn() {
        return monthlyOccursOn;
    }

    public void setMonthlyOccursOn(MonthlyOccursOn monthlyOccursOn) {
        this.monthlyOccursOn = monthlyOccursOn;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean rEnabled) {
        this.enabled = rEnabled;
    }

    /**
     * Weekly needs a non-null weekday list and Monthly needs a non-null monthly rule, because both
     * are dereferenced without checks.
     */
    public JSONObject createJsonObject() {
        JSONObject rSettings = new JSONObject();
        rSettings.put(RecurringConstants.ENABLED, enabled);
        rSettings.put(RecurringConstants.RECURRENCE_TYPE, type.toString());
        rSettings.put(RecurringConstants.INTERVAL, interval);

        // Only one end condition is written. When a date is set, endByOccurrence is left out of
        // the JSON.
        if (this.endByDate > 0) {
            rSettings.put(RecurringConstants.END_DATE, endByDate);
        } else {
            rSettings.put(RecurringConstants.OCCURRENCES, endByOccurrence);
        }

        switch (type) {
            case Weekly:
                JSONArray array = new JSONArray();
                for (WeekDay weekDay : weeklyOccursOn) {
                    array.put(weekDay.toString());
                }
                rSettings.put(RecurringConstants.OCCURS_ON, array);
                break;
            case Monthly:
                rSettings.put(RecurringConstants.OCCURS_ON, monthlyOccursOn.createJsonObject());
                break;
            default:
                break;
        }
        return rSettings;
    }


    /**
     * Mirrors createJsonObject. The presence of EndDate selects date mode; otherwise endByDate is
     * cleared to 0 so occurrence mode applies. Enums are read back with valueOf, so the round trip
     * relies on toString returning the constant's name.
     */
    public void parseFromJSON(JSONObject rSettings) {
        this.enabled = rSettings.getBoolean(RecurringConstants.ENABLED);
        this.type = RecurringType.valueOf(rSettings.getString(RecurringConstants.RECURRENCE_TYPE));
        this.interval = rSettings.getInt(RecurringConstants.INTERVAL);

        //endBy
        if (rSettings.has(RecurringConstants.END_DATE)) {
            // endByOccurrence keeps whatever value it held before this call.
            this.endByDate = rSettings.getLong(RecurringConstants.END_DATE);
        }else {
            this.endByDate = 0;
            this.endByOccurrence = rSettings.getInt(RecurringConstants.OCCURRENCES);
        }

        switch (type) {
            case Weekly:
                if (weeklyOccursOn == null) {
                    weeklyOccursOn = new ArrayList<>();
                }
                // The existing list is reused and emptied, so weekdays from an earlier parse or
                // add do not carry over.
                weeklyOccursOn.clear();
                JSONArray array = rSettings.getJSONArray(RecurringConstants.OCCURS_ON);
                for (Object object : array) {
                    weeklyOccursOn.add(WeekDay.valueOf((String) object));
                }
                break;
            case Monthly:
                // An existing monthly rule is updated in place rather than replaced.
                if (monthlyOccursOn == null) {
                    monthlyOccursOn = new MonthlyOccursOn();
                }
                monthlyOccursOn.parseFromJSON(rSettings.getJSONObject(RecurringConstants.OCCURS_ON));
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RecurringSetting{");

        sb.append("\n\tenabled=").append(enabled);
        sb.append("\n\ttype=").append(type);
        sb.append("\n\tinterval=").append(interval);
        sb.append("\n\tendByDate=").append(endByDate);
        sb.append("\n\tendByOccurrence=").append(endByOccurrence);
        sb.append("\n\tweeklyOccursOn=").append(weeklyOccursOn);
        sb.append("\n\tmonthlyOccursOn=").append(monthlyOccursOn);
        sb.append("\n}");
        return sb.toString();
    }

}
