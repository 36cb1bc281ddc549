/*
 * Checks that TimeHelper turns a date plus a 12-hour clock string into epoch milliseconds in a
 * given zone, and turns that instant back into the same date.
 */
package com.solnetro.conference.util.date_time;

import com.solnetro.conference.cache.repository.TimeZoneRepository;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TimeHelperTest {

    @Test
    void dateAndTimeAreConvertedInTheChosenZone() {
        ZoneInfo newYork = TimeZoneRepository.getInstance().getZone(new ZoneInfo("America/New_York").getDisplayName());
        LocalDate date = LocalDate.of(2024, 7, 1);

        long time = TimeHelper.getConvertedTime(date, "11:59 PM", newYork);

        // The expected value comes from java.time in the same zone, so the daylight-saving offset
        // in July (UTC-4) is part of the check.
        assertEquals(ZonedDateTime.of(2024, 7, 1, 23, 59, 0, 0, ZoneId.of("America/New_York")).toInstant().toEpochMilli(), time);
        // 23:59 in New York is already the next day in UTC, so the date comes back unchanged only
        // if the zone is applied in both directions.
        assertEquals(date, TimeHelper.getLocalDate(time, newYork));
    }
}
