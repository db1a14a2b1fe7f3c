/*
 * Checks how RecordingBlockPainter keeps recorded periods, with one start-to-end map per event
 * kind. It joins overlapping or touching periods within a kind and keeps only the kinds it shows.
 */
package net.dalritec.viewer.recordingbar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingBlockPainterTest {
    @Test
    public void overlappingAndTouchingPeriodsOfAKindAreJoined() {
        RecordingBlockPainter painter = new RecordingBlockPainter(RuntimeEnvironment.getApplication());
        painter.initTupleMapList(2);
        painter.putRenderTuple(TupleType.NORMAL, 100, 200);
        painter.putRenderTuple(TupleType.NORMAL, 150, 180);
        painter.putRenderTuple(TupleType.NORMAL, 200, 300);
        painter.putRenderTuple(TupleType.NORMAL, 400, 500);
        painter.putRenderTuple(TupleType.NORMAL, 400, 450);
        painter.putRenderTuple(TupleType.NORMAL, 0, 50);
        painter.putRenderTuple(TupleType.MOTION, 250, 420);
        // In kind 0, 150–180 lies inside 100–200 and 200–300 touches it, giving 100–300, and
        // 400–450 lies inside 400–500. The motion period stays apart in map 1.
        painter.tupleOptimization();
        assertEquals("{100=300, 400=500}", painter.tupleDictList.get(0).toString());
        assertEquals("{250=420}", painter.tupleDictList.get(1).toString());
    }

    @Test
    public void anEventKindBeyondTheTwoShownIsIgnored() {
        RecordingBlockPainter painter = new RecordingBlockPainter(RuntimeEnvironment.getApplication());
        painter.initialize(null, 180, 1080);
        // There are three entries, each a start time and a kind code. Only two maps exist
        // afterwards and each holds one period, so the third entry is in neither.
        painter.addRenderTuple("2016-08-18-00-00-00:0020;2016-08-18-00-01-00:0030;2016-08-18-00-02-00:0040");
        assertEquals(2, painter.tupleDictList.size());
        assertEquals(1, painter.tupleDictList.get(0).size());
        assertEquals(1, painter.tupleDictList.get(1).size());
    }
}
