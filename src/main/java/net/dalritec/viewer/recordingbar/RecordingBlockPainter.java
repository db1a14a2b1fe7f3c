/*
 * Draws recorded intervals as colored blocks on a scrolling time bar, with tick marks and time
 * labels, and turns touches and jumps into timestamps for the listener. Text input goes through
 * addRenderTuple into per-kind start→end maps held in tupleDictList, which tupleOptimization
 * merges and onDraw paints under the static mTupleSyncObject lock. The visible window comes from
 * the clock, mRangeSec and mSkew, which drags, searches and the AsyncTask in setSelector all
 * change. initialize must run before drawing or touching, since it sets the listener, the scale
 * and the two kind maps.
 */
package net.dalritec.viewer.recordingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.collection.LongSparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.dalritec.recordingbar.R;
import net.dalritec.utils.ComputableDate;

public class RecordingBlockPainter extends View implements RecordingTouchView.RecordingTouchViewListener {

	/**
	 * Also locked on itself when used, because addRenderTuple and onDraw both set and read its
	 * date.
	 */
	ComputableDate mComputableDate = new ComputableDate(getContext());

	/*
	 * 一定時間以内に収録されたイベントデータ
	 * 0:通常収録（RTS）の一般的なレコーディング、 1:通常収録（RTS）のモーション検知アラート、 2...
	 */
	ArrayList<LongSparseArray<Long>> tupleDictList = new ArrayList<>();

	float ANIM_COUNT = 30;	// アニメーションの総数
	float ANIM_DURATION_MSEC = 500;	// アニメーション時間（ms）
	/**
	 * Fixed once from the two fields' starting values, about 16.67 ms; changing ANIM_DURATION_MSEC
	 * later does not change it.
	 */
	final float ANIM_DELAY = ANIM_DURATION_MSEC / ANIM_COUNT;	// 1回あたりのアニメーション遅延（ms）
	long mAnimStartTime; // アニメーション開始時間（ms）

	float mWidth, mHeight;
	float mRangeSec;	// 描画座標の表示範囲（秒）
	/**
	 * Reciprocals kept in step by rangeUpdate and adjustSize; e.g. width 1080 and range 360 give 3
	 * px/s and about 0.333 s/px.
	 */
	float mPixelPerSec, mSecPerPixel; // １秒あたりのピクセル数、１ピクセルに対応する秒数
	private int mTextSize;

	long mRenderStartUts, mRenderEndUts;

	/*
	 * スキュー機能用。
	 * 表示範囲の20%をmSkewMaxとし、 mSkew <= mSkewMax とする。
	 */
	double mSkew;
	/**
	 * Positive skew moves the window into the future; with mSkew at mSkewMax the window ends 20%
	 * of the range past now. Only an upper clamp is applied, so negative values scroll into the
	 * past without limit.
	 */
	double mSkewMax;

	boolean mIsDuringAnimation;

	RecordingBlockPainterListener mListener;

	/**
	 * Every uts passed through touchStart and touchMoved is clamped to now, and mode tells whether
	 * the touch was beyond now.
	 */
	interface RecordingBlockPainterListener {
		void touchStart(RecordingMode mode, long uts, int pos_x);
		void touchMoved(RecordingMode mode, long uts, int pos_x);
		void touchEnd(RecordingMode mode, long uts, int pos_x, boolean is_jump_to_rtime, boolean smooth);
		void adjustSelector(int pos_x);
	}

	/**
	 * e.g. range 600 at width 1200 gives 2 px/s and a skew cap of 120 s.
	 */
	void rangeUpdate(float range) {
		mRangeSec = range;
		mSkewMax = mRangeSec * 0.2f;
		mPixelPerSec = mWidth / mRangeSec;
		mSecPerPixel = mRangeSec / mWidth;
	}

	/**
	 * e.g. a uts 30 s after mRenderStartUts at 0.5 s/px gives 60 px; the int cast truncates.
	 */
	int getPosX(long uts) {
		return (int) ((uts - mRenderStartUts) / mSecPerPixel);
	}

