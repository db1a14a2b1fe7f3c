/*
 * Shows a recording timeline bar and keeps a cursor view over it in step with playback. A painter
 * view draws recorded blocks across a scrolling time window, and a touch view reports drags back
 * through the painter-listener callbacks. The fragment moves the cursor by its left margin so that
 * the cursor's centre sits on the selected pixel, and reports the chosen time to the host
 * activity. Range and speed menus are pushed as child fragments on the back stack, and their
 * callbacks pop them. Range changes are animated over ANIM_FRAME steps while the painter's
 * mIsDuringAnimation flag blocks the buttons. The host must implement OnRecordingBarListener;
 * initUI is posted from onCreateView and ends by calling onRecordingBarInitialized.
 */
package net.dalritec.viewer.recordingbar;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.dalritec.recordingbar.R;
import net.dalritec.utils.ComputableDate;
import net.dalritec.utils.SnackBarWithSound;
import net.dalritec.viewer.CachedData;

/**
 * Acts as the painter's listener for selector movement and as the listener for both option menus,
 * so every cursor or menu change comes back through this one object.
 */
public class RecordingBarFragment extends Fragment implements RecordingBlockPainter.RecordingBlockPainterListener, OptionMenuFragment.OnFragmentInteractionListener, SpeedMenuFragment.OnFragmentInteractionListener {
    /**
     * Callbacks to the host, which onAttach requires it to implement. SearchTime fires on every
     * drag step; SelectedTime fires when a drag ends, when playback reaches live, and when the
     * speed changes.
     */
    public interface OnRecordingBarListener {
        void onRecordingBarInitialized();

        void onRecordingBarSearchTime(long selectedTime);
        void onRecordingBarSelectedTime(RecordingMode mode, long relSelectedTime);
    }

    /**
     * Shared by setTimeList and setDate, which both lock on it before setting and formatting a
     * time.
     */
    ComputableDate mComputableDate;
    /**
     * True from touchStart until touchEnd; setVideoFrameTime does nothing while it is set, so
     * incoming video frames do not move the bar under the finger.
     */
    boolean mTouchDown = false;
    /**
     * Range currently applied, in seconds, loaded from CachedData in initUI and compared in
     * onSelectedTimeRange to skip reselecting the same range.
     */
    int mTimeRangeUts;
    CachedData mCachedData;
    /**
     * RTS is live and PTS is playback. Set only through initUI and adjustCursorDrawable;
     * setVideoFrameTime works only in PTS.
     */
    RecordingMode mMode = RecordingMode.RTS;
    public int mSpeed = 1;
    OptionMenuFragment mOptionMenuFragment;
    SpeedMenuFragment mSpeedMenuFragment;
    /**
     * Wall-clock start of the range animation; the worker paces each frame against it.
     */
    long mAnimStartTime = 0;
    float ANIM_FRAME = 30;
    float ANIM_DURATION_MS = 600;
    /**
     * 600 ms spread over 30 frames gives 20 ms per frame.
     */
    float ANIM_DELAY = ANIM_DURATION_MS / ANIM_FRAME;
    /**
     * Fractional copy of the cursor margin during the range animation, so sub-pixel pushes add up
     * instead of being truncated each frame.
     */
    double mLeftMarginDouble;

    /**
     * Zero until initUI measures the cursor. Every selector position handed to or received from
     * the painter is the margin plus this value.
     */
    private int mCursorHalfWidth;

    private RecordingBlockPainter mRecordingBlockPainter;
    private RecordingTouchView mRecordingTouchView;
    View mCursorView;
    private TextView mTvDate;
    private ImageButton mIBtnLeft;
    private ImageButton mIBtnRight;
    private Button mBtnGotoLive;
    private ImageButton mIBtnTimeRange;
    private ImageButton mIBtnSpeed;

    public OnRecordingBarListener mListener;

    /**
     * Only redraws the painter.
     */
    public void invalidate() {
        mRecordingBlockPainter.invalidate();
    }

