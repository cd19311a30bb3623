/*
 * Asks to start an upload as chunk type 19, giving a storage type, the file size and the file's
 * name, MIME type and description. onEncode and onDecode, overridden from FileChunk, write and
 * read two ints and then three UTF8 strings, in one order that both must keep.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.UTF8;

import java.nio.ByteBuffer;

/**
 * StartUploadFileRequest
 */
public class StartUploadFileRequest extends FileChunk {

    private int storeType;
    private int size;
    private String name;
    /**
     * Defaults to empty so a request made with the three-argument constructor has a description to
     * encode.
     */
    private String description = "";
    private String mimeType;

    public StartUploadFileRequest() {
    }

    /**
     * Get the chunk type for this chunk
     * 
     * @return the chunk type for this chunk
     */
    @Override
    public byte getChunkType() {
        // StartUploadFileResponse uses the same type 19, so the type byte alone does not separate
        // request from response.
        return 19;
    }
    
    public StartUploadFileRequest (int size, String name, String mimeType) {
    	// storeType is not set here and keeps 0 unless setStoreType is called before encoding.
    	this();
    	this.size = size;
    	this.name = name;
    	this.mimeType = mimeType;
    }

    @Override
    public void onEncode(ByteBuffer buf, int version) {
        buf.putInt(this.storeType);
        buf.putInt(this.size);
        // The strings go in the order name, MIME type, description, which differs from the field
        // and toString order; onDecode reads them back in this wire order.
        buf.put(UTF8.getBytes(this.name));
        buf.put(UTF8.getBytes(this.mimeType));
        buf.put(UTF8.getBytes(this.description));
    }

    @Override
    protected void onDecode(ByteBuffer buf, int version) throws ProtocolDecoderException {
        this.storeType = buf.getInt();
        this.size = buf.getInt();
        this.name = UTF8.getString(buf);
        this.mimeType = UTF8.getString(buf);
        this.description = UTF8.getString(buf);
    }

    public int getStoreType() {
        return storeType;
    }

    public void setStoreType(int storeType) {
        this.storeType = storeType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int fileSize) {
        this.size = fileSize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("StartUploadFileRequest {" + super.toString());
        sb.append("] storeType=[").append(storeType);
        sb.append("] size=[").append(size);
        sb.append("] name=[").append(name);
        sb.append("] description=[").append(description);
        sb.append("] mimeType=[").append(mimeType);
        sb.append("]}");
        return sb.toString();
    }

}
