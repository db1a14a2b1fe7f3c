/*
 * Assigns integer codes to rendezvous packet types. A constant with an explicit code takes that
 * code and resets a counter, and each later constant without a code takes the next integer, so the
 * codes follow declaration order.
 */
package net.dalritec.scnet_android;

public enum RendezvousPacketType {
    NONE(0),
    REGISTRATION_RENDEZVOUS_CLIENT_REQUEST(10000),
    REGISTRATION_RENDEZVOUS_CLIENT_SUCCESS,
    REGISTRATION_RELAY_SERVER_REQUEST,
    REGISTRATION_RELAY_SERVER_SUCCESS,
    PING_REQUEST,
    PING_RESPONSE,

    CONNECTION_REQUEST,
    CONNECTION_ID_CREATED,
    CONNECTION_ID_RECEIVED,
    CONNECTION_TARGET_INVALID,
    CONNECTION_FAILED,

    RELAY_SERVICE_REQUEST,
    RELAY_SERVICE_READY,
    RELAY_SERVER_INFORMATION,

    REGISTRATION_RELAY_PEER_REQUEST,
    RELAY_SESSION_CREATED,
    RELAY_SESSION_INVALID,
    CONNECTION_RELAY_SERVICE_SUCCESS,
    CONNECTION_RELAY_SERVICE_FAILED,

    DIRECT_CONNECTION_AVAILABLE,
    DIRECT_CONNECTION_REQUEST,
    DIRECT_CONNECTION_RESPONSE,

    REVERSE_CONNECTION_READY,
    REVERSE_CONNECTION,
    REVERSE_CONNECTION_REQUEST,
    REVERSE_CONNECTION_RESPONSE,

    UDP_HOLE_PUNCHING_AVAILABLE,
    UDP_HOLE_PUNCHING_REQUEST,
    UDP_HOLE_PUNCHING_RESPONSE,

    RENDEZVOUS_MSG_END;

    private final int code;

    RendezvousPacketType() {
        this.code = Counter.nextCode;
        Counter.nextCode++;
    }
    RendezvousPacketType(int code) {
        this.code = code;
        Counter.nextCode = this.code + 1;
    }

    /**
     * The counter lives in a nested class because an enum constructor may not read the enum's own
     * non-constant static fields. For example, NONE(0) sets it to 1 and
     * REGISTRATION_RENDEZVOUS_CLIENT_REQUEST(10000) sets it to 10001, so
     * REGISTRATION_RENDEZVOUS_CLIENT_SUCCESS is 10001 and RENDEZVOUS_MSG_END is 10029. Inserting
     * or moving a constant shifts every later code.
     */
    private static class Counter {
        private static int nextCode;
    }

    public int toInt() { return code; }

    public static RendezvousPacketType fromInt(int code) {
        for (RendezvousPacketType type : RendezvousPacketType.values()) {
            if (type.toInt() == code) {
                return type;
            }
        }
        return RendezvousPacketType.NONE;
    }
}
