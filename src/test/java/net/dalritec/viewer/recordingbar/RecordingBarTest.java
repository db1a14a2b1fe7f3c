/*
 * Drives the camera playback screen end to end under Robolectric against a StandIn server, through
 * the recording bar's touch view, menus and buttons. Each test starts the StandIn and opens the
 * camera screen from the home screen. It then waits for the time text. Results are read from the
 * StreamingStartRequest messages the StandIn received, the last being the seek currently asked
 * for, and from texts on screen. Touches are built by hand, and the main looper is idled so posted
 * work runs before the checks.
 */
package net.dalritec.viewer.recordingbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dalritec.Circular2.StreamingStartRequest;
import net.dalritec.circular.StandInApp;
import net.dalritec.circular.view.DefaultActivity;
import net.dalritec.circular.view.StationCameraPlayActivity;
import net.dalritec.recordingbar.R;
import net.dalritec.utils.ComputableDate;
import net.dalritec.viewer.CachedData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.StandIn;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class RecordingBarTest {
    private StandIn standIn;
    private ActivityController<DefaultActivity> home;
    private ActivityController<StationCameraPlayActivity> controller;
    private StationCameraPlayActivity activity;

    @Before
    public void openTheCamera() throws Exception {
        standIn = StandInApp.start("alice", "tok-alice");
        home = StandInApp.launch();
        controller = StandInApp.open(home, net.dalritec.circular.R.id.ivCamera, StationCameraPlayActivity.class);
        activity = controller.get();
        TextView time = activity.findViewById(net.dalritec.circular.R.id.tvTime);
        StandInApp.waitFor(() -> time.getText().length() > 0);
    }

    @After
    public void tearDown() {
        // The camera screen goes down first, then the home screen under it, and only then the
        // StandIn they talk to.
        controller.pause().stop().destroy();
        home.destroy();
        standIn.stop();
    }

    @Test
    public void choosingTheOneHourRangeIsKeptByCachedData() throws Exception {
        activity.findViewById(R.id.ibtnTimeRange).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View menu = activity.findViewById(R.id.rlMenuArea);
        // The menu has five rows, so y at 3.5/5 of its height is the middle of the fourth row,
        // index 3, which RecordingBarTimeRange numbers as 3600 s.
        touch(menu, MotionEvent.ACTION_UP, 10, menu.getHeight() * 3.5f / 5);
        // Waits for the menu to leave the screen before reading the stored range from a fresh
        // CachedData.
        StandInApp.waitFor(() -> activity.findViewById(R.id.rlMenuArea) == null);
        assertEquals(3600, new CachedData(activity).getTimeRange());

        // A menu the system recreates still marks the range chosen.
        RecordingBlockPainter painter = activity.findViewById(R.id.recordingBlockPainter);
        StandInApp.waitFor(() -> !painter.mIsDuringAnimation);
        activity.findViewById(R.id.ibtnTimeRange).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate rebuilds the activity as on a configuration change, so activity now points at
        // the new screen and its rebuilt menu.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        View area = activity.findViewById(R.id.rlMenuArea);
        View marker = activity.findViewById(R.id.ivSelectedItem);
        // Row 3 of a five-row menu starts at 3/5 of its height, e.g. 300 px for a 500 px area.
        assertEquals((int) (3 * (area.getHeight() / 5f)), ((ViewGroup.MarginLayoutParams) marker.getLayoutParams()).topMargin);
    }

    @Test
    public void openingAtAPastTimeCentresTheCursorOnIt() throws Exception {
        RecordingBarFragment bar = (RecordingBarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.recordingBarLayout);
        long uts = ComputableDate.currentTimeSecSync() - 100;
        bar.initUI((int) uts);
        StandInApp.waitFor(() -> lastStart().getUts() == uts);
        View cursor = activity.findViewById(R.id.cursor);
        // The cursor's left margin puts its centre on the bar's centre, e.g. 540 - 10 = 530 for a
        // 1080 px bar and a 20 px cursor.
        assertEquals(bar.getView().getWidth() / 2 - cursor.getWidth() / 2, ((ViewGroup.MarginLayoutParams) cursor.getLayoutParams()).leftMargin);
    }

    @Test
    public void draggingIntoAGapPlaysTheNextRecordingAtTheChosenSpeedUntilLive() throws Exception {
        long now = ComputableDate.currentTimeSecSync();
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Reshapes station CS-1001's recordings: its last period now ends 120 s ago, and a new one
        // with no end set starts 20 s ago, leaving a gap between them.
        State.Period next = new State.Period();
        next.start = local.format(new Date((now - 20) * 1000));
        synchronized (standIn.state) {
            List<State.Period> periods = standIn.state.station("CS-1001").periods;
            periods.get(periods.size() - 1).end = local.format(new Date((now - 120) * 1000));
            periods.add(next);
        }
        drag(200, 160);
        StreamingStartRequest seek = lastStart();
        // The bar shows 180 s with now at 80 % of it, so its middle is 54 s ago.
        assertTrue(seek.getUts() + " at " + now, now - 74 < seek.getUts() && seek.getUts() < now - 44);
        assertEquals(1, seek.getSpeed());
        // The selected time is written on a US 12-hour clock in the default zone, followed by a
        // line that begins with Before.
        String time = new SimpleDateFormat("yyyy/MM/dd aa hh:mm:ss", Locale.US).format(new Date(seek.getUts() * 1000));
        String shown = StandInApp.text(activity, net.dalritec.circular.R.id.tvSelectedTime);
        assertTrue(shown, shown.startsWith(time + "\nBefore "));
        // The seek falls between the recordings: the next one plays, and the cursor stands on it.
        StandInApp.waitFor(() -> played() < now - 10);
        long played = played();
        // A frame of the display, which Robolectric does not draw by itself.
        View painter = activity.findViewById(R.id.recordingBlockPainter);
        painter.draw(new Canvas(Bitmap.createBitmap(painter.getWidth(), painter.getHeight(), Bitmap.Config.ARGB_8888)));
        // The shown frame is no earlier than the next recording's start, 20 s ago, so with the
        // wait above it lies between 20 and 10 s ago.
        assertTrue(played + " at " + now, played >= now - 20);

        View speed = activity.findViewById(R.id.ibtnSpeed);
        speed.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View menu = activity.findViewById(R.id.rlMenuArea);
        // The speed menu has four rows, so 2.5/4 of its height is the third row, index 2, which
        // RecordingBarPlaybackSpeed numbers as speed 4.
        touch(menu, MotionEvent.ACTION_UP, 10, menu.getHeight() * 2.5f / 4);
        StandInApp.waitFor(() -> lastStart().getSpeed() == 4);
        // The new request starts within 5 s of the frame shown before the change.
        assertTrue(lastStart().getUts() + " played " + played, Math.abs(lastStart().getUts() - played) <= 5);

        activity.findViewById(R.id.ibtnGotoLive).performClick();
        StandInApp.waitFor(() -> lastStart().getUts() == 0);
        assertEquals(View.GONE, speed.getVisibility());
    }

    @Test
    public void holdingTheLeftEdgeScrollsBackBeyondTheShownRange() throws Exception {
        long now = ComputableDate.currentTimeSecSync();
        View bar = activity.findViewById(R.id.recordingTouchView);
        // Presses at x 5, the bar's left edge, and holds for half a second of main-looper time.
        touch(bar, MotionEvent.ACTION_DOWN, 5, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A frame of the display, which Robolectric does not draw by itself.
        RecordingBlockPainter painter = activity.findViewById(R.id.recordingBlockPainter);
        painter.draw(new Canvas(Bitmap.createBitmap(painter.getWidth(), painter.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(bar, MotionEvent.ACTION_UP, 5, 10);
        StandInApp.waitFor(() -> lastStart().getUts() > 0);
        // On release, the bar seeks further back than the 180 s it shows at once.
        assertTrue(lastStart().getUts() + " at " + now, lastStart().getUts() < now - 180);

        // A cancelled hold stops scrolling.
        touch(bar, MotionEvent.ACTION_DOWN, 5, 10);
        touch(bar, MotionEvent.ACTION_CANCEL, 5, 10);
        // mSkew is read after the cancel and must not move while the looper runs another 500 ms.
        double skew = painter.mSkew;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(skew, painter.mSkew, 0);
    }

    @Test
    public void previousAndNextWithoutAnEventSaySoAndNextGoesLive() throws Exception {
        activity.findViewById(R.id.ibtnLeft).performClick();
        assertEquals("There is no earlier event.", ShadowToast.getTextOfLatestToast());
        // A drag that does not move still sends a seek, which drag waits for, so the screen is off
        // live before the right button is pressed.
        drag(160, 160);
        activity.findViewById(R.id.ibtnRight).performClick();
        assertEquals("There is no later event. Tap LIVE to go live.", ShadowToast.getTextOfLatestToast());
        StandInApp.waitFor(() -> lastStart().getUts() == 0);
    }

    /** Drags the bar from one x to another and waits for the seek it asks for. */
    private void drag(float from, float to) throws Exception {
        View bar = activity.findViewById(R.id.recordingTouchView);
        touch(bar, MotionEvent.ACTION_DOWN, from, 10);
        touch(bar, MotionEvent.ACTION_MOVE, to, 10);
        touch(bar, MotionEvent.ACTION_UP, to, 10);
        StandInApp.waitFor(() -> lastStart().getUts() > 0);
    }

    /** The time of the frame shown, in seconds. */
    private long played() {
        String shown = StandInApp.text(activity, net.dalritec.circular.R.id.tvTime);
        return LocalDateTime.parse(shown, DateTimeFormatter.ofPattern("yyyy-MM-dd a hh:mm:ss.SSS", Locale.US))
                .atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private StreamingStartRequest lastStart() {
        // Scans the received messages while holding their list's lock. reduce keeps the latest
        // StreamingStartRequest, and the result is null while none has arrived.
        synchronized (standIn.circular.received) {
            return standIn.circular.received.stream().filter(m -> m instanceof StreamingStartRequest)
                    .map(m -> (StreamingStartRequest) m).reduce((a, b) -> b).orElse(null);
        }
    }
}
