package net.dalritec.utils;

import android.util.Log;

/**
 * Writes debug and error lines to Android's log under one tag.
 */
public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void d(String msg) {
        // Every line uses one tag, so filtering logcat on DebugLog shows all of them.
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