    /*
    After using 'addRanderTuple', 'tupleOptimization' function must be called
     */
    public void addRanderTuple(long startTime, long endTime) {
        mRecordingBlockPainter.putRenderTuple(
                TupleType.NORMAL,
                startTime, endTime);
    }

    public void tupleOptimization() {
        mRecordingBlockPainter.tupleOptimization();
    }

    /**
     * Returns an empty string before onCreateView has found the painter. Otherwise the painter
     * parses the list and returns a time in seconds, which is formatted to minute precision.
     */
    public String setTimeList(String timeList) {
        if (mRecordingBlockPainter == null) {
            return "";
        }
        long currentTime = mRecordingBlockPainter.addRenderTuple(timeList);
        // The time is narrowed to int seconds, as setDate also does. The date object is shared
        // with setDate on the UI thread.
        synchronized (mComputableDate) {
            mComputableDate.setDate((int) currentTime);
            return mComputableDate.getCurrentTimeText("yyyy-MM-dd-HH-mm");
        }
    }

    /**
     * Discards all tuples the painter holds by reinitialising its tuple map list.
     */
    public void clearTimeList() {
        mRecordingBlockPainter.initTupleMapList(2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because the runnable posted by initUI reads mCachedData.
        mComputableDate = new ComputableDate(getActivity());
        mCachedData = new CachedData(getActivity());
    }

    /**
     * Ignored before the view exists and for zero or negative speeds.
     */
    public void setSpeed(int speed) {
        if (mRecordingTouchView == null) {
            return;
        }
        if (speed > 0) {
            mRecordingTouchView.setSpeed(speed);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_recording_bar, container, false);

        // "UTS" above zero opens the bar in playback at that second; a missing key gives getInt's
        // default of 0, which opens it live.
        Bundle bundle = getArguments();
        int uts = bundle.getInt("UTS");

        mRecordingBlockPainter = rootView.findViewById(R.id.recordingBlockPainter);
        mRecordingTouchView = rootView.findViewById(R.id.recordingTouchView);
        // Starting value only; setSpeed replaces it with any later positive speed.
        mRecordingTouchView.setSpeed(50);
        mCursorView = rootView.findViewById(R.id.cursor);

        // initUI only posts its work, so the posted code runs after this method has assigned the
        // buttons and text view it uses.
        initUI(uts);

        mIBtnLeft = rootView.findViewById(R.id.ibtnLeft);
        mIBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each control ignores clicks during the range animation, which is rewriting the
                // painter's skew and range frame by frame.
                if (mRecordingBlockPainter.mIsDuringAnimation)
                    return;
                ViewGroup.MarginLayoutParams prevLayoutParams = (ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
                // The painter searches for the previous event from the cursor's centre; false
                // means there is none, and a snackbar reports it.
                if(!mRecordingBlockPainter.jumpSelectorPreviousEvent(prevLayoutParams.leftMargin + mCursorHalfWidth)) {
                    SnackBarWithSound.show(getContext(), getView(), getString(R.string.quick_search_no_prev_event), Toast.LENGTH_SHORT);
                }
            }
        });

