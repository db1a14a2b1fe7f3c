/*
 * Decodes an H.264 stream with the platform MediaCodec and renders it onto a TextureView.
 * initialize splits a start frame at its first two start codes into the decoder's two
 * codec-specific buffers, configures the decoder on the view's surface, and starts or resumes a
 * single StreamingThread. Producers hand frames to pushVideoFrame, which puts them on a bounded
 * blocking queue. The thread takes one frame per pass, feeds it to the decoder and releases at
 * most one output buffer to the surface. A static semaphore brackets each pass, so pausing waits
 * for a frame to finish, and a static lock guards creating and releasing the decoder.
 */
package net.dalritec.viewer.streamer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

import net.dalritec.recordingbar.R;
import net.dalritec.utils.DebugLog;

public class VideoStreamer {
    private Context mContext;
    /**
     * Bounded to BUFFER_SIZE (120) frames, so put blocks the producer once it is full. It is
     * cleared when the thread starts, on pause, on resume, on exit and when pushVideoFrame drops a
     * backlog.
     */
    public BlockingQueue<byte []> mDecodeFrameBufferList;

    private StreamingThread mDecodeFrameThread;
    /**
     * Both are static, so every VideoStreamer in the process shares this lock and this semaphore,
     * and decoding passes of separate streamers run one at a time.
     */
    private static final Object mSyncMediaCodec = new Object();
    private static final Semaphore mSemaphore = new Semaphore(1);

    private MediaCodec mDecoder;
    private Surface mDecoderSurface;

    private final int mInterval = 15;
    private byte[] mSFrame;

    private static final int BUFFER_SIZE = 120;

    private int mWidth;
    private int mHeight;
    private TextureView mSurface;

    /**
     * Wall-clock milliseconds at which the thread last took a frame off the queue; it is set
     * before decoding, not when the frame is shown.
     */
    public long mLastRenderTime;

    public enum VideoType {
        H264,
        MJPEG
    };

    public static class Camera implements Serializable {
        public static final Comparator<Camera> SESSION_ID_COMPARATOR = new Comparator<Camera>() {
            @Override
            public int compare(Camera camera1, Camera camera2) {
                return Integer.compare(camera1.mSessionID, camera2.mSessionID);
            }
        };

        /**
         * mSessionID starts at 1 here, so the four-argument constructor, which does not touch it,
         * also yields 1.
         */
        public int mSessionID = 1, mPort, mChannel;
        public String mNick, mIP;

        public Camera() {
            mSessionID = 1; mNick = "Unknown"; mIP = "0.0.0.0"; mPort = 8000; mChannel = 1;
        }

        public Camera(String nick, String ip, int port, int channel) {
            mNick = nick; mIP = ip; mPort = port; mChannel = channel;
        }

        @Override
        public String toString() {
            return  "mSessionID=" + mSessionID + "\n" +
                    "mNick=" + mNick + "\n" +
                    "mIP=" + mIP + "\n" +
                    "mPort=" + mPort + "\n" +
                    "mChannel=" + mChannel;
        }
    }

    public static class CameraEx implements Serializable {
        public static final Comparator<CameraEx> SESSION_ID_COMPARATOR = new Comparator<CameraEx>() {
            @Override
            public int compare(CameraEx camera1, CameraEx camera2) {
                return Integer.compare(camera1.mSessionID, camera2.mSessionID);
            }
        };

        public int mSessionID, mPort, mChannel;
        public String mNick, mIntIP, mExtIP, mMAC;

        /**
         * Unlike Camera, the constructor sets nothing, leaving the ints at 0 and the strings null.
         */
        public CameraEx() {}

        @Override
        public String toString() {
            return  "mIndex=" + mSessionID + "\n" +
                    "mNick=" + mNick + "\n" +
                    "mIntIP=" + mIntIP + "\n" +
                    "mExtIP=" + mExtIP + "\n" +
                    "mMAC=" + mMAC + "\n" +
                    "mPort=" + mPort + "\n" +
                    "mChannel=" + mChannel;
        }
    }

    public VideoStreamer(Context context) {
        mContext = context;
        mDecodeFrameBufferList = new ArrayBlockingQueue<byte []>(BUFFER_SIZE);
    }

