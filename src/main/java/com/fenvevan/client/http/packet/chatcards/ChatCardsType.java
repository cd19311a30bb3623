/*
 * Packet type 1, which ChatCardRequest and ChatCardResponse pass to their superclasses.
 */
package com.fenvevan.client.http.packet.chatcards;

public interface ChatCardsType {

	public static final int REQUEST = 1;
}
