/*
 * Enumerates connection kinds with fixed integer codes, which the rendezvous callbacks report;
 * toInt and fromInt convert in both directions.
 */
package net.dalritec.scnet_android;

public enum Connection {
    NONE(0),
    DIRECT_CONNECTION(1),
    REVERSE_CONNECTION(2),
    EQUAL_NAT(3),
    UDP_HOLE_PUNCHING(4),
    RELAY(5),
    PUBLIC(6),
    PRIVATE(7);

    private final int code;

    Connection(int code) {
        this.code = code;
    }

    public int toInt() { return code; }

    /**
     * This is a linear scan, and an unmatched code such as 9 returns NONE rather than throwing.
     */
    public static Connection fromInt(int code) {
        for (Connection type : Connection.values()) {
            if (type.toInt() == code) {
                return type;
            }
        }
        return Connection.NONE;
    }
}
