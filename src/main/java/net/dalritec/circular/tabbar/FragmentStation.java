/*
 * Shows one power station's header, live generation readings and a station picker, and keeps a
 * per-station data stream running on a shared server session held by the application object.
 * onAttach sets up the application reference, the station dialog and the 3-second connection
 * check, and onCreateView then binds and sizes the views, registers the "connected" receiver,
 * refreshes the access token and wires the buttons. onResume and onAttached send a start request
 * for the current station's serial, and onPause sends the matching stop request. Incoming
 * onGenData samples update running totals and are drawn according to the selected mode in
 * mMidBtnClick, while station list responses and dialog choices flow through displayStation to
 * redraw the header.
 */
package net.dalritec.circular.tabbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.protobuf.MessageLite;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.dalritec.Circular2;
import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.circular.login.AuthService;
import net.dalritec.circular.login.UpdateTokenRequest;
import net.dalritec.circular.login.UpdateTokenResponse;
import net.dalritec.circular.util.CustomDialog;
import net.dalritec.circular.util.MainCallbackFragment;
import net.dalritec.circular.util.MidBtnClick;
import net.dalritec.circular.view.StationCameraPlayActivity;
import net.dalritec.circular.view.StationInfoActivity;
import net.dalritec.scnet_android.Connection;
import net.dalritec.scnet_android.RendezvousSession;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Gets server responses and rendezvous connection events through the overridden superclass
 * callbacks, and swipe gestures as the refresh listener; several callbacks run off the main
 * thread, so each view change is posted with runOnUiThread.
 */
