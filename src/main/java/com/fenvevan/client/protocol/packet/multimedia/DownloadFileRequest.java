/*
 * Asks for a slice of a file with a body of three 4-byte ints: requestId, offset and chunkLen.
 * onEncode writes them and onDecode reads them back in that same order, so the body is always 12
 * bytes. FileChunk supplies the type byte and size handling.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.nio.ByteBuffer;

public class DownloadFileRequest extends FileChunk
{
	private int			requestId;
	private int			offset;
	private int			chunkLen;
	
	@Override
	public byte getChunkType()
	{
		return Chunk.CHUNK_TYPE_DOWNLOAD_FILE;
	}
	
	public DownloadFileRequest()
	{
	}

	/**
	 * chunklen is stored as given; no range check happens here or in onDecode.
	 */
	public DownloadFileRequest( int requestId, int offset, int chunklen )
	{
		this();
		
		this.requestId = requestId;
		this.offset = offset;
		this.chunkLen = chunklen;
	}
	
	@Override
	protected void onEncode( ByteBuffer buf, int version )
	{
		buf.putInt( requestId );
		buf.putInt( offset );
		buf.putInt( chunkLen );
	}
	
	@Override
	protected void onDecode( ByteBuffer buf, int version ) throws ProtocolDecoderException
	{
		requestId	= buf.getInt();
		offset		= buf.getInt();
		chunkLen		= buf.getInt();	
	}

	public int getRequestId()
	{
		return requestId;
	}

	public void setRequestId( int requestId )
	{
		this.requestId = requestId;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getChunkLen() {
		return chunkLen;
	}

	public void setChunkLen(int chunklen) {
		this.chunkLen = chunklen;
	}

	@Override
	public String toString()
	{
		return "DownloadFileRequest {" + super.toString() + " requestId=[" + requestId + "] offset=[" + offset + "] chunkLen=[" + chunkLen + "]}";
	}
}