	/**
	 * Starts with maximum skew, so the current time sits 20% in from the right edge. Creates two
	 * kinds, normal and motion; putRenderTuple ignores later kinds in input.
	 */
	public void initialize(RecordingBlockPainterListener listener, float range_sec, int screen_width) {
		mListener = listener;

		mRangeSec = range_sec;
		mSkewMax = mRangeSec * 0.2f;
		mSkew = mSkewMax;

		// Must follow the range assignment, since adjustSize divides by mRangeSec.
		adjustSize(screen_width);

		initTupleMapList(2);

		mComputableDate.setDateFormat("yyyy-MM-dd-HH-mm-ss");

        // Set here so touches before the first onDraw map to the right time; e.g. range 300 and
        // skew 60 give now − 240.
        mRenderStartUts =  ComputableDate.currentTimeSecSync() - (long)(mRangeSec) + (long)mSkew;
    }

	public void adjustSize(int screen_width) {
		mWidth = screen_width;
		mHeight = getResources().getDimensionPixelSize(R.dimen.recording_bar_painter_height);
		mPixelPerSec = mWidth / mRangeSec;
		mSecPerPixel = mRangeSec / mWidth;
		// A quarter of the bar height, e.g. 96 px gives 24 px text.
		mTextSize = ((int)mHeight) >> 2;
		mPnt.setTextSize(mTextSize);
	}

	public RecordingBlockPainter(Context context) {
		super(context);
	}

