/*
 * Drives the date overlay settings screen, opened from the menu on alice's station screen. It
 * checks that the chosen text colour, background colour, font size and transparency show in its
 * preview, survive reopening the screen, and reach the camera screen's overlay. openSettings must
 * run first in each test, since it sets standIn, launcher and settings, which tearDown closes in
 * reverse order of opening. camera and settings are null-checked because not every test leaves
 * them open. choose opens a palette button's dialog and clicks one grid cell, while backgroundOf
 * and centreColour read colours back from views.
 */
package net.dalritec.circular.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import net.dalritec.circular.R;
import net.dalritec.circular.StandInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingVideoOutputDateActivityTest {
    // Palette cells by position, rows of 8: row 0 cell 4 is red, row 4 cell 4 is cyan.
    private static final int RED = 4;
    /**
     * Row 4 cell 4 counted from zero is 4 * 8 + 4 = 36.
     */
    private static final int CYAN = 36;

    private StandIn standIn;
    private ActivityController<DefaultActivity> launcher;
    private ActivityController<SettingVideoOutputDateActivity> settings;
    private ActivityController<StationCameraPlayActivity> camera;

    @After
    public void tearDown() {
        if (camera != null) camera.pause().stop().destroy();
        if (settings != null) settings.pause().stop().destroy();
        launcher.pause().stop().destroy();
        standIn.stop();
    }

    /** Alice's station screen, then the date setting from its options menu. */
    private SettingVideoOutputDateActivity openSettings() throws Exception {
        standIn = StandInApp.start("alice", "tok-alice");
        launcher = StandInApp.launch();
        DefaultActivity activity = launcher.get();
        shadowOf(activity).clickMenuItem(R.id.action_date_setting);
        // The intent the menu click recorded is used to build the settings activity, as Android
        // would start it.
        settings = Robolectric.buildActivity(SettingVideoOutputDateActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        return settings.get();
    }

    private static void choose(SettingVideoOutputDateActivity activity, int palette, int cell) {
        activity.findViewById(palette).performClick();
        // The latest dialog's content view holds the palette grid as its first child; the cell
        // index counts across rows of 8 from the top left.
        ViewGroup grid = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        grid.getChildAt(cell).performClick();
    }

    private static int backgroundOf(View view) {
        // Throws ClassCastException if the background is not a plain colour drawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void theCameraScreensOverlayShowsTheChosenStyle() throws Exception {
        SettingVideoOutputDateActivity activity = openSettings();
        choose(activity, R.id.paletteFlyoutMenu, RED);
        choose(activity, R.id.paletteFlyoutMenu2, CYAN);
        // Third font size box; the assertion below expects it to give 15 scaled pixels.
        activity.findViewById(R.id.cbFontSizeEx3).performClick();
        ((SeekBar) activity.findViewById(R.id.bufferSeekBar)).setProgress(40);
        // The home button finishes the settings screen; it is then destroyed and nulled so
        // tearDown skips it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        settings.pause().stop().destroy();
        settings = null;

        // Opening the camera from the still open station screen shows the choices were stored, not
        // only held by the settings activity.
        launcher.get().findViewById(R.id.ivCamera).performClick();
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        camera = Robolectric.buildActivity(StationCameraPlayActivity.class, intent).setup();

        TextView time = camera.get().findViewById(R.id.tvTime);
        View overlay = camera.get().findViewById(R.id.rlDateBackgroundColor);
        assertEquals(0xFFFF0000, time.getCurrentTextColor());
        assertEquals(0xFF00FFFF, backgroundOf(overlay));
        assertEquals(0.4f, overlay.getAlpha(), 0.001f);
        // 15 scaled pixels times scaledDensity gives the text size in pixels; at a scaledDensity
        // of 1 that is 15.
        assertEquals(15 * activity.getResources().getDisplayMetrics().scaledDensity, time.getTextSize(), 0.01f);
    }

    @Test
    public void choicesShowAtOnceAndAgainWhenTheScreenIsReopened() throws Exception {
        SettingVideoOutputDateActivity activity = openSettings();
        choose(activity, R.id.paletteFlyoutMenu, CYAN);
        choose(activity, R.id.paletteFlyoutMenu2, RED);
        activity.findViewById(R.id.cbFontSizeEx1).performClick();
        ((SeekBar) activity.findViewById(R.id.bufferSeekBar)).setProgress(70);
        // Checked before closing, so the preview must update as each choice is made.
        assertShown(activity, 0xFF00FFFF, 0xFFFF0000, 70);
        settings.pause().stop().destroy();

        // A new instance built without an intent must read the saved choices back; the seek bar's
        // progress is checked apart from its label.
        settings = Robolectric.buildActivity(SettingVideoOutputDateActivity.class).setup();

        SettingVideoOutputDateActivity reopened = settings.get();
        assertShown(reopened, 0xFF00FFFF, 0xFFFF0000, 70);
        assertEquals(70, ((SeekBar) reopened.findViewById(R.id.bufferSeekBar)).getProgress());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onAFreshInstallThePaletteButtonsShowThePreviewsColours() throws Exception {
        SettingVideoOutputDateActivity activity = openSettings();

        // With no choices made, each palette button should be drawn in the colour the preview uses
        // by default.
        assertEquals(((TextView) activity.findViewById(R.id.tvTime)).getCurrentTextColor(),
                centreColour(activity.findViewById(R.id.paletteFlyoutMenu)));
        assertEquals(backgroundOf(activity.findViewById(R.id.rlDateBackgroundColor)),
                centreColour(activity.findViewById(R.id.paletteFlyoutMenu2)));
    }

    private static int centreColour(View view) {
        // Draws the laid out view into a bitmap of its own size and samples the middle pixel, for
        // a 100 by 40 view pixel (50, 20); a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static void assertShown(SettingVideoOutputDateActivity activity, int text, int background, int transparency) {
        TextView time = activity.findViewById(R.id.tvTime);
        View overlay = activity.findViewById(R.id.rlDateBackgroundColor);
        assertEquals(text, time.getCurrentTextColor());
        assertEquals(background, backgroundOf(overlay));
        // Progress 70 gives alpha 0.7 and the label text "70".
        assertEquals(transparency / 100f, overlay.getAlpha(), 0.001f);
        assertEquals(String.valueOf(transparency), StandInApp.text(activity, R.id.tvCurrentTranparency));
        // The first size box gives 10 scaled pixels, and only that box of the three is checked.
        assertEquals(10 * activity.getResources().getDisplayMetrics().scaledDensity, time.getTextSize(), 0.01f);
        assertTrue(((CheckBox) activity.findViewById(R.id.cbFontSizeEx1)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.cbFontSizeEx2)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.cbFontSizeEx3)).isChecked());
    }
}
