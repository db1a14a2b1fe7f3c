/*
 * Robolectric tests of FragmentStation inside DefaultActivity: the station picker dialog, the
 * GenData start and stop requests sent when switching stations, the three-second check after a
 * pick, reboot, token renewal, and how generation data is shown. launch signs in through
 * StandInApp, can pre-save a serial, and keeps the fragment so tests can feed GenData straight
 * into onGenData. openPicker opens the dialog from the station menu item. Requests the servers got
 * are read under the lock on standIn.circular.received. Server state is changed under
 * standIn.state, and holding that lock across a pick is how two tests keep the pick unanswered.
 */
package net.dalritec.circular.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.protobuf.MessageLite;

import net.dalritec.Circular2.GenData;
import net.dalritec.Circular2.GenDataStartRequest;
import net.dalritec.Circular2.GenDataStopRequest;
import net.dalritec.Circular2.StationListRequest;
import net.dalritec.Circular2.StationRebootRequest;
import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.circular.StandInApp;
import net.dalritec.circular.util.CustomDialog;
import net.dalritec.circular.view.DefaultActivity;
import net.dalritec.circular.view.UnknownStationRegisterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FragmentStationTest {
    private StandIn standIn;
    private ActivityController<DefaultActivity> controller;
    private DefaultActivity activity;
    private FragmentStation fragment;
    /**
     * Set by a test that destroyed the activity itself, so tearDown only stops the servers.
     */
    private boolean destroyed;

    @After
    public void tearDown() {
        if (!destroyed)
            controller.pause().stop().destroy();
        standIn.stop();
    }

    @Test
    public void pickingTheSecondStationSendsTheStopAndStartRequestsAndSavesItsSerial() throws Exception {
        launch(null);
        CustomDialog picker = openPicker();
        ListView list = picker.findViewById(R.id.listView);
        // The title counts all three stations.
        assertEquals("Select station(Total 3 stations)", ((TextView) picker.findViewById(R.id.dialogTitle)).getText().toString());
        // Row 0 shows no link icon while row 1 does; link returns null when the row's image has no
        // drawable.
        assertNull(link(list, 0));
        assertNotNull(link(list, 1));
        assertEquals(Color.GRAY, ((TextView) list.getChildAt(2).findViewById(R.id.textView1)).getCurrentTextColor());

        // Position 1 is the second row, CS-2001, whose name is "Windfield".
        list.performItemClick(list.getChildAt(1), 1, 1);
        StandInApp.waitFor(() -> genDataRequests().contains("start CS-2001"));
        List<String> sent = genDataRequests();
        // The stop for the station shown until now comes directly before the start for the picked
        // one.
        assertEquals("stop CS-1001", sent.get(sent.indexOf("start CS-2001") - 1));
        assertEquals("CS-2001", app().getPref().getString("serial", ""));
        StandInApp.waitFor(() -> activity.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        assertEquals("Windfield", text(R.id.tvStationName));
        // With the pick answered, letting the three-second check run must raise no alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPickTheServerDoesNotAnswerShowsTheRetryAlertAfterThreeSeconds() throws Exception {
        launch(null);
        ListView list = openPicker().findViewById(R.id.listView);
        // Holding standIn.state for the click and the three seconds keeps the servers from
        // answering the pick, so the check times out.
        synchronized (standIn.state) {
            list.performItemClick(list.getChildAt(1), 1, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.textConnectRetry), shadowOf(alert).getMessage().toString());
        // Counted before the retry tap, so the wait looks only for a new StationListRequest.
        long lists = count(StationListRequest.class);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInApp.waitFor(() -> count(StationListRequest.class) > lists);
    }

    @Test
    public void leavingWithinThreeSecondsOfAPickLeavesNoCheckBehind() throws Exception {
        launch(null);
        ListView list = openPicker().findViewById(R.id.listView);
        synchronized (standIn.state) {
            list.performItemClick(list.getChildAt(1), 1, 1);
            shadowOf(Looper.getMainLooper()).idle();
            // Destroyed while the pick is still unanswered; the three seconds idled below then
            // find no pending check to run.
            controller.pause().stop().destroy();
            destroyed = true;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void closingThePickerKeepsTheShownStationAfterARefreshReorderedOrEmptiedTheList() throws Exception {
        launch("CS-2001");
        CustomDialog picker = openPicker();
        synchronized (standIn.state) {
            // With CS-1001 offline, a refresh moves CS-2001 to the head of the list, as the wait
            // below confirms.
            standIn.state.station("CS-1001").online = false;
        }
        picker.onRefresh();
        StandInApp.waitFor(() -> app().getStationList().get(0).getSerial().equals("CS-2001"));
        picker.findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the picker keeps the station picked before, not whatever now sits at the same
        // position in the list.
        assertEquals("CS-2001", app().getCircularStation().getSerial());

        picker = openPicker();
        synchronized (standIn.state) {
            // An emptied list is the second case: cancelling must still keep CS-2001.
            standIn.state.stations.clear();
        }
        picker.onRefresh();
        StandInApp.waitFor(() -> app().getStationList().isEmpty());
        picker.findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CS-2001", app().getCircularStation().getSerial());
    }

    @Test
    public void afterAPickResumingAndRebootingActOnThePickedStation() throws Exception {
        launch(null);
        ListView list = openPicker().findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(1), 1, 1);
        View link = activity.findViewById(R.id.ivLink);
        StandInApp.waitFor(() -> link.getVisibility() == View.VISIBLE);
        int sent = genDataRequests().size();
        controller.pause().resume();
        StandInApp.waitFor(() -> genDataRequests().size() >= sent + 2);
        // Resuming restarts data for the picked station, not for the one saved at launch, as a
        // stop and start for CS-2001.
        assertEquals(Arrays.asList("stop CS-2001", "start CS-2001"), genDataRequests().subList(sent, sent + 2));
        link.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInApp.waitFor(() -> count(StationRebootRequest.class) == 1);
        assertEquals("CS-2001", rebootedSerial());
    }

    @Test
    public void theRegisterRowOpensTheStationAddScreen() throws Exception {
        launch(null);
        CustomDialog picker = openPicker();
        // the device has been up longer than the row's one-second tap guard
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        picker.findViewById(R.id.rlRegister).performClick();
        assertEquals(UnknownStationRegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipingThePickerAsksForTheListAgain() throws Exception {
        launch(null);
        CustomDialog picker = openPicker();
        synchronized (standIn.state) {
            // Renamed on the server so the refreshed list can be told apart from the old one.
            standIn.state.station("CS-1001").name = "Hilltop";
        }
        long lists = count(StationListRequest.class);
        SwipeRefreshLayout swipe = picker.findViewById(R.id.swipe_layout);
        // Robolectric draws no frames, so the swipe's ring animation, whose end calls the listener, never ends.
        swipe.setRefreshing(true);
        picker.onRefresh();
        StandInApp.waitFor(() -> count(StationListRequest.class) > lists);
        // The fragment clears the refreshing flag itself once the answer arrives.
        StandInApp.waitFor(() -> !swipe.isRefreshing());
        ListView list = picker.findViewById(R.id.listView);
        StandInApp.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // frames lay out the rows
            return ((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getText().toString().equals("Hilltop");
        });
    }

    @Test
    public void liveGenerationDataFillsTheCurrentViewAndTheButtonsSwitchViews() throws Exception {
        launch(null);
        // "-" is what the field shows before the first generation data arrives.
        StandInApp.waitFor(() -> !text(R.id.tvLEDVoltage).equals("-"));
        activity.findViewById(R.id.rlIvAllBattery).performClick();
        assertEquals(activity.getString(R.string.textTotalGeneration), text(R.id.tvCurrent));
        // Redrawn after the camera image, the top card still fills its own bounds.
        View top = activity.findViewById(R.id.ivTop);
        Canvas canvas = new Canvas(Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888));
        top.draw(canvas);
        activity.findViewById(R.id.ivCamera).draw(canvas);
        top.draw(canvas);
        assertEquals(new Rect(0, 0, top.getWidth(), top.getHeight()), top.getBackground().getBounds());
        // The all-battery view hides the wind panel.
        assertEquals(View.GONE, activity.findViewById(R.id.llRootWind).getVisibility());
        StandInApp.waitFor(() -> !text(R.id.tvCurrentGenerationValue).equals("-"));
        activity.findViewById(R.id.rlIvChart).performClick();
        // Each button switches panels: the chart hides llRoot, the current-battery view shows the
        // LED panel, and the list hides the battery panel.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llRoot).getVisibility());
        activity.findViewById(R.id.rlIvCurrentBattery).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llRootLED).getVisibility());
        activity.findViewById(R.id.rlIvList).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llRootBattery).getVisibility());
    }

    @Test
    public void buildingTheStationScreenUpdatesTheToken() throws Exception {
        launch(null);
        SharedPreferences pref = app().getSharedPreferences("circular_preference", Context.MODE_PRIVATE);
        // The saved token changes after the screen is built; the new one starts with the old token
        // followed by "-".
        StandInApp.waitFor(() -> !pref.getString("token", "").equals("tok-alice"));
        assertTrue(pref.getString("token", "").startsWith("tok-alice-"));
        // The in-memory token matches the saved one.
        assertEquals(pref.getString("token", ""), app().getToken());
    }

    @Test
    public void longPressingTheLinkIconAndConfirmingRebootsTheStation() throws Exception {
        launch("CS-2001");
        View link = activity.findViewById(R.id.ivLink);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInApp.waitFor(() -> count(StationRebootRequest.class) == 1);
        assertEquals("CS-2001", rebootedSerial());
    }

    @Test
    public void pickingAnotherStationStartsTheTotalsAfresh() throws Exception {
        launch("CS-1002");
        activity.findViewById(R.id.rlIvAllBattery).performClick();
        // In the totals view, a wind power of 100000 shows as "100000.0".
        fragment.onGenData(GenData.newBuilder().setWindPower(100000).build());
        assertEquals("100000.0", text(R.id.tvWindVal));
        ListView list = openPicker().findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        StandInApp.waitFor(() -> !text(R.id.tvWindVal).equals("-") && !text(R.id.tvWindVal).equals("100000.0"));
        // A value below 1000 means the totals restarted for the new station instead of adding to
        // 100000.
        assertTrue(Float.parseFloat(text(R.id.tvWindVal)) < 1000);
    }

    @Test
    public void ledOnTimeReadsAsHoursAndMinutes() throws Exception {
        launch("CS-1002");
        int[] onTimes = {45, 930, 1245};
        // 45 is shown unchanged, while 930 splits into 9 and 30, and 1245 into 12 and 45.
        String[] shown = {"45", "9시 30분", "12시 45분"};
        for (int i = 0; i < onTimes.length; i++) {
            fragment.onGenData(GenData.newBuilder().setLed1OnTime(onTimes[i]).build());
            assertEquals(shown[i], text(R.id.tvLEDOnTime));
        }
    }

    @Test
    public void currentsAreRedBelowZeroAndBlueOtherwise() throws Exception {
        launch("CS-1002");
        int red = activity.getColor(R.color.colorSensorRed);
        int blue = activity.getColor(R.color.colorSensorBlue);
        // −1 and −2 turn red while 0 turns blue, so zero counts as not below zero.
        fragment.onGenData(GenData.newBuilder().setBatteryAmpare(-1).setWindGenAmpare(0).setPvAmpare(-2).build());
        assertEquals(red, color(R.id.tvBatteryAmpare));
        assertEquals(blue, color(R.id.tvWindAmpare));
        assertEquals(red, color(R.id.tvSolarAmpare));
        activity.findViewById(R.id.rlIvAllBattery).performClick();
        // In the totals view, the wind charge current colours tvBatteryVoltage and the solar
        // charge current colours tvBatteryAmpare.
        fragment.onGenData(GenData.newBuilder().setBatteryChargeWindAmpare(-1).setBatteryChargePvAmpare(0).build());
        assertEquals(red, color(R.id.tvBatteryVoltage));
        assertEquals(blue, color(R.id.tvBatteryAmpare));
    }

    private void launch(String savedSerial) throws Exception {
        standIn = StandInApp.start("alice", "tok-alice");
        if (savedSerial != null)
            app().getPref().edit().putString("serial", savedSerial).commit();
        controller = StandInApp.launch();
        activity = controller.get();
        // The fragment that stationContainer hosts, kept so tests can call onGenData directly.
        fragment = (FragmentStation) activity.getSupportFragmentManager().findFragmentById(R.id.stationContainer);
    }

    private CustomDialog openPicker() {
        // The menu item opens the picker, and idling lets the dialog show before it is fetched as
        // the latest dialog.
        shadowOf(activity).clickMenuItem(R.id.action_station_list);
        shadowOf(Looper.getMainLooper()).idle();
        return (CustomDialog) ShadowDialog.getLatestDialog();
    }

    private int color(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private static Object link(ListView list, int row) {
        return ((ImageView) list.getChildAt(row).findViewById(R.id.imageView2)).getDrawable();
    }

    private String text(int id) {
        return StandInApp.text(activity, id);
    }

    private CustomApplication app() {
        return (CustomApplication) RuntimeEnvironment.getApplication();
    }

    private long count(Class<? extends MessageLite> type) {
        synchronized (standIn.circular.received) {
            return standIn.circular.received.stream().filter(type::isInstance).count();
        }
    }

    /**
     * The serial of the first StationRebootRequest received; it throws if none has arrived.
     */
    private String rebootedSerial() {
        synchronized (standIn.circular.received) {
            return standIn.circular.received.stream().filter(StationRebootRequest.class::isInstance)
                    .map(m -> ((StationRebootRequest) m).getSerial()).findFirst().get();
        }
    }

    /**
     * Turns the received start and stop requests into "start SERIAL" and "stop SERIAL" strings, in
     * the order received, skipping every other message type.
     */
    private List<String> genDataRequests() {
        List<String> list = new ArrayList<>();
        synchronized (standIn.circular.received) {
            for (MessageLite m : standIn.circular.received) {
                if (m instanceof GenDataStartRequest)
                    list.add("start " + ((GenDataStartRequest) m).getSerial());
                else if (m instanceof GenDataStopRequest)
                    list.add("stop " + ((GenDataStopRequest) m).getSerial());
            }
        }
        return list;
    }
}
