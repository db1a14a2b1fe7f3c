package standin;

// Stand-in for the rendezvous server that net.dalritec.scnet_android.RendezvousClient talks to:
// UDP on 127.0.0.1, one KCP conversation (0x11223344) per client address, the scnet framing with
// the text bodies RendezvousClient parses.

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import net.dalritec.scnet_android.KCP;
import net.dalritec.scnet_android.MessageHeader;
import net.dalritec.scnet_android.RendezvousPacketType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RendezvousServer {
    private static final long KCP_CONV = 0x11223344L;

    private final DatagramSocket socket;
    private final Map<String, Client> clients = new HashMap<>();
    private int nextConnectionID = 1;
    private volatile boolean running;

    private class Client {
        final InetSocketAddress address;
        final KCP kcp;
        boolean registered;
        String privateIP;
        int privatePort;

        Client(InetSocketAddress address) {
            this.address = address;
            privateIP = address.getAddress().getHostAddress();
            privatePort = address.getPort();
            kcp = new KCP(KCP_CONV) {
                @Override
                protected void output(byte[] buf, int size) {
                    try {
                        socket.send(new DatagramPacket(buf, size, Client.this.address));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            kcp.WndSize(128, 128);
            kcp.NoDelay(1, 20, 2, 1);
        }

        String publicAddress() {
            return address.getAddress().getHostAddress() + " " + address.getPort();
        }
    }

    public RendezvousServer() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void start() {
        running = true;

        Thread receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[65535];
                byte[] message = new byte[MessageHeader.MAX_PACKET_HEADER_SIZE + 65535];
                while (running) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        break;
                    }
                    synchronized (clients) {
                        Client client = client((InetSocketAddress) packet.getSocketAddress());
                        client.kcp.Input(Arrays.copyOf(buf, packet.getLength()));
                        int len;
                        while ((len = client.kcp.Recv(message)) > 0) {
                            try {
                                handle(client, message, len);
                            } catch (IOException | RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, "RendezvousServer-receive");

        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    long now = System.currentTimeMillis();
                    synchronized (clients) {
                        for (Client client : clients.values()) {
                            client.kcp.Update(now);
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "RendezvousServer-update");

        receiveThread.setDaemon(true);
        updateThread.setDaemon(true);
        receiveThread.start();
        updateThread.start();
    }

    public void stop() {
        running = false;
        socket.close();
    }

    private Client client(InetSocketAddress address) {
        String key = key(address);
        Client client = clients.get(key);
        if (client == null) {
            client = new Client(address);
            clients.put(key, client);
        }
        return client;
    }

    private static String key(InetSocketAddress address) {
        return address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    private void handle(Client client, byte[] message, int len) throws IOException {
        if (len < MessageHeader.MAGIC_PACKET.length || !MessageHeader.isValidMagicPacket(message)) {
            return;
        }
        CodedInputStream in = CodedInputStream.newInstance(message, 0, len);
        in.readRawBytes(MessageHeader.MAGIC_PACKET.length);
        int dataSize = in.readRawVarint32();
        int packetType = in.readRawVarint32();
        int messageType = in.readRawVarint32();
        in.readRawVarint32();
        in.readRawVarint32();
        if (messageType != MessageHeader.MessageType.RAWBYTE.toInt()) {
            return;
        }
        String body = new String(in.readRawBytes(dataSize), StandardCharsets.UTF_8);
        String[] parts = body.split(" ");

        switch (RendezvousPacketType.fromInt(packetType)) {
            case REGISTRATION_RENDEZVOUS_CLIENT_REQUEST:
                // private ip, private port, device id
                if (parts.length >= 2) {
                    client.privateIP = parts[0];
                    client.privatePort = Integer.parseInt(parts[1]);
                }
                client.registered = true;
                send(client, 0, RendezvousPacketType.REGISTRATION_RENDEZVOUS_CLIENT_SUCCESS, client.publicAddress());
                break;
            case PING_REQUEST:
                send(client, 0, RendezvousPacketType.PING_RESPONSE, null);
                break;
            case CONNECTION_REQUEST: {
                // target public ip, target public port
                Client target = parts.length == 2 ? clients.get(parts[0] + ":" + parts[1]) : null;
                if (target == null || !target.registered || target == client) {
                    send(client, 0, RendezvousPacketType.CONNECTION_TARGET_INVALID, body);
                } else {
                    connect(client, target);
                }
                break;
            }
            default:
                break;
        }
    }

    private void connect(Client from, Client to) {
        int connectionID = nextConnectionID++;
        send(from, connectionID, RendezvousPacketType.CONNECTION_ID_CREATED,
                key(to.address) + " " + connectionID);
        send(to, connectionID, RendezvousPacketType.CONNECTION_ID_CREATED,
                key(from.address) + " " + connectionID);

        if (to.privatePort == to.address.getPort()) {
            // No NAT changed the target's port: it takes datagrams at the address seen here.
            send(from, connectionID, RendezvousPacketType.DIRECT_CONNECTION_AVAILABLE, to.publicAddress());
        } else {
            send(from, connectionID, RendezvousPacketType.UDP_HOLE_PUNCHING_AVAILABLE,
                    to.publicAddress() + " " + to.privateIP + " " + to.privatePort);
            send(to, connectionID, RendezvousPacketType.UDP_HOLE_PUNCHING_AVAILABLE,
                    from.publicAddress() + " " + from.privateIP + " " + from.privatePort);
        }
    }

    private void send(Client client, int connectionID, RendezvousPacketType packetType, String body) {
        byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        byte[] buf = new byte[MessageHeader.MAGIC_PACKET.length + MessageHeader.MAX_PACKET_HEADER_SIZE + data.length];
        CodedOutputStream out = CodedOutputStream.newInstance(buf);
        try {
            out.writeRawBytes(MessageHeader.MAGIC_PACKET);
            out.writeInt32NoTag(data.length);
            out.writeInt32NoTag(packetType.toInt());
            out.writeInt32NoTag(MessageHeader.MessageType.RAWBYTE.toInt());
            out.writeInt32NoTag(0);
            out.writeInt32NoTag(connectionID);
            out.writeRawBytes(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        client.kcp.Send(Arrays.copyOf(buf, out.getTotalBytesWritten()));
    }
}
