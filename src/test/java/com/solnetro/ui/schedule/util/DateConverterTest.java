/*
 * Checks three things about DateConverter: its shown text parses back to the same LocalDate, null
 * shows as empty text, and text in a numeric slash layout gives null.
 */
package com.solnetro.ui.schedule.util;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DateConverterTest {

    @Test
    void shownDateParsesBackAndBadTextGivesNoDate() {
        DateConverter converter = new DateConverter();
        LocalDate date = LocalDate.of(2024, 3, 7);
        assertEquals("Mar 07, 2024", converter.toString(date));
        assertEquals(date, converter.fromString(converter.toString(date)));
        assertEquals("", converter.toString(null));
        assertNull(converter.fromString("7/3/2024"));
    }
}
