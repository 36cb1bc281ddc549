package com.solnetro.utils.time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentHashMap;

/** Formats epoch milliseconds in the system zone; safe to share between threads. */
public class TimeFormatter {

    private static final ConcurrentHashMap<String, DateTimeFormatter> formatters = new ConcurrentHashMap<>();

    public String getFormattedTime(long epochMillis, String pattern) {
        // One formatter per pattern; the zone is read when a pattern is first used, so a later
        // zone change skips cached patterns.
        return formatters.computeIfAbsent(pattern, p -> DateTimeFormatter.ofPattern(p).withZone(ZoneId.systemDefault()))
                .format(Instant.ofEpochMilli(epochMillis));
    }
}
