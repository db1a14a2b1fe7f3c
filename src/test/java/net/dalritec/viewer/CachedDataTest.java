/*
 * Checks CachedData's stored time range: it is 180 s at first, a bar range is accepted and
 * outlives the object, and other values are refused.
 */
package net.dalritec.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CachedDataTest {
    @Test
    public void theTimeRangeStartsAtThreeMinutesAndKeepsOnlyTheBarsRanges() {
        CachedData data = new CachedData(RuntimeEnvironment.getApplication());
        assertEquals(180, data.getTimeRange());
        assertTrue(data.setTimeRange(86400));
        // 500 is not one of the bar's ranges, so the stored 86400 stays, as the next line reads
        // back.
        assertFalse(data.setTimeRange(500));
        assertEquals(86400, new CachedData(RuntimeEnvironment.getApplication()).getTimeRange());
    }
}
