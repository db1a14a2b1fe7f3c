/*
 * Shows a toast and then plays a short beep on the notification stream. The tone generator is
 * released once the beep has had time to finish.
 */
package net.dalritec.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

/**
 * Shows a short message to the user as a framework Toast, with a short beep. The view gives the
 * context when none is passed.
 */
public class SnackBarWithSound {
    private static final int BEEP_MS = 150;

    public static void show(Context context, View view, String text, int duration) {
        // With no context, the view's context is used; with neither, nothing is shown or played.
        if (context == null && view != null) {
            context = view.getContext();
        }
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, duration).show();
        beep();
    }

    private static void beep() {
        final ToneGenerator toneGenerator;
        try {
            // Volume 80 on ToneGenerator's 0–100 scale. If construction throws, only the toast
            // appears.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        } catch (RuntimeException e) {
            DebugLog.e("ToneGenerator unavailable (" + e + ")");
            return;
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        // Release is delayed 50 ms past the tone length, 200 ms in all, so that releasing does not
        // cut the beep short.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toneGenerator.release();
            }
        }, BEEP_MS + 50);
    }
}
