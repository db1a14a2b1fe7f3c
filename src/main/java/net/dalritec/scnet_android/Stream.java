package net.dalritec.scnet_android;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * A TCP connection on a non-blocking SocketChannel. The receiver thread uses select and SafeRecv,
 * the sender thread SafeSend; each waits on its own selector until all its bytes have moved.
 */
public class Stream {
    private SocketChannel mChannel;
    private Selector mSelector;
    private Selector mReadSelector;
    private Selector mWriteSelector;

    public Stream(String ip, int port, int connectTimeout) throws IOException {
        mChannel = SocketChannel.open();
        try {
            // The connect with a time-out runs in blocking mode, which the socket adaptor
            // requires; the channel turns non-blocking only afterwards.
            mChannel.socket().connect(new InetSocketAddress(ip, port), connectTimeout);
            // No-delay sends small messages at once instead of holding them back to combine them.
            mChannel.socket().setTcpNoDelay(true);
            mChannel.configureBlocking(false);
            // SafeRecv waits on its own read selector, because await clears selected keys and
            // would empty the set that select()'s caller is walking.
            mSelector = Selector.open();
            mReadSelector = Selector.open();
            mWriteSelector = Selector.open();
            mChannel.register(mSelector, SelectionKey.OP_READ);
            mChannel.register(mReadSelector, SelectionKey.OP_READ);
            mChannel.register(mWriteSelector, SelectionKey.OP_WRITE);
        } catch (IOException e) {
            // Closes whatever was opened before the failure, so no selector or socket is left
            // open.
            close();
            throw e;
        }
    }

    /**
     * Waits up to ms for the connection to become readable. The caller removes the keys it walks,
     * so the iterator is empty on a time-out.
     */
    public Iterator<SelectionKey> select(long ms) throws IOException {
        try {
            mSelector.select(ms);
            return mSelector.selectedKeys().iterator();
        } catch (ClosedSelectorException e) {
            // A selector closed by close() surfaces as a ClosedChannelException, so callers only
            // handle IOException.
            throw new ClosedChannelException();
        }
    }

    public void SafeSend(byte[] buf, int len) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(buf, 0, len);
        while (buffer.hasRemaining()) {
            // A write of 0 means the send buffer is full; the thread waits for writable instead of
            // spinning.
            if (mChannel.write(buffer) == 0)
                await(mWriteSelector);
        }
    }

    /**
     * Returns exactly n bytes; throws when the peer closes the connection first.
     */
    public byte[] SafeRecv(int n) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(n);
        while (buffer.hasRemaining()) {
            int read = mChannel.read(buffer);
            if (read < 0)
                throw new EOFException("Connection closed by peer");
            // No bytes yet: wait for readable rather than spin.
            if (read == 0)
                await(mReadSelector);
        }
        return buffer.array();
    }

    private void await(Selector selector) throws IOException {
        try {
            selector.select();
            // A key left in the selected set is not counted by the next select, so it is cleared
            // to keep the next wait from blocking.
            selector.selectedKeys().clear();
        } catch (ClosedSelectorException e) {
            throw new ClosedChannelException();
        }
        // An interrupt wakes select without throwing, so the flag is checked here to stop the
        // transfer.
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException();
    }

    public void close() {
        Selector[] selectors = {mSelector, mReadSelector, mWriteSelector};
        for (Selector selector : selectors) {
            try {
                // Null-checked because the constructor may fail before every selector is open.
                if (selector != null)
                    selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            mChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
