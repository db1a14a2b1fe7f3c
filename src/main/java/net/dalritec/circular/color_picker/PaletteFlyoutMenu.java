package net.dalritec.circular.color_picker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.core.graphics.ColorUtils;

import org.zakariya.flyoutmenu.FlyoutMenuView;

/**
 * Colour palette parts for a FlyoutMenuView: square colour swatches as menu items and a button
 * drawn in the current colour. Every swatch has a grey outline so white and black stay visible;
 * the selected one gets a ring in black or white, whichever stands out on its colour.
 */
public class PaletteFlyoutMenu {

    private static final int OUTLINE_COLOR = Color.GRAY;

    public static class MenuItem extends FlyoutMenuView.MenuItem {
        private final int mColor;
        private final float mMargin;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mSwatch = new RectF();

        public MenuItem(int id, int color, float margin) {
            super(id);
            mColor = color;
            mMargin = margin;
        }

        public int getColor() {
            return mColor;
        }

        @Override
        public void onDraw(Canvas canvas, RectF bounds, boolean selected) {
            // The rect is reset from bounds on every draw and reused, so onDraw allocates nothing.
            mSwatch.set(bounds);
            mSwatch.inset(mMargin, mMargin);
            drawSwatch(canvas, mPaint, mSwatch, mColor);
            if (selected) {
                // The ring is an eighth of the swatch width, but never under 2 px. A 40 px swatch
                // gets 5 px; a 12 px swatch gets 2 px, not 1.5.
                float ring = Math.max(2f, mSwatch.width() / 8);
                // A stroke is centred on the rect's edge, so after this inset the ring covers
                // ring/2 to 3*ring/2 in from the swatch edge, clear of the grey outline.
                mSwatch.inset(ring, ring);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(ring);
                // Luminance above 0.5 gets a black ring; darker colours get a white one.
                mPaint.setColor(ColorUtils.calculateLuminance(mColor) > 0.5 ? Color.BLACK : Color.WHITE);
                canvas.drawRect(mSwatch, mPaint);
            }
        }
    }

    public static class ButtonRenderer extends FlyoutMenuView.ButtonRenderer {
        private final float mInset;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mSwatch = new RectF();
        /**
         * Null means no colour has been set yet; once set, it cannot be cleared back to null.
         */
        private Integer mCurrentColor;

        public ButtonRenderer(float inset) {
            mInset = inset;
        }

        public void setCurrentColor(int color) {
            mCurrentColor = color;
        }

        /** Draws the current colour; until one is set, the colour of the selected item. */
        @Override
        public void onDrawButton(Canvas canvas, RectF bounds, FlyoutMenuView.MenuItem selectedItem) {
            int color;
            if (mCurrentColor != null) {
                color = mCurrentColor;
            } else if (selectedItem instanceof MenuItem) {
                color = ((MenuItem) selectedItem).getColor();
            } else {
                // With nothing to show, only the grey outline is drawn.
                color = Color.TRANSPARENT;
            }
            mSwatch.set(bounds);
            mSwatch.inset(mInset, mInset);
            drawSwatch(canvas, mPaint, mSwatch, color);
        }
    }

    /**
     * Sets every paint property it uses, so callers may pass a paint left stroking by an earlier
     * draw. It returns the paint set to a 1 px stroke in the outline colour.
     */
    static void drawSwatch(Canvas canvas, Paint paint, RectF swatch, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(swatch, paint);
        // The outline is drawn after the fill, so it lies on top of the colour.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(OUTLINE_COLOR);
        canvas.drawRect(swatch, paint);
    }
}
