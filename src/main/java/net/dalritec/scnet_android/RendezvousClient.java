/*
 * Runs a UDP client that registers with a rendezvous server, sets up peer connections (direct,
 * reverse, hole punching, relay) and carries application messages over KCP peers that all share
 * one DatagramChannel. start() opens the channel and launches three threads. One re-registers,
 * pings and expires peers and sessions. One reads datagrams into the sender's KCP peer. One drains
 * and updates every KCP peer and hands whole messages to callback(), which decodes them and
 * replies. Peers live in kcpPeerMap, guarded by the map monitor plus each peer's lock, and
 * sessions live in rendezvousSessionArray keyed by connection ID. start() must run before any
 * send, and finish() stops everything.
 */
package net.dalritec.scnet_android;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * start() is overridden without calling super.start(), so no thread is started for this object
 * itself; all work runs on the three helper threads that start() creates.
 */
public class RendezvousClient extends Thread {
    public static final int TYPE_INET4ADDRESS = 1;
    public static final int TYPE_INET6ADDRESS = 2;

    /**
     * Opened and bound in start(); every KCPPeer is built on this channel, so all peers send from
     * the one local port that registration reports to the server.
     */
    private DatagramChannel datagramChannel;
    /**
     * Receive buffer used only by rawRecvThread; each datagram is copied out before the next
     * receive overwrites it.
     */
    private ByteBuffer byteBuffer = ByteBuffer.allocate(65535);

    private String rendezvousServerIP;
    private int rendezvousServerPort;

    /**
     * Sessions keyed by connection ID; every access synchronizes on this array because the
     * maintenance thread, the update thread and public send calls all touch it.
     */
    private SparseArray<RendezvousSession> rendezvousSessionArray = new SparseArray<RendezvousSession>();

    /**
     * May be null; each notification checks it first, so payloads meant only for the listener are
     * dropped while it is unset.
     */
    public RendezvousClientCallback rendezvousClientCallback;

    /**
     * Volatile because the maintenance thread replaces it on each re-registration while connect()
     * reads it from the caller's thread.
     */
    private volatile KCPPeer serverKCPPeer;

    /**
     * isRunning is set at the end of start() and cleared at the end of finish();
     * isCallConnCallback limits onConnectedToRendezvousServer to the first registration success
     * after each start().
     */
    private boolean isRunning;
    private boolean isCallConnCallback;
    private Thread registerThread;
    private Thread rawRecvThread;
    private Thread recvThread;
    /**
     * One KCP peer per remote endpoint, keyed by KCPPeer.getKey; the maintenance, raw receive and
     * update loops also synchronize on the map so expiry, input and update passes do not
     * interleave.
     */
    private final ConcurrentHashMap<String, KCPPeer> kcpPeerMap = new ConcurrentHashMap<String, KCPPeer>();
    /**
     * Reused for every decoded packet and handed to the listener as is, so the next packet
     * overwrites its fields; a listener that keeps it must copy the values.
     */
    private MessageHeader messageHeader = new MessageHeader();
    private Context context;

    public RendezvousClient(Context context, String rendezvousServerIP, int rendezvousServerPort) {
        this.rendezvousServerIP = rendezvousServerIP;
        this.rendezvousServerPort = rendezvousServerPort;
        this.context = context;
    }

