/*
 * Tracks up to three KCP peers (relay, public and private) for one connection ID, and the session
 * counts as connected once any of them is set.
 */
package net.dalritec.scnet_android;

public class RendezvousSession {
    int connectionID;

    KCPPeer relayKCPPeer;
    KCPPeer publicKCPPeer;
    KCPPeer privateKCPPeer;

    RendezvousSession(int connectionID) {
        this.connectionID = connectionID;
    }

    boolean isConnected() {
        return relayKCPPeer != null || publicKCPPeer != null || privateKCPPeer != null;
    }

    public int getConnectionID() {
        return connectionID;
    }

    /**
     * Each address getter dereferences its peer, so calling it while that peer is null throws.
     */
    public String getPublicAddress() {
        return publicKCPPeer.getKey();
    }

    public String getPrivateAddress() {
        return privateKCPPeer.getKey();
    }

    public String getRelayAddress() {
        return relayKCPPeer.getKey();
    }
}
