// Stand-in for zakariya's flyoutmenu library (org.zakariya.flyoutmenu), which no registry here serves: a
// button drawn by its ButtonRenderer; a tap opens a dialog with the items in a grid, each drawn by its
// MenuItem. Choosing one marks it and reports it; closing the dialog otherwise reports no selection.
package org.zakariya.flyoutmenu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import java.util.List;

public class FlyoutMenuView extends View {

    public static abstract class MenuItem {
        private final int mId;

        public MenuItem(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /** Draws the item in bounds; selected marks the item last chosen. */
        public abstract void onDraw(Canvas canvas, RectF bounds, boolean selected);
    }

    public static abstract class ButtonRenderer {
        /** Draws the button in bounds; selectedItem is the item last chosen, or null. */
        public abstract void onDrawButton(Canvas canvas, RectF bounds, MenuItem selectedItem);
    }

    public static class ArrayAdapter {
        private final List<MenuItem> mItems;

        public ArrayAdapter(List<MenuItem> items) {
            mItems = items;
        }
    }

    /** A grid of cols columns and rows rows; 0 for either means as many as the items need. */
    public static class GridLayout {
        final int mCols;
        final int mRows;

        public GridLayout(int cols, int rows) {
            mCols = cols;
            mRows = rows;
        }
    }

    public interface SelectionListener {
        void onItemSelected(FlyoutMenuView menu, MenuItem item);

        void onDismissWithoutSelection(FlyoutMenuView menu);
    }

    private final float mItemMargin;
    private final RectF mBounds = new RectF();
    private GridLayout mLayout = new GridLayout(4, 0);
    private ArrayAdapter mAdapter;
    private ButtonRenderer mButtonRenderer;
    private SelectionListener mSelectionListener;
    private MenuItem mSelectedItem;
    private Dialog mMenuDialog;

    public FlyoutMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub fixes the item margin at 2 dp and the menu cells at 32 dp and reads nothing
        // from attrs, while the library takes its item margin and sizes from the view's XML
        // attributes.
        mItemMargin = dp(2);
        setClickable(true);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** The space the menu keeps around each item, in pixels. */
    public float getItemMargin() {
        return mItemMargin;
    }

    public void setLayout(GridLayout layout) {
        mLayout = layout;
    }

    public void setAdapter(ArrayAdapter adapter) {
        mAdapter = adapter;
    }

    public void setButtonRenderer(ButtonRenderer renderer) {
        mButtonRenderer = renderer;
        invalidate();
    }

    public void setSelectionListener(SelectionListener listener) {
        mSelectionListener = listener;
    }

    public void setSelectedMenuItemById(int id) {
        if (mAdapter == null) return;
        for (MenuItem item : mAdapter.mItems) {
            if (item.getId() == id) {
                mSelectedItem = item;
                invalidate();
                return;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) dp(48);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mButtonRenderer == null) return;
        mBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        mButtonRenderer.onDrawButton(canvas, mBounds, mSelectedItem);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (mAdapter != null && (mMenuDialog == null || !mMenuDialog.isShowing())) showMenu();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mMenuDialog != null) mMenuDialog.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * The library opens its menu as an animated flyout anchored on the button, while this stub
     * shows the items in a plain Dialog, centered on screen and with no animation.
     */
    private void showMenu() {
        Context context = getContext();
        int count = mAdapter.mItems.size();
        int cols = mLayout.mCols > 0 ? mLayout.mCols
                : mLayout.mRows > 0 ? (count + mLayout.mRows - 1) / mLayout.mRows : count;

        android.widget.GridLayout grid = new android.widget.GridLayout(context);
        grid.setColumnCount(Math.max(cols, 1));
        int pad = (int) dp(8);
        grid.setPadding(pad, pad, pad, pad);
        int cell = (int) dp(32);
        int margin = (int) mItemMargin;
        for (final MenuItem item : mAdapter.mItems) {
            View itemView = new View(context) {
                private final RectF mItemBounds = new RectF();

                @Override
                protected void onDraw(Canvas canvas) {
                    mItemBounds.set(0, 0, getWidth(), getHeight());
                    item.onDraw(canvas, mItemBounds, item == mSelectedItem);
                }
            };
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(item);
                }
            });
            android.widget.GridLayout.LayoutParams params = new android.widget.GridLayout.LayoutParams();
            params.width = cell;
            params.height = cell;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(itemView, params);
        }

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(grid);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (mSelectionListener != null) mSelectionListener.onDismissWithoutSelection(FlyoutMenuView.this);
            }
        });
        mMenuDialog = dialog;
        dialog.show();
    }

    private void select(MenuItem item) {
        mSelectedItem = item;
        mMenuDialog.dismiss();
        if (mSelectionListener != null) mSelectionListener.onItemSelected(this, item);
        invalidate();
    }
}
