/*
 * Carries one slice of file data back for a download: requestId, offset and chunkLen as 4-byte
 * ints, then the raw bytes. FileChunk supplies the header and size, and this class handles only
 * the body.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.HexFormatter;
import com.fenvevan.client.protocol.util.Utils;

import java.nio.ByteBuffer;

public class DownloadFileResponse extends FileChunk
{
	private int			requestId;
	private int			offset;
	private int			chunkLen;
	private byte[]		data;
	
	@Override
	public byte getChunkType()
	{
		return Chunk.CHUNK_TYPE_DOWNLOAD_FILE;
	}
	
	public DownloadFileResponse()
	{
	}

	public DownloadFileResponse( int requestId,
							  int offset,
							  int chunkLen,
							  byte[] data )
	{
		this();
		
		this.requestId = requestId;
		this.offset = offset;
		this.chunkLen = chunkLen;
		this.data = data;	
	}
	
	@Override
	protected void onEncode( ByteBuffer buf, int version )
	{
		buf.putInt( requestId );
		buf.putInt( offset );
		buf.putInt( chunkLen );
		// chunkLen is written independently of data.length, while onDecode reads exactly chunkLen
		// bytes, so the two must match for the chunk to decode as sent.
		buf.put( data );
	}
	
	@Override
	protected void onDecode( ByteBuffer buf, int version ) throws ProtocolDecoderException
	{
		requestId	= buf.getInt();
		offset		= buf.getInt();
		chunkLen	= buf.getInt();
		
		// Lengths over 1,000,000 are rejected before allocating. A negative length fails at the
		// array allocation, and FileChunk reports that as a ProtocolDecoderException.
		if(chunkLen > 1000000){
			 
			throw new ProtocolDecoderException( 
					Utils.getClassName( this ) + ": Max packet size exceeded, chunkLen: " + chunkLen );
		}
		
		data = new byte[ chunkLen ];
		buf.get( data );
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

	public void setChunkLen(int chunkLen) {
		this.chunkLen = chunkLen;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData( byte[] data )
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		// In this output the label storeType shows offset and size shows chunkLen.
		return "DownloadFileResponse {" + super.toString() + " requestId=[" + requestId + "] storeType=[" + offset + "] size=[" + chunkLen + "] data=[" + HexFormatter.formatHex( data ) + "]}";
	}
}
