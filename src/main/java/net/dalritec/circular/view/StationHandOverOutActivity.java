/*
 * Lets the user hand a station over to another account. Typing in the name field starts a user-id
 * search over HTTP after a 500 ms pause, and the matches appear in a list under the field. Tapping
 * a match fills the field with that id. The success button sends a handover request through the
 * application's server session, and onHandoverStationResponse turns the returned result code into
 * an alert. The isBlockSearch flag lets code change the field's text without starting a search,
 * and one Handler serves both as the search debounce timer and as the thread that runs Retrofit
 * callbacks.
 */
package net.dalritec.circular.view;

import android.app.AlertDialog;
import android.content.Context;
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
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class StationHandOverOutActivity extends MainCallbackAppCompatActivity implements RendezvousClientCallback {

    /**
     * Wraps mArrUserList, so clearing or adding through the adapter changes the list that the
     * item-click handler indexes by position.
     */
    UserListAdapter mUserListAdapter;
    CustomApplication mCustomApplication;
    String mToken, mSerial;
    ArrayList<UserList> mArrUserList;
    ArrayList<UserList> mData;

    Runnable getNameRunnable;
    Handler handler;
    /**
     * Set just before code changes the field's text, so that the next onTextChanged uses it up and
     * skips that one search.
     */
    boolean isBlockSearch;

    Button mBtnSuccess;
    EditText mEtName;
    ListView mUserListView;
    UserList mUserList;
    RelativeLayout mRlRoot;

    InputMethodManager imm;
    View view;
    /**
     * Height from the layout file, read in onCreate before any search changes it, and restored
     * when a search returns five or more matches.
     */
    int mUserListHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_handofout);

        mCustomApplication = (CustomApplication) getApplication();

        // Created on the main thread, so the runnables it posts and the Retrofit callbacks routed
        // through it run on the UI thread.
        handler = new Handler();
        getNameRunnable = new Runnable() {
            @Override
            public void run() {
                userList(mEtName.getText().toString());
            }
        };

        mBtnSuccess = findViewById(R.id.btnSuccess);
        mEtName = findViewById(R.id.etStationName);
        mUserListView = findViewById(R.id.list);
        mRlRoot = findViewById(R.id.rlRoot);

        // Read once here with an empty-string default. Both the handover request and the search
        // header use these values for the rest of the activity's life.
        mToken = mCustomApplication.getPref().getString("token", "");
        mSerial = mCustomApplication.getPref().getString("serial", "");

        mArrUserList = new ArrayList<UserList>();
        mData = new ArrayList<UserList>();
        mUserList = new UserList();

        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Must be read before any search result resizes the list. After that, the layout params
        // hold the resized height.
        mUserListHeight = mUserListView.getLayoutParams().height;

        mUserListAdapter = new UserListAdapter(StationHandOverOutActivity.this, mArrUserList);

        view = getWindow().getDecorView();
        // Asks for dark status-bar icons, which suit the light status-bar colour set just below
        // for Lollipop and later.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#f2f2f2"));
        }

        ActionBar mActionBar = getSupportActionBar();

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            // Wraps the title in a font tag so it renders in black.
            mActionBar.setTitle(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.textStationTransfer) + "</font>"));
        }


        mBtnSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever text is in the field as the assignee, whether or not it came from
                // the list. The answer comes back asynchronously in onHandoverStationResponse.
                Circular2.HandoverStationRequest handoverStationRequest = Circular2.HandoverStationRequest.newBuilder()
                        .setAccessToken(mToken).setSerial(mSerial)
                        .setAssigneeID(mEtName.getText().toString())
                        .build();
                mCustomApplication.mServerSession.request(handoverStationRequest);
            }
        });

        mEtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the text to itself fires onTextChanged, and the flag stops that from
                // starting a search. The selection call then puts the cursor at the end.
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
                // input 에 글자를 입력했을때...
                // 자동검색은 500 millis 의 텀을 줌...

                if (isBlockSearch) {
                    isBlockSearch = false;
                    return;
                }

                // Debounce: each keystroke cancels the pending search and schedules a new one, so
                // a search runs only after 500 ms without typing, using the text at that moment.
                handler.removeCallbacks(getNameRunnable);
                handler.postDelayed(getNameRunnable, 500);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Blocks the search that the setText below would trigger, so choosing an id does
                // not reopen the list.
                isBlockSearch = true;

                imm.hideSoftInputFromWindow(mEtName.getWindowToken(), 0);
                // Position indexes mArrUserList, the list the adapter shows. Choosing the "not a
                // member" placeholder sets the field to an empty id.
                mEtName.setText(mArrUserList.get(position).getId());
                mEtName.setSelection(mEtName.length());
                mUserListView.setVisibility(View.GONE);
            }
        });

        // Tapping outside the field and list closes both the keyboard and the suggestion list.
        mRlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(mEtName.getWindowToken(), 0);

                if (mUserListView.getVisibility() == View.VISIBLE) {
                    mUserListView.setVisibility(View.GONE);
                }
            }
        });
    }


    // 대상 사용자의 아이디 검색.
