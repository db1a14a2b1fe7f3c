/*
 * Dialog listing the ids of shared users, with a count in its title. Each id becomes a row with a
 * sky link icon. Tapping a row records its position without closing the dialog, and only the
 * cancel button dismisses it. Pull-to-refresh only waits 1400 ms on a worker thread and then stops
 * the spinner; it reloads nothing itself.
 */
package net.dalritec.circular.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.dalritec.circular.R;

public class CustomUserListDialog extends Dialog implements SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private ListViewAdapter mListViewAdapter;
    /**
     * Starts at 0 and is never reset, so getPosition returns 0 before any tap and keeps the last
     * tapped row across later shows.
     */
    private int mPostion;
    private Button mCloseBtn;
    private Context mContext;

    private TextView mTvDialogTitle;

    public CustomUserListDialog(@NonNull Context context) {
        super(context);
        this.mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.custom_user_lists_dialog);

        mListView = findViewById(R.id.listView);

        mTvDialogTitle = findViewById(R.id.dialogTitle);

        mSwipeRefreshLayout = findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPostion = position;

            }
        });
        mCloseBtn = findViewById(R.id.btnCancel);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public void addItem(String id) {
        // Rows are always marked off, so ListViewAdapter draws the id in gray.
        mListViewAdapter.addItem(R.drawable.ic_link_sky, id, false);
    }

    public void clear() {
        mListViewAdapter.clear();
    }

    public void setDialogTitleCountText(int count) {
        // With count 3, the title is the shared-users text, "(", the total text, "3", the person
        // unit text and ")".
        mTvDialogTitle.setText(getContext().getResources().getString(R.string.textSharedUsersList) + "("
                + getContext().getResources().getString(R.string.textTotal)
                + String.valueOf(count) + getContext().getResources().getString(R.string.textPerson) + ")");
    }

    public int getPosition() {
        return mPostion;
    }

    public boolean isDialogShoing() {
        return isShowing();
    }


    @Override
    public void onRefresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1400);
                    // post hands setRefreshing to the view's UI thread, since the sleep runs on a
                    // background thread.
                    mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(false));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
