/*
 * Plays a station's live camera view under Robolectric with a registered H.264 decoder that
 * records each configured format and each input buffer's size, so the tests can see the stream
 * arrive. setUp starts alice's StandIn, opens the camera screen from the station screen and drives
 * both lifecycles in the order Android uses, and tearDown undoes it. The tests check decoding with
 * the on-screen time and recorded periods, and the stream stopping and restarting with the
 * lifecycle. They also check the camera information list, the pinch zoom label and the tap-toggled
 * recording bar. last and count read the requests the StandIn recorded.
 */
package net.dalritec.circular.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dalritec.Circular2.StreamingStartRequest;
import net.dalritec.Circular2.StreamingStopRequest;
import net.dalritec.circular.R;
import net.dalritec.circular.StandInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StationCameraPlayActivityTest {
    /**
     * Copy-on-write lists, so the test thread can poll them while decoder callbacks add to them.
     */
    private final List<MediaFormat> configured = new CopyOnWriteArrayList<>();
    private final List<Integer> decoded = new CopyOnWriteArrayList<>();
    private StandIn standIn;
    private ActivityController<DefaultActivity> home;
    private ActivityController<StationCameraPlayActivity> controller;
    private StationCameraPlayActivity activity;

    @Before
    public void setUp() throws Exception {
        // The device's H.264 decoder: records its format and the access units it is given.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Records how many bytes each access unit holds; the tests use only how
                        // many entries there are.
                        decoded.add(in.remaining());
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // One entry per configure call; a stop and a restart add a second.
                        configured.add(format);
                    }
                }));
        standIn = StandInApp.start("alice", "tok-alice");
        home = StandInApp.launch();
        home.get().findViewById(R.id.ivCamera).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // The station screen pauses before the camera screen is created and stops only after it is
        // visible, as in Android.
        home.pause();
        // Only create here, because the TextureView's surface must be set before start and resume.
        controller = Robolectric.buildActivity(StationCameraPlayActivity.class, intent).create();
        activity = controller.get();
        // The display gives a shown TextureView its SurfaceTexture; Robolectric draws no window.
        ((TextureView) activity.findViewById(R.id.svCameraSurface)).setSurfaceTexture(new SurfaceTexture(0));
        controller.start().postCreate(null).resume().visible();
        home.stop();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        home.destroy();
        standIn.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLiveStreamIsDecodedWithItsTimeAndPeriodsOnScreen() throws Exception {
        TextView time = activity.findViewById(R.id.tvTime);
        // Two decoded units show the stream kept flowing, not just started.
        StandInApp.waitFor(() -> decoded.size() >= 2);
        assertEquals("CS-1001", last(StreamingStartRequest.class).getSerial());
        // Every start request the tests check carries uts 0.
        assertEquals(0, last(StreamingStartRequest.class).getUts());
        assertEquals(640, configured.get(0).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, configured.get(0).getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_circular).getVisibility());
        String first = time.getText().toString();
        // The shown time must parse in this pattern, with AM or PM before the hours, and lie
        // within 10 seconds of the clock.
        long shown = new SimpleDateFormat("yyyy-MM-dd a hh:mm:ss.SSS", Locale.US).parse(first).getTime();
        assertTrue(first, Math.abs(shown - System.currentTimeMillis()) < 10000);
        // Waiting for a different text shows the clock keeps updating while frames arrive.
        StandInApp.waitFor(() -> !time.getText().toString().equals(first));

        // The recording bar's painter takes its id from the recordingbar module's resources.
        View painter = activity.findViewById(net.dalritec.recordingbar.R.id.recordingBlockPainter);
        Bitmap bitmap = Bitmap.createBitmap(painter.getWidth(), painter.getHeight(), Bitmap.Config.ARGB_8888);
        painter.draw(new Canvas(bitmap));
        int recorded = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Samples one row 5 pixels above the bottom edge; on a 200 pixel wide painter, more
            // than 100 cyan pixels pass.
            if (bitmap.getPixel(x, bitmap.getHeight() - 5) == Color.CYAN) recorded++;
        }
        assertTrue("recorded pixels " + recorded, recorded > bitmap.getWidth() / 2);
    }

    @Test
    public void leavingStopsTheStreamAndReturningStartsItWhenTheSessionAttaches() throws Exception {
        StandInApp.waitFor(() -> !decoded.isEmpty());
        // Pausing alone must send the stop request for the serial.
        controller.pause();
        StandInApp.waitFor(() -> last(StreamingStopRequest.class) != null);
        assertEquals("CS-1001", last(StreamingStopRequest.class).getSerial());
        controller.stop();
        // Counts are taken after stop, so the restart must add both a start request and new
        // decoded units.
        long starts = count(StreamingStartRequest.class);
        int frames = decoded.size();
        controller.restart().resume();
        StandInApp.waitFor(() -> count(StreamingStartRequest.class) > starts && decoded.size() > frames);
        assertEquals(0, last(StreamingStartRequest.class).getUts());
        // One configure from the first start and one from the restart.
        assertEquals(2, configured.size());
    }

    @Test
    public void cameraInformationListsTheStationOnceOpened() {
        ViewGroup information = activity.findViewById(R.id.el);
        assertEquals("Camera information", ((TextView) information.findViewById(R.id.tvParent)).getText().toString());
        // Child 0 is the header; child 1 is the first row and stays hidden until the header is
        // clicked.
        assertEquals(View.GONE, information.getChildAt(1).getVisibility());
        information.getChildAt(0).performClick();
        String[] rows = {"Owner : alice", "MAC : 02:00:00:00:10:01", "Serial number : CS-1001", "Registered : 2024-03-15 09:30:00"};
        // The header plus four rows.
        assertEquals(rows.length + 1, information.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            View row = information.getChildAt(i + 1);
            assertEquals(View.VISIBLE, row.getVisibility());
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.tvChild)).getText().toString());
        }
    }

    @Test
    public void pinchingShowsTheZoomScaleForASecond() {
        TextView scale = activity.findViewById(R.id.tvScaleOfDigitalZoom);
        // Finger 0 goes down, then finger 1 with pointer index 1 encoded in the action; both start
        // 200 pixels apart.
        pinch(MotionEvent.ACTION_DOWN, 1, 100);
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100);
        // Each move widens the span, to 300 and then 600 pixels.
        pinch(MotionEvent.ACTION_MOVE, 2, 150);
        pinch(MotionEvent.ACTION_MOVE, 2, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, scale.getVisibility());
        assertEquals("Zoom x2.0", scale.getText().toString());
        // 1100 ms is just past the second the label stays up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, scale.getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aTapTogglesTheRecordingBarOnlyInLandscape() {
        ViewGroup barLayout = activity.findViewById(R.id.recordingBarLayout);
        View bar = barLayout.getChildAt(0);
        tapVideo();
        // In portrait a tap leaves the bar showing.
        assertEquals(View.VISIBLE, bar.getVisibility());
        // In portrait the camera information lies between the video and the bar.
        View information = (View) activity.findViewById(R.id.el).getParent();
        View video = activity.findViewById(R.id.rlRoot);
        assertTrue(video.getBottom() <= information.getTop() && information.getHeight() > 0);
        assertTrue(information.getBottom() <= barLayout.getTop() && barLayout.getHeight() > 0);
        RuntimeEnvironment.setQualifiers("+land");
        // Applies the landscape qualifier to the running activity, after which the same bar view
        // is hidden.
        controller.configurationChange();
        assertEquals(View.GONE, bar.getVisibility());
        tapVideo();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // In landscape the bar lies over the video, at the bottom edge of the window.
        View window = activity.getWindow().getDecorView();
        int[] at = new int[2];
        barLayout.getLocationInWindow(at);
        assertTrue(barLayout.getHeight() > 0);
        // The bar's bottom edge, its top in window coordinates plus its height, must equal the
        // window height.
        assertEquals(window.getHeight(), at[1] + barLayout.getHeight());
        tapVideo();
        assertEquals(View.GONE, bar.getVisibility());
    }

    private void tapVideo() {
        View video = activity.findViewById(R.id.svCameraSurface);
        long down = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (100, 100) make one tap.
        video.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // Advances the main looper 400 ms so work the tap posts with a delay runs before the
        // caller checks the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Fingers on the video at 160 - halfSpan and 160 + halfSpan. */
    private void pinch(int action, int fingers, int halfSpan) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // For halfSpan 100, finger 0 is at x 60 and finger 1 at 260, both at y 90.
            coords[i].x = 160 + (i == 0 ? -halfSpan : halfSpan);
            coords[i].y = 90;
        }
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.svCameraSurface).dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private <T> T last(Class<T> type) {
        synchronized (standIn.circular.received) {
            // Keeps the last matching request in list order, or null when there is none.
            return standIn.circular.received.stream().filter(type::isInstance).map(type::cast).reduce((a, b) -> b).orElse(null);
        }
    }

    private long count(Class<?> type) {
        synchronized (standIn.circular.received) {
            // Number of recorded requests of that type so far.
            return standIn.circular.received.stream().filter(type::isInstance).count();
        }
    }
}
