/*
 * Checks the two-way numbering of the bar's time ranges and playback speeds. An unknown range or
 * speed gives index -1, an unknown range index gives -1, and an unknown speed index gives speed 1.
 */
package net.dalritec.viewer.recordingbar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingBarNumberingTest {
    @Test
    public void theFiveRangesAreNumberedInOrderAndOthersAreNot() {
        int[] ranges = {180, 600, 1800, 3600, 86400};
        for (int i = 0; i < ranges.length; i++) {
            assertEquals(i, RecordingBarTimeRange.getRangeIndex(ranges[i]));
            assertEquals(ranges[i], RecordingBarTimeRange.getRangeUts(i));
        }
        assertEquals(-1, RecordingBarTimeRange.getRangeIndex(300));
        assertEquals(-1, RecordingBarTimeRange.getRangeUts(5));
    }

    @Test
    public void theFourSpeedsAreNumberedInOrderAndAnUnknownNumberPlaysAtOne() {
        int[] speeds = {1, 2, 4, 8};
        for (int i = 0; i < speeds.length; i++) {
            assertEquals(i, RecordingBarPlaybackSpeed.getIndex(speeds[i]));
            assertEquals(speeds[i], RecordingBarPlaybackSpeed.getSpeed(i));
        }
        assertEquals(-1, RecordingBarPlaybackSpeed.getIndex(3));
        // Index 4 is past the four speeds, so playback falls back to speed 1 rather than -1.
        assertEquals(1, RecordingBarPlaybackSpeed.getSpeed(4));
    }
}
