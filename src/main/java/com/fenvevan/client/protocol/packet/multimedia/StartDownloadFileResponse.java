/*
 * Describes a file offered for download as chunk type 21: a request id, the file size, and the
 * file's name, MIME type and description as UTF8 strings. onEncode and onDecode, overridden from
 * FileChunk, write and read these five fields in the same order, so a field added to one must go
 * at the same place in the other.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.UTF8;

import java.nio.ByteBuffer;

/**
 * StartDownloadFileResponse
 */
public class StartDownloadFileResponse extends FileChunk {

	private int requestId;

	private int size;
	private String name;
	private String mimeType;
	/**
	 * Starts empty so that a response built with the four-argument constructor still has a
	 * description to encode.
	 */
	private String description = "";

	public StartDownloadFileResponse() {
	}

	/**
	 * 
	 * @param requestId
	 * @param fileSize
	 * @param name
	 * @param mimeType
	 */
	public StartDownloadFileResponse(int requestId, int fileSize, String name, String mimeType) {
		this();
		this.requestId = requestId;
		// The fileSize argument is stored in size, which is what getSize returns and what is
		// written second on the wire.
		this.size = fileSize;
		this.name = name;
		this.mimeType = mimeType;
	}

	/**
	 * Get the chunk type for this chunk
	 * 
	 * @return the chunk type for this chunk
	 */
	@Override
	public byte getChunkType() {
		return 21;
	}

	@Override
	protected void onEncode(ByteBuffer buf, int version) {
		buf.putInt(this.requestId);
		buf.putInt(this.size);
		buf.put(UTF8.getBytes(this.name));
		buf.put(UTF8.getBytes(this.mimeType));
		buf.put(UTF8.getBytes(this.description));
	}

	@Override
	protected void onDecode(ByteBuffer buf, int version) throws ProtocolDecoderException {
		this.requestId = buf.getInt();
		this.size = buf.getInt();
		// Each string is read back with UTF8.getString in the order onEncode wrote it with
		// UTF8.getBytes: name, MIME type, description.
		this.name = UTF8.getString(buf);
		this.mimeType = UTF8.getString(buf);
		this.description = UTF8.getString(buf);
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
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

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("StartDownloadFileResponse {" + super.toString());
		sb.append("] requestId=[").append(requestId);
		sb.append("] size=[").append(size);
		sb.append("] name=[").append(name);
		sb.append("] mimeType=[").append(mimeType);
		sb.append("] description=[").append(description);

		sb.append("]}");
		return sb.toString();
	}

}
