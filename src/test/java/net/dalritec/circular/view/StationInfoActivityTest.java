/*
 * Exercises the station info screen opened from alice's station screen against a StandIn:
 * renaming, deleting, the shared users list, refresh by swipe, an expired token and refused
 * requests. openInfo sets the StandIn, home and info and may preset the saved serial. backHome
 * closes info in Android's order and sets it to null, which tearDown checks to choose whether home
 * or info still needs pausing. alertMessage, received and swipeDown wait for alerts, count
 * requests the StandIn got and pull to refresh. Tests change the StandIn's state under its lock so
 * the next request is answered differently.
 */
package net.dalritec.circular.view;

import static net.dalritec.circular.StandInApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.dalritec.Circular2;
import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.circular.StandInApp;
import net.dalritec.circular.util.CustomUserListDialog;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StationInfoActivityTest {
    private StandIn standIn;
    private ActivityController<DefaultActivity> home;
    private ActivityController<StationInfoActivity> info;
    private Intent infoIntent;

    @After
    public void tearDown() {
        // When a test has returned home, only home is left to pause and stop.
        if (info != null) info.pause().stop().destroy();
        else home.pause().stop();
        home.destroy();
        standIn.stop();
    }

    /** Leaves the info screen for the station screen, as Android does after the screen finished. */
    private DefaultActivity backHome() {
        info.pause();
        // home resumes before info is stopped and destroyed, as when an activity finishes.
        home.restart().resume();
        info.stop().destroy();
        info = null;
        return home.get();
    }

    /** Starts the app as alice, the serial saved if given, and opens the info screen from the station screen. */
    private StationInfoActivity openInfo(String serial) throws Exception {
        standIn = StandInApp.start("alice", "tok-alice");
        // Committed before launch so the app starts on this station; null keeps the default first
        // station.
        if (serial != null) app().getPref().edit().putString("serial", serial).commit();
        home = StandInApp.launch();
        info = StandInApp.openInfo(home);
        StationInfoActivity screen = info.get();
        // Kept so the station screen can later be handed the result of this exact request.
        infoIntent = screen.getIntent();
        // "-" is shown until the details arrive.
        StandInApp.waitFor(() -> !text(screen, R.id.tvSerial).equals("-"));
        return screen;
    }

    private static CustomApplication app() {
        return (CustomApplication) RuntimeEnvironment.getApplication();
    }

    private static String alertMessage() throws InterruptedException {
        // Polls until the latest alert is showing, since it may appear only after an answer
        // arrives.
        StandInApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private long received(Class<?> type) {
        synchronized (standIn.circular.received) {
            return standIn.circular.received.stream().filter(type::isInstance).count();
        }
    }

    @Test
    public void renamingReturnsTheNewNameToTheStationScreenAndAnEmptyNameIsRefused() throws Exception {
        StationInfoActivity screen = openInfo(null);
        assertEquals("alice", text(screen, R.id.tvOwner));
        assertEquals("02:00:00:00:10:01", text(screen, R.id.tvMAC));
        assertEquals("Online", text(screen, R.id.tvPing));
        assertEquals("198.51.100.21:40001", text(screen, R.id.tvPublicAddress));

        shadowOf(screen).clickMenuItem(R.id.action_setting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming with the field still empty leaves the dialog open.
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Hilltop");
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals("The station name was changed.", alertMessage());
        // The empty attempt sent nothing, so only the Hilltop request reached the StandIn.
        assertEquals(1, received(Circular2.UpdateStationNameRequest.class));
        StandInApp.waitFor(() -> "Hilltop".equals(String.valueOf(screen.getSupportActionBar().getTitle())));

        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        DefaultActivity activity = backHome();
        // Delivers the info screen's result to the station screen as Android would, then runs the
        // looper so the name updates.
        shadowOf(activity).receiveResult(infoIntent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hilltop", text(activity, R.id.tvStationName));
    }

    /** Confirms the delete dialog and the alert that follows. */
    private void delete(StationInfoActivity screen) throws InterruptedException {
        screen.findViewById(R.id.rlDelete).performClick();
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("The station was deleted.", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deletingShowsTheNextStationOrTheUnknownStationScreenWhenNoneIsLeft() throws Exception {
        StationInfoActivity screen = openInfo(null);
        delete(screen);
        StandInApp.waitFor(() -> text(screen, R.id.tvSerial).equals("CS-1002"));
        assertEquals("Offline", text(screen, R.id.tvPing));
        // The saved serial follows the station now shown.
        assertEquals("CS-1002", app().getPref().getString("serial", null));
        // a refresh now asks for the station shown
        synchronized (standIn.state) {
            standIn.state.station("CS-1002").online = true;
        }
        swipeDown(screen.findViewById(R.id.swipe_layout));
        StandInApp.waitFor(() -> text(screen, R.id.tvPing).equals("Online"));
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        DefaultActivity activity = backHome();
        // A cancelled result carries no data, yet the station screen must show the remaining
        // station.
        shadowOf(activity).receiveResult(infoIntent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Riverside", text(activity, R.id.tvStationName));
        // Riverside is offline: its name is grey.
        assertEquals(Color.LTGRAY, ((TextView) activity.findViewById(R.id.tvStationName)).getCurrentTextColor());

        synchronized (standIn.state) {
            // Leaves CS-1002 as the only station, so deleting it leaves none.
            standIn.state.stations.removeIf(station -> !station.serial.equals("CS-1002"));
        }
        info = StandInApp.openInfo(home);
        StationInfoActivity last = info.get();
        StandInApp.waitFor(() -> text(last, R.id.tvSerial).equals("CS-1002"));
        delete(last);
        StandInApp.waitFor(() -> shadowOf(last).peekNextStartedActivity() != null);
        assertEquals(UnKnownStationActivity.class.getName(),
                shadowOf(last).getNextStartedActivity().getComponent().getClassName());
        assertTrue(last.isFinishing());
        // With no station left, the saved serial becomes an empty string.
        assertEquals("", app().getPref().getString("serial", null));
    }

    @Test
    public void theOwnerSeesTheSharedUsers() throws Exception {
        StationInfoActivity screen = openInfo(null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlTransfer).getVisibility());
        screen.findViewById(R.id.rlSharedUserList).performClick();
        StandInApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomUserListDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Alice's station has one shared user, bob.
        assertEquals("Shared users(Total 1 users)", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        ListView list = dialog.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bob", ((TextView) row.findViewById(R.id.textView1)).getText().toString());

        // A pull to refresh clears the spinner without ending a thread, as that would end the app.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Collects anything thrown on other threads during the refresh; reset to null afterwards
        // so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        SwipeRefreshLayout swipe = dialog.findViewById(R.id.swipe_layout);
        swipe.setRefreshing(true);
        ((CustomUserListDialog) dialog).onRefresh();
        StandInApp.waitFor(() -> !swipe.isRefreshing());
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void aSharedStationHidesTransferAndRefusesTheSharedUsersList() throws Exception {
        StationInfoActivity screen = openInfo("CS-2001");
        // CS-2001 is owned by bob, so alice sees it as shared.
        assertEquals("bob", text(screen, R.id.tvOwner));
        assertEquals(View.GONE, screen.findViewById(R.id.rlTransfer).getVisibility());
        screen.findViewById(R.id.rlSharedUserList).performClick();
        assertEquals("Only the station owner can view the shared users.", alertMessage());
    }

    /**
     * Pulls the details down past the refresh distance. Robolectric runs the spinner's animation but
     * skips the View.onAnimationEnd a drawn frame calls at its end, so that call is made here.
     */
    private static void swipeDown(ViewGroup swipe) {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Ten moves in 40 pixel steps, from 40 to 400, carry the pull 390 pixels below the down at
        // 10.
        for (int y = 40; y <= 400; y += 40)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, 400, 0));
        // One second lets the spinner's animation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ReflectionHelpers.callInstanceMethod(swipe.getChildAt(1), "onAnimationEnd");
    }

    @Test
    public void aSwipeReloadsTheDetails() throws Exception {
        StationInfoActivity screen = openInfo(null);
        synchronized (standIn.state) {
            // Set before the swipe so the reload has a different answer to show.
            standIn.state.station("CS-1001").online = false;
        }
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_layout);
        swipeDown(swipe);
        StandInApp.waitFor(() -> text(screen, R.id.tvPing).equals("Offline"));
        StandInApp.waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void anExpiredTokenAlertsAndReturnsToTheStart() throws Exception {
        StationInfoActivity screen = openInfo(null);
        synchronized (standIn.state) {
            // With alice gone from the users, her saved token no longer signs in.
            standIn.state.users.removeIf(user -> user.id.equals("alice"));
        }
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_layout);
        swipeDown(swipe);
        assertEquals("Your sign-in has expired. Please sign in again.", alertMessage());
        StandInApp.waitFor(() -> !swipe.isRefreshing());
        // After the alert the app goes back to its first screen.
        assertEquals(DefaultActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedRequestsShowTheirAlerts() throws Exception {
        StationInfoActivity screen = openInfo(null);
        shadowOf(screen).clickMenuItem(R.id.action_setting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("   ");
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals("Please check the information and try again.", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        synchronized (standIn.state) {
            // With bob as owner, alice's delete request is refused.
            standIn.state.station("CS-1001").owner = "bob";
        }
        screen.findViewById(R.id.rlDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("alice has no permission for this station.", alertMessage());
    }
}
