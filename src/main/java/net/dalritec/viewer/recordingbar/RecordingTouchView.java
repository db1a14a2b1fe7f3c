package net.dalritec.viewer.recordingbar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 *
 * 녹화 화면에 올라와 있는 제어 화면
 * 터치에 따라 이전 또는 다음으로 빠르게 이동
 *
 */
public class RecordingTouchView extends View {

	/*
	 * 터치 시작
	 * 	- 왼쪽 10% 이하 -> 좌
	 *  - 좌 10~ 우 90% -> 중립
	 *  - 좌 90%~ 우 10% -> 우 
	 */
	float mSearchAreaLeftPixel;
	/**
	 * Touches at or left of mSearchAreaLeftPixel search left, touches at or right of this value
	 * search right. Example: screenWidth 1000 gives 100 and 900.
	 */
	float mSearchAreaRightPixel;
	Context mContext;
	
	RecordingTouchViewListener mRecordingTouchViewListener;
	interface RecordingTouchViewListener
	{
		void OnTouchBegan(float xPos, float yPos);
		void OnTouchMoved(float xPos, float yPos);
		void OnTouchEnded(float xPos, float yPos);
		void OnSearchLeft (float speed, float xPos);
		void OnSearchRight (float speed, float xPos);
	}

	public RecordingTouchView(Context context)
	{
		super(context);
	}

	public RecordingTouchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RecordingTouchView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Call this before any touch arrives. The touch listener and handler dereference the listener
	 * without a null check.
	 */
	public void initialize (RecordingTouchViewListener listener, final int screenWidth)
	{
		setOnTouchListener(mOnTouchListener);
		mRecordingTouchViewListener = listener;
		adjustSize(screenWidth);
	}
	
	/**
	 * Call this again when the width changes, or the edge zones keep the old pixel bounds.
	 */
	public void adjustSize (int screenWidth)
	{
		mSearchAreaLeftPixel = 0.1f * screenWidth;
		mSearchAreaRightPixel = 0.9f * screenWidth;
		mContext = getContext();
	}
	
	final float mMinSpeed = 0.1f;
	final float mSpeedLevel = 30f;
	float mSpeedAddition;
	float mSpeed;
	float mMaxSpeed;
	/**
	 * Set this before touch-down, because ACTION_DOWN derives the per-tick step from mMaxSpeed.
	 */
	void setSpeed (int speed)
	{
		mMaxSpeed = speed;
	}
	
	MotionEvent mCurrentMotionEvent;
	/**
	 * Posts to the Looper of the thread that constructs the view, so listener callbacks from
	 * handleMessage run on that thread.
	 */
	UIHandler mHandler = new UIHandler(this);
	final long mHandlerDelayMilis = 10;
	final int MSG_SEARCH_LEFT = 0;
	final int MSG_SEARCH_RIGHT = 1;
	
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch (View v, MotionEvent event)
		{
			// Holds a copy, since the system recycles the event after dispatch. The repeating search
			// reads its X on every tick.
			if (mCurrentMotionEvent != null) mCurrentMotionEvent.recycle();
			mCurrentMotionEvent = MotionEvent.obtain(event);
			// Any event in an edge zone restarts that direction's loop and stops the other one.
			// Removing first keeps one pending message, so repeated MOVEs don't stack loops.
			if (mSearchAreaLeftPixel >= event.getX())
			{
				// 왼쪽 구간
				mHandler.removeMessages (MSG_SEARCH_LEFT);
				mHandler.removeMessages (MSG_SEARCH_RIGHT);
				mHandler.sendEmptyMessage (MSG_SEARCH_LEFT);
			}
			else if (mSearchAreaRightPixel <= event.getX())
			{
				// 오른쪽 구간
				mHandler.removeMessages (MSG_SEARCH_LEFT);
				mHandler.removeMessages (MSG_SEARCH_RIGHT);
				mHandler.sendEmptyMessage (MSG_SEARCH_RIGHT);
			}
			else
			{
				// Leaving the edge zones stops both loops and resets the speed, so re-entering an
				// edge ramps up from mMinSpeed again.
				mHandler.removeMessages (MSG_SEARCH_LEFT);
				mHandler.removeMessages (MSG_SEARCH_RIGHT);
				mSpeed = mMinSpeed;
			}
			
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					mRecordingTouchViewListener.OnTouchBegan (event.getX(), event.getY());
					// Speed ramps from mMinSpeed to mMaxSpeed in 30 steps. Example: mMaxSpeed 4
					// gives (4-0.1)/30 = 0.13 per 10 ms tick, about 0.3 s to full speed.
					mSpeedAddition = (mMaxSpeed - mMinSpeed) / mSpeedLevel; 
					return true;
				}
				
				case MotionEvent.ACTION_MOVE:
				{
					mRecordingTouchViewListener.OnTouchMoved (event.getX(), event.getY());
					return true;
				}
				
				case MotionEvent.ACTION_UP:
				{
					mRecordingTouchViewListener.OnTouchEnded (event.getX(), event.getY());
					// These run after the zone check above, so an UP inside an edge zone still
					// cancels the loop that zone just queued.
					mHandler.removeMessages (MSG_SEARCH_LEFT);
					mHandler.removeMessages (MSG_SEARCH_RIGHT);
					mSpeed = mMinSpeed;
					return true;
				}

				case MotionEvent.ACTION_CANCEL:
				{
					// A cancelled touch stops the loops like ACTION_UP but selects no time.
					mHandler.removeMessages (MSG_SEARCH_LEFT);
					mHandler.removeMessages (MSG_SEARCH_RIGHT);
					mSpeed = mMinSpeed;
					return true;
				}
			}
			
			return false;
		}
	};
	
	/**
	 * The weak reference lets a detached view be collected while delayed messages are still
	 * queued. Messages for a collected view are dropped.
	 */
	private static class UIHandler extends Handler 
	{
        private final WeakReference<RecordingTouchView> mView; 

        public UIHandler(RecordingTouchView view) 
        {
            mView = new WeakReference<RecordingTouchView>(view);
        }

        @Override
        public void handleMessage(Message msg) 
        {
        	RecordingTouchView view = mView.get();
            if (view != null) 
            {
                view.handleMessage(msg);
            }
        }
    }
	
	public void handleMessage (Message msg)
	{
		switch (msg.what)
		{
			case MSG_SEARCH_LEFT:
				{
					mRecordingTouchViewListener.OnSearchLeft(mSpeed, mCurrentMotionEvent.getX());
					// The speed can overshoot mMaxSpeed by less than one step before the next tick
					// clamps it.
					if (mSpeed < mMaxSpeed)
					{
						mSpeed += mSpeedAddition;
					}else{
						mSpeed = mMaxSpeed;
					}
					// Re-posts itself every 10 ms until removed by a touch outside the zone,
					// ACTION_UP or ACTION_CANCEL.
					mHandler.sendEmptyMessageDelayed (MSG_SEARCH_LEFT, mHandlerDelayMilis); //0.01초 단위
				}
				break;
				
			case MSG_SEARCH_RIGHT:
				{
					mRecordingTouchViewListener.OnSearchRight(mSpeed, mCurrentMotionEvent.getX());
					if (mSpeed < mMaxSpeed)
					{
						mSpeed += mSpeedAddition;
					}else{
						mSpeed = mMaxSpeed;
					}
					mHandler.sendEmptyMessageDelayed (MSG_SEARCH_RIGHT, mHandlerDelayMilis); //0.01초 단위
				}
				break;
		}
	}

}
