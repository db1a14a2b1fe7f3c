/*
 * Lets a signed-in user share the station whose serial is stored in preferences with another user,
 * whose ID is typed or picked from a list. Typing in the ID field is debounced through a Handler,
 * and then userList asks the account server over Retrofit for matching users. The results fill a
 * drop-down list whose height follows the number of hits. Picking an entry writes its ID back into
 * the field with isBlockSearch set, so that write does not start another search. The confirm
 * button sends a ShareStationRequest over the application's server session, and
 * onShareStationResponse turns the result code into an alert, returning to DefaultActivity when
 * the token has expired.
 */
package net.dalritec.circular.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.ArrayList;

import net.dalritec.Circular2;
import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.circular.item.UserList;
import net.dalritec.circular.login.AuthService;
import net.dalritec.circular.login.UserListItem;
import net.dalritec.circular.login.UserListRequest;
import net.dalritec.circular.util.MainCallbackAppCompatActivity;
import net.dalritec.circular.util.UserListAdapter;
import net.dalritec.scnet_android.Connection;
import net.dalritec.scnet_android.RendezvousClientCallback;
import net.dalritec.scnet_android.RendezvousSession;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements RendezvousClientCallback, but only the share-station response does any work; the
 * connection callbacks at the end of the class are empty.
 */
public class StationSharingActivity extends MainCallbackAppCompatActivity implements RendezvousClientCallback{

    Button mBtnSuccess;
    EditText mEtName;
    ListView mUserListView;
    RelativeLayout mRlRoot;

    CustomApplication mCustomApplication;
    /**
     * Access token and station serial are read once from preferences in onCreate. Each defaults to
     * an empty string when absent and goes unchanged into every request this screen sends.
     */
    String mToken;
    String mSerial;

    /**
     * Backing list handed to mUserListAdapter; the item click listener indexes into it by
     * position.
     */
    ArrayList<UserList> mArrUserList;
    ArrayList<UserList> mData;

    InputMethodManager imm;
    /**
     * Scratch item used while filling the adapter; userList assigns a new object for each result
     * so every row keeps its own name and ID.
     */
    UserList mUserList;

    UserListAdapter mUserListAdapter;

    /**
     * Height of the list as laid out, captured in onCreate and restored when a search returns five
     * or more users, so the list scrolls instead of growing.
     */
    int mUserListHeight;
    // Set when the text is changed by the app itself, so that change does not start a search
    boolean isBlockSearch;

    View view;

