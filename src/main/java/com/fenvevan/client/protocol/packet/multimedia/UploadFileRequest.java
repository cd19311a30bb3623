/*
 * Sends one slice of an upload as chunk type 20: a request id, the byte offset of the slice, its
 * length and the slice bytes. onEncode and onDecode, overridden from FileChunk, write and read
 * these fields in that order. The decoder sizes the data array from the length it reads.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.HexFormatter;
import com.fenvevan.client.protocol.util.Utils;

import java.nio.ByteBuffer;

/**
 * UploadFileRequest
 */
public class UploadFileRequest extends FileChunk {

    private int requestId;
    private int offset;
    private int chunkLen;
    byte[] data;

    public UploadFileRequest() {
    }

    /**
     * Get the chunk type for this chunk
     * 
     * @return the chunk type for this chunk
     */
    @Override
    public byte getChunkType() {
        return 20;
    }
    
    public UploadFileRequest(int requestId, int offset, int chunkSize, byte[] data) {
    	this.requestId = requestId;
    	this.offset = offset;
    	this.chunkLen = chunkSize;
    	this.data = data;
    }

    @Override
    protected void onEncode(ByteBuffer buf, int version) {
        buf.putInt(this.requestId);
        buf.putInt(this.offset);
        // chunkLen is written as set rather than from data.length, so the two must match for the
        // receiver to read exactly the slice.
        buf.putInt(this.chunkLen);
        buf.put(this.data);
    }

    @Override
    protected void onDecode(ByteBuffer buf, int version) throws ProtocolDecoderException {
        this.requestId = buf.getInt();
        this.offset = buf.getInt();
        this.chunkLen = buf.getInt();
        
    	// sanity check chunkSize
        if (this.chunkLen > 1000000) {
        	// A declared length above 1000000, such as 2000000, is rejected before any array is
        	// allocated, and the message names the concrete class.
        	throw new ProtocolDecoderException(Utils.getClassName(this) + ": Max packet size exceeded, chunkLen: " + this.chunkLen);
        }
        this.data = new byte[this.chunkLen];
        // If fewer than chunkLen bytes remain, ByteBuffer.get throws BufferUnderflowException,
        // which this method does not catch.
        buf.get(this.data);
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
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

	public void setChunkLen(int chunkSize) {
		this.chunkLen = chunkSize;
	}

	public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("UploadFileRequest {" + super.toString());
        sb.append(" requestId=[").append(requestId);
        sb.append("] offset=[").append(offset);
        sb.append("] chunkLen=[").append(chunkLen);
        // The whole slice is hex-formatted, so the string grows with the data length.
        sb.append("] data=[").append(HexFormatter.formatHex(data));
        sb.append("]}");
        return sb.toString();
    }

}
