/*
 * Shows a vertical menu split into five equal bands, where the user drags a selector image and, on
 * release, reports the chosen band index to OnFragmentInteractionListener. The starting band comes
 * from the "index" argument set in newInstance and read in onCreate. View sizes are read in posted
 * runnables once layout has measured them, and the touch handler maps a y position to a band using
 * those sizes. A touch that reaches the root view removes the fragment.
 */
package net.dalritec.viewer.recordingbar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import net.dalritec.recordingbar.R;

public class OptionMenuFragment extends Fragment {
    /**
     * Number of equal bands; indexes 0 to 4 match the five indexes RecordingBarTimeRange accepts.
     */
    final int mMenuCount = 5;
    int mInitialIndex;
    /**
     * Called with the band index on ACTION_UP.
     */
    public OnFragmentInteractionListener mListener;
    ImageView mIvSelectedItem;
    RelativeLayout mRlMenuLayout;
    /**
     * These stay 0 until the posted runnables run after layout.
     */
    int mWidthSelectedItem = 0;
    int mHeightMenuLayout = 0;

    public interface OnFragmentInteractionListener {
        public void onSelectedTimeRange(int rangeIndex);
    }

    public OptionMenuFragment() {
    }

    public static OptionMenuFragment newInstance(int index) {
        OptionMenuFragment fragment = new OptionMenuFragment();
        // In the arguments, so a fragment the system recreates keeps it.
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments Bundle, so the fragment must be made with newInstance; with the
        // no-argument constructor alone, getArguments() returns null here.
        mInitialIndex = getArguments().getInt("index");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_option_menu, container, false);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true and removes the fragment on the first event it gets, which is
                // ACTION_DOWN.
                getActivity().getSupportFragmentManager().beginTransaction().remove(OptionMenuFragment.this).commit();
                return true;
            }
        });

        mIvSelectedItem = view.findViewById(R.id.ivSelectedItem);
        // Posting delays the read until after layout, when getWidth() returns the measured size
        // instead of 0.
        mIvSelectedItem.post(new Runnable() {
            @Override
            public void run() {
                mWidthSelectedItem = mIvSelectedItem.getWidth();
            }
        });

        mRlMenuLayout = view.findViewById(R.id.rlMenuArea);
        mRlMenuLayout.post(new Runnable() {
            @Override
            public void run() {
                mHeightMenuLayout = mRlMenuLayout.getHeight();
                ViewGroup.LayoutParams layoutParams = mIvSelectedItem.getLayoutParams();
                ((RelativeLayout.LayoutParams) layoutParams).topMargin = (int) (mInitialIndex * (mHeightMenuLayout / (float) mMenuCount));
                mIvSelectedItem.setLayoutParams(layoutParams);
            }
        });
        mRlMenuLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float yPos = event.getY();
                // E.g. height 500 and y 250 give 250 / 100 = 2. The cast truncates toward zero, so
                // y from -99 to 99 all give 0, and the clamps cover drags outside the layout, e.g.
                // y 620 gives 6, clamped to 4.
                int selectedIndex = (int) (yPos / (mHeightMenuLayout / (float) mMenuCount));
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                } else if (selectedIndex > mMenuCount - 1) {
                    selectedIndex = mMenuCount - 1;
                }
                ViewGroup.LayoutParams layoutParams = mIvSelectedItem.getLayoutParams();
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        ((RelativeLayout.LayoutParams) layoutParams).topMargin = (int) yPos - (mWidthSelectedItem >> 1);
                        break;
                    case MotionEvent.ACTION_UP:
                        ((RelativeLayout.LayoutParams) layoutParams).topMargin = (int) (selectedIndex * (mHeightMenuLayout / (float) mMenuCount));
                        mListener.onSelectedTimeRange(selectedIndex);
                        break;
                }
                mIvSelectedItem.setLayoutParams(layoutParams);
                return true;
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
