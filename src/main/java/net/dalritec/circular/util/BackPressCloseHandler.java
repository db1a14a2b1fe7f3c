/*
 * Makes back exit only when it is pressed twice within 2000 ms: the first press records the time
 * and shows a toast.
 */
package net.dalritec.circular.util;

import android.app.Activity;
import android.widget.Toast;

import net.dalritec.circular.R;

public class BackPressCloseHandler {

    private long mBackKeyPressedTime = 0;
    private Toast mToast;
    private final Activity mActivity;

    public BackPressCloseHandler(Activity context) {
        this.mActivity = context;
    }

    public void onBackPressed() {
        // mBackKeyPressedTime starts at 0, so the first press always lands here and creates mToast
        // before the branch below cancels it.
        if (System.currentTimeMillis() > mBackKeyPressedTime + 2000) {
            mBackKeyPressedTime = System.currentTimeMillis();
            showGuide();
            return;
        }
        if (System.currentTimeMillis() <= mBackKeyPressedTime + 2000) {
            mActivity.finish();
            mToast.cancel();

        }
    }

    public void showGuide() {
        mToast = Toast.makeText(mActivity, mActivity.getResources().getString(R.string.notice_press_backkey_to_finish), Toast.LENGTH_SHORT);
        mToast.show();
    }
}
