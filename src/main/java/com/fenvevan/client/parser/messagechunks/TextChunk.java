package com.fenvevan.client.parser.messagechunks;

import com.fenvevan.client.parser.MessageChunk;

/**
 * A run of plain text in a message.
 */
public class TextChunk implements MessageChunk {

	private final String text;

	public TextChunk(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public int getChunkType() {
		return TYPE_TEXT;
	}
}