    /**
     * Non-positive or null arguments keep the values from an earlier call, so a later call can
     * pass 0, 0, null, null to reuse the stored start frame and surface. It fails without touching
     * the decoder if any value is still missing or fewer than two start codes are found. With
     * isDecoderInit false the existing decoder is kept and only the thread is started or resumed.
     */
    public boolean initialize(int width, int height, byte[] sfrm, TextureView surface, boolean isDecoderInit) {
        if (width > 0) mWidth = width;
        if (height > 0) mHeight = height;
        if (sfrm != null) mSFrame = sfrm;
        if (surface != null) mSurface = surface;

        if (mSFrame == null ||
            mSurface == null ||
            mWidth <= 0 || mHeight <= 0) {

            DebugLog.e(mContext.getString(R.string.notice_wrong_init_parameter));
            return false;
        }

        ArrayList<Integer> nalus = indexOfNalUnit(mSFrame, 0);

        if (nalus.size() < 2) {
            DebugLog.e(mContext.getString(R.string.notice_wrong_start_frame));
            return false;
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
        // Offsets come from indexOfNalUnit and include the start codes. For a 20-byte start frame
        // with codes at 0 and 12, csd-0 covers bytes 0 to 11 and csd-1 covers bytes 12 to 19; any
        // later start codes stay inside csd-1.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(mSFrame, nalus.get(0), nalus.get(1)-nalus.get(0)));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(mSFrame, nalus.get(1), mSFrame.length-nalus.get(1)));
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2*1024*1024);
        format.setLong(MediaFormat.KEY_DURATION, Integer.MAX_VALUE);
        if (isDecoderInit == true) {
            try {
                // Any previous decoder and its Surface are released first, so a re-init replaces
                // the decoder instead of adding a second one on the same SurfaceTexture.
                decoderRelease();
                synchronized (mSyncMediaCodec) {
                    mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    mDecoderSurface = new Surface(mSurface.getSurfaceTexture());
                    mDecoder.configure(format, mDecoderSurface, null, 0);
                    mDecoder.start();
                }
            } catch (Exception e) {
                DebugLog.d("Native decoder starting error. (" + e.toString() + ")");
                decoderRelease();
                return false;
            }
        }

        // A thread that already exists is only resumed, and resumeStreaming acts only while its
        // status is PAUSED.
        if (mDecodeFrameThread != null) {
            resumeStreaming();
        } else {
            mDecodeFrameThread = new StreamingThread();
            mDecodeFrameThread.start();
        }

        return true;
    }

    /**
     * Parks the thread between frames, then releases the decoder. The thread object is kept, so a
     * later initialize with isDecoderInit true resumes it on a new decoder.
     */
    public void uninitialize() {
        if (mDecodeFrameThread != null) {
            mDecodeFrameThread.pauseThread();
            DebugLog.d("DecodeFrameThread Paused");
        }

        decoderRelease();
        if (mSurface != null) {
            mSurface.setVisibility(View.GONE);
            mSurface.setVisibility(View.VISIBLE);
        }
        DebugLog.d("DecoderThread Released Complete");
    }

