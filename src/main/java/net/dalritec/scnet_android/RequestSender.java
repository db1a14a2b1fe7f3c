/*
 * Runs a sender thread that drains a blocking queue of MessageWrapper entries and writes each one
 * as a framed packet to the Stream. Any thread may call request to enqueue a protobuf message or
 * raw bytes, and for protobuf the packet type comes from Registry at enqueue time. The thread has
 * to be started with start(Stream, ResponseReceiver). When it stops, after an interrupt or a send
 * failure, it interrupts the paired ResponseReceiver.
 */
package net.dalritec.scnet_android;

import android.util.Log;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RequestSender extends Thread {
    private Stream mStream;
    private ResponseReceiver mResponseReceiver;
    /**
     * The queue is unbounded, so put never waits for space and throws InterruptedException only
     * when the calling thread is interrupted.
     */
    private final BlockingQueue<MessageWrapper> mBlockingQueue = new LinkedBlockingQueue<>();

    public RequestSender() {
    }

    // Don't use this method
    @Override
    public synchronized void start() {
        throw new RuntimeException("Use requestSender.start(Stream, responseReceiver)");
    }

    /**
     * Both fields are set before super.start(), which starts the thread without going through the
     * throwing override, so run sees the stream and receiver it needs.
     */
    void start(Stream stream, ResponseReceiver responseReceiver) {
        mStream = stream;
        mResponseReceiver = responseReceiver;
        super.start();
    }

    public void request(MessageLite message) {
        MessageWrapper msgWrapper = new MessageWrapper();
        msgWrapper.messageType = MessageHeader.MessageType.PROTOBUF;
        // This throws for an unregistered class on the caller's thread, so nothing is queued; the
        // length recorded below is not used for sending, because sendRequest measures the message
        // again.
        msgWrapper.packetType = Registry.GetPacketType(message);
        msgWrapper.objMessage = message;
        msgWrapper.length = message.getSerializedSize();
         try {
            mBlockingQueue.put(msgWrapper);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // This restores the interrupt flag that the exception cleared, so the caller can still
            // see it, and the message is not queued.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * message must not be null, and the whole array is sent.
     */
    public void request(int packetType, byte[] message) {
        request(packetType, message, message.length);
    }

    /**
     * The array is queued by reference, so changing it before the sender thread takes it changes
     * what is sent; a length below message.length sends only a prefix.
     */
    public void request(int packetType, byte[] message, int length) {
        MessageWrapper msgWrapper = new MessageWrapper();
        msgWrapper.messageType = MessageHeader.MessageType.RAWBYTE;
        msgWrapper.packetType = packetType;
        msgWrapper.objMessage = message;
        msgWrapper.length = length;
        try {
            mBlockingQueue.put(msgWrapper);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The wrapper is queued unchanged; when it is sent, only PROTOBUF and RAWBYTE wrappers are
     * written, and any other type is taken off the queue and dropped.
     */
    public void request(MessageWrapper messageWrapper) {
        try {
            mBlockingQueue.put(messageWrapper);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        Log.d("scnet_android", "RequestSender Thread Start");
        // take() throws InterruptedException when the thread is interrupted while waiting, and
        // that or an IOException from the stream ends the loop.
        while (!isInterrupted()) {
            try {
                MessageWrapper msgWrapper = mBlockingQueue.take();
                switch (msgWrapper.messageType) {
                    case PROTOBUF:
                        MessageLite message = (MessageLite)msgWrapper.objMessage;
                        sendRequest(mStream, msgWrapper.packetType, message);
                        break;
                    case RAWBYTE:
                        byte[] rawbyteMessage = (byte[])msgWrapper.objMessage;
                        sendRequest(mStream, msgWrapper.packetType, rawbyteMessage, msgWrapper.length);
                        break;
                }
            }
            catch (InterruptedException | IOException e) {
                break;
            }
        }
        Log.d("scnet_android", "Finished RequestSender Thread");

        // Interrupting the receiver ties the two threads' lifetimes, so a failed send also asks
        // reception to stop.
        if(mResponseReceiver != null)
            mResponseReceiver.interrupt();
    }


    private void sendRequest(Stream stream, int packetType, MessageLite message) throws IOException {
        int messageSize = message.getSerializedSize();

        // The buffer reserves 35 header bytes. For example, a 300-byte body with packet type 10000
        // needs a 7-byte header: 300 encodes as 0xAC 0x02, 10000 as 0x90 0x4E, and each of the
        // three zeros as one byte. That writes 309 of the 337 allocated bytes.
        int packetSize = MessageHeader.MAGIC_PACKET.length +
                messageSize +
                MessageHeader.MAX_PACKET_HEADER_SIZE;

        byte[] buffer = new byte[packetSize];
        CodedOutputStream output = CodedOutputStream.newInstance(buffer, 0, packetSize);
        try {
            output.writeRawBytes(MessageHeader.MAGIC_PACKET); // 매직 패킷
            output.writeInt32NoTag(messageSize); // 데이터 사이즈
            output.writeInt32NoTag(packetType); // 패킷 타입
            output.writeInt32NoTag(MessageHeader.MessageType.PROTOBUF.toInt()); // 메시지 타입 (Protobuf, Rawbytes, Relay...)
            output.writeInt32NoTag(0); // 암호화 타입 (현재 없음)
            output.writeInt32NoTag(0); // Connection ID (현재 없음)

            message.writeTo(output);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only the bytes actually written are passed on, never the unused tail of the buffer.
        stream.SafeSend(buffer, output.getTotalBytesWritten());
    }


    private void sendRequest(Stream stream, int packetType, byte[] message, int length) throws IOException {
        // The layout matches the protobuf variant except that the message type is RAWBYTE, written
        // as 1, and the body is the first length bytes of message.
        int packetSize = MessageHeader.MAGIC_PACKET.length + length + MessageHeader.MAX_PACKET_HEADER_SIZE;
        byte[] buffer = new byte[packetSize];
        CodedOutputStream output = CodedOutputStream.newInstance(buffer, 0, packetSize);
        try {
            output.writeRawBytes(MessageHeader.MAGIC_PACKET); // 매직 패킷
            output.writeInt32NoTag(length); // 데이터 사이즈
            output.writeInt32NoTag(packetType); // 패킷 타입
            output.writeInt32NoTag(MessageHeader.MessageType.RAWBYTE.toInt()); // 메시지 타입 (Protobuf, Rawbytes, Relay...)
            output.writeInt32NoTag(0); // 암호화 타입 (현재 없음)
            output.writeInt32NoTag(0); // Connection ID (현재 없음)

            output.writeRawBytes(message, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        }

        stream.SafeSend(buffer, output.getTotalBytesWritten());
    }


}
