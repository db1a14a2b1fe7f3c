/*
 * Holds the five integer fields of a frame header and the framing constants shared by
 * RequestSender and ResponseReceiver. A frame is the two MAGIC_PACKET bytes, then five varints in
 * the order data size, packet type, message type, crypt type and connection ID, then the body.
 */
package net.dalritec.scnet_android;

public final class MessageHeader {
    public static final int HEADER_ELEMENTS = 5;
    /**
     * This is the upper bound on encoded header bytes, and the receiver rejects a header whose
     * five varints are not complete within this many bytes.
     */
    public static final int MAX_PACKET_HEADER_SIZE = 35;
    /**
     * This is the largest body size accepted, in bytes; ResponseReceiver rejects larger or
     * negative sizes before reading the body.
     */
    static final int MAX_RECV_SIZE = 655350;
    public static final byte[] MAGIC_PACKET = "IJ".getBytes();

    public int mDataSize;
    public int mMessageType;
    public int mPacketType;
    public int mCryptType;
    public int mConnectionID;

    public MessageHeader() {
    }

    public MessageHeader(int payloadSize, int packetType, int messageType, int cryptType, int connectionID) {
        this.mDataSize = payloadSize;
        this.mPacketType = packetType;
        this.mMessageType = messageType;
        this.mCryptType = cryptType;
        this.mConnectionID = connectionID;
    }

    /**
     * The array needs at least two elements, and only the first two are compared.
     */
    public static boolean isValidMagicPacket(byte[] bytes) {
        return bytes[0] == MAGIC_PACKET[0] && bytes[1] == MAGIC_PACKET[1];
    }

    public enum MessageType {
        TYPE_NONE(-1),
        PROTOBUF(0),
        RAWBYTE(1),
        RAWBYTE_RELAY(2),
        PROTOBUF_RELAY(3);

        private final int code;

        MessageType(int code) {
            this.code = code;
        }

        public int toInt() { return code; }

        /**
         * Unknown codes map to TYPE_NONE, which the receiver treats as an error.
         */
        public static MessageType fromInt(int code) {
            for (MessageType type : MessageType.values()) {
                if (type.toInt() == code) {
                    return type;
                }
            }

            return MessageType.TYPE_NONE;
        }
    }
}
