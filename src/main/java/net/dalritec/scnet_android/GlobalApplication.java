/*
 * Serves as the app-wide receiver for attach and rendezvous events and passes each one on to the
 * listener stored in mCallback or mRendezvousClientCallback. SCNetActivity writes itself into both
 * fields on create and resume and clears them on destroy, so events reach the activity that
 * registered itself last. While a field is null, the events of its group are dropped without
 * error.
 */
package net.dalritec.scnet_android;

import android.app.Application;

public class GlobalApplication extends Application implements SCNetClientCallback, RendezvousClientCallback {
    /**
     * SCNetActivity writes this field directly, and the attach-group methods below forward to it
     * only while it is non-null.
     */
    SCNetClientCallback mCallback;
    /**
     * This is kept separate from mCallback, so an attach listener and a rendezvous listener can be
     * set or cleared independently.
     */
    RendezvousClientCallback mRendezvousClientCallback;

    public GlobalApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * SC_Net Callbacks
     */
    @Override
    public void onAttaching() {
        // The field is checked on every call because it may be cleared between events, for example
        // after the listening activity is destroyed.
        if(mCallback != null)
            mCallback.onAttaching();
    }

    @Override
    public void onTimedOut() {

    }

    @Override
    public void onAttached() {
        if(mCallback != null)
            mCallback.onAttached();
    }

    @Override
    public void onAttachFailed() {
        if(mCallback != null)
            mCallback.onAttachFailed();

    }

    @Override
    public void onDetach() {
        if(mCallback != null)
            mCallback.onDetach();
    }

    /**
     * Rendezvous Callbacks
     */
    @Override
    public void onConnectedToRendezvousServer(String myPublicIP, String myPublicPort) {
        if(mRendezvousClientCallback != null)
            mRendezvousClientCallback.onConnectedToRendezvousServer(myPublicIP, myPublicPort);
    }

    @Override
    public void onConnecting(int remoteConnectionID) {
        if(mRendezvousClientCallback != null)
            mRendezvousClientCallback.onConnecting(remoteConnectionID);
    }

    @Override
    public void onConnected(RendezvousSession session, Connection initializedConnection) {
        // The session reference is handed over as is, so the listener works on the same
        // RendezvousSession object the caller holds.
        if(mRendezvousClientCallback != null)
            mRendezvousClientCallback.onConnected(session, initializedConnection);
    }

    @Override
    public void onConnectionIDCreated(RendezvousSession session, String remoteClientAddress, int connectionID) {
        if(mRendezvousClientCallback != null)
            mRendezvousClientCallback.onConnectionIDCreated(session, remoteClientAddress, connectionID);

    }

    @Override
    public void onTargetInvalid(String targetPublicIP, int targetPublicPort) {
        if(mRendezvousClientCallback != null)
            mRendezvousClientCallback.onTargetInvalid(targetPublicIP, targetPublicPort);
    }

    @Override
    public void onConnectFailed(int connectionID) {
        if(mRendezvousClientCallback != null)
            mRendezvousClientCallback.onConnectFailed(connectionID);
    }

    @Override
    public void onConnectionUpdate(RendezvousSession session, Connection applicatedConnection) {
        if(mRendezvousClientCallback != null)
            mRendezvousClientCallback.onConnectionUpdate(session, applicatedConnection);
    }

    @Override
    public void onConnectionRemoved(RendezvousSession session, Connection disconnectedConnection) {
        if(mRendezvousClientCallback != null)
            mRendezvousClientCallback.onConnectionRemoved(session, disconnectedConnection);
    }

    @Override
    public void onDisconnected(int connectionID) {
        if(mRendezvousClientCallback != null)
            mRendezvousClientCallback.onDisconnected(connectionID);
    }

    @Override
    public void onMessage(MessageHeader packetHeader, byte[] packetData) {
        if(mRendezvousClientCallback != null)
            mRendezvousClientCallback.onMessage(packetHeader, packetData);
    }
}
