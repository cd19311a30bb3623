/*
 * Runs a string through DefaultMessageParser and reduces the resulting chunks: it collects
 * emoticon texts, rebuilds plain text from the chunks, or hands them to NoMarkupRenderer. Each
 * method builds its own parser per call, so no parser state is shared between calls.
 */
package com.fenvevan.client.utils;

import com.fenvevan.client.parser.DefaultMessageParser;
import com.fenvevan.client.parser.MessageChunk;
import com.fenvevan.client.parser.NoMarkupRenderer;
import com.fenvevan.client.parser.messagechunks.CharacterChunk;
import com.fenvevan.client.parser.messagechunks.EmoticonChunk;
import com.fenvevan.client.parser.messagechunks.TextChunk;

import java.util.Vector;

/**
 * Contains utility methods for working with markup within strings.
 */
public class MarkupUtils 
{

	/**
	 * Returns a Vector of Strings, one per emoticon chunk in parse order; repeated emoticons
	 * appear repeatedly, and input without emoticons gives an empty Vector.
	 */
	public static Vector getEmoticonShortcutsFromString(String inputString)
	{
		Vector result = new Vector();
		
		// Create a parser
		DefaultMessageParser parser = new DefaultMessageParser();
		MessageChunk[] messageChunks = parser.ParseMessage(inputString);
		
		for (int i = 0; i < messageChunks.length; i++)
		{
			MessageChunk chunk = messageChunks[i];
			
			// 2 = emoticon chunk
			if (chunk.getChunkType() == 2)
			{
				EmoticonChunk textChunk = (EmoticonChunk)chunk;
				result.addElement(textChunk.getText());
			}
		}
		
		return result;
	}
	
	public static String stripMarkup(String inputString)
	{
		// Create a parser
		DefaultMessageParser parser = new DefaultMessageParser();
		MessageChunk[] messageChunks = parser.ParseMessage(inputString);
		
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < messageChunks.length; i++)
		{
			MessageChunk chunk = messageChunks[i];


			// Chunk types other than 0, 1 and 2 add nothing, so their content is dropped;
			// emoticons stay in as their text.
			switch (chunk.getChunkType())
			{
			case 1: // character chunk
				CharacterChunk characterChunk = (CharacterChunk)chunk;
				result.append(characterChunk.getCharacter());
				break;

			case 2: // emoticon chunk
				EmoticonChunk emoticonChunk = (EmoticonChunk)chunk;
				result.append(emoticonChunk.getText());
				break;

			case 0: // text chunk
				TextChunk textChunk = (TextChunk)chunk;
				result.append(textChunk.getText());
				break;

			}
		}
		
		return result.toString();
	}
	
	public static String stripMarkupAndEmoticons(String inputString)
	{
		// Create a parser
		DefaultMessageParser parser = new DefaultMessageParser();
		MessageChunk[] messageChunks = parser.ParseMessage(inputString);
		
		// All rendering decisions are left to NoMarkupRenderer; this method only supplies the
		// parsed chunks.
		NoMarkupRenderer renderer = new NoMarkupRenderer();
		String result = renderer.Render(messageChunks);
		
		return result;
	}
}
