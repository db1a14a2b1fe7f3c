/*
 * Carries one queued outgoing message for RequestSender, holding its kind, packet type, payload
 * object and length.
 */
package net.dalritec.scnet_android;

public class MessageWrapper {
    MessageHeader.MessageType messageType;
    int packetType;
    Object objMessage;
    int length;
}
