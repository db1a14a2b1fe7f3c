package net.dalritec.scnet_android;

import io.jpower.kcp.netty.Kcp;
import io.netty.buffer.AbstractByteBufAllocator;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;

/**
 * One KCP conversation on byte arrays; the protocol itself is kcp-netty's Kcp. Subclasses send
 * what output is given. Not thread-safe: callers hold a lock around every call.
 */
public abstract class KCP {
    /**
     * Size of a KCP segment header: conv 4, cmd 1, frg 1, wnd 2, ts 4, sn 4, una 4, len 4 bytes,
     * little-endian.
     */
    private static final int OVERHEAD = 24;

    /**
     * Heap buffers, so a conversation that is dropped without being released leaves nothing
     * behind but garbage.
     */
    private static final ByteBufAllocator HEAP_ALLOCATOR = new AbstractByteBufAllocator(false) {
        @Override
        protected ByteBuf newHeapBuffer(int initialCapacity, int maxCapacity) {
            return Unpooled.buffer(initialCapacity, maxCapacity);
        }

        @Override
        protected ByteBuf newDirectBuffer(int initialCapacity, int maxCapacity) {
            return Unpooled.buffer(initialCapacity, maxCapacity);
        }

        @Override
        public boolean isDirectBufferPooled() {
            return false;
        }
    };

    private final int mConv;
    private final Kcp mKcp;

    public KCP(long conv) {
        // Only the low 32 bits of conv are kept, matching the 32-bit conv in the header.
        mConv = (int) conv;
        mKcp = new Kcp(mConv, (data, kcp) -> {
            // The data buffer is copied out and released here. Subclasses get an array of exactly
            // size bytes that no ByteBuf shares, so they may keep it.
            int size = data.readableBytes();
            byte[] buf = new byte[size];
            data.readBytes(buf);
            data.release();
            output(buf, size);
        });
        // Set before any send or input, so every buffer Kcp allocates comes from the heap.
        mKcp.setByteBufAllocator(HEAP_ALLOCATOR);
    }

    protected abstract void output(byte[] buf, int size);

    public int WndSize(int sndwnd, int rcvwnd) {
        return mKcp.wndsize(sndwnd, rcvwnd);
    }

    public int NoDelay(int nodelay, int interval, int resend, int nc) {
        // Takes C-style int flags: any non-zero value turns nodelay or nc on.
        return mKcp.nodelay(nodelay != 0, interval, resend, nc != 0);
    }

    /**
     * Takes a received datagram. The array may be longer than the datagram: only the segments
     * from its start are read, up to the first bytes that are no segment of this conversation.
     */
    public int Input(byte[] data) {
        int end = 0;
        // Walks segment headers while a whole header still fits. A 124-byte segment (24 + len 100)
        // at the start of a 1500-byte array ends the walk at 124 once the bytes after it fail the
        // checks.
        while (end + OVERHEAD <= data.length) {
            int cmd = data[end + 4];
            // len is unsigned in the header. Widening it to long makes a huge value fail the
            // bounds test instead of turning negative.
            long len = readIntLE(data, end + 20) & 0xffffffffL;
            if (readIntLE(data, end) != mConv || cmd < Kcp.IKCP_CMD_PUSH || cmd > Kcp.IKCP_CMD_WINS
                    || end + OVERHEAD + len > data.length)
                break;
            end += OVERHEAD + (int) len;
        }
        // No matching segment returns -1 without touching Kcp state.
        if (end == 0)
            return -1;

        // Only the matched prefix is copied, so trailing bytes never reach Kcp.
        ByteBuf buf = Unpooled.copiedBuffer(data, 0, end);
        try {
            return mKcp.input(buf);
        } finally {
            buf.release();
        }
    }

    /**
     * Copies the next whole message into buffer and returns its length; negative when none is
     * complete yet, -3 when buffer is too small for it.
     */
    public int Recv(byte[] buffer) {
        // peekSize is negative while no message is complete.
        int size = mKcp.peekSize();
        if (size < 0)
            return size;
        if (size > buffer.length)
            return -3;
        // Wraps the caller's array; writerIndex 0 makes recv write from its start straight into
        // buffer, with no copy.
        ByteBuf buf = Unpooled.wrappedBuffer(buffer);
        buf.writerIndex(0);
        return mKcp.recv(buf);
    }

    public int Send(byte[] buffer) {
        // Copied, so the caller may reuse buffer as soon as Send returns.
        ByteBuf buf = Unpooled.copiedBuffer(buffer);
        try {
            return mKcp.send(buf);
        } finally {
            buf.release();
        }
    }

    /**
     * current is a clock in milliseconds; only its low 32 bits reach KCP, as in KCP itself.
     */
    public void Update(long current) {
        mKcp.update((int) current);
    }

    /**
     * Returns when Update is next due, on the same clock as current.
     */
    public long Check(long current) {
        // The difference is taken in int, so it stays right when the low 32 bits wrap. With
        // current = 4294967300, KCP sees 4; a check of 14 returns 4294967310.
        return current + (mKcp.check((int) current) - (int) current);
    }

    private static int readIntLE(byte[] data, int offset) {
        // Little-endian, as in the KCP header.
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }
}
