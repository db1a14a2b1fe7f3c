/*
 * Starts or stops the application's server when connectivity changes. onReceive ignores broadcasts
 * while the receiver is disabled, and it only records the first broadcast after creation. After
 * that it acts only when the state differs from the last one recorded. The rendezvous callbacks
 * are all empty.
 */
package net.dalritec.circular.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dalritec.circular.CustomApplication;
import net.dalritec.scnet_android.Connection;
import net.dalritec.scnet_android.MessageHeader;
import net.dalritec.scnet_android.RendezvousClientCallback;
import net.dalritec.scnet_android.RendezvousSession;

public class NetworkChangeReceiver extends BroadcastReceiver implements RendezvousClientCallback {
    NetworkUtil.State prevState = NetworkUtil.State.TYPE_NOT_CONNECTED;
    boolean isScreenBackGround = false;
    /**
     * False until the first broadcast has been recorded.
     */
    boolean isCheck;

    @Override
    public void onConnectedToRendezvousServer(String myPublicIP, String myPublicPort) {

    }

    @Override
    public void onConnectionIDCreated(RendezvousSession rs, String aIP, int id) {

    }

    @Override
    public void onConnectionUpdate(RendezvousSession rs, Connection c) {

    }

    @Override
    public void onTargetInvalid(String targetPublicIP, int targetPublicPort) {

    }

    @Override
    public void onConnectionRemoved(RendezvousSession rs, Connection c) {

    }

    @Override
    public void onConnected(RendezvousSession rs, Connection c) {

    }

    @Override
    public void onConnectFailed(int connectionID) {

    }

    @Override
    public void onConnecting(int connectionID) {

    }

    @Override
    public void onDisconnected(int connectionID) {

    }

    @Override
    public void onMessage(MessageHeader mh, byte[] decryptedBytes) {

    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        NetworkUtil.State status = NetworkUtil.getConnectivityStatus(context);
        CustomApplication customApplication = (CustomApplication) context.getApplicationContext();


        // While disabled, prevState isn't updated, so after enable the next broadcast is compared
        // with the state from before disabling. For example, if the receiver is disabled on WIFI
        // and re-enabled after the network is lost, a NOT_CONNECTED broadcast then calls
        // stopServer.
        if (isScreenBackGround) return;
        // the first broadcast after registration is skipped
        if (!isCheck) {
            isCheck = true;
            prevState = status;
            return;
        }
        if (prevState == status) return;


        // A switch between WIFI and MOBILE counts as a change and calls startServer again; other
        // states only update prevState.
        switch (status) {
            case TYPE_WIFI:
            case TYPE_MOBILE:
                customApplication.startServer();
                break;
            case TYPE_NOT_CONNECTED:
                customApplication.stopServer();

                break;
            default:
                break;
        }

        prevState = status;
    }

    public void enable() {
        isScreenBackGround = false;
    }

    public void disable() {
        isScreenBackGround = true;
    }


}
