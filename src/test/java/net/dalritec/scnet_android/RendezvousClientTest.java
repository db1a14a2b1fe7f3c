/*
 * Tests RendezvousClient over loopback UDP, either against a RendezvousServer or against a socket
 * driven by its own KCP instance. Each Peer sets itself as a client's callback before the client
 * starts, and turns the registration, connection, message and target-invalid callbacks into
 * futures that are awaited with ten-second timeouts. A connection needs both clients registered
 * first, since the target address is the one the server reported to b. Every client made through
 * peer or the relay test goes into clients, so tearDown finishes it before the shared server
 * stops.
 */
package net.dalritec.scnet_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.CodedOutputStream;

import net.dalritec.Circular2.GenData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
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
        // Waiting on a's address as well makes sure a is registered before it asks for a
        // connection.
        a.publicAddress.get(10, TimeUnit.SECONDS);
        // The address arrives as ip and port joined by one space, so splitting gives the two
        // values that connect takes.
        String[] target = b.publicAddress.get(10, TimeUnit.SECONDS).split(" ");

        a.client.connect(target[0], Integer.parseInt(target[1]));
        int connectionID = a.connected.get(10, TimeUnit.SECONDS);
        // Both ends report the same connection id once the server has joined them.
        assertEquals(connectionID, (int) b.connected.get(10, TimeUnit.SECONDS));

        GenData genData = GenData.newBuilder().setWindPower(1.5f).setLed1OnTime(930).build();
        assertTrue(a.client.send(connectionID, genData));
        Object[] message = b.message.get(10, TimeUnit.SECONDS);
        // A GenData sent with send(connectionID, message) arrives with packet type 100, the same
        // connection id and its serialized bytes as the payload.
        assertEquals(100, message[0]);
        assertEquals(connectionID, message[1]);
        assertEquals(genData, GenData.parseFrom((byte[]) message[2]));
    }

    @Test
    public void connectingToAnUnregisteredAddressReportsTargetInvalid() throws Exception {
        Peer a = peer();
        a.publicAddress.get(10, TimeUnit.SECONDS);
        // Nothing is registered at this address, so the client reports CONNECTION_TARGET_INVALID
        // and the callback echoes the address that was asked for.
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
        // 9999 and 10030, just below the first listed code and just above RENDEZVOUS_MSG_END, both
        // map to NONE.
        assertSame(RendezvousPacketType.CONNECTION_TARGET_INVALID, RendezvousPacketType.fromInt(10009));
        assertSame(RendezvousPacketType.NONE, RendezvousPacketType.fromInt(9999));
        assertSame(RendezvousPacketType.NONE, RendezvousPacketType.fromInt(10030));

        RendezvousClient client = new RendezvousClient(RuntimeEnvironment.getApplication(), "127.0.0.1", 9);
        // send answers false for a rendezvous packet code; this client is never started or added
        // to clients.
        assertFalse(client.send(RendezvousPacketType.PING_REQUEST.toInt(), "x"));
    }

    @Test
    public void aMessageOfARelayTypeIsDroppedAndTheNextOneStillArrives() throws Exception {
        // A server of its own: sends the client a relay-typed frame, then its registration answer.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(5000);
            // Added to clients right away, so tearDown finishes it even if an assertion below
            // fails.
            Peer peer = new Peer(new RendezvousClient(RuntimeEnvironment.getApplication(), "127.0.0.1", socket.getLocalPort()));
            clients.add(peer.client);
            peer.client.start();
            DatagramPacket registration = new DatagramPacket(new byte[1500], 1500);
            // The client's first datagram is its registration, and its source address is where the
            // replies must go.
            socket.receive(registration);
            KCP kcp = new KCP(0x11223344L) {
                @Override
                protected void output(byte[] buf, int size) {
                    try {
                        socket.send(new DatagramPacket(buf, size, registration.getSocketAddress()));
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
            kcp.WndSize(128, 128);
            kcp.NoDelay(1, 20, 2, 1);
            // The relay-typed frame goes first; if the client stopped on it, the registration
            // answer queued behind it would never complete publicAddress.
            kcp.Send(frame(MessageHeader.MessageType.PROTOBUF_RELAY, 100, new byte[0]));
            kcp.Send(frame(MessageHeader.MessageType.RAWBYTE, RendezvousPacketType.REGISTRATION_RENDEZVOUS_CLIENT_SUCCESS.toInt(),
                    "192.0.2.1 4000".getBytes()));
            // Update drives KCP's flush, which hands the queued segments to output.
            kcp.Update(System.currentTimeMillis());
            assertEquals("192.0.2.1 4000", peer.publicAddress.get(10, TimeUnit.SECONDS));
        }
    }

    /**
     * Builds a frame as the client parses it: MAGIC_PACKET, then varints for data length, packet
     * type, message type and two zero fields, then the data. For the nonnegative values used here
     * writeInt32NoTag gives the same bytes as an unsigned varint; for example, packet type 100
     * fits in one byte.
     */
    private static byte[] frame(MessageHeader.MessageType messageType, int packetType, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeRawBytes(MessageHeader.MAGIC_PACKET);
        out.writeInt32NoTag(data.length);
        out.writeInt32NoTag(packetType);
        out.writeInt32NoTag(messageType.toInt());
        out.writeInt32NoTag(0);
        out.writeInt32NoTag(0);
        out.writeRawBytes(data);
        // flush moves CodedOutputStream's buffered bytes into the ByteArrayOutputStream; without
        // it the returned array would come back short.
        out.flush();
        return bytes.toByteArray();
    }

    private Peer peer() throws Exception {
        // One server is shared by all the peers of a test and is started lazily by the first.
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
            // Set in the constructor, before start, so no early callback is lost.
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
        /**
         * The remaining callbacks are not needed here and do nothing.
         */
        @Override public void onConnecting(int remoteConnectionID) { }
        @Override public void onConnectionIDCreated(RendezvousSession session, String remoteClientAddress, int remoteConnectionID) { }
        @Override public void onConnectFailed(int remoteConnectionID) { }
        @Override public void onConnectionUpdate(RendezvousSession session, Connection applicatedConnection) { }
        @Override public void onConnectionRemoved(RendezvousSession session, Connection disconnectedConnection) { }
        @Override public void onDisconnected(int connectionID) { }
    }
}
