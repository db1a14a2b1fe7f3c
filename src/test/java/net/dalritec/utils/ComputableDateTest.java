/*
 * Checks that ComputableDate writes epoch values as text and reads text back to seconds in the
 * default time zone. inUtc pins that zone to UTC and restoreTheZone puts it back, so the expected
 * strings hold on any machine.
 */
package net.dalritec.utils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ComputableDateTest {
    /**
     * Taken when JUnit builds the test object, before inUtc runs, so it is the run's own zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final ComputableDate date = new ComputableDate(RuntimeEnvironment.getApplication());

    @Before
    public void inUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreTheZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void secondsAndMillisecondsNameTheSameMoment() {
        assertEquals("1970-01-01 00:00:00", date.setDate(0).getCurrentTimeText());
        date.setDateFormat("yyyy-MM-dd a hh:mm:ss.SSS");
        // 1700000000 is read as seconds; 1700000000123 on the next line is the same moment in
        // milliseconds.
        assertEquals("2023-11-14 PM 10:13:20.000", date.setDate(1700000000).getCurrentTimeText());
        assertEquals("2023-11-14 PM 10:13:20.123", date.setDate(1700000000123L).getCurrentTimeText());
        assertEquals(1700000000, date.getCurrentTimeSecond());
    }

    @Test
    public void textIsReadInTheCurrentFormatAndUnreadableTextIsZero() {
        date.setDateFormat("yyyy-MM-dd-HH-mm-ss");
        assertEquals(1710495000, date.setDate("2024-03-15-09-30-00").getCurrentTimeSecond());
        assertEquals("2024/03/15", date.getCurrentTimeText("yyyy/MM/dd"));
        assertEquals("2024-03-15-09-30-00", date.getCurrentTimeText());
        // Text that does not fit the current format reads as 0 seconds.
        assertEquals(0, date.setDate("2024-03-15 09:30:00").getCurrentTimeSecond());
    }
}
