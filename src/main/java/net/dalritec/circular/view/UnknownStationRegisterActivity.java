/*
 * Form for entering a station serial and an authentication code, reached from
 * UnKnownStationActivity. Tapping the background hides the keyboard. The Up arrow and the back key
 * both start a fresh UnKnownStationActivity and close this screen, since that activity finished
 * itself when opening this one. Session messages arrive in onMessage, which only resolves the
 * packet type.
 */
package net.dalritec.circular.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import net.dalritec.Circular2;
import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.scnet_android.MessageHeader;
import net.dalritec.scnet_android.RendezvousClientCallback;
import net.dalritec.scnet_android.SCNetAppCompatActivity;

public class UnknownStationRegisterActivity extends SCNetAppCompatActivity implements RendezvousClientCallback {

    Button mBtnRegist;
    EditText mEtSerial;
    EditText mEtAuth;
    RelativeLayout mRlRoot;

    CustomApplication mCustomApplication;
    String mToken;
    InputMethodManager imm;

    View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_add);

        mCustomApplication = (CustomApplication) getApplication();

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The access token is read once here, with an empty string when none is stored.
        mToken = mCustomApplication.getPref().getString("token", "");

        mRlRoot = findViewById(R.id.rlRoot);
        mEtSerial = findViewById(R.id.etSerial);
        mEtAuth = findViewById(R.id.etAuth);
        mBtnRegist = findViewById(R.id.btnRegist);

        // The light status bar flag draws dark status icons, to suit the light background set
        // below.
        this.view = this.getWindow().getDecorView();
        this.view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // setStatusBarColor exists only from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#f2f2f2"));
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        }

        mRlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any view's window token identifies the whole window, so this closes the keyboard
                // whichever of the two fields has focus.
                imm.hideSoftInputFromWindow(mEtSerial.getWindowToken(), 0);
            }
        });

        mBtnRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String serial = mEtSerial.getText().toString();
                String authCode = mEtAuth.getText().toString();

            }
        });

    }

    /**
     * A new UnKnownStationActivity is started because the one that opened this form finished
     * itself first; finishing here leaves only that screen on the stack.
     */
    public void gotoMain() {
        Intent intent = new Intent(this, UnKnownStationActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key follows the same route as gotoMain, returning to a fresh
        // UnKnownStationActivity.
        super.onBackPressed();

        Intent intent = new Intent(this, UnKnownStationActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item, including the Up arrow, leads back through gotoMain.
        gotoMain();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMessage(MessageHeader messageHeader, byte[] bytes) {

        // in your implementation, you may need to process some header information such as msgType or requestID
        Circular2.PacketType type = Circular2.PacketType.forNumber(messageHeader.mPacketType);

        if(type == null) {
            Log.d("devtwo", "packetType is null");
            return;
        }

    }


    /**
     * Shows the dialog through runOnUiThread, so this may be called from a network callback
     * thread.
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
}
