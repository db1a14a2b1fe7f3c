/*
 * Robolectric tests of how CustomApplication runs its server session and chooses a station. Each
 * test calls launch, which starts the servers through StandInApp, signs in "alice", can pre-save a
 * station serial, and builds DefaultActivity until a station name shows. Network changes are made
 * by setting the shadow ConnectivityManager's active network and then sending the connectivity
 * broadcast. Outcomes are read from mServerSession, the app's preferences and the requests
 * recorded in standIn.circular.received. tearDown finishes the activity's lifecycle before
 * stopping the servers.
 */
package net.dalritec.circular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;

import net.dalritec.Circular2.RegistrationViewerRequest;
import net.dalritec.Circular2.Station;
import net.dalritec.circular.view.DefaultActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.stream.Collectors;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {
    private StandIn standIn;
    private ActivityController<DefaultActivity> controller;
    private DefaultActivity activity;
    /**
     * Set by a test that has already paused and stopped the activity itself, so tearDown does not
     * step it through those states a second time.
     */
    private boolean stopped;

    @After
    public void tearDown() {
        // The activity is destroyed before standIn.stop, so nothing in the app is still running
        // against servers that have gone away.
        if (!stopped)
            controller.pause().stop();
        controller.destroy();
        standIn.stop();
    }

    @Test
    public void connectivityLossStopsTheSessionAndItsReturnStartsItAgain() throws Exception {
        launch(null);
        connectivityChanged();
        // A null active network is how the test goes offline; the broadcast that follows must drop
        // the session.
        network().setActiveNetworkInfo(null);
        connectivityChanged();
        assertNull(app().mServerSession);
        // leaving the screen and coming back while offline
        controller.pause().resume();
        network().setActiveNetworkInfo(wifi());
        connectivityChanged();
        // Two registrations, one from launch and one after wifi returns, show the session was
        // started again; the wait fails after ten seconds otherwise.
        StandInApp.waitFor(() -> registrations() == 2);
    }

    @Test
    public void backTwiceExitsAndWithNoVisibleScreenTheSessionStops() throws Exception {
        launch(null);
        connectivityChanged();
        pressBack();
        // The first back press only shows the toast and leaves the activity running.
        assertEquals(activity.getString(R.string.notice_press_backkey_to_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
        // Once the finishing activity is paused and stopped, no screen is visible, which is the
        // case this test checks.
        controller.pause().stop();
        stopped = true;
        assertNull(app().mServerSession);
        network().setActiveNetworkInfo(wifi());
        connectivityChanged();
        // Even a broadcast that reports wifi does not bring the session back while no screen is
        // visible.
        assertNull(app().mServerSession);
        // a rendezvous connection completing now has no session to ask for data on
        app().onConnected(null, null);
    }

    @Test
    public void theListPutsOnlineStationsFirstInArrivalOrderAndTheFirstIsSaved() throws Exception {
        launch(null);
        assertEquals(Arrays.asList("Hillside", "Windfield", "Riverside"),
                app().getStationList().stream().map(Station::getName).collect(Collectors.toList()));
        // With no saved serial, the first station in the list, CS-1001, is written to the "serial"
        // preference.
        assertEquals("CS-1001", app().getPref().getString("serial", ""));
    }

    @Test
    public void aSavedSerialMissingFromTheListUsesTheFirstStationAndStaysSaved() throws Exception {
        // CS-9999 is not in the station list the servers return.
        launch("CS-9999");
        assertEquals("CS-1001", app().getCircularStation().getSerial());
        // The fallback does not overwrite the saved preference.
        assertEquals("CS-9999", app().getPref().getString("serial", ""));
    }

    private void launch(String savedSerial) throws Exception {
        standIn = StandInApp.start("alice", "tok-alice");
        // commit writes synchronously, so the value is in place before the activity is built and
        // reads it.
        if (savedSerial != null)
            app().getPref().edit().putString("serial", savedSerial).commit();
        controller = StandInApp.launch();
        activity = controller.get();
    }

    private void pressBack() {
        // A down and an up event together make one complete back key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The connectivity broadcast; the first after registration is the one the system sends at once. */
    private void connectivityChanged() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the receivers before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NetworkInfo wifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
    }

    private ShadowConnectivityManager network() {
        return shadowOf(app().getSystemService(ConnectivityManager.class));
    }

    private long registrations() {
        // received is locked for the whole count, so the stream never runs while another holder of
        // the same lock changes the list.
        synchronized (standIn.circular.received) {
            return standIn.circular.received.stream().filter(RegistrationViewerRequest.class::isInstance).count();
        }
    }

    private static CustomApplication app() {
        return (CustomApplication) RuntimeEnvironment.getApplication();
    }
}
