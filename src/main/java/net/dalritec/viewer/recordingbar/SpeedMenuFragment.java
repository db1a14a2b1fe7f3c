/*
 * Shows a vertical menu of four speed slots with a marker image that follows the finger and snaps
 * to the chosen slot on release, then reports that slot's index through mListener. The starting
 * index arrives in the fragment arguments and is read in onCreate. The marker width and menu
 * height are read in posted runnables, after the views have been laid out. Any touch that the menu
 * area does not consume reaches the root view and removes the fragment.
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

public class SpeedMenuFragment extends Fragment
{
    public static interface OnFragmentInteractionListener
    {
        public void onSelectedSpeed(int selectedIndex);
    }

    public OnFragmentInteractionListener mListener;
    int mWidthSelectedItem;
    int mHeightMenuLayout;
    RelativeLayout mRlMenuLayout;
    ImageView mIvSelectedItem;
    final int mMenuCount = 4; 
    int mInitialIndex; 
    
    /**
     * The index goes in the arguments, so a fragment the system recreates keeps it.
     */
    public static SpeedMenuFragment newInstance(int initialSelectedIndex) 
    {
    	SpeedMenuFragment fragment = new SpeedMenuFragment();
    	Bundle args = new Bundle();
    	args.putInt("index", initialSelectedIndex);
    	fragment.setArguments(args);
        return fragment;
    }

    public SpeedMenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The index is read here, before onCreateView, so it is ready when the posted layout code
        // places the marker.
        mInitialIndex = getArguments().getInt("index");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.fragment_speed_menu, container, false);

        view.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The touch is always consumed, and the fragment removes itself from its
                // activity's fragment manager.
                getActivity().getSupportFragmentManager().beginTransaction().remove(SpeedMenuFragment.this).commit();
                return true;
            }
        });

        mIvSelectedItem = view.findViewById(R.id.ivSelectedItem);
        // Posting defers the read until after layout; before that, getWidth returns 0.
        mIvSelectedItem.post(new Runnable()
        {
            @Override
            public void run()
            {
                mWidthSelectedItem = mIvSelectedItem.getWidth();
            }
        });

        mRlMenuLayout = view.findViewById(R.id.rlMenuArea);
        mRlMenuLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                mHeightMenuLayout = mRlMenuLayout.getHeight();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvSelectedItem.getLayoutParams();
                // Each slot is a quarter of the menu height, so a height of 400 gives 100 px
                // slots, and index 2 puts the marker at topMargin 200.
                params.topMargin = (int) (mInitialIndex * (mHeightMenuLayout / (float) mMenuCount));
                mIvSelectedItem.setLayoutParams(params);
            }
        });

        mRlMenuLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                float yPos = event.getY();
                // For example, y 250 over 100 px slots gives index 2; a y between -100 and 0
                // truncates toward zero and gives 0.
                int selectedIndex = (int) (yPos / (mHeightMenuLayout / (float) mMenuCount));

                // A finger dragged above or below the menu can give indexes outside 0 to 3, so
                // they are clamped to the first or last slot.
                if (selectedIndex < 0)
                {
                    selectedIndex = 0;
                }
                else if (selectedIndex > (mMenuCount - 1))
                {
                    selectedIndex = (mMenuCount - 1);
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvSelectedItem.getLayoutParams();
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                    	// The marker is offset by half of mWidthSelectedItem, so a width of 40 at
                    	// y 250 gives topMargin 230.
                    	params.topMargin = (int) yPos - (mWidthSelectedItem >> 1);
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:
                    {
                    	params.topMargin = (int) yPos - (mWidthSelectedItem >> 1);
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    {
                    	// On release the marker snaps to the top of the clamped slot instead of
                    	// staying under the finger.
                    	params.topMargin = (int) (selectedIndex * (mHeightMenuLayout / (float) mMenuCount));
                        mListener.onSelectedSpeed(selectedIndex);
                        break;
                    }
                }
                // Params are reapplied on every touch so the margin change takes effect; actions
                // other than these three leave them unchanged.
                mIvSelectedItem.setLayoutParams(params);
                return true;
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

}
