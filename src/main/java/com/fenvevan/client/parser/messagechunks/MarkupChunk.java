package com.fenvevan.client.parser.messagechunks;

import com.fenvevan.client.parser.MessageChunk;

/**
 * A markup expression found in a message.
 */
public class MarkupChunk implements MessageChunk {

	private final String expression;

	public MarkupChunk(String expression) {
		this.expression = expression;
	}

	@Override
	public int getChunkType() {
		return TYPE_MARKUP;
	}
}