    /**
     * Holds the static lock so that creation in initialize and release here never overlap. The
     * Surface is released only when a decoder existed. mDecoder becomes null, which makes the
     * streaming loop's decoder calls throw a NullPointerException that its catch absorbs.
     */
    public void decoderRelease() {
        synchronized (mSyncMediaCodec) {
            if (mDecoder != null) {
                try {
                    mDecoder.stop();
                    mDecoder.release();
                    mDecoder = null;
                    if (mDecoderSurface != null) mDecoderSurface.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only H264 frames are queued, and this needs the thread from initialize. When the bytes at
     * offsets 4 and 5 are 0x65 and 0x88 and at least 60 frames (half of 120) are waiting, the
     * backlog is dropped so this frame is the next one decoded. put blocks while 120 frames are
     * queued; an interrupt empties the queue and returns false. MJPEG only shows a notice and
     * still returns true.
     */
    public boolean pushVideoFrame(byte[] frame, VideoType type) {
        if (type == VideoType.H264) {
            if (mDecodeFrameThread == null) {
                DebugLog.e("pushVideoFrame Failed. because DecodeFrameThread is null");
                return false;
            }

            try {
                if (frame[4] == 0x65 && frame[5] == (byte)0x88 && mDecodeFrameBufferList.size() >= (BUFFER_SIZE/2)) {
                    mDecodeFrameBufferList.clear();
                    DebugLog.d("DecodeFrameBufferList Cleared");
                }
                // blocking queue puts frame
                mDecodeFrameBufferList.put(frame);
            } catch (InterruptedException e) {
                mDecodeFrameBufferList.clear();
                DebugLog.d("pushVideoFrame Failed. because an InterruptedException");
                return false;
            }
        } else if (type == VideoType.MJPEG){
            // Do not implement. Because not yet supported.
            Toast.makeText(mContext, R.string.notice_current_not_support, Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * Returns the offset of each start code, that is a 0x01 preceded by two or more 0x00 bytes,
     * pointing at its first zero, so both three- and four-byte codes are found. Example: for 00 00
     * 00 01 67 AA 00 00 01 68, zeroBytes is 3 at index 3, which adds 0, and 2 at index 8, which
     * adds 6, giving [0, 6]. Empty input returns an empty list.
     */
    private ArrayList<Integer> indexOfNalUnit(byte[] data, int start) {
        int zeroBytes = 0;

        int dataSize = data.length;
        ArrayList<Integer> nalusList = new ArrayList<>();

        if (dataSize < 1) {
            return nalusList;
        }

        int i = 0;
        do {
            byte b = data[i];
            switch (b) {
                case 0x00:
                    zeroBytes++;
                    break;
                case 0x01:
                    if (zeroBytes > 1) {
                        nalusList.add(i - zeroBytes);
                    }
                    zeroBytes = 0;
                    break;
                default:
                    zeroBytes = 0;
                    break;
            }

            ++i;
        } while (i < dataSize);

        return nalusList;
    }

    /**
     * Status goes from PAUSED at construction to RUNNING once run begins with a decoder present.
     * pauseThread and resumeThread toggle isWait, which run checks after each pass.
     */
    public class StreamingThread extends Thread {
        public static final int STATUS_STOPPED = 0;
        public static final int STATUS_PAUSED = 1;
        public static final int STATUS_RUNNING = 2;

        int mThreadStatus = STATUS_STOPPED;
        boolean isWait;

        StreamingThread() {
            mThreadStatus = STATUS_PAUSED;
        }

        /**
         * Acquiring the semaphore waits until the loop is outside a pass, so isWait is set between
         * frames and the loop parks at the end of its current or next pass.
         */
        public void pauseThread() {
            try {
                mSemaphore.acquire();
                synchronized (this) {
                    isWait = true;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mSemaphore.release();
                mThreadStatus = STATUS_PAUSED;
            }
        }

        /**
         * Clearing isWait and notifying under the same monitor wakes the wait in run. The woken
         * thread then empties the queue and marks its next frame as codec config.
         */
        public void resumeThread() {
            try {
                mSemaphore.acquire();
                synchronized (this) {
                    isWait = false;
                    this.notifyAll();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mSemaphore.release();
                mThreadStatus = STATUS_RUNNING;
            }
        }

        /**
         * Status reads STOPPED as soon as this returns, before run has necessarily ended.
         */
        public void stopThread() {
            synchronized (this) {
                isWait = false;
                interrupt();
            }
            mThreadStatus = STATUS_STOPPED;
        }

        public int getStatus() {
            return mThreadStatus;
        }

        @Override
        public void run() {
            DebugLog.d("Streaming video frame start...");
            mDecodeFrameBufferList.clear();
            
            byte [] frame;
            MediaCodec.BufferInfo info;
            boolean isFirst = true;
            ByteBuffer buffers[] = null;
            long timeout, startMs, outputTimeout;
            int inIndex, outIndex;

            // Without a decoder the thread ends at once, and its status stays PAUSED.
            if (mDecoder == null) return;
            
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buffers = mDecoder.getInputBuffers();
            }
            
            info = new MediaCodec.BufferInfo();
            // Both dequeue calls take microseconds: 50 ms for input and 10 ms for output.
            timeout = 50000; // 50ms
            outputTimeout = 10000;
            outIndex = 0;
            frame = null;
            mThreadStatus = STATUS_RUNNING;

            while (true) {
                if (Thread.interrupted()) break;

                try {
                    // Held for one whole pass and released in finally, even on break, so
                    // pauseThread and other streamers wait for the frame in progress.
                    mSemaphore.acquire();

                    startMs = System.currentTimeMillis();

                    // No frame queued: wait briefly and skip this round
                    if (mDecodeFrameBufferList.size() > 0) {
                        frame = mDecodeFrameBufferList.take();
                        mLastRenderTime = startMs;
                    } else {
                        // The thrown exception skips the decode steps and lands in the catch
                        // below, which absorbs it; finally still releases the semaphore.
                        Thread.sleep(5);
                        throw new InterruptedException();
                    }

                    while (true) {
                        // Retries every 50 ms until the decoder frees an input buffer; a negative
                        // index is only logged.
                        inIndex = mDecoder.dequeueInputBuffer(timeout);
                        if (inIndex >= 0) {
                            break;
                        } else {
                            DebugLog.d("listening for input buffer...(inIndex=" + inIndex + ")");
                        }
                    }

                    if (inIndex < 0) {
                        DebugLog.e("Hardware Decoder input index error...");
                        break;
                    }

                    ByteBuffer buffer = null;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Fetched again for each frame: a re-init replaces the decoder and its buffers.
                        buffers = mDecoder.getInputBuffers();
                        buffer = buffers[inIndex];
                    } else {
                        buffer = mDecoder.getInputBuffer(inIndex);
                    }

                    // Resets the position so the frame is written from offset 0. The size is then
                    // passed to queueInputBuffer as frame.length rather than read from the buffer.
                    buffer.clear();

                    try {
                    buffer.put(frame, 0, frame.length);
                    } catch (IllegalStateException e) {
                        DebugLog.d("Buffer was freed");
                        break;
                    }
                    
                    buffer.clear();

                    int flags = 0;
                    // The first frame after start or resume is queued as codec config. Any output
                    // it yields is released without rendering, because render is true only when
                    // flags is not BUFFER_FLAG_CODEC_CONFIG.
                    if (isFirst == true) {
                        isFirst = false;
                        flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                    }

                    // Every frame gets presentation time 0. At most one output buffer is taken per
                    // input, with a wait of up to 10 ms, and format-change or try-again results
                    // are skipped.
                    mDecoder.queueInputBuffer(inIndex, 0, frame.length, 0, flags);
                    outIndex = mDecoder.dequeueOutputBuffer(info, outputTimeout);
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                    } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // No output available yet
                    } else if (outIndex >= 0) {
                        mDecoder.releaseOutputBuffer(outIndex, flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                    }

                } catch (InterruptedException | IllegalStateException | NullPointerException e) {
                } finally {
                    mSemaphore.release();
                }

                // Runs only between passes. On waking, the queued frames are discarded and isFirst
                // is reset, so decoding restarts with a codec-config frame.
                while (isWait) {
                    try {
                        synchronized(this) {
                            // Checked under the lock, so a resume between the check and the wait
                            // is not lost.
                            while (isWait) this.wait();
                            mDecodeFrameBufferList.clear();
                            isFirst = true;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Leftover frames are discarded once the loop ends.
            mDecodeFrameBufferList.clear();
            DebugLog.d("Streaming video frame end...");
        }
    }

    /**
     * Acts only on a RUNNING thread, and empties the queue after the thread has been told to park.
     */
    public void pauseStreaming() {
        if (mDecodeFrameThread != null && mDecodeFrameThread.getStatus() == StreamingThread.STATUS_RUNNING) {
            mDecodeFrameThread.pauseThread();
            mDecodeFrameBufferList.clear();
        }
    }

    public void resumeStreaming() {
        if (mDecodeFrameThread != null && mDecodeFrameThread.getStatus() == StreamingThread.STATUS_PAUSED) {
            mDecodeFrameThread.resumeThread();
        }
    }

    /**
     * Returns one of the STATUS_ constants, or -1 before initialize has created the thread.
     */
    public int getStreamerStatus() {
        if (mDecodeFrameThread != null) {
            return mDecodeFrameThread.getStatus();
        }
        return -1;
    }
}
