/*
 * Shows the details of one station, chosen by the serial stored in the application's preferences,
 * and lets the user rename, share, transfer or delete it. Each user action builds a Circular2
 * request carrying the saved token and serial and sends it through the application's server
 * session. The answer comes back through one of the overridden response callbacks, which update
 * the views or open a dialog. UI work inside these callbacks is posted with runOnUiThread. When
 * the activity is left, the caller receives the new station name if a rename succeeded during the
 * visit.
 */
package net.dalritec.circular.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.protobuf.MessageLite;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;
import com.yarolegovich.lovelydialog.LovelyTextInputDialog;

import net.dalritec.Circular2;
import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.circular.util.CustomUserListDialog;
import net.dalritec.circular.util.MainCallbackAppCompatActivity;
import net.dalritec.scnet_android.RendezvousClientCallback;

/**
 * Works as both the receiver of server responses and the pull-to-refresh listener. All requests
 * share the token and serial fields, so a change to mSerial after a deletion redirects every later
 * request to the newly selected station.
 */
public class StationInfoActivity extends MainCallbackAppCompatActivity implements RendezvousClientCallback, SwipeRefreshLayout.OnRefreshListener {

    CustomApplication mCustomApplication;
    /**
     * Read once in onCreate from the "token" preference, or empty if it is missing. It is attached
     * to every request sent from this screen.
     */
    String mToken;
    /**
     * Starts from the "serial" preference. It is replaced only in onStationListResponse, when the
     * first remaining station is selected.
     */
    String mSerial;
    /**
     * Set only when a rename succeeds. onBackPressed and onOptionsItemSelected send it back to the
     * caller under "result_msg".
     */
    String mNewStationName;
    /**
     * Holds the public IP from the last successful station response. It is null before the first
     * response arrives, and the software version row checks it before opening.
     */
    String mID, mAddress;
    boolean isNewStationNameModify;
    RelativeLayout mRlSharing, mRlDelete, mRlSWVersion, mRlTransfer, mRlSharedUsersList;
    TextView mTvOwner, mTvReg, mTvSerial, mTvMAC, mTvPING, mTvPrivateAddress, mTvPublicAddress, mTvHardwareVer, mTvSoftwareVer;
    /**
     * A single dialog instance is reused for every shared-users answer. onSharedUsersResponse
     * clears it before refilling it.
     */
    CustomUserListDialog mCustomUserListDialog;
    SwipeRefreshLayout mSwipeRefreshLayout;
    View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_info);

        // The application object supplies the preferences, the server session and the cached
        // station used for the owner checks.
        mCustomApplication = (CustomApplication) getApplication();

        mRlSharedUsersList = findViewById(R.id.rlSharedUserList);
        mRlSharing = findViewById(R.id.rlSharing);
        mRlTransfer = findViewById(R.id.rlTransfer);
        mRlDelete = findViewById(R.id.rlDelete);
        mRlSWVersion = findViewById(R.id.rlSWVersion);

        mTvOwner = findViewById(R.id.tvOwner);
        mTvReg = findViewById(R.id.tvRegistration);
        mTvSerial = findViewById(R.id.tvSerial);
        mTvMAC = findViewById(R.id.tvMAC);
        mTvPING = findViewById(R.id.tvPing);
        mTvPrivateAddress = findViewById(R.id.tvPrivateAddress);
        mTvPublicAddress = findViewById(R.id.tvPublicAddress);
        mTvHardwareVer = findViewById(R.id.tvHardwareVersion);
        mTvSoftwareVer = findViewById(R.id.tvSoftwareVersion);

        mSwipeRefreshLayout = findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //shared users list dialog
        mCustomUserListDialog = new CustomUserListDialog(this);

        // Missing preferences default to the empty string, so the first request is still sent with
        // empty values rather than skipped.
        mToken = mCustomApplication.getPref().getString("token", "");
        mSerial = mCustomApplication.getPref().getString("serial", "");
        mID = mCustomApplication.getPref().getString("id", "");

        //send request StationRequest
        Circular2.StationRequest stationRequest = Circular2.StationRequest.newBuilder().setAccessToken(mToken).setSerial(mSerial).build();
        // The answer arrives in onStationResponse, which fills the text views and the title.
        mCustomApplication.mServerSession.request(stationRequest);

        //only the station owner can transfer the station
        if (mCustomApplication.getCircularStation() == null) return;

        // Compares the signed-in id with the owner of the station cached by the application. The
        // transfer row is hidden for anyone who is not the owner.
        if(!mCustomApplication.getId().equals(mCustomApplication.getCircularStation().getOwner())){
            mRlTransfer.setVisibility(View.GONE);
        } else {
            mRlTransfer.setVisibility(View.VISIBLE);
        }

        view = getWindow().getDecorView();

        // The light-status-bar flag gives dark status icons, which fit the light grey bar color
        // set below. It exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // version (>= OS 6.0)
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // setStatusBarColor exists only from API 21, so older devices keep the default bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Defined level 21 for SDK version (>= OS 5.0)
            getWindow().setStatusBarColor(Color.parseColor("#f2f2f2"));
        }

        mRlSWVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check fails while no station response has arrived yet (null) and when the
                // server reported an empty public IP. In both cases an alert is shown instead of
                // opening the version screen.
                if (mAddress != null && !mAddress.equals("")) {
                    Intent intent = new Intent(StationInfoActivity.this, SoftwareVersionActivity.class);
                    startActivity(intent);
                } else {
                    showAlertDialog(getResources().getString(R.string.textNotConnectionWithStation));
                }
            }
        });

        mRlSharedUsersList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send request SharedUsersRequest
                Circular2.SharedUsersRequest sharedUsersRequest = Circular2.SharedUsersRequest.newBuilder().setAccessToken(mToken).setSerial(mSerial).build();
                mCustomApplication.mServerSession.request(sharedUsersRequest);
            }
        });

        mRlSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StationInfoActivity.this, StationSharingActivity.class);
                startActivity(intent);
            }
        });

        mRlTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StationInfoActivity.this, StationHandOverOutActivity.class);
                startActivity(intent);
            }
        });

        mRlDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is never sent directly; it waits for the positive button in the
                // confirmation dialog.
                showStandardDialog();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit item opens the rename dialog. Any other item, including the home arrow enabled
        // in onStationResponse, ends the activity with a result.
        switch(item.getItemId()){
            case R.id.action_setting:
                showInputDialog();
                break;

            default:
                Intent intent = new Intent();

                // A successful rename returns RESULT_OK with the new name. Otherwise the caller
                // gets RESULT_CANCELED with no data.
                if(isNewStationNameModify){
                    intent.putExtra("result_msg", mNewStationName);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED);
                }

                finish();
                break;
        }
        // The superclass result is returned even for items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();

        // Produces the same result as leaving through the home arrow, so the caller sees the
        // rename whichever way the user exits.
        if(isNewStationNameModify){
            intent.putExtra("result_msg", mNewStationName);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void showStandardDialog(){

        // Because the dialog is not cancelable, only its two buttons close it. The negative button
        // has a null listener, so it simply dismisses without sending anything.
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.colorUnPlay)
                .setIcon(R.drawable.ic_info_outline_black)
                .setTitle(R.string.textDeleteStation)
                .setCancelable(false)
                .setMessage(R.string.textAreYouSureWantToDelete)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(getResources().getString(R.string.textOk), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //send request RemoveStationRequest
                        Circular2.RemoveStationRequest removeStationRequest = Circular2.RemoveStationRequest.newBuilder().setAccessToken(mToken).setSerial(mSerial).build();
                        mCustomApplication.mServerSession.request(removeStationRequest);
                    }
                })
                .show();
    }

    private void showInputDialog(){

        new LovelyTextInputDialog(this)
                .setTopColorRes(R.color.colorUnPlay)
                .setIcon(R.drawable.ic_info_outline_black)
                .setInputFilter(R.string.textTheStationNameCanNotBeLeftBlank, new LovelyTextInputDialog.TextFilter() {
                    @Override
                    public boolean check(String text) {
                        //inputText empty check
                        return !text.matches("");
                    }
                })
                .setHint(R.string.textNewStationName)
                .setTitle(R.string.textModifyStationName)
                .setMessage(R.string.textEditNewStationName)
                .setNegativeButton(android.R.string.no, null)
                .setConfirmButton(android.R.string.ok, new LovelyTextInputDialog.OnTextInputConfirmListener() {
                    @Override
                    public void onTextInputConfirmed(String text) {
                        //send request UpdateStationNameRequest
                        Circular2.UpdateStationNameRequest updateStationNameRequest = Circular2.UpdateStationNameRequest.newBuilder().setAccessToken(mToken).setSerial(mSerial).setName(text).build();
                        mCustomApplication.mServerSession.request(updateStationNameRequest);
                    }
                })
                .show();
    }

    public void showAlertDialog(String message) {

        // The builder is created on the calling thread and only show() is posted to the UI thread.
        // This lets the response callbacks call the method directly.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.textNotification));
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getResources().getString(R.string.textOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog.show();
            }
        });
    }

    public void showDeleteSuccessAlertDialog(String message) {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.textNotification));
        alertDialog.setMessage(message);
        // Confirming the deletion notice asks for the remaining stations. onStationListResponse
        // then picks the next station or leaves the screen.
        alertDialog.setPositiveButton(getResources().getString(R.string.textOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //send request StationListRequest
                Circular2.StationListRequest stationListRequest = Circular2.StationListRequest.newBuilder().setAccessToken(mToken).build();
                mCustomApplication.mServerSession.request(stationListRequest);
                dialog.cancel();
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog.show();
            }
        });
    }

    @Override
    public void onSharedUsersResponse(final MessageLite message) {
        super.onSharedUsersResponse(message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //send request StationRequest
                Circular2.StationRequest stationRequest = Circular2.StationRequest.newBuilder().setAccessToken(mToken).setSerial(mSerial).build();
                mCustomApplication.mServerSession.request(stationRequest);

                //only the station owner can view the shared users list
                if (mCustomApplication.getId().equals(mCustomApplication.getCircularStation().getOwner())) {

                    final Circular2.SharedUsersResponse response = (Circular2.SharedUsersResponse) message;

                    // Clearing first prevents repeated openings from piling up rows. For example,
                    // an answer with 3 users sets the title count to 3 and adds exactly three
                    // items.
                    mCustomUserListDialog.clear();
                    mCustomUserListDialog.setDialogTitleCountText(response.getSharedUsersCount());

                    for (int i = 0; i < response.getSharedUsersCount(); i++) {
                        mCustomUserListDialog.addItem(response.getSharedUsers(i));
                    }

                    mCustomUserListDialog.show();

                } else {
                    showAlertDialog(getResources().getString(R.string.textOnlyStationOwnersViewTheList));
                }
            }
        });
    }

    @Override
    public void onRemoveStationResponse(MessageLite message) {
        super.onRemoveStationResponse(message);

        final Circular2.RemoveStationResponse response = (Circular2.RemoveStationResponse) message;

        // Success, unauthorized and expiredToken each have their own branch. Every other result
        // shows the generic server error.
        if(response.getResult() == Circular2.Result.success){
            showDeleteSuccessAlertDialog(getResources().getString(R.string.textDelete));

        } else if (response.getResult() == Circular2.Result.unauthorized){
            // The user id is joined directly to the permission text with no separator between
            // them.
            showAlertDialog(mCustomApplication.getId() + getResources().getString(R.string.textNotPermi));

        } else if(response.getResult() == Circular2.Result.expiredToken){
            showAlertDialog(getResources().getString(R.string.textTokenExpires));

            // After an expired token the activity is finished and DefaultActivity is started. The
            // alert is still posted, but it belongs to the closing activity.
            super.activityFinish();

            Intent intent = new Intent(StationInfoActivity.this, DefaultActivity.class);
            startActivity(intent);

        } else {
            showAlertDialog(getResources().getString(R.string.textServerError));
        }
    }


    @Override
    public void onUpdateStationNameResponse(MessageLite message) {
        super.onUpdateStationNameResponse(message);

        final Circular2.UpdateStationNameResponse response = (Circular2.UpdateStationNameResponse) message;

        if(response.getResult() == Circular2.Result.success){
            showAlertDialog(getResources().getString(R.string.textChanged));

            // Both the title and the saved name are set inside the runnable. If there is no action
            // bar, the rename is not recorded for the result even though it succeeded on the
            // server.
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The name is wrapped in a black font tag and parsed with Html.fromHtml,
                        // so the title is drawn in black whatever the theme's title color is.
                        actionBar.setTitle(Html.fromHtml("<font color='#000000'>" + response.getName() + "</font>"));
                        mNewStationName = response.getName();
                        // This flag decides between RESULT_OK and RESULT_CANCELED when the user
                        // leaves.
                        isNewStationNameModify = true;
                    }
                });
            }

        } else if(response.getResult() == Circular2.Result.expiredToken){
            showAlertDialog(getResources().getString(R.string.textTokenExpires));

            super.activityFinish();

            Intent intent = new Intent(StationInfoActivity.this, DefaultActivity.class);
            startActivity(intent);

        } else if (response.getResult() == Circular2.Result.unauthorized){
            showAlertDialog(mCustomApplication.getId() + getResources().getString(R.string.textNotPermi));

        } else {
            // Any result other than the three handled above is reported as a request to check the
            // entered information.
            showAlertDialog(getResources().getString(R.string.textCheckInfomation));
        }
    }

    @Override
    public void onRefresh() {
        //send request StationRequest
        Circular2.StationRequest stationRequest = Circular2.StationRequest.newBuilder().setAccessToken(mToken).setSerial(mSerial).build();
        // A swipe sends the same request as onCreate. The spinner is stopped in onStationResponse,
        // not here.
        mCustomApplication.mServerSession.request(stationRequest);
    }

    @Override
    public void onStationListResponse(MessageLite message) {
        final Circular2.StationListResponse response = (Circular2.StationListResponse) message;

        // When stations remain, the first one becomes current. For example, a list of three stores
        // the serial at index 0 both in mSerial and in the "serial" preference, then requests that
        // station so the screen shows it.
        if(response.getStationListCount() > 0) {
            //stations left: select the first station in the list.
            mSerial = response.getStationList(0).getSerial();
            SharedPreferences.Editor editor = mCustomApplication.getPref().edit();
            editor.putString("serial", response.getStationList(0).getSerial());
            // apply writes the preference in the background without blocking this callback.
            editor.apply();

            //send request StationRequest
            Circular2.StationRequest stationRequest = Circular2.StationRequest.newBuilder().setAccessToken(mToken)
                    .setSerial(response.getStationList(0).getSerial()).build();
            mCustomApplication.mServerSession.request(stationRequest);

        } else {
            // With no stations left, the saved serial is reset to empty before moving to
            // UnKnownStationActivity.
            SharedPreferences.Editor editor = mCustomApplication.getPref().edit();
            editor.putString("serial", "");
            editor.apply();

            //go to  unKnownStation activity;
            super.activityFinish();

            Intent intent = new Intent(StationInfoActivity.this, UnKnownStationActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onStationResponse(MessageLite message) {

        // Success fills the screen. The other results mirror the handling in
        // onRemoveStationResponse.
        final Circular2.StationResponse response = (Circular2.StationResponse) message;

        if(response.getResult() == Circular2.Result.success){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    //title bar control
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        // The home arrow enabled here is what reaches the default branch of
                        // onOptionsItemSelected.
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                        actionBar.setTitle(Html.fromHtml("<font color='#000000'>" + response.getStation().getName() + "</font>"));
                    }

                    // Storing the public IP is what enables the software version row.
                    mAddress = response.getStation().getPublicIP();

                    mTvOwner.setText(response.getStation().getOwner());
                    mTvReg.setText(response.getStation().getRegDate());
                    mTvSerial.setText(response.getStation().getSerial());
                    mTvMAC.setText(response.getStation().getMac());

                    // The online flag selects between the online and offline labels.
                    if(response.getStation().getOnline() == true){
                        mTvPING.setText(getResources().getString(R.string.textOnline));
                    } else {
                        mTvPING.setText(getResources().getString(R.string.textOffline));
                    }

                    mTvPrivateAddress.setText(response.getStation().getPrivateIP() + ":"+ response.getStation().getPrivatePort());
                    mTvPublicAddress.setText(response.getStation().getPublicIP() + ":"+ response.getStation().getPublicPort());

                    mTvHardwareVer.setText(response.getStation().getHwVersion());
                }
            });

        } else if (response.getResult() == Circular2.Result.unauthorized){
            showAlertDialog(mCustomApplication.getId() + getResources().getString(R.string.textNotPermi));

        } else if (response.getResult() == Circular2.Result.expiredToken){
            showAlertDialog(getResources().getString(R.string.textTokenExpires));

            super.activityFinish();

            Intent intent = new Intent(StationInfoActivity.this, DefaultActivity.class);
            startActivity(intent);
        } else {
            showAlertDialog(getResources().getString(R.string.textServerError));
        }

        // The spinner is cleared after every answer when the refresh came from a swipe.
        if (mSwipeRefreshLayout.isRefreshing()) {

            // A background thread waits one second and then stops the spinner on the UI thread, so
            // the spinner stays briefly visible even after a fast answer. This runs for every
            // result, not only success.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If the sleep is interrupted, the stack trace is printed and the spinner
                        // is still stopped right away.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    StationInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }).start();
        }
    }
}
