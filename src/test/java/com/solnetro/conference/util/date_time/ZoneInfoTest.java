/*
 * Checks the display name format of ZoneInfo. It also checks that TimeZoneRepository maps a
 * display name back to its zone and lists display names in order of offset.
 */
package com.solnetro.conference.util.date_time;

import com.solnetro.conference.cache.repository.TimeZoneRepository;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ZoneInfoTest {

    @Test
    void displayNameFindsTheZoneBack() {
        ZoneInfo dhaka = new ZoneInfo("Asia/Dhaka");
        // The format is the GMT offset in brackets followed by the zone id.
        assertEquals("(GMT+06:00) Asia/Dhaka", dhaka.getDisplayName());
        assertEquals("Asia/Dhaka", TimeZoneRepository.getInstance().getZone(dhaka.getDisplayName()).getTimeZone().getID());
        // A negative half-hour offset is written with its sign and minutes, as -03:30.
        assertEquals("(GMT-03:30) America/St_Johns", new ZoneInfo("America/St_Johns").getDisplayName());
    }

    @Test
    void zonesAreListedByOffset() {
        // getZoneIDs yields display names, and their positions in this list give the listing
        // order.
        List<String> names = new ArrayList<>(TimeZoneRepository.getInstance().getZoneIDs());
        // New York, west of London, must come first; likewise Dhaka (UTC+6) must come before Tokyo
        // (UTC+9).
        assertTrue(names.indexOf(new ZoneInfo("America/New_York").getDisplayName())
                < names.indexOf(new ZoneInfo("Europe/London").getDisplayName()));
        assertTrue(names.indexOf(new ZoneInfo("Asia/Dhaka").getDisplayName())
                < names.indexOf(new ZoneInfo("Asia/Tokyo").getDisplayName()));
    }
}