    /**
     * Created on the main thread, so posted work and Retrofit callbacks run there. getNameRunnable
     * reads the field's text when it fires, not when it was scheduled, so the search uses the
     * latest input.
     */
    Handler handler;
    Runnable getNameRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing);

        mCustomApplication = (CustomApplication) getApplication();

        handler = new Handler();
        getNameRunnable = new Runnable() {
            @Override
            public void run() {
                userList(mEtName.getText().toString());
            }
        };

        mBtnSuccess = findViewById(R.id.btnSuccess);
        mEtName = findViewById(R.id.etId);
        mUserListView = findViewById(R.id.list);
        mRlRoot = findViewById(R.id.rlRoot);

        mToken = mCustomApplication.getPref().getString("token", "");
        mSerial = mCustomApplication.getPref().getString("serial", "");

        mArrUserList = new ArrayList<UserList>();
        mData = new ArrayList<UserList>();

        mUserList = new UserList();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Must be read here, before userList rewrites the height; afterwards the layout value is
        // lost.
        mUserListHeight = mUserListView.getLayoutParams().height;
        mUserListAdapter = new UserListAdapter(this, mArrUserList);

        this.view = this.getWindow().getDecorView();
        // The light status bar flag draws dark status icons, to suit the light background set
        // below.
        this.view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // setStatusBarColor exists only from API 21, so older devices keep the theme's color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#f2f2f2"));
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            // The title is wrapped in a font tag so it renders black regardless of the action bar
            // theme.
            actionBar.setTitle(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.textStationShare) + "</font>"));
        }

        mBtnSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The user ID is sent exactly as typed or as picked from the list. The matching
                // reply is expected in onShareStationResponse, which casts its message to
                // ShareStationResponse.
                Circular2.ShareStationRequest req = Circular2.ShareStationRequest.newBuilder()
                        .setAccessToken(mToken)
                        .setSerial(mSerial)
                        .setUserID(mEtName.getText().toString())
                        .build();

                mCustomApplication.mServerSession.request(req);

            }
        });

        mEtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rewriting the text with itself fires onTextChanged once; the flag makes that
                // callback just clear itself instead of scheduling a search. The rewrite plus
                // setSelection puts the cursor at the end.
                isBlockSearch = true;
                mEtName.setText(mEtName.getText().toString());
                mEtName.setSelection(mEtName.length());
            }
        });

        mEtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (isBlockSearch) {
                    isBlockSearch = false;
                } else {
                    // Search only once typing has paused
                    handler.removeCallbacks(getNameRunnable);
                    // For example, typing "kim" quickly posts and cancels the runnable twice, so
                    // only one search for "kim" runs 500 ms after the last key.
                    handler.postDelayed(getNameRunnable, 500);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before setText below, so writing the chosen ID does not start a new search
                // that would reopen the list.
                isBlockSearch = true;
                imm.hideSoftInputFromWindow(mEtName.getWindowToken(), 0);
                // Index position is into mArrUserList, which the adapter was built on, so positions match
                // only while the adapter keeps that same list.
                mEtName.setText(mArrUserList.get(position).getId());
                mEtName.setSelection(mEtName.length());

                mUserListView.setVisibility(View.GONE);
            }
        });

        mRlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the background closes the keyboard and the suggestion list together.
                imm.hideSoftInputFromWindow(mEtName.getWindowToken(), 0);
                if(mUserListView.getVisibility() == View.VISIBLE) {
                    mUserListView.setVisibility(View.GONE);
                }
            }
        });

    }

    void userList(final String id) {

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // Every request made through this client carries the access token in the x-access-token
        // header.
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request request = original.newBuilder()
                        .addHeader("x-access-token", mToken)
                        .build();

                return chain.proceed(request);
            }
        });

        // A new client and Retrofit instance are built for each search. callbackExecutor
        // handler::post delivers onResponse and onFailure on the main thread, which the adapter
        // and view updates below require.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("circular.account.url", "https://api.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(handler::post)
                .client(httpClient.build())
                .build();
        AuthService service = retrofit.create(AuthService.class);

        Call<UserListItem> callUserListItem = service.userList(new UserListRequest(id));
        callUserListItem.enqueue(new Callback<UserListItem>() {
            @Override
            public void onResponse(Call<UserListItem> call, retrofit2.Response<UserListItem> response) {
                if(response.isSuccessful()) {
                    // Old results are dropped first, so the list shows only the latest query's
                    // matches.
                    mUserListAdapter.clear();

                    // Copies each name and ID pair from the response into a fresh list item.
                    for(int i=0; i<response.body().id_list.size(); i++) {

                        mUserList = new UserList();
                        mUserList.setName(response.body().id_list.get(i).getName());
                        mUserList.setId(response.body().id_list.get(i).getId());

                        mUserListAdapter.addItem(mUserList);
                    }

                    ViewGroup.LayoutParams params = mUserListView.getLayoutParams();

                    // Zero hits give a single row, 150 px tall, whose text says the typed ID is
                    // not a member and whose ID is empty. One to four hits get 150 px per row, so
                    // 3 hits give 450 px. Five or more restore the saved layout height.
                    if(response.body().id_list.size() == 0) {
                        mUserList.setName(id + getResources().getString(R.string.textNotCircularMember));
                        mUserList.setId("");

                        mUserListAdapter.addItem(mUserList);

                        params.height = 150;
                        mUserListView.setLayoutParams(params);
                    } else if(response.body().id_list.size() < 5) {
                        params.height = response.body().id_list.size()*150;
                        mUserListView.setLayoutParams(params);
                    } else {
                        params.height = mUserListHeight;
                        mUserListView.setLayoutParams(params);
                    }

                    // The adapter is attached after it is filled, and the list is shown only on a
                    // successful response.
                    mUserListView.setAdapter(mUserListAdapter);
                    mUserListView.setVisibility(View.VISIBLE);

                } else {
                    // Any non-success HTTP status hides the list instead of showing stale matches.
                    mUserListView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<UserListItem> call, Throwable t) {
                // A network failure is only logged; the list keeps whatever it showed before.
                Log.d("logdevone", "onFailure" + t.getMessage());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected menu item closes the screen, including the Up arrow enabled in onCreate.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the dialog on the calling thread but shows it through runOnUiThread, so it may be
     * called from the session's response callback.
     */
    public void showAlertDialog(final String message) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.textNotification));
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getResources().getString(R.string.textOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog.show();
            }
        });
    }

    /**
     * Rendezvous connection events are received but not acted on here.
     */
    @Override
    public void onConnected(RendezvousSession rendezvousSession, Connection connection) {

    }

    @Override
    public void onShareStationResponse(MessageLite msg) {
        // Maps each result code to its own message, and anything unlisted to a generic
        // check-your-input message.
        Circular2.ShareStationResponse resp = (Circular2.ShareStationResponse) msg;

        if (resp.getResult() == Circular2.Result.success) {

            showAlertDialog(getResources().getString(R.string.textSharingSucceded));

        } else if (resp.getResult() == Circular2.Result.unauthorized) {
            // Puts the current user's ID in front of the not-permitted message.
            showAlertDialog(mCustomApplication.getId() + getResources().getString(R.string.textNotPermi));

        } else if (resp.getResult() == Circular2.Result.expiredToken) {
            showAlertDialog(getResources().getString(R.string.textTokenExpires));

            // With an expired token the screen closes and DefaultActivity starts, so the user can
            // sign in again.
            activityFinish();
            startActivity(new Intent(this, DefaultActivity.class));
        } else if (resp.getResult() == Circular2.Result.alreadyExistUser) {
            showAlertDialog(getResources().getString(R.string.textAlreadyExistUser));
        } else if (resp.getResult() == Circular2.Result.userNotExist) {
            showAlertDialog(getResources().getString(R.string.textUserNotExist));
        } else {
            showAlertDialog(getResources().getString(R.string.textCheckInfomation));
        }
    }

    @Override
    public void onDisconnected(int cid) {

    }

    @Override
    public void onConnectionIDCreated(RendezvousSession rendezvousSession, String remoteClientAddress, int remoteConnectionID) {

    }

    @Override
    public void onConnecting(int cid) {

    }

    @Override
    public void onConnectFailed(int cid) {

    }

    @Override
    public void onConnectedToRendezvousServer(String strHost, String strPort) {

    }

    @Override
    public void onTargetInvalid(String strNewTarget, int iNewPort) {

    }

    @Override
    public void onConnectionUpdate(RendezvousSession rendezvousSession, Connection connection) {

    }

    @Override
    public void onConnectionRemoved(RendezvousSession rendezvousSession, Connection connection) {

    }
}
