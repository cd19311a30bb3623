package com.fenvevan.client.parser;

import com.fenvevan.client.parser.messagechunks.CharacterChunk;
import com.fenvevan.client.parser.messagechunks.EmoticonChunk;
import com.fenvevan.client.parser.messagechunks.MarkupChunk;
import com.fenvevan.client.parser.messagechunks.TextChunk;

import java.util.Vector;

/**
 * <p>Maintains state for the DefaultMessageParser</p>
 * 
 */
public class ParserState {

	private static final char NULL = '\u0000';

	private char[] chars;
	private int index;
	private Vector messageChunkVector;

	private Vector boldMarkers;
	private Vector underlineMarkers;
	private Vector italicMarkers;
	private Vector linkMarkers;

	private StringBuffer buffer;

	protected ParserState(String input) {

		chars = input.toCharArray();
		messageChunkVector = new Vector();
		index = -1;
	}

	protected void addEmoticonChunk(final String expression) {

		appendTextChunkIfNecessary();

		messageChunkVector.addElement(new EmoticonChunk(expression));
	}

	protected void addMarkupChunk(final String expression) {

		appendTextChunkIfNecessary();

		messageChunkVector.addElement(new MarkupChunk(expression));
	}

	protected void appendCurrentCharacter() {

		if (buffer == null) {
			buffer = new StringBuffer();
		}

		buffer.append(getCurrentChar());
	}

	protected void appendMarkupChunk(final String expression) {

		messageChunkVector.addElement(new MarkupChunk(expression));
	}

	protected char[] getCharArray() {
		return chars;
	}

	protected char getCharAt(int index) {
		return chars[index];
	}

	protected char getCurrentChar() {
		return chars[index];
	}

	protected int getIndex() {
		return index;
	}

	protected MessageChunk[] getMessageChunkArray() {

		MessageChunk[] messageChunks = new MessageChunk[messageChunkVector.size()];

		messageChunkVector.copyInto(messageChunks);

		ToggleMarkupPointers(boldMarkers, messageChunks);
		ToggleMarkupPointers(italicMarkers, messageChunks);
		ToggleMarkupPointers(underlineMarkers, messageChunks);
		ToggleMarkupPointers(linkMarkers, messageChunks);

		return messageChunks;
	}

	/**
	 * <p>Advances to the next character. Returns NULL at the end of the input,
	 * flushing any pending text first.</p>
	 */
	protected char getNextChar() {

		char ret = NULL;

		int nextIndex = index + 1;
		if (nextIndex <= chars.length - 1) {
			ret = chars[++index];
		}

		if (ret == NULL) {
			appendTextChunkIfNecessary();
		}

		return ret;
	}

	protected void setIndex(final int index) {
		this.index = index;
	}

	protected void setPotentialBoldMarker() {

		if (boldMarkers == null) {
			boldMarkers = new Vector();
		}

		appendTextChunkIfNecessary();
		messageChunkVector.addElement(new CharacterChunk(getCurrentChar()));

		boldMarkers.addElement(getCurrentPositionInMessageChunks());
	}

	protected void setPotentialItalicMarker() {

		if (italicMarkers == null) {
			italicMarkers = new Vector();
		}

		appendTextChunkIfNecessary();
		messageChunkVector.addElement(new CharacterChunk(getCurrentChar()));

		italicMarkers.addElement(getCurrentPositionInMessageChunks());
	}

	protected void setPotentialLinkMarker() {

		if (linkMarkers == null) {
			linkMarkers = new Vector();
		}

		appendTextChunkIfNecessary();
		messageChunkVector.addElement(new CharacterChunk(getCurrentChar()));

		linkMarkers.addElement(getCurrentPositionInMessageChunks());
	}

	protected void setPotentialUnderlineMarker() {

		if (underlineMarkers == null) {
			underlineMarkers = new Vector();
		}

		appendTextChunkIfNecessary();
		messageChunkVector.addElement(new CharacterChunk(getCurrentChar()));

		underlineMarkers.addElement(getCurrentPositionInMessageChunks());
	}

	/**
	 * Must be an even number of markers in order for them to be legitimate.
	 * Weak check.
	 */
	private static void ToggleMarkupPointers(Vector markupVector, MessageChunk[] messageChunks) {

		if (markupVector == null || markupVector.size() <= 1)
			return;

		int size = markupVector.size();
		boolean isEven = size % 2 == 0;

		if (isEven) {
			for (int i = 0; i < size; i++) {
				((CharacterChunk)messageChunks[((Integer)markupVector.elementAt(i)).intValue()]).ConvertToMarkupChunk();
			}
		}
		else {
			for (int i = 0; i < size; i++) {
				if (i + 1 != size)
					((CharacterChunk)messageChunks[((Integer)markupVector.elementAt(i)).intValue()]).ConvertToMarkupChunk();
			}
		}
	}

	private Integer getCurrentPositionInMessageChunks() {
		return new Integer(messageChunkVector.size() - 1);
	}

	private void appendTextChunkIfNecessary() {

		if (buffer != null && buffer.length() > 0) {
			messageChunkVector.addElement(new TextChunk(buffer.toString()));
			buffer = new StringBuffer();
		}
	}
}
