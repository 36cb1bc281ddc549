package com.solnetro.conference.util.date_time;

import java.util.TimeZone;

/**
 * A listed time zone. The display name, e.g. "(GMT+06:00) Asia/Dhaka", is unique because it
 * carries the zone ID; zones sort by raw UTC offset, then ID.
 */
public class ZoneInfo implements Comparable<ZoneInfo> {
    private final TimeZone timeZone;
    private final String displayName;

    public ZoneInfo(String zoneId) {
        // An unknown ID yields GMT, while the label still shows the ID as given.
        timeZone = TimeZone.getTimeZone(zoneId);
        // The raw offset leaves out daylight saving, so the label shows standard time all year.
        // E.g. -12600000 ms gives 210 minutes, "(GMT-03:30) ...".
        int minutes = Math.abs(timeZone.getRawOffset()) / 60000;
        displayName = String.format("(GMT%s%02d:%02d) %s", timeZone.getRawOffset() < 0 ? "-" : "+",
                minutes / 60, minutes % 60, zoneId);
    }

    public String getDisplayName() {
        return displayName;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public int compareTo(ZoneInfo other) {
        int byOffset = Integer.compare(timeZone.getRawOffset(), other.timeZone.getRawOffset());
        return byOffset != 0 ? byOffset : timeZone.getID().compareTo(other.timeZone.getID());
    }
}
