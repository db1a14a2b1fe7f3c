/*
 * Shows the software version screen and asks the station to reboot through the server session. The
 * update button is hidden when the screen is created, and clicks on it open the reboot prompt only
 * when isDownloaded is true. Confirming the prompt sends a StationRebootRequest built from the
 * token and serial read from preferences in onCreate. Of the rendezvous callbacks, only onMessage
 * has code, and it just logs packet types it cannot recognise; the reboot response is handed on to
 * the parent class.
 */
package net.dalritec.circular.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.protobuf.MessageLite;

import net.dalritec.Circular2;
import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.circular.util.MainCallbackAppCompatActivity;
import net.dalritec.scnet_android.Connection;
import net.dalritec.scnet_android.MessageHeader;
import net.dalritec.scnet_android.RendezvousClientCallback;
import net.dalritec.scnet_android.RendezvousSession;

public class SoftwareVersionActivity extends MainCallbackAppCompatActivity implements RendezvousClientCallback
{
    View view;
    Button mBtnVersionUpdate;
    TextView mTvUpdateVersionText, mTvDownLoadText, mTvCurrentText, mTvLatestText;
    CustomApplication mCustomApplication;
    RendezvousSession mRendezvousSession;
    String mToken, mSerial;
    /**
     * Declared as a boxed Boolean, so the click handler unboxes it when it tests it.
     */
    Boolean isDownloaded;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_software_version);

        mCustomApplication = (CustomApplication)getApplication();
        // If nothing has been stored, token and serial are empty strings, and those empty strings
        // are what the reboot request carries.
        mToken = mCustomApplication.getPref().getString("token", "");
        mSerial = mCustomApplication.getPref().getString("serial", "");
        mTvUpdateVersionText = findViewById(R.id.tvUpdateVersionText);
        mTvDownLoadText = findViewById(R.id.tvDownloadText);
        mTvCurrentText = findViewById(R.id.tvCurrentVersion);
        mTvLatestText = findViewById(R.id.tvLatestVersion);
        mBtnVersionUpdate = findViewById(R.id.btnVersionUpdate);
        // The button stays hidden unless something makes it visible again, so the click handler
        // below cannot run until then.
        mBtnVersionUpdate.setVisibility(View.GONE);

        mRendezvousSession = mCustomApplication.getRendezvousSession();

        mTvUpdateVersionText.setText(getResources().getString(R.string.textUsingLatestVersion));
        view = getWindow().getDecorView();
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(Color.parseColor("#f2f2f2"));

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            actionBar.setTitle(Html.fromHtml("<font color='#000000'>"+getResources().getString(R.string.textSoftWareVersion)+"</font>"));
        }

        mBtnVersionUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDownloaded)
                    showAlertDialog(getResources().getString(R.string.textDoYouWantToReboot));
            }
        });

    }

    @Override
    public void onStationRebootResponse(MessageLite message) {
        // Handling of the reboot reply is left entirely to MainCallbackAppCompatActivity.
        super.onStationRebootResponse(message);
    }

    /**
     * The connection lifecycle callbacks below are required by RendezvousClientCallback and do
     * nothing on this screen.
     */
    @Override
    public void onConnectionIDCreated(RendezvousSession rendezvousSession, String remoteClientAddress, int remoteConnectionID) {

    }

    @Override
    public void onConnectedToRendezvousServer(String myPublicIP, String myPublicPort) {

    }

    @Override
    public void onConnecting(int connectionID) {

    }

    @Override
    public void onConnected(RendezvousSession rendezvousSession, Connection connection) {

    }

    @Override
    public void onTargetInvalid(String targetPublicIP, int targetPublicPort) {

    }

    @Override
    public void onConnectFailed(int connectionID) {

    }

    @Override
    public void onDisconnected(int connectionID) {

    }

    @Override
    public void onConnectionRemoved(RendezvousSession rendezvousSession, Connection connection) {

    }

    @Override
    public void onConnectionUpdate(RendezvousSession rendezvousSession, Connection connection) {

    }

    @Override
    public void onMessage(MessageHeader messageHeader, final byte[] buffer)
    {
        // Protobuf's forNumber returns null for a number that PacketType does not define. That
        // case is only logged, and recognised types are not acted on here.
        Circular2.PacketType packetType = Circular2.PacketType.forNumber(messageHeader.mPacketType);

        if(packetType == null)
        {
            Log.d("yot132", "packetType is null");
        }
    }

    /**
     * The builder is set up on the calling thread, but show() is posted to the UI thread so this
     * method can be called from a non-UI callback. The dialog has only a positive button.
     */
    public void showAlertDialog(String text) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(SoftwareVersionActivity.this);
        alertDialog.setTitle(getResources().getString(R.string.textNotification));
        alertDialog.setMessage(text);
        alertDialog.setPositiveButton(getResources().getString(R.string.textOk),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the request through the application's server session; the reply
                        // comes back through onStationRebootResponse.
                        Circular2.StationRebootRequest request = Circular2.StationRebootRequest.newBuilder().setAccessToken(mToken).
                                setSerial(mSerial).build();
                        mCustomApplication.mServerSession.request(request);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home-up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
