/*
 * Plays a camera station's video stream in a 16:9 area, with a recording timeline bar and an
 * expandable panel of station details. When the server session attaches, or the recording bar
 * finishes initializing, a live start request (uts 0) is sent. The StreamingStartResponse opens
 * the isReceivedSSR gate and loads timeline ranges into the bar. The init frame then sets up the
 * VideoStreamer decoder, and each later frame is pushed to it while the time label follows the
 * frame timestamp. Bar callbacks show the scrubbed time and restart the stream either live or as
 * playback from a chosen time. Zoom and tap broadcasts arrive through a local receiver that is
 * registered in onResume and unregistered in onPause, where a stop request is also sent.
 */
package net.dalritec.circular.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.protobuf.MessageLite;

import iammert.com.expandablelib.ExpandableLayout;
import iammert.com.expandablelib.Section;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import net.dalritec.Circular2;
import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.circular.util.MainCallbackAppCompatActivity;
import net.dalritec.circular.util.videoCategory;
import net.dalritec.circular.util.videoItem;
import net.dalritec.utils.ComputableDate;
import net.dalritec.utils.DebugLog;
import net.dalritec.viewer.recordingbar.RecordingBarFragment;
import net.dalritec.viewer.recordingbar.RecordingMode;
import net.dalritec.viewer.streamer.CameraSurfaceView;
import net.dalritec.viewer.streamer.VideoStreamer;
import net.dalritec.viewer.streamer.ZoomableTextureView;

public class StationCameraPlayActivity extends MainCallbackAppCompatActivity implements TextureView.SurfaceTextureListener, RecordingBarFragment.OnRecordingBarListener {

    /**
     * Message codes for mHandler; handleMessage acts on the first two, which hide the zoom-scale
     * label and the selected-time label after a delay.
     */
    static final int MSG_HIDE_TV_SCALE_OF_DIGITAL_ZOOM = 0;
    static final int MSG_HIDE_TV_SELECTED_TIME = 1;
    static final int MSG_GET_TUPLES = 2;

    /**
     * Holds the activity through a WeakReference so queued delayed messages do not keep it
     * reachable; a message that arrives after the activity has been collected is dropped.
     */
    private static class UIHandler extends Handler {
        private final WeakReference<StationCameraPlayActivity> mView;

        public UIHandler(StationCameraPlayActivity view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            StationCameraPlayActivity view = mView.get();
            if (view != null) {
                view.handleMessage(msg);
            }
        }

    }

    RelativeLayout mCameraLayout;
    int mUTS;
    TextView mTvTime;
    TextView mTvSelectedTime;
    TextView mTvScaleOfDigitalZoom;
    /**
     * Gate for incoming video: set when a streaming start response arrives and cleared whenever a
     * time is selected on the bar, so frames are ignored until the server answers the latest start
     * request.
     */
    boolean isReceivedSSR;

    ProgressBar mProgressBar;
    ProgressBar loadingProgressBar;

    CameraSurfaceView mCameraSurfaceView;
    VideoStreamer mVideoStreamer;
    String mCameraName;

    RelativeLayout mRlDateBackgroundColor;
    int mFontSize;
    int mTransparency;
    String mStrTextColor;
    String mStrBGColor;
    String mToken;

    View mStatusBarView;

    ActionBar mActionBar;
    RecordingBarFragment mRecordingBar;
    /**
     * Reused by every scrub callback to format the time under the finger.
     */
    ComputableDate mComputableDateSearchTime;
    Animation mAnimFadeout;
    private int mScreenWidth;
    private int mScreenHeight;
    CustomApplication mCustomApplication;

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread in
     * normal startup, so handleMessage may touch views.
     */
    UIHandler mHandler = new UIHandler(this);