        mIBtnRight = rootView.findViewById(R.id.ibtnRight);
        mIBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRecordingBlockPainter.mIsDuringAnimation)
                    return;
                ViewGroup.MarginLayoutParams prevLayoutParams = (ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
                // Same search forward; false shows the message about going to live.
                if(!mRecordingBlockPainter.jumpSelectorLaterEvent(prevLayoutParams.leftMargin + mCursorHalfWidth)) {
                    SnackBarWithSound.show(getContext(), getView(), getString(R.string.quick_search_no_event_goto_live), Toast.LENGTH_SHORT);
                }
            }
        });

        mBtnGotoLive = rootView.findViewById(R.id.ibtnGotoLive);
        mBtnGotoLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRecordingBlockPainter.mIsDuringAnimation)
                    return;
                ViewGroup.MarginLayoutParams prevLayoutParams = (ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
                // Places the painter's selector at the synchronised current second, starting from
                // the cursor's centre.
                mRecordingBlockPainter.setSelector(ComputableDate.currentTimeSecSync(), false, prevLayoutParams.leftMargin + mCursorHalfWidth);
            }
        });

        mIBtnTimeRange = rootView.findViewById(R.id.ibtnTimeRange);
        mIBtnTimeRange.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Prevents a second copy of the menu while one is still added.
                        if (mOptionMenuFragment != null && mOptionMenuFragment.isAdded())
                            return;
                        if (mRecordingBlockPainter.mIsDuringAnimation)
                            return;
                        // The menu opens with the current range preselected.
                        mOptionMenuFragment = OptionMenuFragment.newInstance(
                                RecordingBarTimeRange.getRangeIndex(mTimeRangeUts));
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.optionsMenuLayout, mOptionMenuFragment);
                        // Back-stack entry lets onSelectedTimeRange close the menu with
                        // popBackStack.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        // commit only schedules the transaction, so the listener is in place
                        // before the user can pick anything.
                        mOptionMenuFragment.mListener = RecordingBarFragment.this;
                    }
                }
        );

        mTvDate = rootView.findViewById(R.id.tvDate);

        mIBtnSpeed = rootView.findViewById(R.id.ibtnSpeed);
        mIBtnSpeed.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mSpeedMenuFragment != null && mSpeedMenuFragment.isAdded())
                            return;
                        if (mRecordingBlockPainter.mIsDuringAnimation)
                            return;
                        // Opens with the current speed preselected; closed the same way through
                        // onSelectedSpeed.
                        mSpeedMenuFragment = SpeedMenuFragment.newInstance(
                                RecordingBarPlaybackSpeed.getIndex(mSpeed));
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.optionsMenuLayout, mSpeedMenuFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        mSpeedMenuFragment.mListener = RecordingBarFragment.this;
                    }
                }
        );

        return rootView;
    }

    public void initUI(final int uts) {
        mCursorView.post(new Runnable() {
            @Override
            public void run() {
                // The saved range decides the initial scale of both the painter and the touch
                // view.
                mTimeRangeUts = mCachedData.getTimeRange();

                //////////////////////////////////////////////////////////////////////////////////////////////
                // init RecordingBar UI
                RecordingBarTimeRange.setSelectedRangeResourceByUts(mIBtnTimeRange, mTimeRangeUts);
                // Both views are sized to the fragment's root width.
                mRecordingBlockPainter.initialize(RecordingBarFragment.this, mTimeRangeUts, getView().getWidth());
                mRecordingTouchView.initialize(mRecordingBlockPainter, getView().getWidth());

                // for centering
                mCursorHalfWidth = mCursorView.getWidth() >> 1;

                ViewGroup.MarginLayoutParams prevLayoutParams =(ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
                // Playback start centres the cursor: width 1000 and half width 10 give margin 490,
                // so the centre at 500 is where the selector is set to uts.
                if (uts > 0) {
                    mMode = RecordingMode.PTS;
                    prevLayoutParams.leftMargin = getView().getWidth() / 2 - mCursorHalfWidth;
                    mRecordingBlockPainter.setSelector(uts, false, (prevLayoutParams.leftMargin + mCursorHalfWidth));
                    adjustCursorDrawable(RecordingMode.PTS, true);
                    setDate(uts);
                }
                else {
                    mMode = RecordingMode.RTS;
                    // Live start puts the centre at 80% of the width: width 1000 and half width 10
                    // give margin 790, so the centre is at 800.
                    prevLayoutParams.leftMargin = (int)(getView().getWidth() * 0.8 - mCursorHalfWidth);
                    adjustCursorDrawable(RecordingMode.RTS, true);
                    setDate(System.currentTimeMillis()/1000);
                }
                // Margin edits on the params take effect only once they are set back on the view.
                mCursorView.setLayoutParams(prevLayoutParams);

                // Redraws, then tells the host the bar is ready.
                mRecordingBlockPainter.invalidate();
                /////////////////////////////////////////////////////////////////////////////////////////////

                mListener.onRecordingBarInitialized();
            }
        });
    }

    /**
     * Scales the cursor's centre by width/height. Centre 500 with arguments 1600 and 1000 becomes
     * 800, so the margin is 790 for half width 10.
     */
    public void adjustSize(final int width, final int height) {
        mRecordingBlockPainter.adjustSize(width);
        mRecordingTouchView.adjustSize(width);
        ViewGroup.MarginLayoutParams prevLayoutParams =(ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
        prevLayoutParams.leftMargin = (int)((prevLayoutParams.leftMargin + mCursorHalfWidth) * ((double)width / height)) - mCursorHalfWidth;
        mCursorView.setLayoutParams(prevLayoutParams);
    }

    public void setVideoFrameTime(final long timeMS) {
        // Runs only in playback and while no finger is down.
        if (mTouchDown == false && mMode != RecordingMode.RTS) {
            // Time at pixel 0: now minus the range plus the skew. With now 10000, range 3600 and
            // skew −100 this is 6300.
            long beforeRenderStartUts = ComputableDate.currentTimeSecSync()
                - (long)mRecordingBlockPainter.mRangeSec
                + (long)mRecordingBlockPainter.mSkew;
            ViewGroup.MarginLayoutParams prevLayoutParams = (ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
            // Time under the cursor's centre. Centre 600 at 3 s per pixel gives 6300 + 1800 =
            // 8100.
            long relSec = beforeRenderStartUts + (long)((prevLayoutParams.leftMargin + mCursorHalfWidth) * mRecordingBlockPainter.mSecPerPixel);
            // A frame at 8105000 ms gives overSec 5, which normally goes into the skew so the
            // blocks scroll and the cursor stays put.
            long overSec = timeMS / 1000 - relSec;
            // When the frame would push the skew past mSkewMax, the skew stops at mSkewMax and
            // the cursor moves right by the excess instead, converted to pixels.
            if (overSec + mRecordingBlockPainter.mSkew > mRecordingBlockPainter.mSkewMax) {
                // Skew 90, max 100 and overSec 15 give an excess of 5. At 0.5 px per second the
                // margin grows by (int) 2.5 = 2.
                long excessSec = (long)mRecordingBlockPainter.mSkew + overSec - (long)mRecordingBlockPainter.mSkewMax;
                prevLayoutParams.leftMargin = (int)(prevLayoutParams.leftMargin + excessSec * mRecordingBlockPainter.mPixelPerSec);
                mCursorView.setLayoutParams(prevLayoutParams);
                // When the frame is within 2 s of synchronised now, playback counts as live: the
                // host gets RTS with the current second and the cursor switches to live.
                if (ComputableDate.currentTimeMillisSync() <= timeMS + 2000L) {
                    mListener.onRecordingBarSelectedTime(RecordingMode.RTS, ComputableDate.currentTimeSecSync());
                    adjustCursorDrawable(RecordingMode.RTS, true);
                }
                mRecordingBlockPainter.mSkew = mRecordingBlockPainter.mSkewMax;
            } else {
                mRecordingBlockPainter.mSkew += overSec;
            }
            mRecordingBlockPainter.invalidate();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the callbacks.
        if (context instanceof RecordingBarFragment.OnRecordingBarListener) {
            mListener = (RecordingBarFragment.OnRecordingBarListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnRecordingBarListener");
        }

    }

    @Override
    public void onDetach() {
        Log.d("logdinobei","RecordingBarFragment::onDetach()");
        super.onDetach();
        // touchEnd and onSelectedSpeed check for null before calling the listener.
        mListener = null;
    }

    @Override
    public void touchStart(RecordingMode mode, long uts, int selectorPosX) {
        ViewGroup.MarginLayoutParams prevLayoutParams =(ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
        prevLayoutParams.leftMargin = selectorPosX - mCursorHalfWidth;
        mCursorView.setLayoutParams(prevLayoutParams);
        adjustCursorDrawable(mode, false);
        setDate(uts);
        mListener.onRecordingBarSearchTime(uts);

        mTouchDown = true;
    }

    @Override
    public void touchMoved(RecordingMode mode, long uts, int selectorPosX) {
        ViewGroup.MarginLayoutParams prevLayoutParams =(ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
        prevLayoutParams.leftMargin = selectorPosX - mCursorHalfWidth;
        mCursorView.setLayoutParams(prevLayoutParams);

        adjustCursorDrawable(mode, false);
        setDate(uts);
        mListener.onRecordingBarSearchTime(uts);
    }

    @Override
    public void touchEnd(RecordingMode mode, long uts, int selectorPosX, boolean rtsBoundarySelected, boolean animation) {
        mTouchDown = false;
        // A release on the live boundary snaps the cursor to the painter's pixel for the current
        // second, not to the release point.
        if (rtsBoundarySelected) {
            int liveSelectorPosX = mRecordingBlockPainter.getPosX(ComputableDate.currentTimeSecSync()) - mCursorHalfWidth;
            ViewGroup.MarginLayoutParams prevLayoutParams =(ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
            prevLayoutParams.leftMargin = liveSelectorPosX;
            mCursorView.setLayoutParams(prevLayoutParams);
        }
        else {
            ViewGroup.MarginLayoutParams prevLayoutParams =(ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
            prevLayoutParams.leftMargin = selectorPosX - mCursorHalfWidth;
            mCursorView.setLayoutParams(prevLayoutParams);
        }

        // Passing true applies the full mode state: live disables right and go-live, hides speed
        // and resets it to 1; playback re-enables them.
        adjustCursorDrawable(mode, true);
        setDate(uts);
        if (mListener != null)
            mListener.onRecordingBarSelectedTime(mode, uts);
    }

    @Override
    public void adjustSelector(int selectorPosX) {
        ViewGroup.MarginLayoutParams prevLayoutParams =(ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
        prevLayoutParams.leftMargin = selectorPosX - mCursorHalfWidth;
        mCursorView.setLayoutParams(prevLayoutParams);
    }

    @Override
    public void onSelectedTimeRange(int selectedIndex) {
        // Waits 100 ms off the UI thread, then pops the menu on the UI thread through
        // onProgressUpdate.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress();
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                getActivity().getSupportFragmentManager().popBackStack();
                super.onProgressUpdate(values);
            }
        }.execute();

        int selectedRangeUts = RecordingBarTimeRange.getRangeUts(selectedIndex);
        // The icon is updated even when the range is unchanged, which returns just below.
        RecordingBarTimeRange.setSelectedRangeResourceByIndex(mIBtnTimeRange, selectedIndex);
        if (mTimeRangeUts == selectedRangeUts)
            return;
        mTimeRangeUts = selectedRangeUts;
        mCachedData.setTimeRange(selectedRangeUts);

        final double currentRangeUts = mRecordingBlockPainter.mRangeSec;
        // Ratio of the new range to the old range; 3600 to 7200 gives 2.
        double rangeRatio = selectedRangeUts / currentRangeUts;
        final double width = getView().getWidth();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
        double cursorPosX = layoutParams.leftMargin + mCursorHalfWidth;
        // The range moves linearly over 30 frames; 3600 to 7200 steps by −120, so 3720, 3840, …
        // 7200.
        final double diffRangeUtsPer1Frame = (currentRangeUts - selectedRangeUts) / ANIM_FRAME;

        // skew change needed to keep the cursor's time under the cursor after the range change
        double totalSkew = (width - cursorPosX - (width / rangeRatio - cursorPosX / rangeRatio)) * (selectedRangeUts / width);
        final double additionSkew = totalSkew / ANIM_FRAME;
        // Set when the final skew would pass a fifth of the new range; skew 100 plus 720 against
        // 1440 stays false.
        final boolean additionSkewOverflow = mRecordingBlockPainter.mSkew + totalSkew > selectedRangeUts * 0.2;

        mLeftMarginDouble = layoutParams.leftMargin;

        // Runs on the UI thread except for doInBackground, which only paces the frames and hands
        // their values to onProgressUpdate.
        class AsyncAnimation extends AsyncTask<Integer, Double, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Set before any frame is sent, so button handlers and moveNextEvent are blocked
                // for the whole animation.
                mRecordingBlockPainter.mIsDuringAnimation = true;
                mAnimStartTime = System.currentTimeMillis();
            }

            @Override
            protected String doInBackground(Integer... params) {
                double cumulativeRangeUts = currentRangeUts;
                for (int i=0;i<ANIM_FRAME;i++) {
                    cumulativeRangeUts -= diffRangeUtsPer1Frame;
                    // Sent as doubles because progress values are Double, so the flag travels as
                    // 1.0 or 0.0.
                    publishProgress((additionSkewOverflow ? 1.0 : 0.0), cumulativeRangeUts);
                    // Frame i is due 20·(i+1) ms after the start; sleeping only the remaining time
                    // keeps the total near 600 ms even when frames run late.
                    float delayMS = ANIM_DELAY * (i+1);
                    long calcedTime = System.currentTimeMillis() - mAnimStartTime;
                    if ((int)delayMS > calcedTime) {
                        try {
                            Thread.sleep((int)delayMS - calcedTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Double... values) {
                double additionSkewOverflow = values[0];
                double cumulativeRangeUts = values[1];
                // A fifth of this frame's range, the skew level past which the cursor is pushed
                // right.
                final double defaultRange = cumulativeRangeUts * 0.2;

                if (additionSkewOverflow == 1.0) {
                    final double POSX_RANGE_MAX = width;
                    // This frame's range divided by the previous frame's range, since cumulative
                    // plus one step is the previous value.
                    double frameRangeRatio = cumulativeRangeUts / (diffRangeUtsPer1Frame + cumulativeRangeUts);
                    ViewGroup.MarginLayoutParams cursorLayoutParams = (ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
                    double cursorCenterX = (int)mLeftMarginDouble + mCursorHalfWidth;
                    // Skew after this frame's share, minus a fifth of the range, converted to
                    // pixels by width over range; only a positive amount moves the cursor.
                    double withdrawal = (mRecordingBlockPainter.mSkew
                            + (POSX_RANGE_MAX - cursorCenterX - (POSX_RANGE_MAX / frameRangeRatio - cursorCenterX / frameRangeRatio)) * (cumulativeRangeUts / POSX_RANGE_MAX)
                            - defaultRange) * (POSX_RANGE_MAX / cumulativeRangeUts);
                    if (withdrawal > 0) {
                        mLeftMarginDouble += withdrawal;
                        cursorLayoutParams.leftMargin = (int)mLeftMarginDouble;
                        mCursorView.setLayoutParams(cursorLayoutParams);
                    }
                }

                // A frame whose range is exactly 0 is not sent to the painter.
                if (cumulativeRangeUts != 0.0) {
                    mRecordingBlockPainter.rangeUpdate((float)cumulativeRangeUts);
                    mRecordingBlockPainter.mSkew += additionSkew;
                    // Each frame adds an equal share of the total skew, capped at the painter's
                    // maximum.
                    if (mRecordingBlockPainter.mSkewMax < mRecordingBlockPainter.mSkew)
                        mRecordingBlockPainter.mSkew = mRecordingBlockPainter.mSkewMax;

                    mRecordingBlockPainter.invalidate();
                }

                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String s) {
                // Re-enables the controls once every frame has been sent.
                mRecordingBlockPainter.mIsDuringAnimation = false;
                super.onPostExecute(s);
            }
        }

        new AsyncAnimation().execute();
    }

    @Override
    public void onSelectedSpeed(int selectedIndex) {
        // Same delayed menu close as the range menu.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress();
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                getActivity().getSupportFragmentManager().popBackStack();
                super.onProgressUpdate(values);
            }
        }.execute();
        // Reselecting the current speed only closes the menu.
        if (mSpeed == RecordingBarPlaybackSpeed.getSpeed(selectedIndex))
            return;
        RecordingBarPlaybackSpeed.setSelectedSpeedResourceByIndex(mIBtnSpeed, selectedIndex);
        mSpeed = RecordingBarPlaybackSpeed.getSpeed(selectedIndex);
        if (mListener != null) {
            int midPosX = ((ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams()).leftMargin + mCursorHalfWidth;
            // Time under the cursor's centre: render start 6300, centre 600 and 3 s per pixel give
            // 8100.
            long currentSelectedUts = mRecordingBlockPainter.mRenderStartUts + (long)(midPosX * mRecordingBlockPainter.mSecPerPixel);
            long currentRealTimeUts = ComputableDate.currentTimeSecSync();
            // Never reports a time later than the synchronised now; 8100 with now at 8000 reports
            // 8000.
            long correctedSelectedUts = Math.min(currentSelectedUts, currentRealTimeUts);
            mListener.onRecordingBarSelectedTime(RecordingMode.PTS, correctedSelectedUts);
        }
    }

    //  기존에 선택되었던 날짜와 비교해서 일치하지 않을 때만 반영한다.
    private void setDate(long uts) {
        // Seconds are narrowed to int, and the text is compared at day precision, so dragging
        // within one day does not touch the text view.
        final String OLD_DATE_TEXT = mTvDate.getText().toString();
        String newDateText;
        synchronized (mComputableDate) {
            newDateText = mComputableDate.setDate((int)uts).getCurrentTimeText("yyyy-MM-dd");
        }
        if (!OLD_DATE_TEXT.equals(newDateText))
            mTvDate.setText(newDateText);
    }

    /**
     * Always records the mode and swaps the cursor background; the button and speed changes apply
     * only when neverDisabledState is true.
     */
    private void adjustCursorDrawable(RecordingMode mode, boolean neverDisabledState) {
        mMode = mode;
        switch (mode) {
            case RTS:
                mCursorView.setBackgroundResource(R.drawable.selector_live);
                if (neverDisabledState) {
                    mIBtnRight.setEnabled(false);
                    mBtnGotoLive.setEnabled(false);
                    mIBtnSpeed.setVisibility(View.GONE);
                    mSpeed = 1;
                    RecordingBarPlaybackSpeed.setSelectedSpeedResourceBySpeed(mIBtnSpeed, mSpeed);
                }
                break;
            case PTS:
                mCursorView.setBackgroundResource(R.drawable.selector_rec);
                if (neverDisabledState) {
                    mIBtnRight.setEnabled(true);
                    mBtnGotoLive.setEnabled(true);
                    mIBtnSpeed.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Same guard and message as the right button, but searches with jumpSelectorNextOrdinary.
     */
    public void moveNextEvent() {
        if (mRecordingBlockPainter.mIsDuringAnimation)
            return;
        ViewGroup.MarginLayoutParams prevLayoutParams =(ViewGroup.MarginLayoutParams)mCursorView.getLayoutParams();
        if(!mRecordingBlockPainter.jumpSelectorNextOrdinary(prevLayoutParams.leftMargin + mCursorHalfWidth)) {
            SnackBarWithSound.show(getContext(), getView(), getString(R.string.quick_search_no_event_goto_live), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Slides the cursor by params[0] − params[1] over 30 frames, 20 ms apart; arguments 100 and 40
     * move it 2 px per frame, 60 px in total. The fragment is held in an explicit field because
     * the class is static.
     */
    static class CursorSlideAnimation extends AsyncTask<Integer, Float, String> {
        final RecordingBarFragment recordingBarFragment;

        CursorSlideAnimation(final RecordingBarFragment recordingBarFragment) {
            this.recordingBarFragment = recordingBarFragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            float stepPerFrame = (params[0] - params[1]) / recordingBarFragment.ANIM_FRAME;
            for (int frame=0; frame<recordingBarFragment.ANIM_FRAME; frame++) {
                publishProgress(stepPerFrame);
                try {
                    Thread.sleep((long) recordingBarFragment.ANIM_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            float stepScreenPosition = values[0];

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)recordingBarFragment.mCursorView.getLayoutParams();
            // Each published step is added to the margin on the UI thread, then set back on the
            // view.
            marginLayoutParams.leftMargin += stepScreenPosition;
            recordingBarFragment.mCursorView.setLayoutParams(marginLayoutParams);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }
}
