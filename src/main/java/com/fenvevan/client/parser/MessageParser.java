/*
 * Contract for turning a message body string into an array of chunks.
 */
package com.fenvevan.client.parser;

public interface MessageParser {

	public MessageChunk[] ParseMessage(String messageBody);
}
