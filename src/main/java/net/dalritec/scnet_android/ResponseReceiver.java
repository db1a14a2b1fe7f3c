/*
 * Runs the receiving thread: it reports onAttached once, then repeatedly calls Stream.select, and
 * for each readable key it reads one frame and dispatches the body to the callback registered in
 * Registry for its packet type. A frame is the magic bytes, a varint header and then the body. Any
 * framing or decoding error becomes an IOException that ends the thread. The thread has to be
 * started through start(Stream, RequestSender).
 */
package net.dalritec.scnet_android;

import android.util.Log;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Iterator;

class ResponseReceiver extends Thread {
    private Stream mStream;
    private RequestSender mRequestSender;
    private SCNetClientCallback mClientCallback;

    ResponseReceiver(SCNetClientCallback clientCallback) {
        this.mClientCallback = clientCallback;
    }

    // Don't use this method
    @Override
    public synchronized void start() {
        throw new RuntimeException("Use responseReceiver.start(Stream, requestSender)");
    }

    void start(Stream stream, RequestSender requestSender) {
        mStream = stream;
        mRequestSender = requestSender;
        super.start();
    }

    @Override
    public void run() {
        Log.d("scnet_android", "ResponseReceiver Thread Start");
        // This is called on the receiver thread before the first select, so the listener hears
        // onAttached from this thread.
        mClientCallback.onAttached();

        while (!isInterrupted()) {
            try {
                Iterator<SelectionKey> iter = mStream.select(5000);
                // An empty iterator from select(5000) is reported as onTimedOut, and the loop then
                // simply selects again without stopping.
                if (!iter.hasNext()) {
                    mClientCallback.onTimedOut();
                }

                while (iter.hasNext()) {
                    SelectionKey key = iter.next();
                    iter.remove();

                    // Keys that are no longer valid or not ready for reading are skipped without
                    // touching the stream.
                    if (!key.isValid() || !key.isReadable())
                        continue;

                    recvResponse(mStream);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                // Any IOException ends the loop, including the framing and decoding errors that
                // recvResponse throws.
                break;
            }
        }

        Log.d("scnet_android", "Finished ResponseReceiver Thread");
    }

    private void recvResponse(Stream stream) throws IOException {
        byte[] magic_packet = stream.SafeRecv(MessageHeader.MAGIC_PACKET.length);
        // A mismatch throws before any header byte is read, so the connection ends instead of
        // trying to find the next frame.
        if(MessageHeader.isValidMagicPacket(magic_packet) == false) {
            throw new IOException("Invalid magic packet");
        }

        // Read byte by byte until HEADER_ELEMENTS varints are complete (a byte below 0x80 ends a varint)
        byte[] headerData = new byte[MessageHeader.MAX_PACKET_HEADER_SIZE];
        // For example, a data size of 300 arrives as 0xAC 0x02: 0xAC is above 127, so the loop
        // continues, and 0x02 completes the first element. A header still unfinished after 35
        // bytes throws instead.
        int idx = 0;
        int headerElementCount = 0;
        while(true) {
            if(idx >= headerData.length) {
                throw new IOException("Invalid packet header");
            }
            byte[] byteOfHeader = stream.SafeRecv(1);
            headerData[idx++] = byteOfHeader[0];
            if((byteOfHeader[0] & 0xff) > 127) continue;
            headerElementCount++;
            if(headerElementCount == MessageHeader.HEADER_ELEMENTS) break;
        }

        // The trailing zeros of the array are never reached, since only five varints are read from
        // it.
        CodedInputStream headerInputStream = CodedInputStream.newInstance(headerData);

        MessageHeader packetHeader = new MessageHeader();
        packetHeader.mDataSize = headerInputStream.readInt32();
        packetHeader.mPacketType = headerInputStream.readInt32();
        packetHeader.mMessageType = headerInputStream.readInt32();
        packetHeader.mCryptType = headerInputStream.readInt32();
        packetHeader.mConnectionID = headerInputStream.readInt32();

        // The size is checked before the body is read, so a negative or oversized value never
        // reaches SafeRecv, while a size of 0 passes.
        if(packetHeader.mDataSize < 0 || packetHeader.mDataSize > MessageHeader.MAX_RECV_SIZE) {
            throw new IOException("Invalid data size: " + packetHeader.mDataSize);
        }

        byte[] packetData = stream.SafeRecv(packetHeader.mDataSize);
        // fromInt maps any code other than 0 to 3 to TYPE_NONE, which falls into default below.
        MessageHeader.MessageType messageType = MessageHeader.MessageType.fromInt(packetHeader.mMessageType);
        switch (messageType) {
            case PROTOBUF:
                // An unregistered type or a malformed body ends the connection, as a bad header does.
                MessageLite protobufMessage;
                try {
                    protobufMessage = Registry.GetMessage(packetHeader.mPacketType, packetData);
                } catch (RuntimeException e) {
                    throw new IOException("Invalid protobuf frame, packet type " + packetHeader.mPacketType, e);
                }
                // When no callback is registered, the parsed message is dropped without error.
                Registry.ProtobufCallback protobufCallback = Registry.GetProtobufCallback(packetHeader.mPacketType);
                if(protobufCallback != null)
                    protobufCallback.onCallback(protobufMessage);
                break;
            case RAWBYTE:
                Registry.RawbyteCallback rawbyteCallback = Registry.GetRawbyteCallback(packetHeader.mPacketType);
                if(rawbyteCallback != null)
                    rawbyteCallback.onCallback(packetHeader.mPacketType, packetData, packetHeader.mDataSize);
                break;
            // Relay and unknown message types end the connection.
            default:
                throw new IOException("Unexpected value: " + packetHeader.mMessageType);
        }
    }
}
