/*
 * Carries a download request of chunk type 21, holding a storage type, a file identifier and an
 * optional image transform. The body is handled by the onEncode and onDecode hooks overridden from
 * FileChunk. They write and read the fields in one fixed order: an int, a UTF8-encoded string,
 * then whatever Transform writes for the transform.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.packet.multimedia.transform.ManipulateImage;
import com.fenvevan.client.protocol.packet.multimedia.transform.Transform;
import com.fenvevan.client.protocol.util.UTF8;

import java.nio.ByteBuffer;

/**
 * StartDownloadFileRequest
 */
public class StartDownloadFileRequest extends FileChunk {

    private ManipulateImage manipulateImage;
    private int storeType;
    private String fileId;

    public StartDownloadFileRequest() {}

    /**
     * Get the chunk type for this chunk
     * 
     * @return the chunk type for this chunk
     */
    @Override
    public byte getChunkType() {
        // The response class uses the same type 21, so the type byte alone does not tell request
        // from response.
        return 21;
    }
    
    public StartDownloadFileRequest(int storeType, String fileId) {
    	this();
    	this.storeType = storeType;
    	this.fileId = fileId;
    }

    @Override
    protected void onEncode(ByteBuffer buf, int version) {
        buf.putInt(this.storeType);
        buf.put(UTF8.getBytes(this.fileId));
        Transform.encode(buf, manipulateImage, version);
    }

    @Override
    protected void onDecode(ByteBuffer buf, int version) throws ProtocolDecoderException {
        this.storeType = buf.getInt();
        this.fileId = UTF8.getString(buf);
        // Transform.decode returns a general value that is cast to ManipulateImage, so a decoded
        // transform of another class raises ClassCastException here.
        manipulateImage = (ManipulateImage) Transform.decode(buf, version);
    }

    public int getStoreType() {
        return storeType;
    }

    public void setStoreType(int storeType) {
        this.storeType = storeType;
    }

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

    public ManipulateImage getManipulateImage() {
        return manipulateImage;
    }

    public void setManipulateImage(ManipulateImage value) {
        this.manipulateImage = value;
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("StartDownloadFileRequest {" + super.toString());
		sb.append("] storeType=[").append(storeType);
		sb.append("] fileId=[").append(fileId);

        sb.append("] manipulateImage=[").append(manipulateImage);
		sb.append("]}");
		return sb.toString();
	}

}
