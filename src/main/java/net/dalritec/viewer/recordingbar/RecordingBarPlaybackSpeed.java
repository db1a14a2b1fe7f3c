/*
 * Maps playback speeds 1, 2, 4 and 8 to indexes 0 to 3 and back, and sets the matching speed
 * drawable on an ImageButton. Setting by speed first converts through getIndex, so an unsupported
 * speed becomes -1, which leaves the button unchanged and returns false.
 */
package net.dalritec.viewer.recordingbar;

import android.widget.ImageButton;

import net.dalritec.recordingbar.R;

public class RecordingBarPlaybackSpeed {

    /**
     * Any index outside 0 to 3 returns false and leaves the background as it was.
     */
    public static boolean setSelectedSpeedResourceByIndex(ImageButton ibSelectedSpeed, int index) {
        boolean result = true;
        switch (index) {
            case 0:
                ibSelectedSpeed.setBackgroundResource(R.drawable.ibtn_speed_range_x1);
                break;
            case 1:
                ibSelectedSpeed.setBackgroundResource(R.drawable.ibtn_speed_range_x2);
                break;
            case 2:
                ibSelectedSpeed.setBackgroundResource(R.drawable.ibtn_speed_range_x4);
                break;
            case 3:
                ibSelectedSpeed.setBackgroundResource(R.drawable.ibtn_speed_range_x8);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public static boolean setSelectedSpeedResourceBySpeed(ImageButton ibSelectedSpeed, int speed) {
        return setSelectedSpeedResourceByIndex(ibSelectedSpeed, getIndex(speed));
    }

    public static int getIndex(int speed){
        // Stays -1 for any other speed, e.g. 3.
        int index = -1;
        switch(speed) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 1;
                break;
            case 4:
                index = 2;
                break;
            case 8:
                index = 3;
                break;
        }
        return index;
    }
    public static int getSpeed(int index){
        // Any index outside 0 to 3 falls back to speed 1, e.g. getSpeed(7) is 1, so
        // getIndex(getSpeed(7)) is 0, not 7.
        return index == 0 ? 1 : index == 1 ? 2 : index == 2 ? 4 : index == 3 ? 8 : 1;
    }
}
