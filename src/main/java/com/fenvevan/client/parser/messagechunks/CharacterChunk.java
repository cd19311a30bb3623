package com.fenvevan.client.parser.messagechunks;

import com.fenvevan.client.parser.MessageChunk;

/**
 * A single markup character that may still turn out to be plain text; once its partner is found
 * it is converted to a markup chunk.
 */
public class CharacterChunk implements MessageChunk {

	private final char character;
	private int chunkType = TYPE_CHAR;

	public CharacterChunk(char character) {
		this.character = character;
	}

	public char getCharacter() {
		return character;
	}

	public void ConvertToMarkupChunk() {
		chunkType = TYPE_MARKUP;
	}

	@Override
	public int getChunkType() {
		return chunkType;
	}
}