    public static String getLocalIpAddress(int inetAddressType) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddressType == TYPE_INET4ADDRESS) {
                            if (inetAddress instanceof Inet4Address) {
                                if (!inetAddress.getHostAddress().equals("192.0.0.4")) {
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0.0.0.0";
    }

    /**
     * Returns the existing peer for the address, or creates one bound to datagramChannel and
     * stores it. Must run after start() has opened the channel, because peers created earlier
     * would receive a null channel.
     */
    private KCPPeer getKcpPeer(InetSocketAddress socketAddress) {
        KCPPeer kcpPeer;
        String key = KCPPeer.getKey(socketAddress);

        if (kcpPeerMap.containsKey(key)) {
            kcpPeer = kcpPeerMap.get(key);
        } else {
            kcpPeer = new KCPPeer(datagramChannel, socketAddress);
            kcpPeerMap.put(key, kcpPeer);
        }

        return kcpPeer;
    }

    /**
     * Opens the channel and binds it to an ephemeral port, then starts the maintenance, raw
     * receive and update threads in that order. A channel failure is rethrown as an unchecked
     * RuntimeException before any thread starts, and isRunning becomes true only after all three
     * threads are started.
     */
    @Override
    public synchronized void start() {
        // Binding to port 0 lets the system pick a free port; the chosen port is read back for the
        // registration body.
        try {
            // Create the socket channel
            datagramChannel = DatagramChannel.open();

            // Bind the socket
            datagramChannel.socket().bind(new InetSocketAddress(0));
        } catch (IOException e) {
            throw new RuntimeException("Can't create datagram channel");
        }

        // The server peer is created before the threads start, so the first registration and any
        // early connect() have a target.
        serverKCPPeer = getKcpPeer(new InetSocketAddress(rendezvousServerIP, rendezvousServerPort));

        registerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The registration body has three space-separated fields: local IPv4 address,
                // local UDP port and the device's ANDROID_ID; a bound port of 40123, for instance,
                // appears as the text "40123".
                String registerData = getLocalIpAddress(TYPE_INET4ADDRESS) + " " + datagramChannel.socket().getLocalPort();
                registerData += " " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // The first registration goes out at once; later ones are repeated from the loop
                // below.
                send(serverKCPPeer, 0, RendezvousPacketType.REGISTRATION_RENDEZVOUS_CLIENT_REQUEST, registerData);
                // Time of the last registration send; the loop resends once more than 30 s have
                // passed.
                long prevRegistrationTimeStamp = Calendar.getInstance().getTimeInMillis();

                // Expired keys are collected during the scan and removed after it rather than
                // inside the values() loop.
                ArrayList<String> removeArray = new ArrayList<String>();

                while(true) {
                    if(isInterrupted()) {
                        break;
                    }

                    // The loop ends when this sleep is interrupted, which finish() triggers
                    // through registerThread.interrupt(); an interrupt that arrives while the
                    // thread is not sleeping makes the next sleep throw at once.
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    long currentTimeStamp = Calendar.getInstance().getTimeInMillis();

                    // Checks run only every 5 s, so a registration sent at 0 s is repeated on the
                    // first pass after 30 s, at about 35 s.
                    if(prevRegistrationTimeStamp + 30*1000 < currentTimeStamp) {
                        // The server's peer leaves the map after 60 s without an answer; registering
                        // again goes to the peer the map holds now.
                        serverKCPPeer = getKcpPeer(new InetSocketAddress(rendezvousServerIP, rendezvousServerPort));
                        send(serverKCPPeer, 0, RendezvousPacketType.REGISTRATION_RENDEZVOUS_CLIENT_REQUEST, registerData);
                        prevRegistrationTimeStamp = currentTimeStamp;
                    }

                    removeArray.clear();
                    synchronized (kcpPeerMap) {
                        for (KCPPeer kcpPeer : kcpPeerMap.values()) {
                            // lastPing is refreshed by callback() on any valid packet from the
                            // peer. With lastPing at 0 s, each pass between 30 and 60 s sends a
                            // PING_REQUEST, for example at 35 s, and if nothing arrives, the first
                            // pass after 60 s, about 65 s, drops the peer.
                            if(kcpPeer.lastPing + 60*1000 < currentTimeStamp) {
                                removeArray.add(kcpPeer.getKey());
                            } else if(kcpPeer.lastPing + 30*1000 < currentTimeStamp) {
                                send(kcpPeer, 0, RendezvousPacketType.PING_REQUEST, null);
                            }
                        }

                        for (int i=0; i < removeArray.size(); i++) {
                            Log.i("scnet_android", "removed kcpPeer: " + removeArray.get(i));
                            kcpPeerMap.remove(removeArray.get(i));
                        }
                    }

                    // Each of a session's relay, public and private peers is dropped after 60 s of
                    // silence, and onConnectionRemoved names the path lost; once isConnected()
                    // reports false the session is deleted and onDisconnected is raised with its
                    // ID.
                    synchronized (rendezvousSessionArray) {
                        for(int i=0; i <  rendezvousSessionArray.size(); i++) {
                            RendezvousSession rendezvousSession = rendezvousSessionArray.valueAt(i);
                            if(rendezvousSession != null) {
                                if(rendezvousSession.relayKCPPeer != null) {
                                    if(rendezvousSession.relayKCPPeer.lastPing + 60*1000 < currentTimeStamp) {
                                        Log.i("scnet_android", "relay peer removed, " + rendezvousSession.relayKCPPeer.lastPing);
                                        rendezvousSession.relayKCPPeer = null;
                                        if(rendezvousClientCallback != null) {
                                            rendezvousClientCallback.onConnectionRemoved(rendezvousSession, Connection.RELAY);
                                        }
                                    }
                                }

                                if(rendezvousSession.publicKCPPeer != null) {
                                    if(rendezvousSession.publicKCPPeer.lastPing + 60*1000 < currentTimeStamp) {
                                        Log.i("scnet_android", "public peer removed, " + rendezvousSession.publicKCPPeer.lastPing);
                                        rendezvousSession.publicKCPPeer = null;
                                        if(rendezvousClientCallback != null) {
                                            rendezvousClientCallback.onConnectionRemoved(rendezvousSession, Connection.PUBLIC);
                                        }
                                    }
                                }

                                if(rendezvousSession.privateKCPPeer != null) {
                                    if(rendezvousSession.privateKCPPeer.lastPing + 60*1000 < currentTimeStamp) {
                                        Log.i("scnet_android", "private peer removed, " + rendezvousSession.privateKCPPeer.lastPing);
                                        rendezvousSession.privateKCPPeer = null;
                                        if(rendezvousClientCallback != null) {
                                            rendezvousClientCallback.onConnectionRemoved(rendezvousSession, Connection.PRIVATE);
                                        }
                                    }
                                }

                                // Tested after the three expiry checks, so in one pass the removal
                                // callbacks fire before onDisconnected.
                                if(!rendezvousSession.isConnected()) {
                                    int connectionID = rendezvousSession.connectionID;
                                    rendezvousSessionArray.delete(connectionID);
                                    if(rendezvousClientCallback != null) {
                                        rendezvousClientCallback.onDisconnected(connectionID);
                                    }
                                    Log.i("scnet_android", "Disconnected, connectionID=" + connectionID);
                                }
                            }
                        }
                    }
                }
            }
        });
        registerThread.start();

        // Blocks on receive and feeds each datagram into the KCP state of the sending endpoint,
        // creating a peer for any new sender. The loop ends on IOException, which follows when
        // finish() interrupts this thread or closes the channel.
        rawRecvThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if(isInterrupted()) {
                        break;
                    }
                    try {
                        // Clear the buffer and read bytes from the socket
                        ((Buffer) byteBuffer).clear();
                        // receive() blocks until a datagram arrives; if the datagram is longer
                        // than the free space in the buffer, the excess bytes are discarded
                        // without notice.
                        InetSocketAddress remoteAddress = (InetSocketAddress)datagramChannel.receive(byteBuffer);
                        ((Buffer) byteBuffer).flip();

                        // Only the received bytes are copied (flip set the limit to the datagram
                        // length), because byteBuffer is reused by the next receive.
                        byte[] recvBuffer = Arrays.copyOf(byteBuffer.array(), ((Buffer) byteBuffer).limit());

                        // The map monitor keeps the maintenance thread from expiring the peer
                        // between lookup and input, and the peer lock serialises KCP input with
                        // the Recv, Update and Send calls made on other threads.
                        synchronized (kcpPeerMap) {
                            KCPPeer kcpPeer = getKcpPeer(remoteAddress);

                            kcpPeer.lock.lock();
                            kcpPeer.kcp.Input(recvBuffer);
                            kcpPeer.lock.unlock();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        rawRecvThread.start();

        // Polls every peer: takes at most one complete KCP message per peer per pass and drives
        // KCP timers, then sleeps until the earliest KCP deadline, at most 10 ms.
        recvThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One buffer serves every peer and pass; this works because callback() runs on
                // this thread and finishes with the bytes before the next Recv overwrites them.
                byte[] recvBuffer = new byte[MessageHeader.MAX_RECV_SIZE];

                long sleepTime;

                while(true) {
                    if(isInterrupted()) {
                        break;
                    }

                    long currentTimeStamp = Calendar.getInstance().getTimeInMillis();

                    // Upper bound on the wait, lowered below to the soonest KCP deadline: peers
                    // due at now+3 ms and now+8 ms give a 3 ms sleep.
                    sleepTime = 10;

                    synchronized (kcpPeerMap) {
                        for (KCPPeer kcpPeer : kcpPeerMap.values()) {
                            kcpPeer.lock.lock();
                            int len = kcpPeer.kcp.Recv(recvBuffer);
                            // Update runs only once the peer's scheduled time has passed, and
                            // Check gives the time of the next Update, which is stored in next.
                            if(kcpPeer.next < currentTimeStamp) {
                                kcpPeer.kcp.Update(currentTimeStamp);

                                kcpPeer.next = kcpPeer.kcp.Check(currentTimeStamp);
                                if(kcpPeer.next - currentTimeStamp < sleepTime) {
                                    sleepTime = kcpPeer.next - currentTimeStamp;
                                }
                            }
                            kcpPeer.lock.unlock();

                            // Dispatched outside the peer lock because callback() may send through
                            // this or another peer, and those sends take peer locks; only a
                            // positive length is a complete message.
                            if(len > 0) {
                                try {
                                    callback(kcpPeer, recvBuffer, len);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Interrupting the sleep, as finish() does, ends the loop.
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }

            }
        });
        recvThread.start();

        isRunning = true;
        isCallConnCallback = false;
    }

    /**
     * Interrupts all three threads, closes the channel, waits for each thread, then clears peers
     * and sessions. It must follow start(), because the thread fields are null before it. Failures
     * during close or join are printed, and isRunning is set false regardless.
     */
    public void finish()
    {
        registerThread.interrupt();
        rawRecvThread.interrupt();
        recvThread.interrupt();

        try {
            // Closing unblocks a receive in progress, so the join on rawRecvThread can complete.
            datagramChannel.close();
            registerThread.join();
            rawRecvThread.join();
            recvThread.join();

            kcpPeerMap.clear();
            synchronized (rendezvousSessionArray) {
                rendezvousSessionArray.clear();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        isRunning = false;
    }

    public boolean getIsRunning()
    {
        return this.isRunning;
    }

    private void send(KCPPeer kcpPeer, int connectionID, RendezvousPacketType rendezvousPacketType, String data)
    {
        // The two wrappers differ only in the message type written to the header: RAWBYTE for a
        // direct peer, RAWBYTE_RELAY when the target is a relay.
        _send(kcpPeer, connectionID, rendezvousPacketType.toInt(), data, false);
    }

    private void sendRelay(KCPPeer kcpPeer, int connectionID, RendezvousPacketType rendezvousPacketType, String data)
    {
        _send(kcpPeer, connectionID, rendezvousPacketType.toInt(), data, true);
    }

    /**
     * Frames a string payload as the magic bytes, five varints (payload size, packet type, message
     * type, crypt type, connection ID) and then the payload bytes, and queues the frame on the
     * peer's KCP sender; callback() reads the same layout.
     */
    private void _send(KCPPeer kcpPeer, int connectionID, int packetType, String data, boolean isRelay)
    {
        ByteBuffer byteBuffer = null;
        // Null data yields a header-only frame with size 0, which callback() decodes as an empty
        // string.
        int dataSize = 0;
        if(data != null) {
            byteBuffer = ByteBuffer.wrap(data.getBytes());
            // The size is the encoded byte count, not the character count, so a multibyte
            // character counts for more than one.
            dataSize = byteBuffer.array().length;
        }

        // Sized for the worst-case header, then trimmed below to the bytes actually written.
        int totalSize = MessageHeader.MAGIC_PACKET.length + dataSize + MessageHeader.MAX_PACKET_HEADER_SIZE;

        byte[] buf = new byte[totalSize];
        CodedOutputStream codedOutputStream = CodedOutputStream.newInstance(buf, 0, buf.length);

        MessageHeader.MessageType messageType;
        if(isRelay) {
            messageType = MessageHeader.MessageType.RAWBYTE_RELAY;
        } else {
            messageType = MessageHeader.MessageType.RAWBYTE;
        }
        // No encryption is applied; both _send variants write 0 as the crypt type.
        int cryptType = 0;

        try {
            codedOutputStream.writeRawBytes(MessageHeader.MAGIC_PACKET);
            // writeInt32NoTag emits a varint, so a size of 100 takes one byte, 300 takes two, and
            // a negative value takes ten.
            codedOutputStream.writeInt32NoTag(dataSize);
            codedOutputStream.writeInt32NoTag(packetType);
            codedOutputStream.writeInt32NoTag(messageType.toInt());
            codedOutputStream.writeInt32NoTag(cryptType);
            codedOutputStream.writeInt32NoTag(connectionID);
            if(data != null) {
                codedOutputStream.writeRawBytes(byteBuffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Trimming keeps KCP from sending the unused tail of the worst-case buffer.
        byte[] sendBuffer = Arrays.copyOf(buf, codedOutputStream.getTotalBytesWritten());

        // The peer lock serialises Send with the receive and update threads' use of the same KCP
        // instance.
        kcpPeer.lock.lock();
        kcpPeer.kcp.Send(sendBuffer);
        kcpPeer.lock.unlock();
    }

    private void send(KCPPeer kcpPeer, int connectionID, MessageLite messageLite)
    {
        _send(kcpPeer, connectionID, messageLite, false);
    }

    private void sendRelay(KCPPeer kcpPeer, int connectionID, MessageLite messageLite)
    {
        _send(kcpPeer, connectionID, messageLite, true);
    }

    /**
     * Uses the same framing as the string variant, with PROTOBUF or PROTOBUF_RELAY as the message
     * type, the packet type that Registry maps the message to, and the serialized message as
     * payload.
     */
    private void _send(KCPPeer kcpPeer, int connectionID, MessageLite messageLite, boolean isRelay)
    {
        // getSerializedSize gives the exact payload length, which becomes the header's size field.
        int dataSize = messageLite.getSerializedSize();
        int totalSize = MessageHeader.MAGIC_PACKET.length + dataSize + MessageHeader.MAX_PACKET_HEADER_SIZE;

        byte[] buf = new byte[totalSize];
        CodedOutputStream codedOutputStream = CodedOutputStream.newInstance(buf, 0, buf.length);

        int packetType = Registry.GetPacketType(messageLite);
        MessageHeader.MessageType messageType;
        if(isRelay) {
            messageType = MessageHeader.MessageType.PROTOBUF_RELAY;
        } else {
            messageType = MessageHeader.MessageType.PROTOBUF;
        }
        int cryptType = 0;

        try {
            codedOutputStream.writeRawBytes(MessageHeader.MAGIC_PACKET);
            codedOutputStream.writeInt32NoTag(dataSize);
            codedOutputStream.writeInt32NoTag(packetType);
            codedOutputStream.writeInt32NoTag(messageType.toInt());
            codedOutputStream.writeInt32NoTag(cryptType);
            codedOutputStream.writeInt32NoTag(connectionID);
            messageLite.writeTo(codedOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] sendBuffer = Arrays.copyOf(buf, codedOutputStream.getTotalBytesWritten());

        kcpPeer.lock.lock();
        kcpPeer.kcp.Send(sendBuffer);
        kcpPeer.lock.unlock();
    }

    /**
     * Decodes one KCP message: checks the magic prefix, reads the five header varints into the
     * shared messageHeader and stamps the peer's lastPing. Application payloads then go to the
     * listener; a rendezvous control packet is handled below, often with a reply through send().
     * Invalid magic, or a control packet whose message type is not RAWBYTE, raises IOException,
     * which the update thread logs.
     */
    private void callback(KCPPeer kcpPeer, final byte[] recvBuffer, int len) throws IOException {
        if(!MessageHeader.isValidMagicPacket(recvBuffer)) {
            throw new IOException("Invalid magic packet");
        }

        CodedInputStream codedInputStream = CodedInputStream.newInstance(recvBuffer);
        codedInputStream.readRawBytes(MessageHeader.MAGIC_PACKET.length);
        messageHeader.mDataSize = codedInputStream.readRawVarint32();
        messageHeader.mPacketType = codedInputStream.readRawVarint32();
        messageHeader.mMessageType = codedInputStream.readRawVarint32();
        messageHeader.mCryptType = codedInputStream.readRawVarint32();
        messageHeader.mConnectionID = codedInputStream.readRawVarint32();

        // Any valid packet counts as liveness, so the maintenance thread's ping and expiry timers
        // restart here, before dispatch.
        kcpPeer.lastPing = Calendar.getInstance().getTimeInMillis();
        byte[] dataBuffer;

        // PROTOBUF payloads, and RAWBYTE payloads whose packet type maps to NONE, belong to the
        // application. RAWBYTE with any other packet type breaks out to the control handling
        // below.
        switch (MessageHeader.MessageType.fromInt(messageHeader.mMessageType)) {
            case PROTOBUF:
                if (rendezvousClientCallback != null) {
                    // The payload runs from the end of the header to len rather than using
                    // mDataSize, so it covers everything after the header in this KCP message.
                    dataBuffer = Arrays.copyOfRange(recvBuffer, codedInputStream.getTotalBytesRead(), len);
                    rendezvousClientCallback.onMessage(messageHeader, dataBuffer);
                }
                return;
            case RAWBYTE:
                if(RendezvousPacketType.fromInt(messageHeader.mPacketType) != RendezvousPacketType.NONE) {
                    break;
                }

                if (rendezvousClientCallback != null) {
                    dataBuffer = Arrays.copyOfRange(recvBuffer, codedInputStream.getTotalBytesRead(), len);
                    rendezvousClientCallback.onMessage(messageHeader, dataBuffer);
                }
                return;
            default:
                break;
        }

        // Reached by RAWBYTE control packets and by every message type the switch above does not
        // return for, such as the relay types; only RAWBYTE passes.
        if(MessageHeader.MessageType.fromInt(messageHeader.mMessageType) != MessageHeader.MessageType.RAWBYTE) {
            throw new IOException("currently only support message type RAWBYTE for Rendezvous message");
        }

        RendezvousPacketType rendezvousPacketType = RendezvousPacketType.fromInt(messageHeader.mPacketType);

        Charset charset = Charset.forName("UTF-8");
        String receivedMessage = "";
        // Decodes mDataSize bytes as UTF-8 starting right after the header; a size of 0 leaves the
        // body empty.
        if(messageHeader.mDataSize != 0) {
            receivedMessage = charset.decode(ByteBuffer.wrap(recvBuffer, codedInputStream.getTotalBytesRead(), messageHeader.mDataSize)).toString();
        }

        String[] bodyArray;
        RendezvousSession rendezvousSession;

        switch (rendezvousPacketType) {
            case PING_REQUEST: {
                Log.d("scnet_android", "received PING_REQUEST from " + kcpPeer.getKey());
                // Answered on the same peer, so the pinging side refreshes this peer's lastPing.
                send(kcpPeer, 0, RendezvousPacketType.PING_RESPONSE, null);
            }
            break;
            case PING_RESPONSE:
                Log.d("scnet_android", "received PING_RESPONSE");
                break;
            case REGISTRATION_RENDEZVOUS_CLIENT_SUCCESS: {
                Log.d("scnet_android", "received REGISTRATION_RENDEZVOUS_CLIENT_SUCCESS");
                // The body is "publicIP publicPort" as the server saw this client; any other field
                // count is logged and ignored.
                bodyArray = receivedMessage.split(" ");
                if(bodyArray.length != 2) {
                    Log.e("scnet_android", "[REGISTRATION_RENDEZVOUS_CLIENT_SUCCESS] invalid parameters");
                    break;
                }
                String publicIPAddress = bodyArray[0];
                String publicPort = bodyArray[1];

                Log.i("scnet_android", "[REGISTRATION_RENDEZVOUS_CLIENT_SUCCESS] MyPublicAddress=" + KCPPeer.getKey(publicIPAddress, publicPort));

                // Only the first success after start() notifies the listener; replies to the
                // repeated 30 s registrations are just logged.
                if(!isCallConnCallback) {
                    isCallConnCallback = true;
                    if (rendezvousClientCallback != null) {
                        rendezvousClientCallback.onConnectedToRendezvousServer(publicIPAddress, publicPort);
                    }
                }
            }
            break;
            case CONNECTION_ID_CREATED: {
                // The body has two fields, and the second must parse as an int. The session is
                // looked up or created only when a listener is set, and the first field is echoed
                // to the server in CONNECTION_ID_RECEIVED either way.
                bodyArray = receivedMessage.split(" ");
                if(bodyArray.length != 2) {
                    Log.e("scnet_android", "[CONNECTION_ID_CREATED] invalid parameters");
                    break;
                }
                if (rendezvousClientCallback != null) {
                    rendezvousSession = getRendezvousSessionSafety(messageHeader);
                    rendezvousClientCallback.onConnectionIDCreated(rendezvousSession, bodyArray[0], Integer.parseInt(bodyArray[1]));
                }

                send(kcpPeer, messageHeader.mConnectionID, RendezvousPacketType.CONNECTION_ID_RECEIVED, bodyArray[0]);
            }
            break;
            case DIRECT_CONNECTION_AVAILABLE: {
                Log.d("scnet_android", "received DIRECT_CONNECTION_AVAILABLE");
                // The body is the remote endpoint as "ip port"; a DIRECT_CONNECTION_REQUEST goes
                // straight to it through a peer for that address, and the remote's answer is
                // handled as DIRECT_CONNECTION_RESPONSE.
                bodyArray = receivedMessage.split(" ");
                if(bodyArray.length != 2) {
                    Log.e("scnet_android", "[DIRECT_CONNECTION_AVAILABLE] invalid parameters");
                    break;
                }
                if (rendezvousClientCallback != null) {
                    rendezvousClientCallback.onConnecting(messageHeader.mConnectionID);
                }

                send(getKcpPeer(new InetSocketAddress(bodyArray[0], Integer.parseInt(bodyArray[1]))),
                        messageHeader.mConnectionID, RendezvousPacketType.DIRECT_CONNECTION_REQUEST, null);
            }
            break;
            case REVERSE_CONNECTION:
                Log.d("scnet_android", "received REVERSE_CONNECTION");
                // Opens toward the given "ip port" with REVERSE_CONNECTION_REQUEST; the remote's
                // REVERSE_CONNECTION_RESPONSE completes the connection on this side.
                bodyArray = receivedMessage.split(" ");
                if(bodyArray.length != 2) {
                    Log.e("scnet_android", "[REVERSE_CONNECTION] invalid parameters");
                    break;
                }
                send(getKcpPeer(new InetSocketAddress(bodyArray[0], Integer.parseInt(bodyArray[1]))),
                        messageHeader.mConnectionID, RendezvousPacketType.REVERSE_CONNECTION_REQUEST, null);
                break;
            case REVERSE_CONNECTION_READY:
                // onConnecting is raised only while the session reports not connected.
                rendezvousSession = getRendezvousSessionSafety(messageHeader);
                if(!rendezvousSession.isConnected()) {
                    if (rendezvousClientCallback != null) {
                        rendezvousClientCallback.onConnecting(messageHeader.mConnectionID);
                    }
                }
                break;
            case REVERSE_CONNECTION_REQUEST:
                Log.d("scnet_android", "received REVERSE_CONNECTION_REQUEST");
                // Replies first, then records the requesting peer as the session's public path;
                // onConnected fires if the session was not connected yet, and onConnectionUpdate
                // otherwise.
                send(kcpPeer, messageHeader.mConnectionID, RendezvousPacketType.REVERSE_CONNECTION_RESPONSE, null);
                rendezvousSession = getRendezvousSessionSafety(messageHeader);
                // Captured before publicKCPPeer is set, since setting it may change what
                // isConnected() returns.
                boolean isNewConnection = !rendezvousSession.isConnected();
                rendezvousSession.publicKCPPeer = kcpPeer;
                Log.d("scnet_android", "reversely connected from " + kcpPeer.getKey());
                if (rendezvousClientCallback != null) {
                    if(isNewConnection) {
                        rendezvousClientCallback.onConnected(rendezvousSession, Connection.REVERSE_CONNECTION);
                    } else {
                        rendezvousClientCallback.onConnectionUpdate(rendezvousSession, Connection.REVERSE_CONNECTION);
                    }
                }
                break;
            case REVERSE_CONNECTION_RESPONSE:
                Log.d("scnet_android", "received REVERSE_CONNECTION_RESPONSE");
                // Same bookkeeping as the request case, without a reply, on the side that sent the
                // request.
                rendezvousSession = getRendezvousSessionSafety(messageHeader);
                isNewConnection = !rendezvousSession.isConnected();
                rendezvousSession.publicKCPPeer = kcpPeer;
                Log.d("scnet_android", "reversely connected from " + kcpPeer.getKey());
                if (rendezvousClientCallback != null) {
                    if(isNewConnection) {
                        rendezvousClientCallback.onConnected(rendezvousSession, Connection.REVERSE_CONNECTION);
                    } else {
                        rendezvousClientCallback.onConnectionUpdate(rendezvousSession, Connection.REVERSE_CONNECTION);
                    }
                }
                break;
            case DIRECT_CONNECTION_REQUEST:
                Log.d("scnet_android", "received DIRECT_CONNECTION_REQUEST");
                // Incoming side of a direct connection: the sender becomes the session's public
                // path, and the DIRECT_CONNECTION_RESPONSE sent below completes the exchange.
                rendezvousSession = getRendezvousSessionSafety(messageHeader);
                isNewConnection = !rendezvousSession.isConnected();
                rendezvousSession.publicKCPPeer = kcpPeer;

                Log.d("scnet_android", "directly connected from " + kcpPeer.getKey());
                if (rendezvousClientCallback != null) {
                    if(isNewConnection) {
                        rendezvousClientCallback.onConnected(rendezvousSession, Connection.DIRECT_CONNECTION);
                    } else {
                        rendezvousClientCallback.onConnectionUpdate(rendezvousSession, Connection.DIRECT_CONNECTION);
                    }
                }

                send(kcpPeer, messageHeader.mConnectionID, RendezvousPacketType.DIRECT_CONNECTION_RESPONSE, null);
                break;
            case DIRECT_CONNECTION_RESPONSE:
                Log.d("scnet_android", "received DIRECT_CONNECTION_RESPONSE");
                // Completes the outgoing attempt started by DIRECT_CONNECTION_AVAILABLE.
                rendezvousSession = getRendezvousSessionSafety(messageHeader);
                isNewConnection = !rendezvousSession.isConnected();
                rendezvousSession.publicKCPPeer = kcpPeer;
                Log.d("scnet_android", "directly connected from " + kcpPeer.getKey());
                if (rendezvousClientCallback != null) {
                    if(isNewConnection) {
                        rendezvousClientCallback.onConnected(rendezvousSession, Connection.DIRECT_CONNECTION);
                    } else {
                        rendezvousClientCallback.onConnectionUpdate(rendezvousSession, Connection.DIRECT_CONNECTION);
                    }
                }
                break;
            case UDP_HOLE_PUNCHING_AVAILABLE:
                Log.d("scnet_android", "received UDP_HOLE_PUNCHING_AVAILABLE");
                //0:public ip, 1:public port, 2:private ip, 3:private port
                bodyArray = receivedMessage.split(" ");
                if(bodyArray.length != 4) {
                    Log.e("scnet_android", "[UDP_HOLE_PUNCHING_AVAILABLE] invalid parameters");
                    break;
                }

                // Both endpoints are tried at once, and each request carries a flag the remote
                // echoes back: "1" for the public endpoint, "0" for the private one. A response
                // carrying "0" means the private address answered, so the response case stores
                // that peer as privateKCPPeer with EQUAL_NAT.
                rendezvousSession = getRendezvousSessionSafety(messageHeader);
                if(!rendezvousSession.isConnected()) {
                    if (rendezvousClientCallback != null) {
                        rendezvousClientCallback.onConnecting(messageHeader.mConnectionID);
                    }
                }

                //(NOTE)Try public first.
                send(getKcpPeer(new InetSocketAddress(bodyArray[0], Integer.parseInt(bodyArray[1]))),
                        messageHeader.mConnectionID, RendezvousPacketType.UDP_HOLE_PUNCHING_REQUEST,
                        "1");
                send(getKcpPeer(new InetSocketAddress(bodyArray[2], Integer.parseInt(bodyArray[3]))),
                        messageHeader.mConnectionID, RendezvousPacketType.UDP_HOLE_PUNCHING_REQUEST,
                        "0");
                break;
            case UDP_HOLE_PUNCHING_REQUEST:
                Log.d("scnet_android", "received UDP_HOLE_PUNCHING_REQUEST");
                // Echoes the single flag field back so the requester can tell which of its two
                // attempts got through.
                bodyArray = receivedMessage.split(" ");
                if(bodyArray.length != 1) {
                    Log.e("scnet_android", "[UDP_HOLE_PUNCHING_REQUEST] invalid parameters");
                    break;
                }
                send(kcpPeer, messageHeader.mConnectionID, RendezvousPacketType.UDP_HOLE_PUNCHING_RESPONSE,
                        bodyArray[0]);
                break;
            case UDP_HOLE_PUNCHING_RESPONSE: {
                Log.d("scnet_android", "received UDP_HOLE_PUNCHING_RESPONSE");
                bodyArray = receivedMessage.split(" ");
                if(bodyArray.length != 1) {
                    Log.e("scnet_android", "[UDP_HOLE_PUNCHING_RESPONSE] invalid parameters");
                    break;
                }
                Log.d("logdevtag", "Integer.parseInt(bodyArray[0]): " + bodyArray[0]);
                // Flag 1 stores the sender as the public path (UDP_HOLE_PUNCHING), and any other
                // number stores it as the private path (EQUAL_NAT). If both attempts succeed, both
                // fields are set and the second response is reported as an update.
                boolean isPublic = (Integer.parseInt(bodyArray[0]) == 1);
                rendezvousSession = getRendezvousSessionSafety(messageHeader);
                isNewConnection = !rendezvousSession.isConnected();
                Connection connection;
                if(isPublic) {
                    rendezvousSession.publicKCPPeer = kcpPeer;
                    connection = Connection.UDP_HOLE_PUNCHING;
                    Log.d("scnet_android", "connected by udp hole punching from " + kcpPeer.getKey());
                } else {
                    rendezvousSession.privateKCPPeer = kcpPeer;
                    connection = Connection.EQUAL_NAT;
                    Log.d("scnet_android", "connected under equal NAT from " + kcpPeer.getKey());
                }
                if (rendezvousClientCallback != null) {
                    if(isNewConnection) {
                        rendezvousClientCallback.onConnected(rendezvousSession, connection);
                    } else {
                        rendezvousClientCallback.onConnectionUpdate(rendezvousSession, connection);
                    }
                }
            }
            break;
            case RELAY_SERVER_INFORMATION: {
                Log.d("scnet_android", "received RELAY_SERVER_INFORMATION");
                //0:relay ip, 1:relay port, 2:relay id
                bodyArray = receivedMessage.split(" ");
                if(bodyArray.length != 3) {
                    Log.e("scnet_android", "[RELAY_SERVER_INFORMATION] invalid parameters");
                    break;
                }
                rendezvousSession = getRendezvousSessionSafety(messageHeader);
                if (rendezvousClientCallback != null) {
                    rendezvousClientCallback.onConnecting(messageHeader.mConnectionID);
                }
                Log.d("scnet_android", "relay server: " + bodyArray[0] + ", " + bodyArray[1]);
                send(getKcpPeer(new InetSocketAddress(bodyArray[0], Integer.parseInt(bodyArray[1]))), messageHeader.mConnectionID,
                        RendezvousPacketType.REGISTRATION_RELAY_PEER_REQUEST, bodyArray[2]);
            }
            break;
            case CONNECTION_RELAY_SERVICE_SUCCESS: {
                Log.d("scnet_android", "received CONNECTION_RELAY_SERVICE_SUCCESS");
                //0:relay ip, 1:relay port
                bodyArray = receivedMessage.split(" ");
                if(bodyArray.length != 2) {
                    Log.e("scnet_android", "[CONNECTION_RELAY_SERVICE_SUCCESS] invalid parameters");
                    break;
                }
                // The relay endpoint becomes the session's relay path, and onConnected is raised
                // whenever a listener is set, never onConnectionUpdate.
                rendezvousSession = getRendezvousSessionSafety(messageHeader);

                rendezvousSession.relayKCPPeer = getKcpPeer(new InetSocketAddress(bodyArray[0], Integer.parseInt(bodyArray[1])));

                Log.d("scnet_android", "connected by a relay from " + KCPPeer.getKey(bodyArray[0], bodyArray[1]));
                if (rendezvousClientCallback != null) {
                    rendezvousClientCallback.onConnected(rendezvousSession, Connection.RELAY);
                }
            }
            break;
            case CONNECTION_RELAY_SERVICE_FAILED: {
                // Only logged; session state is left unchanged.
                Log.d("scnet_android", "received CONNECTION_RELAY_SERVICE_FAILED");
            }
            break;
            case CONNECTION_TARGET_INVALID: {
                Log.d("scnet_android", "received CONNECTION_TARGET_INVALID");
                // The body is the requested target "ip port", passed to onTargetInvalid with the
                // port parsed as an int.
                bodyArray = receivedMessage.split(" ");
                if(bodyArray.length != 2) {
                    Log.e("scnet_android", "[CONNECTION_TARGET_INVALID] invalid parameters");
                    break;
                }

                if (rendezvousClientCallback != null) {
                    rendezvousClientCallback.onTargetInvalid(bodyArray[0], Integer.parseInt(bodyArray[1]));
                }
            }
            break;
            default:
                Log.e("scnet_android", "Undefined message received, " + rendezvousPacketType);
                break;
        }
    }

    /**
     * Asks the server to broker a connection to the given public endpoint, sent as "ip port" with
     * connection ID 0; the server's answers arrive through callback() as the connection packet
     * types. Requires start() to have set serverKCPPeer.
     */
    public void connect(String targetPublicIP, int targetPublicPort) {
        String body = targetPublicIP + " " + targetPublicPort;
        send(serverKCPPeer, 0, RendezvousPacketType.CONNECTION_REQUEST, body);
    }

    /**
     * Lets the application send raw string messages to the server. A packet type that maps to a
     * rendezvous type is refused with false, so only values mapping to NONE go out, as RAWBYTE
     * with connection ID 0. The server peer is looked up again and recreated if expiry removed it.
     */
    public boolean send(int packetType, String data) {
        if(RendezvousPacketType.fromInt(packetType) != RendezvousPacketType.NONE) {
            Log.d("scnet_android", "User application can't send rendezvous message.");
            return false;
        }

        _send(getKcpPeer(new InetSocketAddress(rendezvousServerIP, rendezvousServerPort)),
                0, packetType, data, false);

        return true;
    }

    /**
     * Sends a protobuf message to the server peer with connection ID 0; the result is true in
     * every case.
     */
    public boolean send(MessageLite messageLite) {
        _send(getKcpPeer(new InetSocketAddress(rendezvousServerIP, rendezvousServerPort)),
                0, messageLite, false);

        return true;
    }

    /**
     * Routes over the session's preferred path: private, then public, then relay. Returns false
     * for an unknown connection ID or for a session that has no path.
     */
    public boolean send(int connectionID, RendezvousPacketType rendezvousPacketType, String data)
    {
        KCPPeer target;
        RendezvousSession rendezvousSession;
        synchronized (rendezvousSessionArray) {
            rendezvousSession = rendezvousSessionArray.get(connectionID);
        }
        if(rendezvousSession == null) {
            return false;
        }

        if(rendezvousSession.privateKCPPeer != null) {
            target = rendezvousSession.privateKCPPeer;
        } else if(rendezvousSession.publicKCPPeer != null) {
            target = rendezvousSession.publicKCPPeer;
        } else {
            target = rendezvousSession.relayKCPPeer;
        }

        if(target == null) {
            return false;
        }

        // With a direct path present, target is that direct peer and the frame goes out unwrapped;
        // otherwise target is the relay and the relay message type is used.
        if(rendezvousSession.privateKCPPeer != null || rendezvousSession.publicKCPPeer != null) {
            send(target, connectionID, rendezvousPacketType, data);
        } else {
            sendRelay(target, connectionID, rendezvousPacketType, data);
        }

        return true;
    }

    /**
     * Same path preference as the string variant, using PROTOBUF_RELAY only for the relay path.
     */
    public boolean send(int connectionID, MessageLite messageLite)
    {
        RendezvousSession rendezvousSession;
        synchronized (rendezvousSessionArray) {
            rendezvousSession = rendezvousSessionArray.get(connectionID);
        }
        if(rendezvousSession == null) {
            return false;
        } else if(rendezvousSession.privateKCPPeer != null) {
            _send(rendezvousSession.privateKCPPeer, connectionID, messageLite, false);
        } else if(rendezvousSession.publicKCPPeer != null) {
            _send(rendezvousSession.publicKCPPeer, connectionID, messageLite, false);
        } else if(rendezvousSession.relayKCPPeer != null) {
            _send(rendezvousSession.relayKCPPeer, connectionID, messageLite, true);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Returns the session for the header's connection ID, creating it if absent. A new session is
     * stored only for a nonzero ID, so ID 0 gives a fresh, unstored session on each call, and
     * peers assigned to it are neither tracked nor expired.
     */
    private RendezvousSession getRendezvousSessionSafety(MessageHeader messageHeader)
    {
        synchronized (rendezvousSessionArray) {
            RendezvousSession rendezvousSession = rendezvousSessionArray.get(messageHeader.mConnectionID);

            if(rendezvousSession == null) {
                rendezvousSession = new RendezvousSession(messageHeader.mConnectionID);
                if(messageHeader.mConnectionID != 0) {
                    rendezvousSessionArray.append(messageHeader.mConnectionID, rendezvousSession);
                }
            }

            return rendezvousSession;
        }
    }
}