public class FragmentStation extends MainCallbackFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Passed to startActivityForResult for the info screen and checked again in onActivityResult,
     * so only results from that screen are handled.
     */
    int REQUEST_CODE = 3000;
    /**
     * Holds the elapsedRealtime of the last accepted tap; the info button ignores taps within 1000
     * ms of it, and a camera tap also sets it, so a camera tap blocks the info button for a
     * second.
     */
    private long mLastClickTime = 0;

    /**
     * Pixel size of the default display, filled by updateScreenSize; only the width drives the
     * layout sizes set in onCreateView.
     */
    int mScreenWidth;
    int mScreenHeight;


    RelativeLayout mRlTop;
    LinearLayout mRlMid;

    ImageView mIvLink;
    ImageView mIvTop;

    Button mBtnInfo;
    ImageView mIvCamera;

    TextView mTvRegDate;
    TextView mTvStationName;

    LinearLayout mLlDataListBattery;
    LinearLayout mLlDataListCurrent;
    LinearLayout mLlDataListWind;
    LinearLayout mLlDataListSolar;
    LinearLayout mLlDataListLED;

    TextView mTvNotPowerGenerationData;

    TextView tvWindForce;
    TextView tvSolar;

    TextView tvGeneration;

    TextView mTvCurrent;

    TextView tvBottomS;
    TextView tvBottomV;

    ImageView mIvBottomV;

    RelativeLayout rlLvCurrentBattery;
    RelativeLayout rlLvList;
    RelativeLayout rlLvChart;
    RelativeLayout rlLvAllBattery;

    /**
     * Decides what onGenData writes: CURRENTGENERATION and ALLGENERATION each fill their own
     * views, while CHART and ANALYSIS match the default branch and leave the views alone. It is
     * reset to CURRENTGENERATION on every attach.
     */
    MidBtnClick mMidBtnClick = MidBtnClick.CURRENTGENERATION;

    SwipeRefreshLayout mSwipeRefreshLayout;
    ProgressBar mProgressBar;

    CustomApplication mCustomApplication;

    CustomDialog mCustomDialog;

    StationInfoActivity mStationInfoActivity;

    /**
     * Posted 3 seconds after changConnectingUI(true); if the progress bar is still visible by
     * then, the connection counts as failed and the retry alert is shown.
     */
    Runnable connCheckRunnable;

    Handler handler;

    TextView tvBatteryVoltage;
    TextView tvBatteryAmpare;

    TextView tvWindVoltage;
    TextView tvWindAmpare;

    TextView tvSolarVoltage;
    TextView tvSolarAmpare;

    TextView tvLEDVoltage;
    TextView tvLEDAmpare;
    TextView tvLEDOnTime;

    /**
     * Set true on attach and in onAttached, and false in onAttachFailed.
     */
    boolean isServerDataAttached = false;

    /**
     * Serial of the station that was current when the dialog closed, so the stop request can still
     * target it after the current station has changed.
     */
    String prevSerial = "";

    private Fragment currentFragment;
    /**
     * Handles the "connected" action registered in onCreateView by showing the current station's
     * name, hiding the progress bar and enabling the camera. The pending check is not removed
     * here, but once it runs it finds the bar hidden and does nothing.
     */
    private BroadcastReceiver mActivatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(() -> {
                mTvStationName.setText(mCustomApplication.getCircularStation().getName());
                mProgressBar.setVisibility(View.GONE);
                mIvCamera.setClickable(true);
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so that menu taps reach onOptionsItemSelected, which opens the station dialog.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run before the sizing step in onCreateView, which reads mScreenWidth.
     */
    private void updateScreenSize() {
        DisplayMetrics display = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
        mScreenHeight = display.heightPixels;
        mScreenWidth = display.widthPixels;
    }


    /**
     * Starts the generation stream for the current station as soon as the server session reports
     * it is attached, using the token and serial read at the time of the call.
     */
    @Override
    public void onAttached() {
        super.onAttached();
        isServerDataAttached = true;

        Circular2.GenDataStartRequest request = Circular2.GenDataStartRequest.newBuilder().
                setAccessToken(mCustomApplication.getToken()).
                setSerial(mCustomApplication.getCircularStation().getSerial()).
                build();
        mCustomApplication.mServerSession.request(request);
    }

    /**
     * Runs before onCreateView, so the application reference, dialog, handler and check runnable
     * already exist when the views are wired. On the first attach the label is still null because
     * no view has been inflated yet, which is why it is checked.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMidBtnClick = MidBtnClick.CURRENTGENERATION;
        if (mTvNotPowerGenerationData != null)
            mTvNotPowerGenerationData.setVisibility(View.GONE);
        isServerDataAttached = true;

        mCustomApplication = (CustomApplication) context.getApplicationContext();
        // If the current station has no serial yet, a refresh of the station list is requested
        // first.
        if (mCustomApplication.getCircularStation().getSerial() == null) {
            // onRefresh reloads the station list and switches to the connecting state.
            onRefresh();
        }

        mCustomDialog = new CustomDialog(getActivity());

        // The no-argument Handler uses the looper of the current thread, which is the main thread
        // during onAttach, so the posted check runs on the UI thread.
        handler = new Handler();

        // The runnable only acts if the bar is still visible, so any path that hides the bar first
        // (onConnected, the receiver, changConnectingUI(false)) turns a later run into a no-op.
        connCheckRunnable = () -> {
            if (mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.GONE);
                showRetryAlertDialog(getResources().getString(R.string.textConnectRetry));
            }
        };
    }

    /**
     * Shows the no-data label, hides the tracked child fragment if one is set, and clears the
     * attach flag, all on the UI thread; nothing happens if the fragment is no longer attached to
     * an activity.
     */
    @Override
    public void onAttachFailed() {
        super.onAttachFailed();
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                if (mTvNotPowerGenerationData != null)
                    mTvNotPowerGenerationData.setVisibility(View.VISIBLE);

                // commitAllowingStateLoss lets the hide go through even when the activity state
                // has already been saved.
                if (getFragmentManager() != null && currentFragment != null)
                    getFragmentManager().beginTransaction().hide(currentFragment).commitAllowingStateLoss();

                isServerDataAttached = false;
            });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the activity rebuild its options menu so the items that open the station dialog
        // are present.
        getActivity().invalidateOptionsMenu();

        View view = inflater.inflate(R.layout.fragment_station, container, false);
        updateScreenSize();

        mStationInfoActivity = new StationInfoActivity();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("connected");
        // The receiver is unregistered in onDestroy.
        getActivity().registerReceiver(mActivatedBroadcastReceiver, intentFilter);

        mTvNotPowerGenerationData = view.findViewById(R.id.tvNoPowerGenerationData);

        mIvLink = view.findViewById(R.id.ivLink);
        mIvTop = view.findViewById(R.id.ivTop);
        mBtnInfo = view.findViewById(R.id.btnInfo);
        mIvCamera = view.findViewById(R.id.ivCamera);
        mTvRegDate = view.findViewById(R.id.tvRegDate);

        mTvStationName = view.findViewById(R.id.tvStationName);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_layout);
        mProgressBar = view.findViewById(R.id.progressbar);

        mRlTop = view.findViewById(R.id.rlTop);
        mRlMid = view.findViewById(R.id.rlMid);

        mLlDataListBattery = view.findViewById(R.id.llRootBattery);
        mLlDataListCurrent = view.findViewById(R.id.llRoot);
        mLlDataListWind = view.findViewById(R.id.llRootWind);
        mLlDataListSolar = view.findViewById(R.id.llRootSolar);
        mLlDataListLED = view.findViewById(R.id.llRootLED);

        tvWindForce = view.findViewById(R.id.tvWindVal);
        tvSolar = view.findViewById(R.id.tvSolarVal);

        tvGeneration = view.findViewById(R.id.tvCurrentGenerationValue);

        mTvCurrent = view.findViewById(R.id.tvCurrent);

        tvBatteryVoltage = view.findViewById(R.id.tvBatteryVoltage);
        tvBatteryAmpare = view.findViewById(R.id.tvBatteryAmpare);

        tvWindVoltage = view.findViewById(R.id.tvWindVoltage);
        tvWindAmpare = view.findViewById(R.id.tvWindAmpare);

        tvSolarVoltage = view.findViewById(R.id.tvSolarVoltage);
        tvSolarAmpare = view.findViewById(R.id.tvSolarAmpare);

        tvLEDVoltage = view.findViewById(R.id.tvLEDVoltage);
        tvLEDAmpare = view.findViewById(R.id.tvLEDAmpare);

        tvLEDOnTime = view.findViewById(R.id.tvLEDOnTime);

        tvBottomS = view.findViewById(R.id.tvSolarToday);
        tvBottomV = view.findViewById(R.id.tvWindToday);

        mIvBottomV = view.findViewById(R.id.ivWindEnergyToday);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Stays null below Lollipop, so on those versions both image views get a null background
        // and no outline clipping.
        GradientDrawable btnDrawable = null;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btnDrawable = (GradientDrawable) getActivity().getDrawable(R.drawable.rounded);
            mIvCamera.setClipToOutline(true);
            mIvTop.setClipToOutline(true);
        }

        mIvTop.setBackground(btnDrawable);
        // The camera gets its own copy made from the constant state, so the two views do not share
        // a single Drawable object and its bounds.
        mIvCamera.setBackground(btnDrawable == null ? null : btnDrawable.getConstantState().newDrawable());

        // Asks the account service for a fresh token every time the view is created.
        updateUpdateToken();

        rlLvCurrentBattery = view.findViewById(R.id.rlIvCurrentBattery);
        rlLvList = view.findViewById(R.id.rlIvList);
        rlLvChart = view.findViewById(R.id.rlIvChart);
        rlLvAllBattery = view.findViewById(R.id.rlIvAllBattery);

        RelativeLayout.LayoutParams llIvTopLayoutParams = (RelativeLayout.LayoutParams) mRlTop.getLayoutParams();

        RelativeLayout.LayoutParams llRlMidLayoutParams = (RelativeLayout.LayoutParams) mRlMid.getLayoutParams();
        ViewGroup.LayoutParams llIvCameraLayoutParams = mIvCamera.getLayoutParams();
        ViewGroup.LayoutParams llbtnInfoLayoutParams = mBtnInfo.getLayoutParams();

        // All sizes derive from the screen width with integer division, left to right. For a width
        // of 1080: top 1080*9/16 = 607, middle 607/3 = 202, camera 607*2/3 = 404 square, and the
        // info button is 404 wide.
        llIvTopLayoutParams.height = mScreenWidth * 9 / 16;
        llIvTopLayoutParams.width = mScreenWidth;

        llRlMidLayoutParams.height = mScreenWidth * 9 / 16 / 3;
        llRlMidLayoutParams.width = mScreenWidth;

        llIvCameraLayoutParams.height = mScreenWidth * 9 / 16 * 2 / 3;
        llIvCameraLayoutParams.width = mScreenWidth * 9 / 16 * 2 / 3;
        llbtnInfoLayoutParams.width = mScreenWidth * 9 / 16 * 2 / 3;

        mBtnInfo.setLayoutParams(llbtnInfoLayoutParams);
        mIvCamera.setLayoutParams(llIvCameraLayoutParams);
        mRlTop.setLayoutParams(llIvTopLayoutParams);
        mRlMid.setLayoutParams(llRlMidLayoutParams);

        // A short tap does nothing; only the long press below acts.
        mIvLink.setOnClickListener(view1 -> {

        });

        // A long press asks for confirmation and then sends a reboot request for the current
        // station.
        mIvLink.setOnLongClickListener(view12 -> {
            showRebootAlertDialog("현재 스테이션을 재부팅 하시겠습니까?");
            return false;
        });

        // Switches to the live mode: highlights this button, resets the other three, relabels the
        // bottom texts for battery ampere and voltage, and shows all five lists. The next GenData
        // sample fills them.
        rlLvCurrentBattery.setOnClickListener(view13 -> {
            mMidBtnClick = MidBtnClick.CURRENTGENERATION;
            rlLvCurrentBattery.setBackgroundResource(R.drawable.rounded_selector);
            rlLvList.setBackgroundResource(R.drawable.rounded);
            rlLvChart.setBackgroundResource(R.drawable.rounded);
            rlLvAllBattery.setBackgroundResource(R.drawable.rounded);

            mTvCurrent.setText(getResources().getString(R.string.textMomentTime));
            tvBottomS.setText(getResources().getString(R.string.textBatteryAmpare));
            tvBottomV.setText(getResources().getString(R.string.textBatteryVoltage));

            // Clears readings left over from the previous mode, so they don't show under the new
            // labels until a sample arrives.
            sensorDataTextViewInit();

            mLlDataListBattery.setVisibility(View.VISIBLE);
            mLlDataListCurrent.setVisibility(View.VISIBLE);
            mLlDataListWind.setVisibility(View.VISIBLE);
            mLlDataListSolar.setVisibility(View.VISIBLE);
            mLlDataListLED.setVisibility(View.VISIBLE);

            mIvBottomV.setImageDrawable(getActivity().getDrawable(R.drawable.voltage));
        });

        /* 누적 발전 버튼 클릭 */
        rlLvAllBattery.setOnClickListener(view14 -> {
            // Values are cleared before the mode changes, so a sample that arrives in between may
            // still be drawn under the live labels.
            sensorDataTextViewInit();
            mMidBtnClick = MidBtnClick.ALLGENERATION;
            rlLvCurrentBattery.setBackgroundResource(R.drawable.rounded);
            rlLvList.setBackgroundResource(R.drawable.rounded);
            rlLvChart.setBackgroundResource(R.drawable.rounded);
            rlLvAllBattery.setBackgroundResource(R.drawable.rounded_selector);

            tvBottomS.setText(getResources().getString(R.string.textSolarGenerationAmpare));
            tvBottomV.setText(getResources().getString(R.string.textWindGenerationAmpare));

            mTvCurrent.setText(getResources().getString(R.string.textTotalGeneration));

            mLlDataListBattery.setVisibility(View.VISIBLE);
            mLlDataListCurrent.setVisibility(View.VISIBLE);
            mLlDataListWind.setVisibility(View.GONE);
            mLlDataListSolar.setVisibility(View.GONE);
            mLlDataListLED.setVisibility(View.GONE);

            mIvBottomV.setImageDrawable(getActivity().getDrawable(R.drawable.ampare));
        });

        // Chart mode: the two main lists become INVISIBLE and keep their space, while the other
        // three are GONE. onGenData writes nothing in this mode.
        rlLvChart.setOnClickListener(view15 -> {
            mLlDataListBattery.setVisibility(View.INVISIBLE);
            mLlDataListCurrent.setVisibility(View.INVISIBLE);
            mMidBtnClick = MidBtnClick.CHART;
            mLlDataListWind.setVisibility(View.GONE);
            mLlDataListSolar.setVisibility(View.GONE);
            mLlDataListLED.setVisibility(View.GONE);

            rlLvCurrentBattery.setBackgroundResource(R.drawable.rounded);
            rlLvList.setBackgroundResource(R.drawable.rounded);
            rlLvChart.setBackgroundResource(R.drawable.rounded_selector);
            rlLvAllBattery.setBackgroundResource(R.drawable.rounded);
        });

        // Analysis mode uses the same visibility as chart mode and also leaves onGenData with
        // nothing to write.
        rlLvList.setOnClickListener(view16 -> {
            mLlDataListBattery.setVisibility(View.INVISIBLE);
            mLlDataListCurrent.setVisibility(View.INVISIBLE);
            mLlDataListWind.setVisibility(View.GONE);
            mLlDataListSolar.setVisibility(View.GONE);
            mLlDataListLED.setVisibility(View.GONE);
            mMidBtnClick = MidBtnClick.ANALYSIS;

            rlLvCurrentBattery.setBackgroundResource(R.drawable.rounded);
            rlLvList.setBackgroundResource(R.drawable.rounded_selector);
            rlLvChart.setBackgroundResource(R.drawable.rounded);
            rlLvAllBattery.setBackgroundResource(R.drawable.rounded);
        });

        /* 상세보기 버튼 클릭 */
        mBtnInfo.setOnClickListener(view17 -> {
            // Debounce: with a tap at 5000 ms and another at 5600 ms, 600 < 1000 and the second
            // tap is dropped; a tap at 6100 ms would open the screen again.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Cancels the pending connection check so the retry alert does not pop up over the
            // info screen.
            handler.removeCallbacks(connCheckRunnable);
            startActivityForResult(new Intent(getContext(), StationInfoActivity.class), REQUEST_CODE);
        });

        /* 카메라 버튼 클릭*/
        mIvCamera.setOnClickListener(view18 -> {
            // Hands the current station's public address, name, owner, MAC and registration value
            // to the camera screen as extras; nothing happens if there is no current station.
            if (mCustomApplication != null && mCustomApplication.getCircularStation() != null) {
                mLastClickTime = SystemClock.elapsedRealtime();

                Log.d("yot132", "ip port  = " + mCustomApplication.getCircularStation().getPublicIP() + ":" + mCustomApplication.getCircularStation().getPublicPort());

                Intent cameraIntent = new Intent(getActivity(), StationCameraPlayActivity.class);
                cameraIntent.putExtra("ip", mCustomApplication.getCircularStation().getPublicIP());
                cameraIntent.putExtra("port", mCustomApplication.getCircularStation().getPublicPort());
                cameraIntent.putExtra("cameraName", mCustomApplication.getCircularStation().getName());
                cameraIntent.putExtra("owner", mCustomApplication.getCircularStation().getOwner());
                cameraIntent.putExtra("mac", mCustomApplication.getCircularStation().getMac());
                cameraIntent.putExtra("regDate", mCustomApplication.getCircularStation().getRegDate());

                startActivity(cameraIntent);
            }
        });

        /* 스테이션 리스트 다이어로그 */
        mCustomDialog.setOnDismissListener(dialog -> {
            // Captured before setCircularStation runs below, so the stop request still names the
            // station being left.
            prevSerial = mCustomApplication.getCircularStation().getSerial();
            // With an empty list there is no row for the dialog position, so nothing changes.
            if (mCustomDialog.getPosition() < 0 || mCustomApplication.getCircularStation().getSerial().equals(mCustomApplication.getStationList().get(mCustomDialog.getPosition()).getSerial()))
                return;
            // Stop before start so the server never streams two stations to this client at once.
            // The current station changes only after both requests have been sent.
            if (!mCustomApplication.getStationList().isEmpty()) {
                Circular2.GenDataStopRequest stopRequest = Circular2.GenDataStopRequest.newBuilder().
                        setAccessToken(mCustomApplication.getToken()).
                        setSerial(prevSerial).
                        build();
                mCustomApplication.mServerSession.request(stopRequest);

                Circular2.GenDataStartRequest startRequest = Circular2.GenDataStartRequest.newBuilder().
                        setAccessToken(mCustomApplication.getToken()).
                        setSerial(mCustomApplication.getStationList().get(mCustomDialog.getPosition()).getSerial()).
                        build();
                mCustomApplication.mServerSession.request(startRequest);
                mCustomApplication.setCircularStation(mCustomApplication.getStationList().get(mCustomDialog.getPosition()));

                Activity activity = getActivity();
                if (activity != null) {
                    // Shows the progress bar and arms the 3-second check while the new station
                    // connects.
                    activity.runOnUiThread(() -> changConnectingUI(true));
                }

                // Saves the chosen serial under the "serial" key so it persists across restarts.
                SharedPreferences.Editor editor = mCustomApplication.getPref().edit();
                editor.putString("serial", mCustomApplication.getStationList().get(mCustomDialog.getPosition()).getSerial());
                editor.apply();

                // The running totals belong to the previous station, so they are zeroed before
                // samples for the new one arrive.
                currentWind = 0;
                currentSolar = 0;
                currentGeneration = 0;
                todayWind = 0;
                todaySolar = 0;
                todayGeneration = 0;
                sensorDataTextViewInit();
                // The list reply comes back through onStationListResponse, which calls
                // displayStation and redraws the header for the new station.
                mCustomApplication.refreshStationList();
            }

        });

        displayStation();

        return view;
    }

    /**
     * Builds a new Retrofit client on each call and posts an empty UpdateTokenRequest; the current
     * token travels only in the x-access-token header.
     */
    void updateUpdateToken() {
        OkHttpClient.Builder okClient = new OkHttpClient.Builder();

        // add an interceptor to OkHttpClient for adding the access token header
        okClient.addInterceptor(chain -> {
            // The interceptor reads the token when each request is sent, not when the client is
            // built.
            Request original = chain.request();
            Request request = original.newBuilder()
                    .addHeader("x-access-token", mCustomApplication.getToken())
                    .build();
            return chain.proceed(request);
        });

        // The base URL comes from the system property circular.account.url, with a built-in
        // default when it is unset; Gson converts both the request and the reply.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("circular.account.url", "https://api.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okClient.build())
                .build();

        AuthService service = retrofit.create(AuthService.class);
        UpdateTokenRequest request = new UpdateTokenRequest();

        Call<UpdateTokenResponse> call = service.updateToken(request);
        call.request().header(mCustomApplication.getToken());

        // enqueue runs the call asynchronously, so the fragment carries on without waiting for the
        // new token.
        call.enqueue(new Callback<UpdateTokenResponse>() {
            @Override
            public void onResponse(Call<UpdateTokenResponse> call, Response<UpdateTokenResponse> response) {
                // body() is null when the response is not successful; that and a null token leave
                // the stored token unchanged.
                if (response.body() != null && response.body().getSuccess()) {
                    final String token = response.body().getAccessToken();
                    if (token == null) return;

                    SharedPreferences.Editor editor = mCustomApplication.getPref().edit();
                    editor.putString("token", token);
                    editor.apply();

                    // The token is saved to the app's preference file and also to the application, so
                    // later requests and restarts both use it.
                    mCustomApplication.setToken(token);
                }
            }

            @Override
            public void onFailure(Call<UpdateTokenResponse> call, Throwable t) {
                // On a network failure the error is only logged and the stored token stays as it
                // was.
                Log.d("yot132", "onFailure" + t.getMessage());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK from the info screen applies the returned "result_msg" as the station name.
        // RESULT_CANCELED (e.g. after a delete) shows the current station again.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Only results from the info screen are handled, and the returned name is shown
                // only while an activity is present.
                if (requestCode == REQUEST_CODE) {
                    final String result_msg = data.getStringExtra("result_msg");

                    Activity activity = getActivity();
                    if (activity == null)
                        return;

                    getActivity().runOnUiThread(() -> {
                        mTvStationName.setText(result_msg);
                    });
                }


                break;
            // The info screen also returns this code when the user backs out, so the header is
            // redrawn in that case as well.
            case Activity.RESULT_CANCELED:
                if (requestCode == REQUEST_CODE)
                    displayStation();
                break;
        }
    }

    /**
     * Removes the pending check so it cannot run after the fragment is destroyed, and drops the
     * receiver registered in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(connCheckRunnable);
        getActivity().unregisterReceiver(mActivatedBroadcastReceiver);
    }

    /**
     * Each time the fragment becomes visible it restarts the stream that onPause stopped; with no
     * session yet, only the log line runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("yot132", "mCircularStation.getSerial() = " + mCustomApplication.getCircularStation().getSerial());
        Circular2.GenDataStartRequest request = Circular2.GenDataStartRequest.newBuilder().
                setAccessToken(mCustomApplication.getToken()).
                setSerial(mCustomApplication.getCircularStation().getSerial()).
                build();
        if (mCustomApplication.mServerSession != null)
            mCustomApplication.mServerSession.request(request);
    }

    /* 스테이션 리스트 다이얼로그 클릭 */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (mCustomDialog.isDialogShowing()) mCustomDialog.clear();
        mCustomDialog.show();

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Called on a swipe and from onAttach when there is no serial. The swipe indicator is turned
     * off later in displayStation, once the list reply arrives.
     */
    @Override
    public void onRefresh() {
        mCustomApplication.refreshStationList();
        changConnectingUI(true);
    }

    /**
     * When connecting is true, the progress bar is shown and the camera is disabled until onConnected or
     * the "connected" broadcast hides the bar. The pending check is removed first, so repeated
     * calls restart the 3-second window instead of stacking several alerts.
     */
    public void changConnectingUI(boolean connecting) {
        handler.removeCallbacks(connCheckRunnable);
        if (connecting) {
            mProgressBar.setVisibility(View.VISIBLE);
            mIvCamera.setClickable(false);
            /**
             * @brief this logic will be considered error if connection status won't changed after 3 seconds. Alert message will be displayed to let user know that situations
             * 이 로직은 3초 뒤 연결상태가 변경되지 않으면 오류로 간주합니다. 알림 메시지가 표시되어 사용자가 상황을 알릴 수 있습니다.
             */
            handler.postDelayed(connCheckRunnable, 3000);
        } else {
            // Leaving the connecting state hides the bar right away, so no alert can follow.
            mProgressBar.setVisibility(View.GONE);
            mIvCamera.setClickable(true);
        }
    }

    /**
     * Hides the bar and re-enables the camera on the UI thread; a check that is still pending then
     * finds the bar hidden and does nothing.
     */
    @Override
    public void onConnected(RendezvousSession session, Connection connection) {
        getActivity().runOnUiThread(() -> {
            mProgressBar.setVisibility(View.GONE);
            mIvCamera.setClickable(true);
        });
    }

    /**
     * These rendezvous events need no handling here, so each override is empty.
     */
    @Override
    public void onConnecting(int remoteConnectionID) {

    }

    @Override
    public void onConnectFailed(int remoteConnectionID) {

    }

    @Override
    public void onDisconnected(int connectionID) {

    }

    @Override
    public void onConnectedToRendezvousServer(String publicIP, String publicPort) {

    }

    @Override
    public void onConnectionUpdate(RendezvousSession session, Connection connection) {

    }

    @Override
    public void onConnectionRemoved(RendezvousSession session, Connection connection) {

    }

    @Override
    public void onConnectionIDCreated(RendezvousSession session, String remoteClientAddress, int remoteConnectionID) {

    }

    @Override
    public void onTargetInvalid(String targetPublicIP, int targetPublicPort) {

    }

    /**
     * Resets every reading to "-" and the three ampere colors to white. It returns early before
     * onCreateView has bound the views; all of them are bound in the same onCreateView, so
     * checking five is enough.
     */
    public void sensorDataTextViewInit() {
        if (tvWindForce == null || tvSolar == null || tvGeneration == null || tvBatteryVoltage == null || tvBatteryAmpare == null)
            return;
        getActivity().runOnUiThread(() -> {
            tvWindForce.setText("-");
            tvSolar.setText("-");
            tvGeneration.setText("-");
            tvBatteryVoltage.setText("-");
            tvBatteryAmpare.setText("-");
            tvWindVoltage.setText("-");
            tvWindAmpare.setText("-");
            tvSolarVoltage.setText("-");
            tvSolarAmpare.setText("-");
            tvLEDAmpare.setText("-");
            tvLEDOnTime.setText("-");
            tvLEDVoltage.setText("-");
            tvBatteryAmpare.setTextColor(getResources().getColor(R.color.colorWhite));
            tvWindAmpare.setTextColor(getResources().getColor(R.color.colorWhite));
            tvSolarAmpare.setTextColor(getResources().getColor(R.color.colorWhite));
        });
    }

    /**
     * Builds a notification dialog whose OK button only cancels it, and shows it on the UI thread
     * so it can be called from server callbacks.
     */
    public void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.textNotification));
        builder.setMessage(message);

        // 확인 버튼 리스너
        DialogInterface.OnClickListener okListener = (dialog, which) -> dialog.cancel();
        builder.setPositiveButton(getResources().getString(R.string.textOk), okListener);
        getActivity().runOnUiThread(() -> {
            builder.show();
        });
    }

    /**
     * Fills the station dialog with one row per station (name, online flag, owner), stops the
     * swipe indicator a second later, then redraws the header for the current station.
     */
    public void displayStation() {
        if (mCustomDialog != null) {
            getActivity().runOnUiThread(() -> {
                mCustomDialog.clear();

                List<Circular2.Station> stationList = mCustomApplication.getStationList();
                // A null list leaves the dialog cleared and without a title count.
                if (stationList == null) return;

                mCustomDialog.setDialogTitleCountText(stationList.size());
                for (int i = 0; i < mCustomApplication.getStationList().size(); i++) {
                    Circular2.Station station = stationList.get(i);
                    String owner = station.getOwner();
                    if (station.getOnline())
                        mCustomDialog.addItem(station.getName(), true, owner);
                    else
                        mCustomDialog.addItem(station.getName(), false, owner);
                }
            });
        }
        // The refresh spinner is kept for one second on a background thread and then turned off on
        // the UI thread; the activity is checked again because the fragment may have detached
        // during the wait.
        if(mSwipeRefreshLayout.isRefreshing()) {
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }); // 안드로이드는 UI스레드 이외에서 화면을 변경할 수 없기 때문에 필요
            }).start();
        }
        Activity activity = getActivity();

        if (activity == null)
            return;

        Circular2.Station station = mCustomApplication.getCircularStation();

        if (station == null)
            return;
        activity.runOnUiThread(() -> {
            // An online station gets white text and the recording icon; an offline one gets light
            // gray text and the unplugged icon.
            if (station.getOnline()) {
                mTvStationName.setTextColor(Color.WHITE);
                mIvCamera.setImageResource(R.drawable.ic_recording);
                mTvRegDate.setTextColor(Color.WHITE);
            } else {
                mTvStationName.setTextColor(Color.LTGRAY);
                mIvCamera.setImageResource(R.drawable.ic_un_plug);
                mTvRegDate.setTextColor(Color.LTGRAY);
            }

            // The link icon, whose long press reboots the station, is hidden when the signed-in id
            // owns the station and shown otherwise.
            if (station.getOwner().equals(mCustomApplication.getId()))
                mIvLink.setVisibility(View.GONE);
            else
                mIvLink.setVisibility(View.VISIBLE);

            // The current time is formatted as text and then parsed back with the same pattern as
            // the registration value, so the two are compared in the same form.
            SimpleDateFormat registerDay = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
            Date currentTime = new Date();
            String currentTimeText = registerDay.format(currentTime);

            SimpleDateFormat registerFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long diffDays = 0;
            try {
                Date date = registerFormat.parse(mCustomApplication.getCircularStation().getRegDate());
                Date nowtime = registerFormat.parse(currentTimeText);
                long diff = nowtime.getTime() - date.getTime();
                // Whole days elapsed plus one, so the day of registration counts as day 1.
                // Example: registered 36 hours ago gives 129,600,000 ms / 86,400,000 = 1, plus 1 =
                // 2. If either parse fails, the value stays 0.
                diffDays = (diff / (1000 * 60 * 60 * 24)) + 1;
            } catch (ParseException e) {
                e.printStackTrace();
            }

            mTvRegDate.setText(diffDays + getResources().getString(R.string.textDaysOf));
            mTvStationName.setText(station.getName());

        });
    }

    /**
     * Shown by the connection check. OK reloads the list and re-arms the 3-second check, so a
     * station that never connects brings the alert back after each try; Cancel just closes it,
     * with the bar already hidden.
     */
    public void showRetryAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.textNotification));
        builder.setMessage(message);

        builder.setPositiveButton(getResources().getString(R.string.textOk), (dialog, which) -> {
            mCustomApplication.refreshStationList();
            changConnectingUI(true);
        }).setNegativeButton(getResources().getString(R.string.textCancel), (dialogInterface, which) -> {
        });

        getActivity().runOnUiThread(() -> {
            builder.show();
        });
    }

    /**
     * Every station list reply redraws the dialog rows and the header.
     */
    @Override
    public void onStationListResponse(MessageLite lite) {
        super.onStationListResponse(lite);
        displayStation();
    }

    /**
     * The start result is only logged; no outcome changes the UI or retries the request.
     */
    @Override
    public void onGenDataStartResponse(MessageLite lite) {
        Circular2.GenDataStartResponse  response = (Circular2.GenDataStartResponse) lite;
        if (response.getResult() == Circular2.Result.success)
            Log.d("yot132", "GenDataStartResponse successed");
        else if (response.getResult() == Circular2.Result.alreadyExistUser)
            Log.d("yot132", "gendata start failed1");
        else if (response.getResult() == Circular2.Result.expiredToken)
            Log.d("yot132", "gendata start failed2");
        else if (response.getResult() == Circular2.Result.unauthorized)
            Log.d("yot132", "gendata start failed3");
        else if (response.getResult() == Circular2.Result.failed)
            Log.d("yot132", "gendata start failed4");
        else
            Log.d("yot132", "gendata start failed5");
    }

    @Override
    public void onGenDataStopResponse(MessageLite lite) {

    }

    @Override
    public void onBmsDataStartResponse(MessageLite lite) {
        Log.d("yot132", "onBmsDataStartResponse called");

    }

    @Override
    public void onBmsDataStopResponse(MessageLite lite) {

    }

    /**
     * The current values hold the last sample. The today values are running sums of every sample
     * since the fields were created or last zeroed when the dialog switched station.
     */
    float currentWind = 0;
    float currentSolar = 0;
    float currentGeneration = 0;
    float todayWind = 0;
    float todaySolar = 0;
    float todayGeneration = 0;

    @Override
    public void onBmsData(MessageLite lite) {
        Log.d("yot132", "BmsData = " + lite);
    }

    @Override
    public void onGenData(MessageLite lite) {
        // The cast assumes the session only delivers GenData messages to this callback.
        Circular2.GenData genData = (Circular2.GenData)lite;

        currentWind = genData.getWindPower();
        currentSolar = genData.getPvPower();

        // Totals add one sample at a time with no time weighting. Example: wind samples 1.0 and
        // 2.5 give todayWind 3.5, and with solar 0.5 and 0.5 todayGeneration is 4.5.
        todaySolar += currentSolar;
        todayWind += currentWind;

        // Totals are updated in every mode, so switching to the cumulative view shows sums that
        // include samples received while another mode was active.
        currentGeneration = currentWind + currentSolar;
        todayGeneration = todayWind + todaySolar;

        // Drawing is posted to the UI thread, while the totals above were already updated on the
        // calling thread.
        getActivity().runOnUiThread(() -> {
            switch(mMidBtnClick) {
                case CURRENTGENERATION:
                    tvWindForce.setText(String.format("%.1f", currentWind));
                    tvSolar.setText(String.format("%.1f", currentSolar));
                    tvGeneration.setText(String.format("%.1f", currentGeneration));

                    tvBatteryVoltage.setText(String.format("%.1f", genData.getBatteryVoltage()));
                    tvBatteryAmpare.setText(String.format("%.1f", genData.getBatteryAmpare()));

                    tvWindVoltage.setText(String.format("%.1f", genData.getWindGenVoltage()));
                    tvWindAmpare.setText(String.format("%.1f", genData.getWindGenAmpare()));

                    tvSolarVoltage.setText(String.format("%.1f", genData.getPvVoltage()));
                    tvSolarAmpare.setText(String.format("%.1f", genData.getPvAmpare()));

                    tvLEDVoltage.setText(String.format("%.1f", genData.getLed1Voltage()));
                    tvLEDAmpare.setText(String.format("%.1f", genData.getLed1Ampare()));

                    tvBatteryVoltage.setTextColor(getResources().getColor(R.color.colorWhite));

                    // A negative ampere is drawn red and zero or positive blue; for example -0.3
                    // is red and 0.0 is blue.
                    if(genData.getBatteryAmpare() < 0)
                        tvBatteryAmpare.setTextColor(getResources().getColor(R.color.colorSensorRed));
                    else tvBatteryAmpare.setTextColor(getResources().getColor(R.color.colorSensorBlue));

                    if(genData.getWindGenAmpare() < 0)
                        tvWindAmpare.setTextColor(getResources().getColor(R.color.colorSensorRed));
                    else tvWindAmpare.setTextColor(getResources().getColor(R.color.colorSensorBlue));

                    if(genData.getPvAmpare() < 0)
                        tvSolarAmpare.setTextColor(getResources().getColor(R.color.colorSensorRed));
                    else tvSolarAmpare.setTextColor(getResources().getColor(R.color.colorSensorBlue));

                    // The LED on-time is read as hour and minute digits. 345 becomes "3시 45분" and
                    // 1230 becomes "12시 30분"; values under 100 are shown as the plain number.
                    String time = String.valueOf(genData.getLed1OnTime());
                    if(genData.getLed1OnTime()>=100 && genData.getLed1OnTime()<1000)
                        time = time.substring(0,1) + "시 " + time.substring(1,3) + "분";
                    else if(genData.getLed1OnTime()>=1000)
                        time = time.substring(0,2) + "시 " + time.substring(2,4) + "분";
                    else
                        time = String.valueOf(genData.getLed1OnTime());

                    tvLEDOnTime.setText(time);

                    break;
                case ALLGENERATION:
                    tvWindForce.setText(String.format("%.1f", todayWind));
                    tvSolar.setText(String.format("%.1f", todaySolar));
                    tvGeneration.setText(String.format("%.1f", todayGeneration));

                    // In cumulative mode the battery views show wind and PV charge ampere instead
                    // of battery readings, each colored by its sign.
                    if(genData.getBatteryChargeWindAmpare() < 0)
                        tvBatteryVoltage.setTextColor(getResources().getColor(R.color.colorSensorRed));
                    else tvBatteryVoltage.setTextColor(getResources().getColor(R.color.colorSensorBlue));

                    if(genData.getBatteryChargePvAmpare() < 0)
                        tvBatteryAmpare.setTextColor(getResources().getColor(R.color.colorSensorRed));
                    else tvBatteryAmpare.setTextColor(getResources().getColor(R.color.colorSensorBlue));

                    tvBatteryVoltage.setText(String.format("%.1f", genData.getBatteryChargeWindAmpare()));
                    tvBatteryAmpare.setText(String.format("%.1f", genData.getBatteryChargePvAmpare()));
                    break;
                default:
                    break;
            }
        });
        // The superclass handler runs after the UI update has been posted, not after it has been
        // drawn.
        super.onGenData(lite);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The stream is stopped whenever the fragment pauses. onResume starts it again. Without a
        // connection there is no session and no stream.
        Circular2.GenDataStopRequest request = Circular2.GenDataStopRequest.newBuilder().
                setAccessToken(mCustomApplication.getToken()).
                setSerial(mCustomApplication.getCircularStation().getSerial()).
                build();
        if (mCustomApplication.mServerSession != null)
            mCustomApplication.mServerSession.request(request);
    }

    /**
     * OK sends a reboot request for the current station's serial with the access token and closes
     * the dialog; the dialog has no cancel button, and dismissing it sends nothing.
     */
    public void showRebootAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.textNotification));
        builder.setMessage(message);

        builder.setPositiveButton(getResources().getString(R.string.textOk),(dialog, which) -> {
            Circular2.StationRebootRequest request = Circular2.StationRebootRequest.newBuilder().setSerial(mCustomApplication.getCircularStation().getSerial())
                    .setAccessToken(mCustomApplication.getToken())
                    .build();
            mCustomApplication.mServerSession.request(request);

            dialog.cancel();
        });

        getActivity().runOnUiThread(() -> {
            builder.show();
        });
    }
}
