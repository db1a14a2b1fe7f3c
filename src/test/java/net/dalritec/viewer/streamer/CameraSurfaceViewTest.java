package net.dalritec.viewer.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraSurfaceViewTest {
    @Test
    public void theOneViewUpdatesTheDescriptionsItHoldsInPlace() {
        CameraSurfaceView view = CameraSurfaceView.getInstance(RuntimeEnvironment.getApplication());
        assertSame(view, CameraSurfaceView.getInstance(RuntimeEnvironment.getApplication()));
        VideoStreamer.Camera camera = new VideoStreamer.Camera();
        view.setCamera(camera);
        view.setCamera(7, "Gate", "198.51.100.21", 40001, 2);
        view.setCamera(3, "Yard", "192.168.0.21", "198.51.100.21", "02:00:00:00:10:01", 40001, 1);
        assertSame(camera, view.getCamera());
        assertEquals("mSessionID=7\nmNick=Gate\nmIP=198.51.100.21\nmPort=40001\nmChannel=2", camera.toString());
        assertEquals("mIndex=3\nmNick=Yard\nmIntIP=192.168.0.21\nmExtIP=198.51.100.21\nmMAC=02:00:00:00:10:01\nmPort=40001\nmChannel=1",
                view.getCameraEx().toString());
    }
}
