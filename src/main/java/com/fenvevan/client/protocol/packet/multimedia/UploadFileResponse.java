package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.UTF8;

import java.nio.ByteBuffer;

/**
 * Upload response chunk. Its body is a 4-byte request id, one flag byte, then the UTF-8 file id.
 * onDecode must read the fields in exactly this order.
 */
public class UploadFileResponse extends FileChunk {

    /** The id of the outgoing file transfer request */
    private int requestId;
    /** true if all file chunks have been processed */
    private boolean requestComplete;
    /** The id of the uploaded file, if applicable */
    private String fileId;

    /**
     * Leaves every field at its default so that onDecode can fill them.
     */
    public UploadFileResponse() {
    }

    /**
     * @param requestId
     */
    public UploadFileResponse(int requestId) {
        this.requestId = requestId;
        this.requestComplete = false;
        this.fileId = "";
    }

    /**
     * @param requestId
     * @param requestComplete
     * @param fileId
     */
    public UploadFileResponse(int requestId, boolean requestComplete, String fileId) {
        this.requestId = requestId;
        this.requestComplete = requestComplete;
        this.fileId = fileId;
    }

    @Override
    public byte getChunkType() {
        // Fixed chunk type code that marks this chunk as an upload response.
        return 20;
    }

    @Override
    protected void onEncode(final ByteBuffer buf, final int version) {
        // Keep this order (int, byte, string) in step with onDecode. Any change here is a
        // wire-format change.
        buf.putInt(requestId);
        // The flag is one byte: 1 for complete, 0 otherwise.
        buf.put((byte) (requestComplete ? 1 : 0));
        buf.put(UTF8.getBytes(fileId));
    }

    @Override
    protected void onDecode(final ByteBuffer buf, final int version) throws ProtocolDecoderException {
        this.requestId = buf.getInt();
        // Any flag byte other than 1, including 2 or -1, decodes as false.
        this.requestComplete = (buf.get() == 1);
        this.fileId = UTF8.getString(buf);
    }

    /**
     * @return the requestId
     */
    public int getRequestId() {
        return requestId;
    }

    /**
     * @param requestId
     *            the requestId to set
     */
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    /**
     * @return the requestComplete
     */
    public boolean isRequestComplete() {
        return requestComplete;
    }

    /**
     * @param requestComplete
     *            the requestComplete to set
     */
    public void setRequestComplete(boolean requestComplete) {
        this.requestComplete = requestComplete;
    }

    /**
     * @return the fileId
     */
    public String getFileId() {
        return fileId;
    }

    /**
     * @param fileId
     *            the fileId to set
     */
    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    @Override
    public String toString() {
        return "UploadFileResponse {" +
                super.toString() +
                " requestId=[" +
                this.requestId +
                "] requestComplete=[" +
                this.requestComplete +
                "] fileId=[" +
                this.fileId +
                "]}";
    }
}
