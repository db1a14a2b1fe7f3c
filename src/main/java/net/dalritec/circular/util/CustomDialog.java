/*
 * Shows the station list in a dialog and reports which row the user chose. Rows are added through
 * addItem into a ListViewAdapter, and the title shows a count. getPosition gives the tapped row,
 * or, when no row was tapped since the dialog was shown, the index of the application's current
 * station. Pull-to-refresh asks the application to refresh its station list on a worker thread,
 * then stops the spinner on the UI thread. A register row opens the station registration screen.
 */
package net.dalritec.circular.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.circular.view.UnknownStationRegisterActivity;

public class CustomDialog extends Dialog implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Time of the last accepted tap on the register row, taken from SystemClock.elapsedRealtime,
     * which keeps counting through sleep and ignores wall-clock changes.
     */
    private long mLastClickTime = 0;

    CustomApplication mCustomApplication;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private ListViewAdapter mListViewAdapter;
    private int mPosition;
    private Button mCloseBtn;
    private Activity mActivity;
    private RelativeLayout mRlRegister;
    /**
     * Stored user id, read once in the constructor; addItem compares each station's owner with it.
     */
    private String mId;

    private TextView mTvDialogTitle;

    public CustomDialog(@NonNull Activity context) {
        super(context);
        this.mActivity = context;
        mCustomApplication = (CustomApplication) context.getApplicationContext();
        mId = mCustomApplication.getPref().getString("id", "");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.custom_dialog);

        mListView = findViewById(R.id.listView);

        mTvDialogTitle = findViewById(R.id.dialogTitle);

        mRlRegister = findViewById(R.id.rlRegister);

        mSwipeRefreshLayout = findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);

        mRlRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Intent intent = new Intent(getContext(), UnknownStationRegisterActivity.class);
                getContext().startActivity(intent);

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Kept so getPosition can report the tapped row after dismiss.
                mPosition = position;
                dismiss();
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

    /**
     * Adds one row. The logo shows whether the station is on, and stations whose owner is not the
     * stored user id get a link icon: sky when on, black when off. station_owner must be non-null,
     * since equals is called on it.
     */
    public void addItem(String title, boolean is_on, String station_owner) {
        if (is_on) {
            if (station_owner.equals(mId)) mListViewAdapter.addItem(R.drawable.ic_logo,title, true);
            else mListViewAdapter.addItem(R.drawable.ic_logo,title, true, R.drawable.ic_link_sky);
        } else {
            if (station_owner.equals(mId)) mListViewAdapter.addItem(R.drawable.ic_logo_off,title, false);
            else mListViewAdapter.addItem(R.drawable.ic_logo_off,title, false, R.drawable.ic_link_black);
        }
    }

    public void clear() {
        mListViewAdapter.clear();
    }

    public void setDialogTitleCountText(int count) {
        // With count 5, the title reads the selected-station text, then "(", the total text, "5",
        // the unit text and ")".
        mTvDialogTitle.setText(getContext().getResources().getString(R.string.textStationSelected) + "("
                + getContext().getResources().getString(R.string.textTotal)
                + String.valueOf(count) + getContext().getResources().getString(R.string.textUnit) + ")");
    }

    /**
     * Until a row is tapped, the position is the current station's row when it is read, so closing
     * the dialog any other way keeps the station, even after a refresh reordered the list.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mPosition = -1;
    }

    public int getPosition() {
        // A negative value means no row was tapped since onStart; indexOf then returns -1 if the
        // current station is not in the list.
        if (mPosition < 0)
            return mCustomApplication.getStationList().indexOf(mCustomApplication.getCircularStation());
        return mPosition;
    }

    public boolean isDialogShowing() {
        return isShowing();
    }

    @Override
    public void onRefresh() {
        // refreshStationList runs off the UI thread, and the 1400 ms sleep keeps the spinner
        // visible. setRefreshing must go back through runOnUiThread because views may only be
        // touched on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mCustomApplication.refreshStationList();
                try {
                    Thread.sleep(1400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

            }
        }).start();
    }
}
