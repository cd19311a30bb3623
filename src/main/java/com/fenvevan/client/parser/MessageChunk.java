/*
 * Common type for parsed message pieces, each reporting one of four integer type codes.
 */
package com.fenvevan.client.parser;

public interface MessageChunk {

	public static final int TYPE_TEXT = 0;
	
	public static final int TYPE_CHAR = 1;
	
	public static final int TYPE_EMOTICON = 2;
	
	public static final int TYPE_MARKUP = 3;
	
	public int getChunkType();	
}
