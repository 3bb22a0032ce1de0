/*
 * Checks that DateUtils parses and formats dates, times and date-times given as text like
 * "2024-01-02 03:04:05" in GMT, so a parsed value is plain milliseconds since the epoch, and that
 * it pads missing trailing fields and refuses invalid texts.
 */
package com.brirodor.cucrt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.text.ParseException;

import org.junit.Test;

public class DateUtilsTest {
    @Test
    public void parsesAndFormatsInGmt() throws Exception {
        // One day after the epoch in GMT: 24 * 3600 * 1000 = 86400000 ms.
        assertEquals(86400000L, DateUtils.parseDate("1970-01-02").getTime());
        assertEquals("2024-02-29", DateUtils.formatDate(DateUtils.parseDate("2024-02-29")));
        // 7 h 30 min 15 s is 25200000 + 1800000 + 15000 = 27015000 ms, so a bare time parses onto
        // the epoch day.
        assertEquals(27015000L, DateUtils.parseTime("07:30:15").getTime());
        assertEquals("07:30:15", DateUtils.formatTime(DateUtils.parseTime("07:30:15")));
        assertEquals("2024-01-02 03:04:05",
                DateUtils.formatDateTime(DateUtils.parseDateTime("2024-01-02 03:04:05")));
    }

    @Test
    public void padsMissingTrailingFieldsWithZero() throws Exception {
        assertEquals("07:30:00", DateUtils.formatTime(DateUtils.parseTime("07:30")));
        assertEquals("2024-01-02 00:00:00", DateUtils.formatDateTime(DateUtils.parseDateTime("2024-01-02")));
    }

    @Test
    public void refusesBadOrUnfinishedTexts() {
        assertThrows(ParseException.class, () -> DateUtils.parseTime("25:00:00"));
        // A text that stops after a separator is refused, and the exception message is that text
        // itself.
        assertEquals("07:", assertThrows(ParseException.class, () -> DateUtils.parseTime("07:")).getMessage());
        // 2023 is no leap year, so February 29 is refused rather than rolled over to March 1.
        assertThrows(ParseException.class, () -> DateUtils.parseDateTime("2023-02-29 10:00:00"));
    }
}
