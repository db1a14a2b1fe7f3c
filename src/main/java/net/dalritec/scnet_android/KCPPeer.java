/*
 * Holds one remote UDP endpoint, a KCP object whose output is sent through the given
 * DatagramChannel to that endpoint, a lock, and millisecond timestamps taken at construction. The
 * getKey helpers render endpoints as "ip:port" strings so peers can be looked up by address.
 */
package net.dalritec.scnet_android;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

public class KCPPeer {
    KCP kcp;
    InetSocketAddress address;
    ReentrantLock lock;
    long lastPing;
    long next;

    KCPPeer(DatagramChannel channel, InetSocketAddress address) {
        this.address = address;

        long timeMs = Calendar.getInstance().getTimeInMillis();
        this.next = timeMs;
        this.lock = new ReentrantLock();
        // KCP conversation id 0x11223344
        (kcp = new KCP(287454020L) {
            @Override
            protected void output(byte[] buf, int size) {
                try {
                    channel.send(ByteBuffer.wrap(buf, 0, size), KCPPeer.this.address);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).WndSize(128, 128);
        kcp.NoDelay(1, 20, 2, 1);
        this.lastPing = Calendar.getInstance().getTimeInMillis();
    }

    // addrIP:addrPort
    String getKey() {
        return KCPPeer.getKey(address);
    }

    /**
     * For example, an IPv4 address with port 5000 gives "a.b.c.d:5000", and a null address gives
     * null.
     */
    static String getKey(InetSocketAddress address) {
        if(address != null)
            return address.getAddress().getHostAddress() + ":" + address.getPort();

        return null;
    }

    /**
     * This returns null if either string is null or empty, so a missing port never yields a key
     * like "host:".
     */
    static String getKey(String address, String port) {
        if(address != null && !address.isEmpty() && port != null && !port.isEmpty())
            return address + ":" + port;

        return null;
    }
}
