/*
 * Converts between LocalDate and English "MMM dd, yyyy" text for a JavaFX date picker. Null dates
 * become empty text, and blank or unparseable text becomes null instead of an exception.
 */
package com.solnetro.ui.schedule.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import javafx.util.StringConverter;

/**
 * Shows picker dates as "MMM dd, yyyy"; text that does not parse gives no date.
 */
public class DateConverter extends StringConverter<LocalDate> {
    /**
     * The fixed English locale keeps month abbreviations the same on every system, so text from
     * toString parses back in fromString.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH);

    @Override
    public String toString(LocalDate date) {
        return date == null ? "" : FORMAT.format(date);
    }

    @Override
    public LocalDate fromString(String text) {
        try {
            return text == null || text.isBlank() ? null : LocalDate.parse(text.trim(), FORMAT);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
