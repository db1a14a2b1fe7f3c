package net.dalritec.viewer.recordingbar;

import android.os.AsyncTask;
import android.view.ViewGroup;

/**
 * Slides the cursor view horizontally over ANIM_FRAME steps, one step every ANIM_DELAY
 * milliseconds. params[0] is the target and params[1] the start position.
 */
class RecordingBarFragmentClosure7 extends AsyncTask<Integer, Float, String> {
    final RecordingBarFragment recordingBarFragment;

    RecordingBarFragmentClosure7(final RecordingBarFragment recordingBarFragment) {
        this.recordingBarFragment = recordingBarFragment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... params) {
        // The integer difference is divided by ANIM_FRAME; if both are ints, the fraction is
        // dropped before the float conversion, so the cursor can land short of the target.
        float stepPerFrame = (params[0] - params[1]) / recordingBarFragment.ANIM_FRAME;
        for (int frame=0; frame<recordingBarFragment.ANIM_FRAME; frame++) {
            publishProgress(stepPerFrame);
            try {
                Thread.sleep((long) recordingBarFragment.ANIM_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        float stepScreenPosition = values[0];

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)recordingBarFragment.mCursorView.getLayoutParams();
        // The += adds a float to an int margin, so any fractional part of each step is dropped.
        marginLayoutParams.leftMargin += stepScreenPosition;
        recordingBarFragment.mCursorView.setLayoutParams(marginLayoutParams);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
