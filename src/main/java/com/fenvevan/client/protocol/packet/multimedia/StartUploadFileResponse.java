/*
 * Returns the request id for an upload as chunk type 19, with a single four-byte int body that
 * onEncode writes and onDecode reads back through the FileChunk hooks.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.nio.ByteBuffer;

/**
 * StartUploadFileResponse
 */
public class StartUploadFileResponse extends FileChunk {

    private int requestId;


    public StartUploadFileResponse() {
    }

    /**
     * Get the chunk type for this chunk
     * 
     * @return the chunk type for this chunk
     */
    @Override
    public byte getChunkType() {
        // Shares type 19 with StartUploadFileRequest, so the type byte alone does not tell the two
        // apart.
        return 19;
    }
    public StartUploadFileResponse (int requestId) {
    	this();
    	this.requestId = requestId;
    }
    
    @Override
    protected void onEncode(ByteBuffer buf, int version) {
        buf.putInt(this.requestId);
    }

    @Override
    protected void onDecode(ByteBuffer buf, int version) throws ProtocolDecoderException {
        this.requestId = buf.getInt();
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("StartUploadFileResponse {" + super.toString());
        sb.append(" requestId=[").append(requestId);
        sb.append("]}");
        return sb.toString();
    }

}
