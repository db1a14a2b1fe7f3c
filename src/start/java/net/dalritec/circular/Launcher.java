package net.dalritec.circular;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import net.dalritec.circular.view.DefaultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandIn;

/**
 * The start: does the host's part and no more. It starts the stand-in servers on 127.0.0.1, signs in
 * the stand-in's user "alice" as a signed-in install is, launches DefaultActivity as Android would,
 * runs the main looper until the station screen shows, prints it and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {
    @Test
    public void start() throws Exception {
        StandIn standIn = StandInApp.start("alice", "tok-alice");
        // launch returns only once the station name is filled in, so the text reads below see
        // loaded data.
        DefaultActivity activity = StandInApp.launch().get();

        System.out.println("Station: " + StandInApp.text(activity, R.id.tvStationName));
        System.out.println("Registered: " + StandInApp.text(activity, R.id.tvRegDate));

        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out again at exactly 360 x 640 pixels, so that a bitmap
        // of the same size holds the whole drawn screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless; the quality value is ignored for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        standIn.stop();
    }
}
