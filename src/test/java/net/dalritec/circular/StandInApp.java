package net.dalritec.circular;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.dalritec.circular.view.DefaultActivity;
import net.dalritec.circular.view.StationInfoActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/** Test helper: the stand-in servers, a signed-in user, and waiting on the main looper. */
public final class StandInApp {
    private StandInApp() {
    }

    /** Starts the stand-in and points the app at it; the user is signed in as a signed-in install is. */
    public static StandIn start(String userId, String token) throws Exception {
        StandIn standIn = StandIn.start("stubs/standin.json");
        standIn.pointAppAtThis();
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        // Sets both the stored preferences and the in-memory fields, so the app finds the user
        // signed in whichever it reads.
        app.getPref().edit().putString("token", token).putString("id", userId).commit();
        app.setToken(token);
        app.setId(userId);
        // A fixed ANDROID_ID per user gives each user a stable device id across runs.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + userId);
        return standIn;
    }

    /** Launches DefaultActivity as Android does and waits until the station screen shows a station's name. */
    public static ActivityController<DefaultActivity> launch() throws InterruptedException {
        // setup takes the activity through create, start, resume and becoming visible.
        ActivityController<DefaultActivity> home = Robolectric.buildActivity(DefaultActivity.class).setup();
        DefaultActivity activity = home.get();
        // The view can still be missing before the station fragment is attached, hence the null
        // check ahead of reading its text.
        waitFor(() -> activity.findViewById(R.id.tvStationName) != null
                && text(activity, R.id.tvStationName).length() > 0);
        return home;
    }

    /** Taps the view and builds the screen it starts, the tapped screen paused before and stopped after. */
    public static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from,
            int viewId, Class<T> next) {
        // Mirrors Android's order when one screen starts another: the old one pauses, the new one
        // is created and resumed, and only then does the old one stop.
        from.get().findViewById(viewId).performClick();
        from.pause();
        ActivityController<T> controller =
                Robolectric.buildActivity(next, shadowOf(from.get()).getNextStartedActivity()).setup();
        from.stop();
        return controller;
    }

    /** Opens the info screen from the station screen once the info button's one-second guard has passed. */
    public static ActivityController<StationInfoActivity> openInfo(ActivityController<DefaultActivity> home) {
        // Moves the looper clock one second forward, so a tap guard measured from uptime lets the
        // click through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return open(home, R.id.btnInfo, StationInfoActivity.class);
    }

    /** The text of the activity's TextView with the id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the text into a user search field and waits out the pause after which the screen lists the matches. */
    public static ListView searchUsers(Activity screen, int fieldId, String text) throws InterruptedException {
        ((EditText) screen.findViewById(fieldId)).setText(text);
        // Advancing 500 ms lets the search delay run out. The list appears only once the server's
        // answer arrives, hence the wait after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView list = screen.findViewById(R.id.list);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    /** The text of the view with the id in the list's row at the position. */
    public static String row(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row, so this works even when the list
        // has not been laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the button and returns the message of the alert that the answer brings. */
    public static String alertAfter(Activity screen, int buttonId) throws InterruptedException {
        // Cleared first so an alert from earlier cannot satisfy the wait.
        ShadowAlertDialog.reset();
        screen.findViewById(buttonId).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit uses wall-clock time, because idle() runs only the tasks due now and does not
        // move the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after every idle pass, so a condition that already holds
            // returns after one pass.
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping briefly gives work on other threads time to post its results to the main
            // looper.
            Thread.sleep(20);
        }
    }
}