// 입력을 받아서 api request를 보내고 결과를 adapter에 담아서 listview에 add
    void userList(final String id) {
        // A new client and Retrofit instance is built on every search. The interceptor adds the
        // stored token as an x-access-token header to each outgoing request.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                        .addHeader("x-access-token", mToken);

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("circular.account.url", "https://server.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(handler::post)
                .client(httpClient.build())
                .build();

        AuthService service = retrofit.create(AuthService.class);

        Call<UserListItem> call = service.userList(new UserListRequest(id));
        call.enqueue(new Callback<UserListItem>() {
            @Override
            public void onResponse(Call<UserListItem> call, retrofit2.Response<UserListItem> response) {

                if (response.isSuccessful()) {
                    // Drops the previous results before adding the new ones.
                    mUserListAdapter.clear();

                    for (int i = 0; i < response.body().id_list.size(); i++) {
                        mUserList.setName(response.body().id_list.get(i).getName());
                        mUserList.setId(response.body().id_list.get(i).getId());
                        mUserListAdapter.addItem(mUserList);
                    }

                    ViewGroup.LayoutParams params = mUserListView.getLayoutParams();

                    // With no matches, a single placeholder row shows the typed id plus a "not a
                    // member" message. The list is one row (150) high.
                    if (response.body().id_list.size() == 0) {
                        mUserList.setName(id + getResources().getString(R.string.textNotCircularMember));
                        mUserList.setId("");
                        mUserListAdapter.addItem(mUserList);

                        params.height = 150;
                        mUserListView.setLayoutParams(params);
                    } else if (response.body().id_list.size() < 5) {
                        params.height = response.body().id_list.size() * 150;
                        mUserListView.setLayoutParams(params);
                    } else {
                        params.height = mUserListHeight;
                        mUserListView.setLayoutParams(params);
                    }


                    mUserListView.setAdapter(mUserListAdapter);
                    mUserListView.setVisibility(View.VISIBLE);

                } else {
                    // A non-successful HTTP status hides the list. A network failure below only
                    // logs, and the list keeps its current state.
                    mUserListView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<UserListItem> call, Throwable t) {

                Log.d("logdev", "onFailure" + t.getMessage());
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only the home arrow, closes the activity.
        StationHandOverOutActivity.this.finish();

        return super.onOptionsItemSelected(item);
    }


    public void showAlertDialog(String msg) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.textNotification));
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton(getResources().getString(R.string.textOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // The dialog is shown through runOnUiThread, so showAlertDialog can be called from any
        // thread. The OK button only cancels the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog.show();
            }
        });
    }


    /**
     * The rendezvous callbacks from here down to onConnectedToRendezvousServer are required by
     * RendezvousClientCallback and do nothing in this activity.
     */
    @Override
    public void onConnectionIDCreated(RendezvousSession session, String remoteClientAddress, int remoteConnectionID) {

    }

    @Override
    public void onConnecting(int conn_id) {

    }

    @Override
    public void onConnectFailed(int conn_id) {

    }

    @Override
    public void onConnected(RendezvousSession session, Connection conn) {

    }

    @Override
    public void onDisconnected(int conn_id) {

    }

    @Override
    public void onConnectionRemoved(RendezvousSession session, Connection conn) {

    }


    @Override
    public void onConnectionUpdate(RendezvousSession session, Connection conn) {

    }


    @Override
    public void onTargetInvalid(String targetPublicIP, int targetPublicPort) {

    }

    @Override
    public void onConnectedToRendezvousServer(String myPublicIP, String myPublicPort) {

    }

    @Override
    public void onHandoverStationResponse(MessageLite response) {
        super.onHandoverStationResponse(response);

        // The cast assumes that only a HandoverStationResponse reaches this callback. Any other
        // type would throw ClassCastException.
        Circular2.HandoverStationResponse res = (Circular2.HandoverStationResponse) response;

        if (res.getResult() == Circular2.Result.success) {
            showAlertDialog(getResources().getString(R.string.textTransferSucceeded));
        } else if (res.getResult() == Circular2.Result.unauthorized) {
            // The unauthorized message starts with the application's stored id.
            showAlertDialog(mCustomApplication.getId() + getResources().getString(R.string.textNotPermi));
        } else if (res.getResult() == Circular2.Result.expiredToken) {
            showAlertDialog(getResources().getString(R.string.textTokenExpires));

            // On an expired token, the alert is queued and then the activity chain moves to
            // DefaultActivity, presumably to sign in again.
            activityFinish();

            Intent intent = new Intent(StationHandOverOutActivity.this, DefaultActivity.class);
            startActivity(intent);
        } else if (res.getResult() == Circular2.Result.userNotExist) {
            showAlertDialog(getResources().getString(R.string.textUserNotExist));
        } else {
            // Any result not matched above, including codes added later, gets the generic "check
            // the information" message.
            showAlertDialog(getResources().getString(R.string.textCheckInfomation));
        }
    }

}
