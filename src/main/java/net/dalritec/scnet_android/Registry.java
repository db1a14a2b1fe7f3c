/*
 * Keeps process-wide static tables that tie protobuf message classes and raw-byte handlers to
 * integer packet types, parsers and callbacks. RequestSender asks it for the packet type of an
 * outgoing protobuf message, and ResponseReceiver asks it for the parser and callback of an
 * incoming packet type. A protobuf message class therefore has to be registered before it is sent
 * or received.
 */
package net.dalritec.scnet_android;

import android.util.SparseArray;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.util.HashMap;
import java.util.Map;

public class Registry {
    /**
     * The key is the class's simple name, so classes with the same simple name in different
     * packages share one entry and the later registration wins.
     */
    private static Map<String, Integer> mTypeMap = new HashMap<>();
    private static SparseArray<Parser> mParserSparseArray = new SparseArray<>();

    private static SparseArray<ProtobufCallback> mProtobufCallbackSparseArray = new SparseArray<>();
    private static SparseArray<RawbyteCallback> mRawbyteCallbackSparseArray = new SparseArray<>();

    public interface ProtobufCallback {
        void onCallback(MessageLite protobufMessage);
    }

    public interface RawbyteCallback {
        void onCallback(int packetType, byte[] data, int length);
    }

    public Registry() {
    }

    /**
     * Registering a packet type again replaces its parser, while a null callback leaves any
     * earlier callback in place.
     */
    public static void registMessage(MessageLite classInstance, int packetType, ProtobufCallback callback) {
        mTypeMap.put(classInstance.getClass().getSimpleName(), packetType);
        mParserSparseArray.put(packetType, classInstance.getParserForType());
        if(callback != null)
            mProtobufCallbackSparseArray.put(packetType, callback);
    }

    public static void registMessage(int packetType, RawbyteCallback callback) {
        if(callback != null)
            mRawbyteCallbackSparseArray.put(packetType, callback);
    }

    /**
     * This throws rather than returning a default, so sending an unregistered message fails on the
     * caller's thread before anything is queued.
     */
    static int GetPacketType(MessageLite message) {
        if (mTypeMap.isEmpty())
            throw new RuntimeException("You must regist protobuf messages");

        if (mTypeMap.containsKey(message.getClass().getSimpleName())) {
            return mTypeMap.get(message.getClass().getSimpleName());
        } else {
            throw new RuntimeException("Trying to get unknown type");
        }
    }

    static MessageLite GetMessage(int packetType, byte[] data) {
        if (mParserSparseArray.size() == 0)
            throw new RuntimeException("You must regist protobuf messages");

        // An unregistered packetType yields a null parser, and parseFrom then fails with a
        // RuntimeException; ResponseReceiver turns this into an IOException.
        Parser parser = mParserSparseArray.get(packetType);
        try {
            return (MessageLite) parser.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            // A body that fails to parse is printed here and then reported as the RuntimeException
            // below.
            e.printStackTrace();
        }

        throw new RuntimeException("Trying to get unknown type");
    }

    /**
     * Both lookups return null when no callback was registered for the type, and the receiver then
     * drops the message.
     */
    static ProtobufCallback GetProtobufCallback(int packetType) {
        return mProtobufCallbackSparseArray.get(packetType);
    }
    static RawbyteCallback GetRawbyteCallback(int packetType) {
        return mRawbyteCallbackSparseArray.get(packetType);
    }
}