    // Sizes the video surface to the full screen width at a 16:9 ratio
    private void stretchVideo() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        // Integer 16:9 height from the width; for example, a width of 1080 gives 1080*9/16 = 607,
        // with the fraction dropped.
        int height = dm.widthPixels * 9 / 16;
        mCameraSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        mCameraSurfaceView.updateVideoDimens(height, width);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_camera_play);

        mCustomApplication = ((CustomApplication) getApplication());

        // Preference defaults: font size code 2, transparency 100 percent, white text and a black
        // background.
        mFontSize = mCustomApplication.getPref().getInt("fontSize", 2);
        mTransparency = mCustomApplication.getPref().getInt("tranparency", 100);
        mStrTextColor = mCustomApplication.getPref().getString("strTextColor", "#FFFFFF");
        mStrBGColor = mCustomApplication.getPref().getString("strBGColor", "#000000");
        mToken = mCustomApplication.getToken();

        updateScreenSize();

        mComputableDateSearchTime = new ComputableDate(this);

        mProgressBar = findViewById(R.id.progress_circular);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);

        mVideoStreamer = new VideoStreamer(this);
        mCameraSurfaceView = findViewById(R.id.svCameraSurface);
        mCameraSurfaceView.setSurfaceTextureListener(this);
        registerForContextMenu(mCameraSurfaceView);

        mCameraLayout = findViewById(R.id.rlRoot);
        mTvTime = findViewById(R.id.tvTime);

        mRlDateBackgroundColor = findViewById(R.id.rlDateBackgroundColor);
        mRlDateBackgroundColor.setBackgroundColor(Color.parseColor(mStrBGColor));
        mTvTime.setTextColor(Color.parseColor(mStrTextColor));
        // Transparency is stored as a percentage and mapped to alpha, so 100 gives 1.0 and 50
        // gives 0.5.
        mRlDateBackgroundColor.setAlpha(mTransparency / 100f);

        // Font size code 1 maps to 10sp, 2 to 12sp, and any other value to 15sp.
        if (mFontSize == 1) {
            mTvTime.setTextSize(10);
        } else if (mFontSize == 2) {
            mTvTime.setTextSize(12);
        } else {
            mTvTime.setTextSize(15);
        }

        // Gives the camera container 16:9 of the screen width for now; adjustControlSize below
        // replaces these params with its own.
        ViewGroup.LayoutParams layoutParams = mCameraLayout.getLayoutParams();

        layoutParams.width = mScreenWidth;
        layoutParams.height = mScreenWidth * 9 / 16;

        mCameraLayout.setLayoutParams(layoutParams);

        mCameraName = getIntent().getStringExtra("cameraName");

        mStatusBarView = getWindow().getDecorView();

        // Dark status bar icons to suit the light status bar color set below; setScreenVertical
        // later clears this flag by writing 0.
        mStatusBarView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#f2f2f2"));
        }

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            // The camera name is wrapped in a font tag so the title renders in black.
            mActionBar.setTitle(Html.fromHtml("<font color='#000000'>" + mCameraName + "</font>"));
        }

        mAnimFadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);

        mTvScaleOfDigitalZoom = findViewById(R.id.tvScaleOfDigitalZoom);
        mTvSelectedTime = findViewById(R.id.tvSelectedTime);

        // Adds the recording bar fragment to its container; once it is ready,
        // onRecordingBarInitialized sends a live start request.
        mRecordingBar = new RecordingBarFragment();
        Bundle args = new Bundle();
        args.putInt("UTS", mUTS);
        mRecordingBar.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.recordingBarLayout, mRecordingBar);
        ft.commit();
        mRecordingBar.setSpeed(50);
        mCameraSurfaceView.enableZoom(true);

        stretchVideo();
        adjustControlSize();

        ExpandableLayout expandableLayout = findViewById(R.id.el);
        // Binds category names to parent rows, with an up or down arrow matching the expansion
        // state, and item names to child rows.
        expandableLayout.setRenderer(new ExpandableLayout.Renderer<videoCategory, videoItem>() {
            @Override
            public void renderParent(View view, videoCategory model, boolean isExpanded, int parentPosition) {
                ((TextView) view.findViewById(R.id.tvParent)).setText(model.name);
                view.findViewById(R.id.arrow).setBackgroundResource(isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down);
            }

            @Override
            public void renderChild(View view, videoItem model, int parentPosition, int childPosition) {
                ((TextView) view.findViewById(R.id.tvChild)).setText(model.name);
            }
        });

        // Builds four info rows (owner, MAC, serial, registration date) from the application's
        // station object; the loop assigns the same parent on each pass.
        String[] mycameraInfo = new String[4];
        mycameraInfo[0] = getResources().getString(R.string.textOwner) + " : " + mCustomApplication.getCircularStation().getOwner();
        mycameraInfo[1] = "MAC : " + mCustomApplication.getCircularStation().getMac();
        mycameraInfo[2] = getResources().getString(R.string.textSerialNumber) + " : " + mCustomApplication.getCircularStation().getSerial();
        mycameraInfo[3] = getResources().getString(R.string.textRegistraion) + " : " + mCustomApplication.getCircularStation().getRegDate();

        Section<videoCategory, videoItem> section1 = new Section<>();
        videoCategory parent = new videoCategory(getResources().getString(R.string.textCameraInformation));
        for (int i = 0; i < 4; i++) {
            section1.parent = parent;
            videoItem child = new videoItem(mycameraInfo[i]);
            section1.children.add(child);
        }
        expandableLayout.addSection(section1);
        section1.expanded = true;
    }

    boolean initDecoder = true;

    @Override
    public void onVideoInitFrame(com.google.protobuf.MessageLite msg) {
        // Init frames that arrive before the start response, or after a new time is selected, are
        // dropped.
        if (!isReceivedSSR) return;
        final Circular2.VideoInitFrame videoInitFrame = (Circular2.VideoInitFrame) msg;

        // Timeline and label updates are posted to the UI thread, while the decoder is initialized
        // on the calling thread below, so the two may finish in either order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Circular2.Timeline> tuples = videoInitFrame.getTimelinesList();
                for (int i = 0; i < tuples.size(); i++) {
                    // Each timeline's start and end are divided by 1000 before drawing, so 5000
                    // and 9000 become 5 and 9; unlike onStreamingStartResponse, no
                    // tupleOptimization runs here.
                    long start = tuples.get(i).getStart() / 1000, end = tuples.get(i).getEnd() / 1000;
                    mRecordingBar.addRanderTuple(start, end);
                }

                mRecordingBar.invalidate();

                ComputableDate cd = new ComputableDate(StationCameraPlayActivity.this);
                cd.setDateFormat("yyyy-MM-dd a hh:mm:ss.SSS");
                cd.setDate(videoInitFrame.getUtsMs());
                mTvTime.setText(cd.getCurrentTimeText());
                mRecordingBar.setVideoFrameTime(videoInitFrame.getUtsMs());
            }
        });

        // The decoder gets the frame's width, height and SPS/PPS bytes and renders to
        // mCameraSurfaceView.
        mVideoStreamer.initialize(videoInitFrame.getWidth(), videoInitFrame.getHeight(), videoInitFrame.getSpspps().toByteArray(), mCameraSurfaceView, true);

        initDecoder = false;
    }

    @Override
    public void onVideoFrame(com.google.protobuf.MessageLite msg) {
        // Uses the same gate as init frames, plus a guard for a missing streamer.
        if (!isReceivedSSR) return;
        if (mVideoStreamer == null) return;
        final Circular2.VideoFrame videoFrame = (Circular2.VideoFrame) msg;

        // Frame bytes are decoded as H264 on the calling thread; only the label update moves to
        // the UI thread, using a date object built here and captured by the runnable.
        mVideoStreamer.pushVideoFrame(videoFrame.getFrame().toByteArray(), VideoStreamer.VideoType.H264);

        final ComputableDate computableDate = new ComputableDate(this);
        computableDate.setDateFormat("yyyy-MM-dd a hh:mm:ss.SSS");
        computableDate.setDate(videoFrame.getUtsMs());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvTime.setText(computableDate.getCurrentTimeText());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the Up arrow, closes the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStreamingStartResponse(com.google.protobuf.MessageLite msg) {
        // The flag is set before any UI work so that frames arriving right after this response are
        // accepted.
        isReceivedSSR = true;
        final Circular2.StreamingStartResponse streamingStartResponse = (Circular2.StreamingStartResponse) msg;
        runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));

        // Loads the timeline ranges (each divided by 1000), merges them through tupleOptimization,
        // then redraws the bar.
        runOnUiThread(() -> {
            List<Circular2.Timeline> tuples = streamingStartResponse.getTimelinesList();
            for (int i = 0; i < tuples.size(); i++) {
                long start = tuples.get(i).getStart() / 1000, end = tuples.get(i).getEnd() / 1000;
                mRecordingBar.addRanderTuple(start, end);
            }

            mRecordingBar.tupleOptimization();
            mRecordingBar.invalidate();
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientation is decided from freshly read display metrics: wider than tall counts as
        // landscape.
        updateScreenSize();

        if (mScreenWidth > mScreenHeight) {
            // Landscape goes immersive and hides the action bar and recording bar; a single tap
            // can bring the bar back through recordingBarToggle. Portrait restores both.
            setScreenHorizontal();

            if (mActionBar != null) {
                mActionBar.hide();
            }
            mRecordingBar.getView().setVisibility(View.GONE);
        } else {
            setScreenVertical();

            if (mActionBar != null) {
                mActionBar.show();
            }
            mRecordingBar.getView().setVisibility(View.VISIBLE);

            if (mRecordingBar.getView() != null) {
                mRecordingBar.getView().setVisibility(View.VISIBLE);
            }
        }

        // After the visibility changes, the bar, surface and container are resized to the new
        // dimensions, and zoom is enabled again.
        mRecordingBar.adjustSize(mScreenWidth, mScreenHeight);
        stretchVideo();
        mCameraSurfaceView.enableZoom(true);

        adjustControlSize();
    }

    public void adjustControlSize() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // Fits the largest 16:9 box: if full width would be too tall, the height is used instead
        // and the box is centered. For example, 2340x1080 gives 1316 > 1080, so the box is
        // 1920x1080, centered; 1080x2340 gives 1080x607.
        if (((mScreenWidth * 9) / 16) > mScreenHeight) {
            params.width = (mScreenHeight * 16) / 9;
            params.height = mScreenHeight;
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            params.width = mScreenWidth;
            params.height = (mScreenWidth * 9) / 16;
        }

        mCameraLayout.setLayoutParams(params);
    }

    @SuppressWarnings("deprecation")
    private void setScreenVertical() {
        // Writing 0 clears every flag, both the immersive ones from setScreenHorizontal and the
        // light status bar flag from onCreate.
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    @SuppressWarnings("deprecation")
    private void setScreenHorizontal() {
        final View view = getWindow().getDecorView();

        // ORs onto the current flags so existing ones are kept; each flag is added only on API
        // levels that define it.
        int uiOptions = view.getSystemUiVisibility();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        view.setSystemUiVisibility(uiOptions);
    }

    /**
     * Reads pixel sizes of the default display; it must run before the sizing methods, which read
     * mScreenWidth and mScreenHeight.
     */
    private void updateScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
    }

    @Override
    public void onAttaching() {
        Log.d("logdinobei", "onAttaching");
    }

    @Override
    public void onAttached() {
        Log.d("yot132", "onAttach");

        // Once the session attaches, asks for live video with uts 0, the station serial and the
        // access token; onRecordingBarInitialized sends the same request.
        Circular2.StreamingStartRequest streamingStartReq = Circular2.StreamingStartRequest.newBuilder()
                .setSerial(mCustomApplication.getCircularStation().getSerial())
                .setAccessToken(mToken)
                .setUts(0)
                .build();
        mCustomApplication.mServerSession.request(streamingStartReq);
    }

    @Override
    public void onAttachFailed() {
        Log.d("logdinobei", "onAttachFailed");
    }

    @Override
    public void onDetach() {
        Log.d("logdinobei", "onDetach");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mCameraSurfaceView.setSurfaceTextureListener(this);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    public void handleMessage(Message msg) {
        // Runs on mHandler's looper; starts the fade-out and then sets GONE at once; other codes
        // are ignored.
        switch (msg.what) {
            case MSG_HIDE_TV_SCALE_OF_DIGITAL_ZOOM:
                mTvScaleOfDigitalZoom.startAnimation(mAnimFadeout);
                mTvScaleOfDigitalZoom.setVisibility(View.GONE);
                break;
            case MSG_HIDE_TV_SELECTED_TIME:
                mTvSelectedTime.startAnimation(mAnimFadeout);
                mTvSelectedTime.setVisibility(View.GONE);
                break;

        }
    }

    @Override
    public void onTimedOut() {

    }

    @Override
    public void onStreamingStopResponse(com.google.protobuf.MessageLite msg) {
        super.onStreamingStopResponse(msg);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Decoder teardown is posted to the UI thread; it pairs with initialize in
        // onVideoInitFrame.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVideoStreamer.uninitialize();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        final IntentFilter intentFilter = new IntentFilter(ZoomableTextureView.LOCAL_BROADCAST_ACTION);
        // Registered here and unregistered in onPause, so zoom and tap broadcasts are handled only
        // while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCSVReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground asks the server to stop streaming for this station, identified by
        // the token and serial.
        Circular2.StreamingStopRequest streamingStopReq = Circular2.StreamingStopRequest.newBuilder()
                .setAccessToken(mToken)
                .setSerial(mCustomApplication.getCircularStation().getSerial())
                .build();
        mCustomApplication.mServerSession.request(streamingStopReq);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCSVReceiver);
    }

    @Override
    public void onRecordingBarInitialized() {
        Circular2.StreamingStartRequest streamingStartReq = Circular2.StreamingStartRequest.newBuilder()
                .setSerial(mCustomApplication.getCircularStation().getSerial())
                .setAccessToken(mToken)
                .setUts(0)
                .build();
        mCustomApplication.mServerSession.request(streamingStartReq);
    }

    @Override
    public void onRecordingBarSearchTime(long uts) {
        mComputableDateSearchTime.setDateFormat("yyyy/MM/dd aa hh:mm:ss");
        mComputableDateSearchTime.setDate((int) uts);

        // Gap from the current time in seconds. For example, 90 s back gives gapSec -90, which
        // skips the first two branches and shows "Before 01m 30s"; 3700 s back shows "Before 01h
        // 01m". A positive gap falls into the seconds branch, so 5 shows "Before -5 seconds".
        long gapSec = uts - ComputableDate.currentTimeSecSync();
        String strGap;

        if (gapSec == 0) {
            strGap = "Live Streaming";
        } else if (gapSec > -60) {
            strGap = "Before " + String.format(Locale.ENGLISH, "%02d", -gapSec) + " seconds";
        } else if (gapSec > -(60 * 60)) {
            strGap = "Before " + String.format(Locale.ENGLISH, "%02d", (-gapSec) / (60)) + "m " +
                    String.format(Locale.ENGLISH, "%02d", (-gapSec) % 60) + "s";
        } else if (gapSec > -(60 * 60 * 24)) {
            strGap = "Before " + String.format(Locale.ENGLISH, "%02d", (-gapSec) / (60 * 60)) + "h " +
                    String.format(Locale.ENGLISH, "%02d", (-gapSec) % (60 * 60) / 60) + "m";
        } else {
            strGap = "Before " + String.format(Locale.ENGLISH, "%02d", (-gapSec) / (60 * 60 * 24)) + "d " +
                    String.format(Locale.ENGLISH, "%02d", (-gapSec) % (60 * 60 * 24) / (60 * 60)) + "h";
        }

        mTvSelectedTime.setText(mComputableDateSearchTime.getCurrentTimeText() + "\n" + strGap);

        // Shows the label and restarts its 1000 ms hide timer, so continuous scrubbing keeps it
        // visible until one second after the last move.
        if (mTvSelectedTime.getVisibility() == View.GONE) {
            mTvSelectedTime.setVisibility(View.VISIBLE);
        }
        mHandler.removeMessages(MSG_HIDE_TV_SELECTED_TIME);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_TV_SELECTED_TIME, 1000);
    }

    @Override
    public void onRecordingBarSelectedTime(RecordingMode mode, long uts) {
        // Cleared first so that frames from the old stream are dropped until the new start
        // response arrives.
        isReceivedSSR = false;
        switch (mode) {
            // RTS restarts live video with uts 0.
            case RTS:
                initDecoder = true;
                Circular2.StreamingStartRequest streamingStartReq = Circular2.StreamingStartRequest.newBuilder()
                        .setSerial(mCustomApplication.getCircularStation().getSerial())
                        .setAccessToken(mToken)
                        .setUts(0)
                        .build();
                mCustomApplication.mServerSession.request(streamingStartReq);

                break;
            // PTS starts playback from the selected uts at the bar's current speed; the request is
            // built on the UI thread, where mRecordingBar.mSpeed is read.
            case PTS:
                initDecoder = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Circular2.StreamingStartRequest streamingStartReq = Circular2.StreamingStartRequest.newBuilder()
                                .setSerial(mCustomApplication.getCircularStation().getSerial())
                                .setAccessToken(mToken)
                                .setUts(uts)
                                .setSpeed(mRecordingBar.mSpeed)
                                .build();
                        mCustomApplication.mServerSession.request(streamingStartReq);
                    }
                });

                ComputableDate cd = new ComputableDate(this);
                cd.setDate((int) uts);
                break;
        }
    }

    private void recordingBarToggle() {
        // Toggling only applies when the width is at least the height; in portrait the bar always
        // stays visible.
        if (mScreenWidth < mScreenHeight) {
            return;
        }

        if (mRecordingBar.getView().getVisibility() == View.VISIBLE) {
            mRecordingBar.getView().startAnimation(mAnimFadeout);
            mRecordingBar.getView().setVisibility(View.GONE);
        } else {
            mRecordingBar.getView().setVisibility(View.VISIBLE);
        }
    }

    BroadcastReceiver mCSVReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing action extra yields -1, which is still passed to fromInt.
            final int code = intent.getIntExtra("action", -1);

            Log.d("yot132", "code = " + ZoomableTextureView.LocalBroadcastActionList.fromInt(code));

            switch (ZoomableTextureView.LocalBroadcastActionList.fromInt(code)) {

                case ACTION_TEXTUREVIEW_SCALE_CHANGED:
                    float scale = intent.getFloatExtra("scale", 1.0f);
                    mTvScaleOfDigitalZoom.setText(getString(R.string.scale_text, scale));

                    if (mTvScaleOfDigitalZoom.getVisibility() == View.GONE) {
                        mTvScaleOfDigitalZoom.setVisibility(View.VISIBLE);
                    }

                    // Removing pending hide messages before posting a new one means rapid zoom
                    // changes keep the scale label visible until 1000 ms after the last change.
                    mHandler.removeMessages(MSG_HIDE_TV_SCALE_OF_DIGITAL_ZOOM);
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE_TV_SCALE_OF_DIGITAL_ZOOM, 1000);
                    break;
                case ACTION_TEXTUREVIEW_SINGLE_CLICKED:
                    recordingBarToggle();
                    break;
                case ACTION_TEXTUREVIEW_DOUBLE_CLICKED:
                    DebugLog.e("ACTION_TEXTUREVIEW_DOUBLE_CLICKED");

                    // A double tap enables zoom on the camera surface again.
                    mCameraSurfaceView.enableZoom(true);

                    break;
                case ACTION_TEXTUREVIEW_LONG_CLICKED:
                    DebugLog.e("ACTION_TEXTUREVIEW_LONG_CLICKED");
                    break;
            }
        }
    };
}
