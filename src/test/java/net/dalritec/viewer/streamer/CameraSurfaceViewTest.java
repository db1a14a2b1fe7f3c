/*
 * Checks that CameraSurfaceView is one shared view, built from whichever context asks first but
 * held on a non-activity context. Its setCamera overloads write into the camera descriptions it
 * already holds instead of replacing them. It also checks that both descriptions survive Java
 * serialization with the same text.
 */
package net.dalritec.viewer.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraSurfaceViewTest {
    @Test
    public void theOneViewUpdatesTheDescriptionsItHoldsInPlace() throws Exception {
        // The first caller is a screen; the one view must not keep it alive.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity screen = controller.get();
        CameraSurfaceView view = CameraSurfaceView.getInstance(screen);
        // Although it was asked for from an activity, the view holds a non-activity context, so
        // the destroyed screen is not kept alive through it.
        assertFalse(view.getContext() instanceof Activity);
        assertSame(view, CameraSurfaceView.getInstance(RuntimeEnvironment.getApplication()));
        VideoStreamer.Camera camera = new VideoStreamer.Camera();
        view.setCamera(camera);
        view.setCamera(7, "Gate", "198.51.100.21", 40001, 2);
        view.setCamera(3, "Yard", "192.168.0.21", "198.51.100.21", "02:00:00:00:10:01", 40001, 1);
        // The five- and seven-argument calls filled the held objects: camera is still the same
        // instance, and its text shows the five values.
        assertSame(camera, view.getCamera());
        assertEquals("mSessionID=7\nmNick=Gate\nmIP=198.51.100.21\nmPort=40001\nmChannel=2", camera.toString());
        assertEquals("mIndex=3\nmNick=Yard\nmIntIP=192.168.0.21\nmExtIP=198.51.100.21\nmMAC=02:00:00:00:10:01\nmPort=40001\nmChannel=1",
                view.getCameraEx().toString());
        // The screen's start started the app's server session; its stop ends it.
        controller.pause().stop().destroy();
        // Both descriptions are Serializable, e.g. for an intent extra.
        assertEquals(camera.toString(), copy(camera).toString());
        assertEquals(view.getCameraEx().toString(), copy(view.getCameraEx()).toString());
    }

    private static Object copy(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The writer is closed before its bytes are read, so everything it buffered is in the
        // array.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
