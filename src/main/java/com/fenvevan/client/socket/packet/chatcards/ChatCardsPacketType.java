/*
 * Integer identifiers for the text, media and location chat card packet types.
 */
package com.fenvevan.client.socket.packet.chatcards;

public interface ChatCardsPacketType {
    public static final int TEXT_CHAT_CARD = 1;
    public static final int MEDIA_CHAT_CARD = 2;
    public static final int LOCATION_CHAT_CARD = 3;
}
