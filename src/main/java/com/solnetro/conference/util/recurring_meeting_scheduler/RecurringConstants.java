/*
 * JSON key names shared by the recurrence setting and the monthly rule for both writing and
 * reading. Changing a value changes the stored format, so JSON written under the old key no longer
 * parses.
 */
package com.solnetro.conference.util.recurring_meeting_scheduler;

public class RecurringConstants {

    public static final String ENABLED = "rEnabled";
    public static final String RECURRENCE_TYPE = "RecurrenceType";
    public static final String INTERVAL = "Interval";
    public static final String END_DATE = "EndDate";
    public static final String OCCURRENCES = "Occurrences";
    public static final String OCCURS_ON = "OccursON";
    public static final String DAY_OF_MONTH = "DayOfMonth";
    public static final String WEEK_NUMBER = "WeekNumber";
    public static final String WEEK_DAY = "WeekDay";
}
