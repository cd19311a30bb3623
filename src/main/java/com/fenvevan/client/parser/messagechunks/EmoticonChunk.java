/*
 * Holds the text of one emoticon shortcut as a message chunk whose type is always the emoticon
 * type.
 */
package com.fenvevan.client.parser.messagechunks;

import com.fenvevan.client.parser.MessageChunk;

/**
 * An emoticon shortcut found in a message.
 */
public class EmoticonChunk implements MessageChunk {

	private final String text;

	public EmoticonChunk(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public int getChunkType() {
		return TYPE_EMOTICON;
	}
}