	public RecordingBlockPainter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordingBlockPainter(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * カーソル位置を変更（慣性で移動）
	 * @param to_uts 移動先の秒単位タイムスタンプ
	 * @param smooth 描画を滑らかにするか否か
	 * @param pos_x カーソルを置く位置
	 */
	void setSelector(final long to_uts, final boolean smooth, float pos_x) {
		long cur_uts = ComputableDate.currentTimeSecSync();
		final RecordingMode to_mode = (to_uts >= cur_uts) ? RecordingMode.RTS : RecordingMode.PTS;

		// Skew change in seconds that brings to_uts under pos_x; e.g. start 1000, target 1100 at 2
		// px/s sits at 200 px, so pos_x 100 gives 100 px × 0.5 = 50 s.
		double diff = ((long)((to_uts - mRenderStartUts) * mPixelPerSec) - pos_x) * mSecPerPixel;
		boolean is_over_right = (mSkew + diff) > mSkewMax; // 右にスクロールしすぎるか否か
		// Past the cap the skew stops at mSkewMax and the target cannot reach pos_x, so new_pos_x
		// is worked out from the window start after the clamp.
		if( is_over_right ) {
			diff = mSkewMax - mSkew;
		}
		// Split over ANIM_COUNT steps; the loop runs one fewer and the last step sets skew_result
		// exactly, dropping rounding drift.
		final double adding_skew_per_anim = diff / ANIM_COUNT;
		final double skew_result = mSkew + diff;
		long new_pos_x = (long)pos_x;
		if( is_over_right ) {
			long new_render_start = cur_uts - (long)mRangeSec + (long)mSkew + (long)diff;
			new_pos_x = (long)((to_uts - new_render_start) * mPixelPerSec);
		}
		final long final_new_pos_x = new_pos_x;

		// onPreExecute, onProgressUpdate and onPostExecute run on the UI thread, while
		// doInBackground changes mSkew on a worker thread as onDraw reads it.
		AsyncTask<Integer, Float, String> task = new AsyncTask<Integer, Float, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				mIsDuringAnimation = true;
				mAnimStartTime = System.currentTimeMillis();
			}

			@Override
			protected String doInBackground(Integer... params) {
				for(int i = 0; i < ANIM_COUNT - 1; i++) {
					mSkew += adding_skew_per_anim;
					publishProgress();

					// 次のアニメーションまで待機
					long delay = (int)(ANIM_DELAY * (i + 1));
					long cur_time = System.currentTimeMillis();
					long elapsed_time = cur_time - mAnimStartTime;

					// 待ち時間が経過時間を超えている場合のみ待ち時間分のスレッドスリープ
					if(delay > elapsed_time) {
						try {
							Thread.sleep(delay - elapsed_time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				mSkew = skew_result;
				publishProgress();

				return null;
			}

			@Override
			protected void onProgressUpdate(Float... values) {
				invalidate();
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				mIsDuringAnimation = false;

				if( mListener != null ) {
					// cur_uts is the time when setSelector was called. The flag uses a strict >,
					// so a target exactly at that time gets RTS mode but false.
					mListener.touchEnd(to_mode, to_uts, (int)final_new_pos_x, to_uts > cur_uts, smooth);
				}
			}
		};
		task.execute();
	}

	/**
	 * 通常収録モードのセレクタを前のイベントに移動
	 */
	boolean jumpSelectorPreviousEvent(final float pos_x) {
		// Timestamp under pos_x in the current window.
		long t = (long) (mRenderStartUts + (double) pos_x * mSecPerPixel);
		long jump_to = -1;

		synchronized (mTupleSyncObject) {
			int RTC = RecordingMode.RTS.toInt();
			int kind_num = tupleDictList.size();
			// Kind 0 (RTS.toInt()) is skipped, so only motion and later kinds count.
			for(int kind = RTC + 1; kind < kind_num; kind++) {	// RTCのイベントはあり得ないのでkindは1から
				LongSparseArray<Long> dict = tupleDictList.get(kind);
				// Keys are sorted ascending, so the backward scan finds the newest interval that
				// starts and ends before t; across kinds the latest start wins.
				for(int i = dict.size() - 1; i >= 0; i--) {
					long uts1 = dict.keyAt(i);
					if (uts1 == 0)
						continue;
					long uts2 = dict.get(uts1);
					if ((uts1 < t) && (uts2 < t)) {
						if (jump_to < 0 || jump_to < uts1) {
							jump_to = uts1;
							break;
						}
					}
				}
			}
			// With no match the selector stays put and false is returned.
			if( jump_to > 0 ) {
				setSelector(jump_to, false, pos_x);
			} else {
				return false;
			}
			return true;
		}
	}

	/**
	 * 通常収録モードのセレクタを次のイベントに移動
	 */
	boolean jumpSelectorLaterEvent(float pos_x) {
		long t = (long) (mRenderStartUts + (double) pos_x * mSecPerPixel);
		long jump_to = -1;

		synchronized (mTupleSyncObject) {
			int RTC = RecordingMode.RTS.toInt();
			int kind_num = tupleDictList.size();
			for(int kind = RTC + 1; kind < kind_num; kind++) {	// RTCのイベントはあり得ないのでkindは1から
				LongSparseArray<Long> dict = tupleDictList.get(kind);
				int num = dict.size();
				for(int i = 0; i < num; i++) {
					long uts = dict.keyAt(i);
					// Events starting up to 3 s after the cursor are skipped; e.g. t = 1000 makes
					// 1004 the earliest candidate.
					if ( uts > (t + 3) ) {
						if( jump_to < 0 || jump_to > uts ) {
							jump_to = uts;
							// Ascending keys make the first match the earliest in this kind;
							// across kinds the smallest is kept.
							break;
						}
					}
				}
			}
		}
		if( jump_to > 0 ) {
			setSelector(jump_to, false, pos_x);
		} else {
			// With no later event the selector goes to now at x 0 and false is returned.
			setSelector(ComputableDate.currentTimeSecSync(), false, 0);
			return false;
		}
		return true;
	}

	/**
	 * 普通にセレクタを次のイベントに移動
	 */
	boolean jumpSelectorNextOrdinary(float pos_x) {
		long t = (long) (mRenderStartUts + (double) pos_x * mSecPerPixel);
		long jump_to = -1;

		synchronized (mTupleSyncObject) {
			int kind_num = tupleDictList.size();
			// Unlike jumpSelectorLaterEvent, kind 0 is searched too.
			for (int kind = 0; kind < kind_num; kind++) {
				LongSparseArray<Long> dict = tupleDictList.get(kind);
				int num = dict.size();
				for (int i = 0; i < num; i++) {
					long uts = dict.keyAt(i);
					if (uts > (t + 3)) {
						if (jump_to < 0 || jump_to > uts) {
							jump_to = uts;
							break;
						}
					}
				}
			}
		}
		if (jump_to > 0) {
			setSelector(jump_to, false, pos_x);
		} else {
			setSelector(ComputableDate.currentTimeSecSync(), false, 0);
			return false;
		}
		return true;
	}

	/*
	 * イベントデータ（タプル）リストの初期化
	 */
	public boolean initTupleMapList(int num) {
		// Zero is allowed and leaves no kinds, so putRenderTuple then drops every interval.
		if( num < 0 ) return false;

		synchronized (mTupleSyncObject) {
			tupleDictList.clear();

			for (int i = 0; i < num; i++) {
				LongSparseArray<Long> dict = new LongSparseArray<>();
				tupleDictList.add(dict);
			}
		}
		return true;
	}

	/**
	 * Static, so all instances share this one lock.
	 */
	static final Object mTupleSyncObject = new Object();

	/*
	 * イベント情報をタプルに取り込む
	 * str = "2016-08-18-00-00-00:0000,2016-08-18-00-00-02:0020,2016-08-18-00-00-04:0300,..."
	 */
	long addRenderTuple(String str) {
		// Groups split by ';' are kinds in order of position; each holds comma-separated
		// "date:seconds" entries.
		String[] kinds = str.split(";");
		/*
		 * 収録イベント種類ごとに
		 * 0:通常収録（RTS）の一般的なレコーディング、 1:通常収録（RTS）のモーション検知アラート、 2...
		 */
		for(int kind = 0, len = kinds.length; kind < len; kind++) {
			String[] tuple = kinds[kind].split(",");
			for (String s : tuple) {
				String[] v = s.split(":");
				// Entries without exactly one ':' are skipped, and Long.parseLong throws on a
				// non-numeric duration.
				if (v.length == 2) {
					String date_string = v[0];
					long record_time = Long.parseLong(v[1]);
					if (record_time > 0) {
						long date_ts;
						// The date object is shared with onDraw on the UI thread.
						synchronized (mComputableDate) {
							mComputableDate.setDate(date_string);
							date_ts = mComputableDate.getCurrentTimeSecond();
						}
						putRenderTuple(TupleType.fromInt(kind), date_ts, date_ts + record_time);
					}
				}
			}

		}

		long purged_date = tupleOptimization();
		// Redraw goes through mHandler, whose looper is the one of the thread that built the view.
		mHandler.sendEmptyMessage(MSG_INVALIDATE);

		return purged_date;
	}

	void putRenderTuple(TupleType type, long s, long e) {
		synchronized (mTupleSyncObject) {
			int kind = type.toInt();
			// Kinds past the list size are dropped, as are starts at or below zero.
			if(tupleDictList.size() <= kind) return;
			if (s <= 0) return;
			LongSparseArray<Long> dict = tupleDictList.get(kind);

			// One entry per start: a duplicate start keeps the larger end.
			Long ret = dict.get(s, null);
			if (ret != null) {
				if (ret < e) {
					dict.put(s, e);
				}
			} else {
				dict.put(s, e);
			}
		}
	}

	/*
	 * タプル最適化（重なり合う区間を結合）
	 */
	long tupleOptimization(){
		long purged_date = 0;

		synchronized (mTupleSyncObject) {
			int kind_num = tupleDictList.size();
			for (int kind = 0; kind < kind_num; kind++) {
				LongSparseArray<Long> dict = tupleDictList.get(kind);
				int num = dict.size();
				int i = 0;
				int j = 1;
				// i is the last kept interval and j the next; sorted keys mean an overlap needs
				// only v0 ≥ t1. E.g. [100,150],[140,200],[300,310] becomes [100,200],[300,310] and
				// the method returns 200 − 60 = 140.
				while (j < num) {
					long v0 = dict.valueAt(i);
					long t1 = dict.keyAt(j);

					if( purged_date < v0 ) purged_date = v0;

					if (v0 >= t1) {
						long v1 = dict.valueAt(j);
						if( purged_date < v1 ) {
							purged_date = v1;
						}
						if (v0 < v1) {
							dict.setValueAt(i, v1);
						}
						dict.removeAt(j);
						num--;
						// j is not advanced: after the removal the next interval has moved into
						// slot j.
						continue;
					}
					i = j;
					j++;
				}
			}
		}

		// With no pair compared (every kind has fewer than two intervals) this is −60.
		return purged_date - 60;
	}

	Paint mPnt = new Paint();
	int mMainGradationInterval;
	int mSubGradationInterval;

	@Override
	protected void onDraw(Canvas canvas) {
		long cur_time = ComputableDate.currentTimeSecSync();
		// Recomputed each frame from the clock, so the bar follows the current time.
		mRenderStartUts = cur_time - (long)mRangeSec + (long)mSkew;
		// With skew ≥ 0 the window stops at now; e.g. range 300 and skew 60 leave the right 60 s
		// free of ticks.
		mRenderEndUts = mSkew < 0 ? (mRenderStartUts + (long)mRangeSec) : cur_time;

		// 収録イベントの描画
		float height = mHeight;
		float blockHeight;
		float marginTop;
		int COLOR_RECORDING_MOTION;
		int COLOR_RECORDING_NORMAL;
		int color;
		TupleType type;
		float posX, canvasWidth;
		long offsetSec;

		synchronized (mTupleSyncObject) {

			for (int kind = 0, kind_num = tupleDictList.size(); kind < kind_num; kind++) {
				type = TupleType.fromInt(kind);

				LongSparseArray<Long> dict = tupleDictList.get(kind);
				for (int i = 0, num = dict.size(); i < num; i++) {
					long s = dict.keyAt(i);
					if( s == 0 )
						continue;
					Long e = dict.get(s);

					// 描画範囲の開始をまたぐ区間、または描画範囲内で始まる区間のみ描画
					if( (s < mRenderStartUts && mRenderStartUts < e) ||
						(mRenderStartUts <= s && s <= mRenderEndUts)){

						long offsetSecStart = 0;
						offsetSec = s - mRenderStartUts;
						// Clipping: a start before the window becomes offset 0 and the end is
						// capped at the range; e.g. window start 1000 and interval [990,1030] at 2
						// px/s draw from 0 px, 60 px wide.
						if (offsetSec >= 0) {
							offsetSecStart = offsetSec;
						}
						long offsetSecEnd = e - mRenderStartUts;
						offsetSec = (offsetSecEnd > (long)mRangeSec) ? (long)mRangeSec : offsetSecEnd;
						posX = offsetSecStart * mPixelPerSec;
						canvasWidth = (offsetSec - offsetSecStart) * mPixelPerSec;
						height = mHeight;
						COLOR_RECORDING_MOTION = Color.MAGENTA;
						COLOR_RECORDING_NORMAL = Color.CYAN;

						// At height 96, NORMAL fills y 80–96 and the other kinds fill y 12–68.
						switch (type) {
							case NORMAL:
								marginTop = height - height / 6;
								blockHeight = height / 6;
								color = COLOR_RECORDING_NORMAL;
								break;

							case MOTION:
								marginTop = height * 0.125f;
								blockHeight = 0.5833333f * height;
								color = COLOR_RECORDING_MOTION;
								break;

							default:
								marginTop = height * 0.125f;
								blockHeight = 0.5833333f * height;
								color = Color.YELLOW;
								break;

						}

						mPnt.setColor(color);
						canvas.drawRect(posX, marginTop, posX + canvasWidth, marginTop + blockHeight, mPnt);
					}
				}
			}
		}

		// 目盛りの描画
		// 表示範囲に応じてメイン目盛りとサブ目盛りの間隔を指定する
		if( mRangeSec <= 390 ) {
			// 10秒刻み、1分刻み
			mSubGradationInterval = 10;
			mMainGradationInterval = 60;
		} else if( mRangeSec <= 1200 ) {
			// 1分刻み、5分刻み
			mSubGradationInterval = 60;
			mMainGradationInterval = 300;
		} else if( mRangeSec <= 2700 ) {
			// 2分刻み、10分刻み
			mSubGradationInterval = 120;
			mMainGradationInterval = 600;
		} else if( mRangeSec <= 45000 ) {
			// 5分刻み、30分刻み
			mSubGradationInterval = 300;
			mMainGradationInterval = 1800;
		} else {
			// 1時間刻み、12時間刻み
			mSubGradationInterval = 60 * 60;
			mMainGradationInterval = 60 * 60 * 12;
		}

		int pos_x_base = (int)(mRenderStartUts);
		int pos_x_sum = pos_x_base;
		// The existing example also holds for 58 mod 60: the first tick is the multiple of the
		// interval at or before the window start.
		if( pos_x_base % mSubGradationInterval != 0 ){
			pos_x_sum -= pos_x_base % mSubGradationInterval;
			/*
			 * 例：mSubGradationInterval=60とする。
			 * mRenderStartUtsが秒単位で58だった場合、
			 * timestamp58の時点から直前のmSubGradationIntervalである60間隔の最初のタイムスタンプ00を算出。
			 */
		}

		mPnt.setColor(Color.BLACK);
		mPnt.setStrokeWidth(2);
		float line_len1 = 3 * height / 24;
		float line_len2 = height / 6;
		while( pos_x_sum <= mRenderEndUts ){
			// 目盛り線
			float line_x = (pos_x_sum - pos_x_base) * mPixelPerSec;
			// Main ticks are height/6 long and sub ticks height/8, and only main ticks get a
			// label.
			float line_len = (pos_x_sum % mMainGradationInterval == 0) ? line_len2 : line_len1;
			canvas.drawLine(line_x, height, line_x, height - line_len, mPnt);

			if( pos_x_sum % mMainGradationInterval == 0 ) {
				// ↑最初の対象がタイムスタンプ00でmMainGradationIntervalが1分=60なら、このif文に入る
				String text;
				synchronized (mComputableDate) {
					mComputableDate.setDate(pos_x_sum);
					text = mComputableDate.getCurrentTimeText("aa hh:mm");
				}
				// The label is shifted left by 1.2 text sizes and its baseline sits at 60% of the
				// height.
				canvas.drawText(text, line_x - mTextSize * 1.2f, height - height * 2 / 5, mPnt);
			}
			pos_x_sum += mSubGradationInterval;
		}

        super.onDraw(canvas);
    }

	@Override
	public void OnTouchBegan(float pos_x, float pos_y) {
		long cur_time = ComputableDate.currentTimeSecSync();
		// Pixel to seconds, truncated. mListener is used without a null check, so initialize must
		// have set it.
		long uts = mRenderStartUts + (long)(pos_x * mSecPerPixel);
		long clamped_uts = uts > cur_time ? cur_time : uts;	// 現在より未来のタイムスタンプには補正
		RecordingMode mode = uts > cur_time ? // 現在時刻よりも未来ならRecordingMode.RTS、過去ならRecordingMode.PTS
							 RecordingMode.RTS : RecordingMode.PTS;
		mListener.touchStart(mode, clamped_uts, (int)pos_x);
	}

	@Override
	public void OnTouchMoved(float pos_x, float pos_y) {
		long cur_time = ComputableDate.currentTimeSecSync();
		long uts = mRenderStartUts + (long)(pos_x * mSecPerPixel);
		long clamped_uts = uts > cur_time ? cur_time : uts;	// 現在より未来のタイムスタンプには補正
		RecordingMode mode = uts > cur_time ? // 現在時刻よりも未来ならRecordingMode.RTS、過去ならRecordingMode.PTS
					RecordingMode.RTS : RecordingMode.PTS;
		mListener.touchMoved(mode, clamped_uts, (int)pos_x);
	}

	@Override
	public void OnTouchEnded(float pos_x, float pos_y) {
		long cur_time = ComputableDate.currentTimeSecSync();
		long uts = mRenderStartUts + (long)(pos_x * mSecPerPixel);
		long clamped_uts = uts > cur_time ? cur_time : uts;	// 現在より未来のタイムスタンプには補正
		RecordingMode mode = uts > cur_time ? // 現在時刻よりも未来ならRecordingMode.RTS、過去ならRecordingMode.PTS
				RecordingMode.RTS : RecordingMode.PTS;
		// Released touches always report smooth true, and the flag is true only beyond now.
		mListener.touchEnd(mode, clamped_uts, (int)pos_x, uts > cur_time, true);
	}


	/**
	 * 左にスクロール
	 * @param diff 横に移動させる長さ（ピクセル）
	 * @param pos_x カーソルを置く位置
	 */
	@Override
	public void OnSearchLeft(float diff, float pos_x) {
		// No lower clamp here, so the window can move back without limit.
		mSkew -= (diff * mSecPerPixel);
		this.OnTouchMoved(pos_x, 0);
		mHandler.sendEmptyMessage(MSG_INVALIDATE);
	}

	/**
	 * 右にスクロール
	 * @param diff 横に移動させる長さ（ピクセル）
	 * @param pos_x カーソルを置く位置
	 */
	@Override
	public void OnSearchRight(float diff, float pos_x) {
		mSkew += (diff * mSecPerPixel);
		// Keeps the window end within 20% of the range past now.
		if( mSkew > mSkewMax ) {
			mSkew = mSkewMax;
		}
		this.OnTouchMoved(pos_x, 0);
		mHandler.sendEmptyMessage(MSG_INVALIDATE);

	}

	final int MSG_INVALIDATE = 0x00;

	UIHandler mHandler = new UIHandler(this);

	/**
	 * Reached through UIHandler; MSG_INVALIDATE is the only message handled.
	 */
	public void handleMessage(Message msg) {
		switch( msg.what ) {
			case MSG_INVALIDATE:
				invalidate();
				break;
		}
	}

	private static class UIHandler extends Handler {
		/**
		 * Weak so that queued messages do not keep the view alive; messages that arrive after it
		 * is collected are dropped.
		 */
		private final WeakReference<RecordingBlockPainter> mView;

		public UIHandler(RecordingBlockPainter view) {
			super();
			mView = new WeakReference<>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			RecordingBlockPainter view = mView.get();
			if (view != null)
				view.handleMessage(msg);
		}
	}

}
