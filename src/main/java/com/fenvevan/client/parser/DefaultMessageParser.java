package com.fenvevan.client.parser;

import com.fenvevan.client.utils.StringUtil;

import java.util.Vector;

/**
 * <p>Provides a default implementation of the MessageParser interface.</p>
 * 
 * <p>This may not be the optimal implementation, but is a first attempt 
 * to provide parsing functionality for the Markup Spec. This could be 
 * improved using a state machine, or extended to detect emoticon expressions.</p>
 * 
 */
public class DefaultMessageParser implements MessageParser {

	// better to maybe use instanceof for typing,
	// but this is cheaper
	private static final int POSSIBLE_EMOTICON = 0;
	private static final int POSSIBLE_MARKUP = 1;
	private static final int TEXT = 2;
	private static final int INDETERMINATE = 3;

	/**
	 * NULL character for comparison
	 */
	private static final char NULL = '\u0000';
	
	private static Vector defaultEmoticons;
	
	/**
	 * Once-Off initialization of default emoticon expressions.
	 * 
	 * NB: This list should be made configurable.
	 * NB: Or Efficient
	 */
	static {
		initializeDefaultEmoticons();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.fenvevan.client.parser.MessageParser#ParseMessage(java.lang.String)
	 */
	public MessageChunk[] ParseMessage(String messageBody) {

		MessageChunk[] emptyChunkArray = new MessageChunk[0];

		/*
		 * Determine null or empty string
		 */
		if (StringUtil.isNullOrWhiteSpace(messageBody)) {
			return emptyChunkArray;
		}

		ParserState state = new ParserState(messageBody);

		while (state.getNextChar() != NULL) {

			// establish category the current character falls into
			int charCategory = determineCharacterCategory(state.getCurrentChar());

			switch (charCategory) {

				case POSSIBLE_EMOTICON: {

					HandlePotentialEmoticon(state);
					break;
				}
				
				case POSSIBLE_MARKUP: {

					HandlePotentialMarkup(state);
					break;
				}
				
				case INDETERMINATE: {

					/*
					 * Possible embedded emoticon expressions. supports full
					 * domain if enough character constituents.
					 */

					char[] inputArray = state.getCharArray();
					int nextIndex = state.getIndex() + 1;

					/*
					 * Set nextCharacter to guard index array boundaries
					 */
					char nextCharacter = NULL;
					if (state.getIndex() + 1 > inputArray.length - 1) {
						// TODO: ensure we are not skipping any characters
						state.appendCurrentCharacter();
						break;
					}
					else {
						nextCharacter = inputArray[nextIndex];
					}

					/*
					 * This handles cases such as ... and also defaults the
					 * cases that do not have the potential to be emoticons.
					 */
					switch (nextCharacter) {
						case '-':
						case '+': {
							state.addMarkupChunk("" + state.getCurrentChar() + state.getNextChar());
							break;
						}
						case '{': {
							/*
							 * We have a potential curly bracket expression
							 * NB: This excludes TOKENS and user input
							 * segregation.
							 */
							int endIndex = peek(messageBody, state.getIndex(), '}');

							if (endIndex != -1) {
								StringBuffer buffer = new StringBuffer();
								buffer.append(state.getCurrentChar());
								for (int i = state.getIndex() + 1; i <= endIndex; i++)
									buffer.append(state.getCharAt(i));

								state.addEmoticonChunk(buffer.toString());
								state.setIndex(endIndex);
							}
							else {
								state.appendCurrentCharacter();
							}
							break;
						}
						default: {
							/*
							 * This should get fired if there is no expression
							 * match 
							 * Handles all other cases. 
							 * SAFE
							 */
							state.appendCurrentCharacter();
							break;
						}
					}
					break;
				} // case INDETERMINATE
				
				default: {
					state.appendCurrentCharacter();
				}
			}
		}

		return state.getMessageChunkArray();

	}

	/*
	 * initializes emoticon expressions
	 */
	private static void initializeDefaultEmoticons() {

		defaultEmoticons = new Vector();

		// smiley face
		defaultEmoticons.addElement(":-)");
		// sad face
		defaultEmoticons.addElement(":-(");
		// wink
		defaultEmoticons.addElement(";-)");
		// grin
		defaultEmoticons.addElement(":-D");
		// normal
		defaultEmoticons.addElement(":-|");
		// homerggg
		defaultEmoticons.addElement(":-O");
		// raspberry
		defaultEmoticons.addElement(":-P");
		// how embarrassing that I have been
		// caught red-handed
		defaultEmoticons.addElement(":-$");
		// cool
		defaultEmoticons.addElement("8-)");
		// hot
		defaultEmoticons.addElement("(H)");
		// frown
		defaultEmoticons.addElement("(F)");
		// male
		defaultEmoticons.addElement("(m)");
		// female
		defaultEmoticons.addElement("(f)");
		// party
		defaultEmoticons.addElement("(*)");
		// cup of coffee
		defaultEmoticons.addElement("(c)");
		// kiss
		defaultEmoticons.addElement("(x)");
		// information
		defaultEmoticons.addElement("(i)");
		// chilli
		defaultEmoticons.addElement(":-e");
		// angry
		defaultEmoticons.addElement(":-x");
		// mobile
		defaultEmoticons.addElement("(z)");
		// thumbs up
		defaultEmoticons.addElement("(U)");
		// envelope
		defaultEmoticons.addElement("(G)");
		// suprised
		defaultEmoticons.addElement(":o(");

		// Initial Emoticons
		// straight face
		defaultEmoticons.addElement(":-{");
		// straight wink
		defaultEmoticons.addElement(":-}");
		// cry
		defaultEmoticons.addElement("8-o");
		// : confused
		defaultEmoticons.addElement(":'(");
		// sealed lips
		defaultEmoticons.addElement(":-?");
		// smirk
		defaultEmoticons.addElement(":-~");
		// bored
		defaultEmoticons.addElement(":-z");
		// salute
		defaultEmoticons.addElement(":L)");
		// Nerd
		defaultEmoticons.addElement("8-|");
		// alien
		defaultEmoticons.addElement("P-)");
		// ninja
		defaultEmoticons.addElement(":-[");
		// Princess
		defaultEmoticons.addElement(":-<");
		// Baby
		defaultEmoticons.addElement(":-,");
		// Baby Angel
		defaultEmoticons.addElement(":-C");
		// musical note
		defaultEmoticons.addElement(":-s");
	}

	/*
	 * Categorizes the current character
	 */
	private static int determineCharacterCategory(char character) {

		switch (character) {

			case ':':
			case ';':
			case '8':
			case 'P':
			case '(': {
				return POSSIBLE_EMOTICON;
			}
			
			case '*':
			case '$':
			case '/':
			case '_':
			case '#': {
				return POSSIBLE_MARKUP;
			}

			case '.': {
				return INDETERMINATE;
			}

			default: {
				return TEXT;
			}
		}
	}

	private static boolean isEmoticonShortcut(char first, char second) {

		switch (first) {
			case ':': {
				switch (second) {
					case ')':
					case ',':
					case 'D':
					case '(':
					case 'P':
					case '?':
					case 'C':
					case 's':
					case 'O':
					case 'x':
					case '<':
					case 'e':
					case 'z':
					case '|':
					case '[':
					case '$':
					case '~':
					case '{':
					case '}': {
						return true;
					}
				}
				break;
			}

			case '8': {
				switch (second) {
					case ')':
					case 'o':
					case '|': {
						return true;
					}
				}
				break;
			}
			
			case ';': {
				switch (second) {
					case ')': {
						return true;
					}
				}
			}
		}
		return false;
	}

	/*
	 * Checks whether the three characters form one of the default emoticon
	 * expressions
	 */
	private static boolean isEmoticon(char char1, char char2, char char3) {

		StringBuffer buffer = new StringBuffer().append(char1).append(char2).append(char3);

		return defaultEmoticons.contains(buffer.toString());
	}

	private static void HandlePotentialEmoticon(ParserState state) {

		char currentCharacter = state.getCurrentChar();

		int index = state.getIndex();
		char[] charArray = state.getCharArray();
		int length = charArray.length;

		/*
		 * Enough characters remain for emoticon expression?
		 */
		int nextIndex = index + 1;
		if (nextIndex < length) {
		}
		else {
			state.appendCurrentCharacter();
			return;
		}

		int nextNextIndex = index + 2;

		if (nextIndex < length && isEmoticonShortcut(currentCharacter, charArray[nextIndex])) {
			state.addEmoticonChunk("" + currentCharacter + charArray[nextIndex]);
			state.setIndex(nextIndex);
		}
		else if (nextNextIndex < length
			&& isEmoticon(currentCharacter, charArray[nextIndex], charArray[nextNextIndex])) {
			state.addEmoticonChunk("" + currentCharacter + charArray[nextIndex] + charArray[nextNextIndex]);
			state.setIndex(nextNextIndex);
		}
		else {
			state.appendCurrentCharacter();
		}
	}

	/*
	 * Handles bold, underline, link, italic and colour markup characters
	 */
	private static void HandlePotentialMarkup(ParserState state) {

		char currentCharacter = state.getCurrentChar();
		
		switch (currentCharacter) {
		
			case '*': {
				state.setPotentialBoldMarker();
				break;
			}
			
			case '_': {
				state.setPotentialUnderlineMarker();
				break;
			}
			
			case '$': {
				state.setPotentialLinkMarker();
				break;				
			}
			
			case '#': {
				int index = state.getIndex();
				char[] charArray = state.getCharArray();
				int length = charArray.length;
				int colourEndIndex = index + 6;
				// evaluate if enough characters remain for colour expression?
				if (!(colourEndIndex < length)) {
					state.appendCurrentCharacter();
					break;
				}
				
				char[] colourNumber = new char[6];
				int colourNumberPointer = 0;
				boolean validMarker = true;
				
				// check if all remaining characters are hex digits or '?'
				for (int i = index + 1; i <= colourEndIndex; i++) {
					char next = charArray[i];
					if (next == '?' || StringUtil.isHexDigit(next)) {
						colourNumber[colourNumberPointer++] = next;
					}
					else {
						validMarker = false;
						colourNumber = null;
						break;
					}
				}
				
				if (validMarker) {
					state.addMarkupChunk("#" + new String(colourNumber));
					state.setIndex(colourEndIndex);
				}
				else {
					state.appendCurrentCharacter();
				}
				
				break;
			}

			case '/': {
				state.setPotentialItalicMarker();
				break;
			}
			
			default: {
				state.appendCurrentCharacter();
			}
		}
	}

	/*
	 * Scans ahead to provide look-ahead function for 'scope register'
	 */
	private static int peek(String string, int index, char target) {
		if (index < string.length()) {
			for (int i = index; i < string.length(); i++) {
				if (string.charAt(i) == target) {
					return i;
				}
			}
		}
		return -1;
	}
}
