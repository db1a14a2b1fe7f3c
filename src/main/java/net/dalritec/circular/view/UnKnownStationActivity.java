/*
 * Shows the user's connection ID and offers four actions. A QR scan through the ZXing
 * IntentIntegrator returns in onActivityResult. The serial button moves to
 * UnknownStationRegisterActivity. Logout wipes stored credentials and returns to DefaultActivity,
 * and the check-again button asks the server session for the station list again with the stored
 * token. Incoming session messages go to onMessage, which only resolves the packet type.
 */
package net.dalritec.circular.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import net.dalritec.Circular2;
import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.scnet_android.MessageHeader;
import net.dalritec.scnet_android.RendezvousClientCallback;
import net.dalritec.scnet_android.SCNetActivity;

public class UnKnownStationActivity extends SCNetActivity implements RendezvousClientCallback{

    Button mBtnSerial;
    Button mBtnLogout;
    Button mBtnCheckAgain;
    Button mBtnQRCode;

    TextView mTvId;
    CustomApplication mCustomApplication;
    /**
     * Read once in onCreate from preferences, defaulting to an empty string.
     */
    String mToken;

    View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unknown_station);

        mCustomApplication = (CustomApplication) getApplication();

        this.view = this.getWindow().getDecorView();
        this.view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#f2f2f2"));
        }

        mBtnSerial = findViewById(R.id.btnSerial);
        mBtnLogout = findViewById(R.id.btnLogout);
        mBtnCheckAgain = findViewById(R.id.btnCheckAgain);
        mBtnQRCode = findViewById(R.id.btnQR);

        mToken = mCustomApplication.getPref().getString("token", "");
        mTvId = findViewById(R.id.tvID);
        // The label joins a localized caption and the ID held by the application, separated by a
        // space.
        mTvId.setText(getResources().getString(R.string.textConnectionID) + " " + mCustomApplication.getId());

        mBtnQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // initiateScan opens the scanner with the beep turned off; its result comes back
                // through onActivityResult under IntentIntegrator.REQUEST_CODE.
                IntentIntegrator integrator = new IntentIntegrator(UnKnownStationActivity.this);
                integrator.setBeepEnabled(false);
                integrator.setPrompt("제품의 QR코드를 화면 중앙에 맞춰주세요.");
                integrator.initiateScan();
            }
        });


        mBtnSerial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen finishes after starting the register form, so Back there does not
                // return to it; the register screen starts a new instance itself.
                Intent intent = new Intent(UnKnownStationActivity.this, UnknownStationRegisterActivity.class);

                startActivity(intent);
                finish();
            }
        });

        mBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing preferences removes the stored token and serial, and the lines below
                // reset the application's in-memory copies.
                mCustomApplication.getPref().edit().clear().apply();

                mCustomApplication.setToken("");
                mCustomApplication.setId("");
                mCustomApplication.setChangedNickname("");

                // Finishing here keeps the signed-out user from navigating back to this screen.
                Intent intent = new Intent(UnKnownStationActivity.this, DefaultActivity.class);
                startActivity(intent);
                finish();
            }
        });

        mBtnCheckAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends only the access token. mToken was captured in onCreate, so a token stored
                // later is not seen until this screen is recreated.
                Circular2.StationListRequest stationListRequest = Circular2.StationListRequest.newBuilder()
                        .setAccessToken(mToken)
                        .build();

                mCustomApplication.mServerSession.request(stationListRequest);

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the scanner's request code is handled here; every other result goes to the
        // superclass.
        if(requestCode == IntentIntegrator.REQUEST_CODE) {

            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            String contents = scanningResult.getContents();
            // No contents when the scan was cancelled
            if(contents == null) {
                return;
            }
            // Expected content is two comma-separated fields, so "A,B" gives two parts. Content
            // with a third comma-separated part or with no comma gives some other count and is
            // answered with a toast.
            String spContents[] = contents.split(",");

            if(spContents.length == 2) {
                String addr = spContents[0];
                String name = spContents[1];

            } else {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.textNowQRCodeTheStation), Toast.LENGTH_LONG).show();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    @Override
    public void onMessage(MessageHeader msgHeader, byte[] payload) {

        // in your implementation, you may need to process some header information such as msgType or requestID
        Circular2.PacketType type = Circular2.PacketType.forNumber(msgHeader.mPacketType);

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
