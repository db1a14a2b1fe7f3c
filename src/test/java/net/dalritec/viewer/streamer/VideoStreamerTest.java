/*
 * Checks VideoStreamer against a fake H.264 decoder registered with Robolectric's
 * ShadowMediaCodec. The fake records the format it is configured with and the NAL header byte of
 * each unit it receives. The first test feeds initialize and reads the codec-specific data the
 * decoder was configured with. The second runs the decoding thread, pauses it, fills its queue and
 * resumes it. tearDown uninitializes the streamer after each test.
 */
package net.dalritec.viewer.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.TextureView;

import net.dalritec.circular.StandInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamerTest {
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E};
    private static final byte[] PPS = {0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    /**
     * SPS followed directly by PPS, so the second NAL unit begins at the 0,0,1 start code.
     */
    private static final byte[] START_FRAME = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    private final List<MediaFormat> configured = new CopyOnWriteArrayList<>();
    /** The NAL header of each access unit the decoder was given. */
    private final List<Byte> decoded = new CopyOnWriteArrayList<>();
    private final TextureView surface = new TextureView(RuntimeEnvironment.getApplication());
    private final VideoStreamer streamer = new VideoStreamer(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Byte 4 from the position is the one after a four-byte 0,0,0,1 start
                        // code, as frame builds it.
                        decoded.add(in.get(in.position() + 4));
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface s, MediaCrypto crypto, int flags) {
                        configured.add(format);
                    }
                }));
        surface.setSurfaceTexture(new SurfaceTexture(0));
    }

    @After
    public void tearDown() {
        streamer.uninitialize();
    }

    @Test
    public void theStartFrameIsSplitAtItsSecondNalUnitAndOneNalUnitIsRefused() {
        // Pushing before initialize is refused.
        assertFalse(streamer.pushVideoFrame(frame(0x41, 0x9A), VideoStreamer.VideoType.H264));
        // SPS alone is one NAL unit, so it is refused and no decoder is configured.
        assertFalse(streamer.initialize(640, 480, SPS, surface, true));
        assertTrue(configured.isEmpty());
        assertTrue(streamer.initialize(640, 480, START_FRAME, surface, true));
        // The start frame is cut where its second start code begins: csd-0 gets SPS with its
        // four-byte start code, and csd-1 gets PPS with its three-byte one.
        assertArrayEquals(SPS, bytes(configured.get(0).getByteBuffer("csd-0")));
        assertArrayEquals(PPS, bytes(configured.get(0).getByteBuffer("csd-1")));
    }

    @Test
    public void pausedFramesQueueUpAKeyFrameDropsTheBacklogAndResumingDecodesAgain() throws Exception {
        streamer.initialize(640, 480, START_FRAME, surface, true);
        StandInApp.waitFor(() -> streamer.getStreamerStatus() == VideoStreamer.StreamingThread.STATUS_RUNNING);
        streamer.pushVideoFrame(frame(0x65, 0x88), VideoStreamer.VideoType.H264);
        StandInApp.waitFor(() -> decoded.size() == 1);

        streamer.pauseStreaming();
        assertEquals(VideoStreamer.StreamingThread.STATUS_PAUSED, streamer.getStreamerStatus());
        Thread.sleep(100); // the decoding thread parks after its current round
        for (int i = 0; i < 60; i++) {
            // While paused, each push is accepted and only queued, so the count grows by one each
            // time.
            assertTrue(streamer.pushVideoFrame(frame(0x41, 0x9A), VideoStreamer.VideoType.H264));
        }
        assertEquals(60, streamer.mDecodeFrameBufferList.size());
        streamer.pushVideoFrame(frame(0x65, 0x88), VideoStreamer.VideoType.H264);
        // The 0x65 frame clears the 60 queued frames and is queued alone, and the decoder still
        // has only the frame from before the pause.
        assertEquals(1, streamer.mDecodeFrameBufferList.size());
        assertEquals(1, decoded.size());

        streamer.resumeStreaming();
        assertEquals(VideoStreamer.StreamingThread.STATUS_RUNNING, streamer.getStreamerStatus());
        // The condition itself pushes a frame on every poll, so frames keep coming until the
        // decoder has taken a second unit.
        StandInApp.waitFor(() -> streamer.pushVideoFrame(frame(0x41, 0x9A), VideoStreamer.VideoType.H264) && decoded.size() > 1);
        assertEquals(0x41, (int) decoded.get(1));
    }

    private static byte[] frame(int nalHeader, int next) {
        // A four-byte start code, then the given NAL header and next byte, then two bytes 0x5A.
        return new byte[]{0, 0, 0, 1, (byte) nalHeader, (byte) next, 0x5A, 0x5A};
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        // Copies through a duplicate so the buffer's own position is left as it was.
        buffer.duplicate().get(bytes);
        return bytes;
    }
}
