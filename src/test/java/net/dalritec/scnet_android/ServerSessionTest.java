package net.dalritec.scnet_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;

import net.dalritec.Circular2.Station;
import net.dalritec.Circular2.StationListRequest;
import net.dalritec.Circular2.StationListResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerSessionTest {
    // Ids CustomApplication does not use.
    private static final int REPLY_ID = 9001;
    private static final int RAW_ID = 9002;
    private static final int UNREGISTERED_ID = 9003;

    /**
     * Only attached, attachFailed and detach are recorded; attaching and time-outs are ignored.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<MessageLite> replies = new LinkedBlockingQueue<>();
    private final SCNetClientCallback callback = new SCNetClientCallback() {
        @Override public void onAttaching() { }
        @Override public void onAttached() { events.add("attached"); }
        @Override public void onAttachFailed() { events.add("attachFailed"); }
        @Override public void onDetach() { events.add("detach"); }
        @Override public void onTimedOut() { }
    };
    private final BlockingQueue<Throwable> uncaught = new LinkedBlockingQueue<>();
    // The session's threads, so that app sessions other tests left running in this JVM are not counted.
    private final ThreadGroup sessionThreads = new ThreadGroup("session") {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // Collected rather than printed, so the malformed-frame test can assert that no
            // session thread died with an exception.
            uncaught.add(e);
        }
    };
    private ServerSocket server;
    private ServerSession session;

    @After
    public void tearDown() throws Exception {
        if (session != null) {
            // Joining for up to five seconds keeps a session thread from outliving its test.
            session.interrupt();
            session.join(5000);
        }
        if (server != null)
            server.close();
    }

    @Test
    public void aRefusedSessionRetriesThenSendsFramedRequestsAndDispatchesReplies() throws Exception {
        // Binding port 0 and closing at once yields a free port with nothing listening on it, so
        // the first attach is refused.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = probe.getLocalPort();
        probe.close();
        session = new ServerSession("127.0.0.1", port, 100, callback);
        session.start();
        assertEquals("attachFailed", nextEvent());

        server = new ServerSocket();
        server.setReuseAddress(true);
        // setReuseAddress lets the port be bound again right after the probe released it.
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Socket socket = accept();
        String event;
        // While nothing listened, the session may have failed more than once; those queued
        // attachFailed events are skipped until attached arrives.
        do {
            event = nextEvent();
        } while ("attachFailed".equals(event));
        assertEquals("attached", event);

        StationListRequest request = StationListRequest.newBuilder().setAccessToken("tok-alice").build();
        session.request(request);
        // The request goes out under packet type 150 with message type 0; 150 is above 127, so its
        // varint takes two bytes.
        byte[] expected = frame(150, 0, request.toByteArray());
        byte[] sent = new byte[expected.length];
        // readFully waits for exactly the expected length, so a short write fails through the
        // socket's five-second timeout.
        new DataInputStream(socket.getInputStream()).readFully(sent);
        assertArrayEquals(expected, sent);

        // More than 127 bytes and an id above 127: both header varints take two bytes.
        StationListResponse.Builder reply = StationListResponse.newBuilder();
        for (int i = 0; i < 10; i++)
            reply.addStationList(Station.newBuilder().setSerial("CS-100" + i).setName("Station " + i));
        Registry.registMessage(StationListResponse.getDefaultInstance(), REPLY_ID, replies::add);
        socket.getOutputStream().write(frame(REPLY_ID, 0, reply.build().toByteArray()));
        // poll returns null after five seconds if the reply was never dispatched, which fails the
        // equality.
        assertEquals(reply.build(), replies.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aFrameUpToTheSizeLimitIsReadAndOversizeOrBadMagicEndsTheConnection() throws Exception {
        Socket socket = attach();
        BlockingQueue<Integer> rawLengths = new LinkedBlockingQueue<>();
        // Frames with message type 1 reach this raw handler with their length, with no protobuf
        // parsing.
        Registry.registMessage(RAW_ID, (packetType, data, length) -> rawLengths.add(length));
        // A payload of exactly MAX_RECV_SIZE is still read; the header-only frame below claims one
        // byte more.
        socket.getOutputStream().write(frame(RAW_ID, 1, new byte[MessageHeader.MAX_RECV_SIZE]));
        assertEquals(Integer.valueOf(MessageHeader.MAX_RECV_SIZE), rawLengths.poll(5, TimeUnit.SECONDS));

        Registry.registMessage(StationListResponse.getDefaultInstance(), REPLY_ID, replies::add);
        byte[] badMagic = frame(REPLY_ID, 0, StationListResponse.getDefaultInstance().toByteArray());
        // Only the first magic byte changes; the rest of the frame stays valid.
        badMagic[0] = 'X';
        // The oversize frame is sent as a header alone, so the session must give up on the size
        // before any payload arrives.
        byte[][] badFrames = {badMagic, header(MessageHeader.MAX_RECV_SIZE + 1, RAW_ID, 1)};
        for (byte[] bad : badFrames) {
            assertEndsConnection(socket, bad);
            // Each rejected frame closes the connection; the session reconnects and must attach
            // again before the next bad frame.
            socket = server.accept();
            assertEquals("attached", nextEvent());
        }
        // Neither bad frame may reach a handler.
        assertNull(replies.poll());
        assertNull(rawLengths.poll());
    }

    @Test
    public void anUnregisteredOrMalformedProtobufOrARelayFrameEndsTheConnectionWithoutAnUncaughtException() throws Exception {
        Socket socket = attach();
        Registry.registMessage(StationListResponse.getDefaultInstance(), REPLY_ID, replies::add);
        // An unknown packet id, a payload of 0xFF, which is an incomplete protobuf varint, and
        // message type 3 with an empty payload.
        byte[][] badFrames = {frame(UNREGISTERED_ID, 0, new byte[0]), frame(REPLY_ID, 0, new byte[] {(byte) 0xFF}),
                frame(REPLY_ID, 3, new byte[0])};
        for (byte[] bad : badFrames) {
            assertEndsConnection(socket, bad);
            socket = server.accept();
            assertEquals("attached", nextEvent());
        }
        // Each bad frame must end only the connection, never a session thread through an uncaught
        // exception.
        assertNull(uncaught.poll());
    }

    @Test
    public void registryRejectsUnregisteredTypesAndMalformedPayloads() throws Exception {
        attach();
        // Station has no registered id, so request cannot frame it and throws.
        assertThrows(RuntimeException.class, () -> session.request(Station.getDefaultInstance()));

        Registry.registMessage(StationListResponse.getDefaultInstance(), REPLY_ID, null);
        // The one-byte payload is an incomplete varint, so parsing it with the registered
        // prototype throws.
        assertThrows(RuntimeException.class, () -> Registry.GetMessage(REPLY_ID, new byte[] {(byte) 0xFF}));
    }

    private Socket attach() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Started from a thread of sessionThreads, so that the session's threads belong to it.
        Thread starter = new Thread(sessionThreads, () -> {
            session = new ServerSession("127.0.0.1", server.getLocalPort(), 100, callback);
            session.start();
        });
        starter.start();
        // Joined so that session is assigned before accept runs and the tests use it.
        starter.join();
        Socket socket = accept();
        assertEquals("attached", nextEvent());
        return socket;
    }

    private Socket accept() throws IOException {
        // Timeouts on both sockets turn a missing connection or frame into a failure instead of a
        // hang.
        server.setSoTimeout(5000);
        Socket socket = server.accept();
        socket.setSoTimeout(5000);
        return socket;
    }

    private void assertEndsConnection(Socket socket, byte[] frame) throws Exception {
        socket.getOutputStream().write(frame);
        assertEquals("detach", nextEvent());
        socket.close();
    }

    private String nextEvent() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    private static byte[] frame(int packetType, int messageType, byte[] payload) throws IOException {
        byte[] header = header(payload.length, packetType, messageType);
        // copyOf pads the header with zeros to the full length, and arraycopy then fills that tail
        // with the payload.
        byte[] frame = Arrays.copyOf(header, header.length + payload.length);
        System.arraycopy(payload, 0, frame, header.length, payload.length);
        return frame;
    }

    private static byte[] header(int dataSize, int packetType, int messageType) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeRawBytes(new byte[] {'I', 'J'});
        out.writeUInt32NoTag(dataSize);
        out.writeUInt32NoTag(packetType);
        out.writeUInt32NoTag(messageType);
        out.writeUInt32NoTag(0);
        out.writeUInt32NoTag(0);
        out.flush();
        return bytes.toByteArray();
    }
}
