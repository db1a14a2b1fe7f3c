package net.dalritec.scnet_android;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A base fragment that takes over the application's event forwarding, as SCNetActivity does;
 * subclasses override the empty handlers. Fragment's own onDetach serves as the onDetach event.
 */
public class SCNetFragment extends Fragment implements SCNetClientCallback, RendezvousClientCallback {
    GlobalApplication mGlobalApplication;

    /**
     * Fragments are recreated through a public no-argument constructor, so this one must stay.
     */
    public SCNetFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity throws if the fragment is not attached. The cast needs the manifest
        // application class to be GlobalApplication.
        this.mGlobalApplication = (GlobalApplication) requireActivity().getApplicationContext();
        // Registering at create takes the events away from the host activity.
        mGlobalApplication.mCallback = this;
        mGlobalApplication.mRendezvousClientCallback = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity registers in its own onResume, which runs first; the fragment takes
        // the events after it.
        this.mGlobalApplication.mCallback = this;
        this.mGlobalApplication.mRendezvousClientCallback = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroyed fragment no longer receives the application's events.
        if (mGlobalApplication.mCallback == this)
            mGlobalApplication.mCallback = null;
        // Cleared only while still pointing here, so a newer registration is kept.
        if (mGlobalApplication.mRendezvousClientCallback == this)
            mGlobalApplication.mRendezvousClientCallback = null;
    }

    /**
     * SC_Net Callbacks
     */
    @Override
    public void onAttaching() {

    }

    /**
     * Called on the session's threads, not the UI thread, so overrides that touch views must post
     * to the UI thread.
     */
    @Override
    public void onAttached() {

    }

    @Override
    public void onAttachFailed() {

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
