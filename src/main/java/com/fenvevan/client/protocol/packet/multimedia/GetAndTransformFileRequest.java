/*
 * Encodes and decodes chunk type 5 as a request for a stored file, identified by a long storeId,
 * plus an image transformation held as a ManipulateImage. The transformation is set by
 * addManipulateImage or by decoding. It is handed to Transform.encode and Transform.decode
 * together with mxitId, so its wire form is left entirely to Transform. The body is the storeId
 * followed by whatever Transform writes.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.packet.multimedia.transform.ManipulateImage;
import com.fenvevan.client.protocol.packet.multimedia.transform.Transform;

import java.nio.ByteBuffer;

public class GetAndTransformFileRequest extends Chunk
{
    private long storeId;
    private ManipulateImage manipulateImage;

    public GetAndTransformFileRequest() {
        // Defaults to storeId 0 with no transformation, so setChunkBytes can fill both fields.
        this(0L);
    }

    public GetAndTransformFileRequest(long storeId) {
        this.storeId = storeId;
    }

    public byte getChunkType() {
        return 5;
    }

    public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean responseUtf8, int mxitId) {
        int position = putHeader(buffer);
        buffer.putLong(this.storeId);

        // manipulateImage is still null here if addManipulateImage was never called, and that null
        // goes to Transform.encode unchanged.
        Transform.encode(buffer, this.manipulateImage, mxitId);

        patchSize(buffer, position);
        return buffer;
    }

    protected boolean setChunkBytes(ByteBuffer buf, int mxitId) throws ProtocolDecoderException {
        byte type = buf.get();
        if (type != getChunkType()) {
            throw new RuntimeException("Not a GetAndTransformFileRequest: (" + type + ")");
        }

        int size;
        try {
            size = buf.getInt();
            this.storeId = buf.getLong();
            // The cast throws ClassCastException if Transform.decode returns another transform
            // type, and the catch below turns that into a ProtocolDecoderException.
            this.manipulateImage = (ManipulateImage) Transform.decode(buf, mxitId);
        }
        catch (Exception ex)
        {
            // Every read failure, including a buffer that runs short, gets this one message, and
            // the original exception is not attached.
            throw new ProtocolDecoderException("GetAndTranformFileRequest: cannot parse request");
        }

        // size comes from the header and is only logged; it does not bound the reads above.
        if (this.log.isDebugEnabled())
            this.log.debug("GetAndTranformFileRequest: size=" + size + ", remaining=" + buf.remaining());

        return true;
    }

    public final void addManipulateImage(int width, int height, int maintainAspect, int colorDepth, String format)
    {
        this.manipulateImage = new ManipulateImage(width, height, maintainAspect, colorDepth, format);
    }

    public ManipulateImage getManipulateImage() {
        return this.manipulateImage;
    }

    public long getStoreId() {
        return this.storeId;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("GetAndTranformFileRequest {" + super.toString() + " storeId=[" + this.storeId + "] manipulateImages=[" + this.manipulateImage);
        sb.append("]}");

        return sb.toString();
    }
}
