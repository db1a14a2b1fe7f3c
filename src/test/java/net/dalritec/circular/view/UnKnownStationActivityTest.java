/*
 * Checks the screen shown to a signed-in user with no station, carol, and where each of its
 * buttons leads. openFromTheLauncher reaches it the way the program does, through DefaultActivity
 * after that screen's first station-list request, while open builds it directly and leaves
 * launcher null. stationListRequests counts the StationListRequest messages standIn has received,
 * so tests can wait for the list to be asked again after checkAgain or after logout. The scan
 * tests feed results back through the shadow activity, and the register and logout tests check
 * which screen each button starts and that this one finishes.
 */
package net.dalritec.circular.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.dalritec.Circular2;
import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.circular.StandInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class UnKnownStationActivityTest {
    private StandIn standIn;
    private ActivityController<DefaultActivity> launcher;
    private ActivityController<UnKnownStationActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Null when the screen was built by open instead of openFromTheLauncher.
        if (launcher != null) launcher.pause().stop().destroy();
        standIn.stop();
    }

    /** Carol has no station: the launcher opens this screen, as the program does. */
    private UnKnownStationActivity openFromTheLauncher() throws Exception {
        standIn = StandInApp.start("carol", "tok-carol");
        launcher = Robolectric.buildActivity(DefaultActivity.class).setup();
        // The launcher decides where to go only after the list answer comes back, so its next
        // started activity appears asynchronously.
        StandInApp.waitFor(() -> shadowOf(launcher.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        // Pause the launcher, create the new screen, then stop the launcher: the same order
        // Android uses when one activity replaces another.
        launcher.pause();
        controller = Robolectric.buildActivity(UnKnownStationActivity.class, intent).setup();
        launcher.stop();
        return controller.get();
    }

    private UnKnownStationActivity open() throws Exception {
        standIn = StandInApp.start("carol", "tok-carol");
        controller = Robolectric.buildActivity(UnKnownStationActivity.class).setup();
        return controller.get();
    }

    private long stationListRequests() {
        // Streams the list while holding its lock, so an add made under the same lock cannot
        // interleave with the count.
        synchronized (standIn.circular.received) {
            return standIn.circular.received.stream().filter(m -> m instanceof Circular2.StationListRequest).count();
        }
    }

    @Test
    public void checkAgainFindsANewlySharedStationAndBringsTheStartScreenForward() throws Exception {
        UnKnownStationActivity activity = openFromTheLauncher();
        assertEquals("Signed in as carol", StandInApp.text(activity, R.id.tvID));
        // One request comes from the launcher; sharing CS-2001 only after it makes the second
        // request the first one to see carol in sharedWith.
        StandInApp.waitFor(() -> stationListRequests() == 1);
        synchronized (standIn.state) {
            standIn.state.station("CS-2001").sharedWith.add("carol");
        }

        activity.findViewById(R.id.btnCheckAgain).performClick();

        // Check again sends a second request carrying carol's token, and the answer, which now
        // lists a station, brings DefaultActivity forward with CLEAR_TOP and SINGLE_TOP.
        StandInApp.waitFor(() -> stationListRequests() == 2);
        Circular2.StationListRequest last = (Circular2.StationListRequest)
                standIn.circular.received.get(standIn.circular.received.size() - 1);
        assertEquals("tok-carol", last.getAccessToken());
        StandInApp.waitFor(() -> shadowOf(launcher.get()).peekNextStartedActivity() != null);
        Intent front = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(DefaultActivity.class.getName(), front.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, front.getFlags());
    }

    @Test
    public void aScannedCodeThatIsNotAStationGetsAToast() throws Exception {
        UnKnownStationActivity activity = open();
        activity.findViewById(R.id.btnQR).performClick();

        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A URL does not have the form of a station code, so the screen asks again for the
        // station's QR code in a toast.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://example.org/not-a-station"));

        assertEquals(activity.getString(R.string.textNowQRCodeTheStation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStationCodeOrACancelledScanGetsNoToast() throws Exception {
        UnKnownStationActivity activity = open();
        activity.findViewById(R.id.btnQR).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "02:00:00:00:30:01,CS-3001"));
        // A cancelled scan arrives with no data intent; neither this result nor the station code
        // may toast.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);

        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void serialEntryOpensTheRegisterScreen() throws Exception {
        UnKnownStationActivity activity = open();
        activity.findViewById(R.id.btnSerial).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnknownStationRegisterActivity.class.getName(), next.getComponent().getClassName());
        // Serial entry replaces this screen rather than stacking the register screen on top of it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutClearsThePreferencesAndOpensDefaultActivityWhichAsksForTheList() throws Exception {
        UnKnownStationActivity activity = openFromTheLauncher();
        CustomApplication app = (CustomApplication) activity.getApplication();
        // Puts a value in the preferences so that the emptiness check below proves logout cleared
        // them.
        app.getPref().edit().putString("serial", "CS-1001").commit();

        activity.findViewById(R.id.btnLogout).performClick();

        assertTrue(app.getPref().getAll().isEmpty());
        assertEquals("", app.getToken());
        assertEquals("", app.getId());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DefaultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The session is attached already: the new start screen asks for the list and shows what it brings.
        controller.pause();
        ActivityController<DefaultActivity> start = Robolectric.buildActivity(DefaultActivity.class, next).setup();
        controller.stop();
        StandInApp.waitFor(() -> shadowOf(start.get()).peekNextStartedActivity() != null);
        // Two requests in all, the first launcher's and the new start screen's; carol still has no
        // station, so the start screen opens this screen again.
        assertEquals(2, stationListRequests());
        assertEquals(UnKnownStationActivity.class.getName(),
                shadowOf(start.get()).getNextStartedActivity().getComponent().getClassName());
        start.pause().stop().destroy();
    }
}
