/*
 * Base activity that registers itself as both listeners on GlobalApplication, so the network and
 * rendezvous events the application forwards reach it; every callback here is empty so subclasses
 * can override it. Registering again in onResume makes the activity that returns to the foreground
 * the listener again. onDestroy clears each field only if it still points to this activity.
 */
package net.dalritec.scnet_android;

import android.app.Activity;
import android.os.Bundle;

public class SCNetActivity extends Activity implements SCNetClientCallback, RendezvousClientCallback {
    GlobalApplication mGlobalApplication;

    public SCNetActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This throws ClassCastException unless the app's application class is GlobalApplication
        // or a subclass of it.
        this.mGlobalApplication = (GlobalApplication) getApplicationContext();
        mGlobalApplication.mCallback = this;
        mGlobalApplication.mRendezvousClientCallback = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering again is needed because another activity's onCreate or onResume may have
        // replaced these fields while this one was in the background.
        this.mGlobalApplication.mCallback = this;
        this.mGlobalApplication.mRendezvousClientCallback = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed activity no longer receives the application's events.
        if (mGlobalApplication.mCallback == this)
            mGlobalApplication.mCallback = null;
        // The identity check keeps a newer activity's registration from being cleared when an
        // older activity is destroyed later.
        if (mGlobalApplication.mRendezvousClientCallback == this)
            mGlobalApplication.mRendezvousClientCallback = null;
    }

    /**
     * SC_Net Callbacks
     */
    @Override
    public void onAttaching() {

    }

    @Override
    public void onAttached() {

    }

    @Override
    public void onAttachFailed() {

    }

    @Override
    public void onDetach() {

    }

    @Override
    public void onTimedOut() {

    }

    /**
     * Rendezvous Callbacks
     */
    @Override
    public void onConnectedToRendezvousServer(String myPublicIP, String myPublicPort) {

    }

    @Override
    public void onConnecting(int remoteConnectionID) {

    }

    @Override
    public void onConnected(RendezvousSession session, Connection initializedConnection) {

    }

    @Override
    public void onConnectionIDCreated(RendezvousSession session, String remoteClientAddress, int remoteConnectionID) {

    }

    @Override
    public void onTargetInvalid(String targetPublicIP, int targetPublicPort) {

    }

    @Override
    public void onConnectFailed(int remoteConnectionID) {

    }

    @Override
    public void onConnectionUpdate(RendezvousSession session, Connection applicatedConnection) {

    }

    @Override
    public void onConnectionRemoved(RendezvousSession session, Connection disconnectedConnection) {

    }

    @Override
    public void onDisconnected(int connectionID) {

    }

    @Override
    public void onMessage(MessageHeader packetHeader, byte[] packetData) {

    }
}
