/*
 * Turns touch input into a zoom-and-pan transform on a TextureView and reports gestures to the
 * rest of the app. Every touch goes first to a ScaleGestureDetector and then to a GestureDetector.
 * Pinches change mScale within 1 to 4 and post-scale matrix about the fingers' focus. Drags
 * post-translate matrix, but only while zoom is on and scale is above 1. After each change,
 * applyTransform clamps the translation so the scaled picture still covers the video area (or the
 * view when no video size was given), then sets the transform. Taps, long presses and scale
 * changes leave as local broadcasts.
 */
package net.dalritec.viewer.streamer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * TextureView that zooms by pinching and pans by dragging while zoom is on, through the
 * transform in matrix. Scale changes, taps, double taps and long presses are sent as local
 * broadcasts with the action LOCAL_BROADCAST_ACTION, an int extra "action" (a
 * LocalBroadcastActionList code) and, for scale changes, a float extra "scale".
 */
public class ZoomableTextureView extends TextureView {
    public static final String LOCAL_BROADCAST_ACTION = "net.dalritec.zoomabletextureview";
    /**
     * Pinches are clamped to this range, and a scale at the minimum means no transform at all.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;

    public enum LocalBroadcastActionList {
        NONE(-1),
        ACTION_TEXTUREVIEW_SCALE_CHANGED(0),
        ACTION_TEXTUREVIEW_SINGLE_CLICKED(1),
        ACTION_TEXTUREVIEW_DOUBLE_CLICKED(2),
        ACTION_TEXTUREVIEW_LONG_CLICKED(3);

        private final int code;

        LocalBroadcastActionList(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }

        /**
         * Unknown codes fall back to NONE instead of failing.
         */
        public static LocalBroadcastActionList fromInt(int code) {
            // A linear scan; the codes are distinct, so at most one constant matches.
            for (LocalBroadcastActionList action : LocalBroadcastActionList.values()) {
                if (action.toInt() == code) return action;
            }
            return NONE;
        }
    }

    /**
     * Holds the scale and pan built up by all gestures so far, and is reset whenever scale returns
     * to 1.
     */
    protected Matrix matrix = new Matrix();
    /**
     * Scratch array reused by applyTransform to read the current translation without allocating on
     * every gesture.
     */
    private final float[] mMatrixValues = new float[9];
    /**
     * Mirrors the matrix's scale so each pinch can post only the ratio from the old scale to the
     * new one.
     */
    private float mScale = MIN_SCALE;
    /**
     * False until initView(true), so until then pinches and drags change nothing, while taps and
     * long presses still broadcast.
     */
    private boolean mZoomEnable;
    /**
     * Zero until updateVideoDimens is called; zero makes applyTransform use the view's own size.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomableTextureView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!mZoomEnable) return false;
                // For example, mScale 3.5 and a detector factor of 1.5 give 5.25, clamped to 4;
                // factor then becomes 4 / 3.5 ≈ 1.14, so the matrix's scale stays equal to mScale.
                float newScale = Math.max(MIN_SCALE, Math.min(mScale * detector.getScaleFactor(), MAX_SCALE));
                float factor = newScale / mScale;
                mScale = newScale;
                // Scaling about the focus point keeps the content under the fingers in place.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyTransform();
                sendAction(LocalBroadcastActionList.ACTION_TEXTUREVIEW_SCALE_CHANGED);
                return true;
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Skipped during a pinch so two moving fingers are not also read as a drag, and at
                // scale 1 there is nothing to pan over.
                if (!mZoomEnable || mScale <= MIN_SCALE || mScaleDetector.isInProgress()) return false;
                // distanceX and distanceY are the previous position minus the current one, so they
                // are negated to move the picture with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                applyTransform();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                sendAction(LocalBroadcastActionList.ACTION_TEXTUREVIEW_SINGLE_CLICKED);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                sendAction(LocalBroadcastActionList.ACTION_TEXTUREVIEW_DOUBLE_CLICKED);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                sendAction(LocalBroadcastActionList.ACTION_TEXTUREVIEW_LONG_CLICKED);
            }
        });
    }

    /**
     * Size of the shown video in view pixels; pans are bounded by it. Height comes first.
     */
    public void updateVideoDimens(int height, int width) {
        mVideoHeight = height;
        mVideoWidth = width;
    }

    /**
     * Turns zoom on or off and goes back to scale 1 with no pan. The caller applies matrix.
     */
    public void initView(boolean zoomEnable) {
        mZoomEnable = zoomEnable;
        // mScale must return to 1 together with the matrix reset, or the next pinch's ratio would
        // start from a stale scale.
        mScale = MIN_SCALE;
        matrix.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector runs first, so isInProgress is already current when onScroll checks
        // it for the same event.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Returning true claims the gesture from its down event, so the move and up events that
        // the detectors need keep arriving.
        return true;
    }

    /**
     * Keeps the zoomed picture covering the whole view, then sets the transform.
     */
    private void applyTransform() {
        // At the minimum scale, any leftover pan is dropped and the picture snaps back to its
        // untransformed place.
        if (mScale <= MIN_SCALE) {
            matrix.reset();
        } else {
            float width = mVideoWidth > 0 ? mVideoWidth : getWidth();
            float height = mVideoHeight > 0 ? mVideoHeight : getHeight();
            matrix.getValues(mMatrixValues);
            float transX = mMatrixValues[Matrix.MTRANS_X];
            float transY = mMatrixValues[Matrix.MTRANS_Y];
            // The pan is clamped to [width − width·scale, 0]. With width 1000 and scale 2, transX
            // 50 gives dx −50 (back to 0), and transX −1200 gives dx 200 (up to −1000), so no gap
            // opens at either edge.
            float dx = Math.max(width - width * mScale, Math.min(transX, 0)) - transX;
            float dy = Math.max(height - height * mScale, Math.min(transY, 0)) - transY;
            matrix.postTranslate(dx, dy);
        }
        setTransform(matrix);
        invalidate();
    }

    private void sendAction(LocalBroadcastActionList action) {
        Intent intent = new Intent(LOCAL_BROADCAST_ACTION);
        intent.putExtra("action", action.toInt());
        if (action == LocalBroadcastActionList.ACTION_TEXTUREVIEW_SCALE_CHANGED) {
            intent.putExtra("scale", mScale);
        }
        // Sent through LocalBroadcastManager, so only receivers in this app's process get it.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
