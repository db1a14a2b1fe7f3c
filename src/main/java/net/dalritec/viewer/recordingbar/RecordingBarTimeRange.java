/*
 * Maps the five time range values 180, 600, 1800, 3600 and 86400 to indexes 0 to 4 and back, and
 * sets the matching drawable on an ImageButton. CachedData uses getRangeIndex to accept or reject
 * a value before storing it, and getRangeUts(0) as its default. Unknown input maps to -1 in both
 * directions.
 */
package net.dalritec.viewer.recordingbar;

import android.widget.ImageButton;

import net.dalritec.recordingbar.R;

public class RecordingBarTimeRange {

    /**
     * Any index outside 0 to 4 returns false and leaves the background unchanged.
     */
    public static boolean setSelectedRangeResourceByIndex(ImageButton ibSelectedRange, int rangeIndex) {
        boolean result = true;
        switch (rangeIndex) {
            case 0:
                ibSelectedRange.setBackgroundResource(R.drawable.ibtn_time_range_3m);
                break;
            case 1:
                ibSelectedRange.setBackgroundResource(R.drawable.ibtn_time_range_10m);
                break;
            case 2:
                ibSelectedRange.setBackgroundResource(R.drawable.ibtn_time_range_30m);
                break;
            case 3:
                ibSelectedRange.setBackgroundResource(R.drawable.ibtn_time_range_1h);
                break;
            case 4:
                ibSelectedRange.setBackgroundResource(R.drawable.ibtn_time_range_24h);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * E.g. 1800 gives index 2 and the 30m drawable, while 900 gives -1 and returns false.
     */
    public static boolean setSelectedRangeResourceByUts(ImageButton ibSelectedRange, int uts) {
        return setSelectedRangeResourceByIndex(ibSelectedRange, getRangeIndex(uts));
    }

    public static int getRangeIndex(int uts){
        // -1 marks a value that is not one of the five; CachedData.setTimeRange rejects the value
        // on that result.
        int rangeIndex = -1;
        switch(uts) {
            case 180:
                rangeIndex = 0;
                break;
            case 600:
                rangeIndex = 1;
                break;
            case 1800:
                rangeIndex = 2;
                break;
            case 3600:
                rangeIndex = 3;
                break;
            case 86400:
                rangeIndex = 4;
                break;
        }
        return rangeIndex;
    }
    public static int getRangeUts(int index){
        // Inverse of getRangeIndex: getRangeIndex(getRangeUts(i)) equals i for 0 to 4, and any
        // other index, e.g. 5, gives -1.
        return index == 0 ? 180 : index == 1 ? 600 : index == 2 ? 1800 : index == 3 ? 3600 : index ==4 ? 86400 : -1;
    }
}
