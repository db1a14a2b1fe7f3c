/*
 * Declares the listener for rendezvous events. GlobalApplication implements it by forwarding each
 * call to its stored listener, and SCNetActivity implements it with empty bodies that subclasses
 * can override.
 */
package net.dalritec.scnet_android;

public interface RendezvousClientCallback {
    void onConnectedToRendezvousServer(String myPublicIP, String myPublicPort);
    void onConnecting(int remoteConnectionID);
    void onConnected(RendezvousSession session, Connection initializedConnection);
    void onConnectionIDCreated(RendezvousSession session, String remoteClientAddress, int remoteConnectionID);
    void onTargetInvalid(String targetPublicIP, int targetPublicPort);
    void onConnectFailed(int remoteConnectionID);
    void onConnectionUpdate(RendezvousSession session, Connection applicatedConnection);
    void onConnectionRemoved(RendezvousSession session, Connection disconnectedConnection);
    void onDisconnected(int connectionID);
    void onMessage(MessageHeader packetHeader, byte[] packetData);
}
