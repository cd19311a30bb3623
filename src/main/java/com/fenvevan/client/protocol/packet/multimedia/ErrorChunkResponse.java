package com.fenvevan.client.protocol.packet.multimedia;

import java.nio.ByteBuffer;

/**
 * Chunk with a caller-chosen type and no body.
 */
public class ErrorChunkResponse extends Chunk  {

	private byte chunkType;

	public ErrorChunkResponse( byte chunkType )
	{
		this.chunkType			= chunkType;
	}
	
	@Override
	public byte getChunkType() {
		return chunkType;
	}

	@Override
	public ByteBuffer getChunkBytes( ByteBuffer buffer, boolean isUtf8Expected, int version) {
		buffer.put( getChunkType() );
		// Size 0, since there is no body.
		buffer.putInt(0);
		return buffer;
	}

	@Override
	protected boolean setChunkBytes(ByteBuffer buf, int version) {
		// Reads the type and the size, which is 0 as there is no body.
		buf.get();
		buf.getInt();
		return true;
	}

}
