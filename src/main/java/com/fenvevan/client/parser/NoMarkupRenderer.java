/*
 * Concatenates, in array order, the strings of text chunks and the single characters of character
 * chunks into one result string.
 */
package com.fenvevan.client.parser;

import com.fenvevan.client.parser.messagechunks.CharacterChunk;
import com.fenvevan.client.parser.messagechunks.TextChunk;

/**
 * <p>Renders message chunks as plain text, keeping only text and character chunks.</p>
 */
public class NoMarkupRenderer {

	public String Render(MessageChunk[] messageChunks) {

		StringBuffer buffer = new StringBuffer();

		// An empty array gives an empty string, while a null array or a null element throws.
		for (int i = 0; i < messageChunks.length; i++) {

			MessageChunk messageChunk = messageChunks[i];

			switch (messageChunk.getChunkType()) {

				case (MessageChunk.TYPE_TEXT): {
					// The cast relies on each chunk's type code matching its class.
					buffer.append(((TextChunk) messageChunk).getText());
					break;
				}

				case (MessageChunk.TYPE_CHAR): {
					buffer.append(((CharacterChunk) messageChunk).getCharacter());
					break;
				}
			}
		}

		return buffer.toString();

	}
}
