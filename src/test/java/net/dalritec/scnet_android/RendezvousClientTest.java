package net.dalritec.scnet_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.dalritec.Circular2.GenData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.RendezvousServer;

@RunWith(RobolectricTestRunner.class)
public class RendezvousClientTest {
    private RendezvousServer server;
    private final List<RendezvousClient> clients = new ArrayList<>();

    @After
    public void tearDown() {
        for (RendezvousClient client : clients)
            client.finish();
        if (server != null)
            server.stop();
    }

    @Test
    public void twoClientsConnectThroughTheServerAndExchangeAMessage() throws Exception {
        Peer a = peer();
        Peer b = peer();
        a.publicAddress.get(10, TimeUnit.SECONDS);
        String[] target = b.publicAddress.get(10, TimeUnit.SECONDS).split(" ");

        a.client.connect(target[0], Integer.parseInt(target[1]));
        int connectionID = a.connected.get(10, TimeUnit.SECONDS);
        assertEquals(connectionID, (int) b.connected.get(10, TimeUnit.SECONDS));

        GenData genData = GenData.newBuilder().setWindPower(1.5f).setLed1OnTime(930).build();
        assertTrue(a.client.send(connectionID, genData));
        Object[] message = b.message.get(10, TimeUnit.SECONDS);
        assertEquals(100, message[0]);
        assertEquals(connectionID, message[1]);
        assertEquals(genData, GenData.parseFrom((byte[]) message[2]));
    }

    @Test
    public void connectingToAnUnregisteredAddressReportsTargetInvalid() throws Exception {
        Peer a = peer();
        a.publicAddress.get(10, TimeUnit.SECONDS);
        a.client.connect("127.0.0.1", 9);
        assertEquals("127.0.0.1 9", a.targetInvalid.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void packetTypesKeepTheirWireCodesAndAreReservedFromApplications() {
        assertEquals(0, RendezvousPacketType.NONE.toInt());
        assertEquals(10000, RendezvousPacketType.REGISTRATION_RENDEZVOUS_CLIENT_REQUEST.toInt());
        assertEquals(10006, RendezvousPacketType.CONNECTION_REQUEST.toInt());
        assertEquals(10019, RendezvousPacketType.DIRECT_CONNECTION_AVAILABLE.toInt());
        assertEquals(10029, RendezvousPacketType.RENDEZVOUS_MSG_END.toInt());
        assertSame(RendezvousPacketType.CONNECTION_TARGET_INVALID, RendezvousPacketType.fromInt(10009));
        assertSame(RendezvousPacketType.NONE, RendezvousPacketType.fromInt(9999));
        assertSame(RendezvousPacketType.NONE, RendezvousPacketType.fromInt(10030));

        RendezvousClient client = new RendezvousClient(RuntimeEnvironment.getApplication(), "127.0.0.1", 9);
        assertFalse(client.send(RendezvousPacketType.PING_REQUEST.toInt(), "x"));
    }

    private Peer peer() throws Exception {
        if (server == null) {
            server = new RendezvousServer();
            server.start();
        }
        Peer peer = new Peer(new RendezvousClient(RuntimeEnvironment.getApplication(), "127.0.0.1", server.port()));
        clients.add(peer.client);
        peer.client.start();
        return peer;
    }

    private static class Peer implements RendezvousClientCallback {
        final RendezvousClient client;
        final CompletableFuture<String> publicAddress = new CompletableFuture<>();
        final CompletableFuture<Integer> connected = new CompletableFuture<>();
        final CompletableFuture<Object[]> message = new CompletableFuture<>();
        final CompletableFuture<String> targetInvalid = new CompletableFuture<>();

        Peer(RendezvousClient client) {
            this.client = client;
            client.rendezvousClientCallback = this;
        }

        @Override public void onConnectedToRendezvousServer(String myPublicIP, String myPublicPort) {
            publicAddress.complete(myPublicIP + " " + myPublicPort);
        }
        @Override public void onConnected(RendezvousSession session, Connection initializedConnection) {
            connected.complete(session.getConnectionID());
        }
        @Override public void onMessage(MessageHeader packetHeader, byte[] packetData) {
            message.complete(new Object[] {packetHeader.mPacketType, packetHeader.mConnectionID, packetData});
        }
        @Override public void onTargetInvalid(String targetPublicIP, int targetPublicPort) {
            targetInvalid.complete(targetPublicIP + " " + targetPublicPort);
        }
        @Override public void onConnecting(int remoteConnectionID) { }
        @Override public void onConnectionIDCreated(RendezvousSession session, String remoteClientAddress, int remoteConnectionID) { }
        @Override public void onConnectFailed(int remoteConnectionID) { }
        @Override public void onConnectionUpdate(RendezvousSession session, Connection applicatedConnection) { }
        @Override public void onConnectionRemoved(RendezvousSession session, Connection disconnectedConnection) { }
        @Override public void onDisconnected(int connectionID) { }
    }
}
