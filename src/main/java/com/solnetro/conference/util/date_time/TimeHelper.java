/*
 * Converts meeting times between epoch milliseconds and dates or clock strings in a listed zone,
 * and formats durations for display. Every zone lookup goes through zoneId, so a null ZoneInfo
 * means the machine's zone.
 */
package com.solnetro.conference.util.date_time;

import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.TimeZoneRepository;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeHelper {
    public static final Logger logger = LoggerFactory.getLogger(TimeHelper.class);

    /**
     * Twelve-hour clock with an AM/PM marker; the English locale fixes the marker text whatever
     * the default locale is.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);

    // Duration is in minutes.
    public static long getEndTime(Conference conference) {
        // Multiplying by a long literal keeps the sum in long; e.g. 45 minutes adds 2,700,000 ms
        // to the start.
        return conference.getStartTime() + conference.getDuration() * 60_000L;
    }

    /**
     * The date at the given "hh:mm a" time in the zone, as epoch milliseconds.
     */
    public static long getConvertedTime(LocalDate date, String time, ZoneInfo zoneInfo) {
        // The two-letter hour field needs two digits, so "09:30 PM" parses while "9:30 PM" throws
        // DateTimeParseException.
        return date.atTime(LocalTime.parse(time, TIME_FORMAT)).atZone(zoneId(zoneInfo)).toInstant().toEpochMilli();
    }

    public static LocalDate getLocalDate(long time, ZoneInfo zoneInfo) {
        return Instant.ofEpochMilli(time).atZone(zoneId(zoneInfo)).toLocalDate();
    }

    public static String getStartTime(Conference conference, String pattern) {
        ZoneInfo zoneInfo = TimeZoneRepository.getInstance().getZone(conference.getZoneName());
        return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)
                .format(Instant.ofEpochMilli(conference.getStartTime()).atZone(zoneId(zoneInfo)));
    }

    // 90 gives "1 hour 30 minutes".
    public static String getPrintable(int minutes) {
        // Hours get no plural: 150 gives "2 hour 30 minutes", 60 gives "1 hour", and 0 gives an
        // empty string.
        String text = minutes / 60 > 0 ? minutes / 60 + " hour" : "";
        if (minutes % 60 > 0) {
            text += (text.isEmpty() ? "" : " ") + minutes % 60 + " minutes";
        }
        return text;
    }

    // A zone name the repository does not list falls back to the machine's zone.
    private static ZoneId zoneId(ZoneInfo zoneInfo) {
        return zoneInfo == null ? ZoneId.systemDefault() : zoneInfo.getTimeZone().toZoneId();
    }
}
