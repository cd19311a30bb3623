/*
 * Encodes and decodes chunk type 5 as a response carrying file bytes: a long storeId, an int
 * length and that many data bytes. An error response, chosen through the two-argument constructor,
 * is written as the header alone. On decoding, a size of zero or less leaves storeId at 0 and data
 * null, so a null getData marks a response without a body.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.nio.ByteBuffer;

public class GetAndTransformFileResponse extends Chunk
{
    /**
     * Affects only encoding. setChunkBytes leaves it unchanged, so a default-constructed instance
     * that is then decoded reports false.
     */
    private boolean errorPacket = false;
    private long storeId;
    private byte[] data;

    public GetAndTransformFileResponse(boolean errorPacket, long storeId) {
        this.errorPacket = errorPacket;
        this.storeId = storeId;
    }

    public GetAndTransformFileResponse() {
        this(false, 0L);
    }

    public byte getChunkType() {
        return 5;
    }

    public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean responseUtf8, int mxitId) {
        int position = putHeader(buffer);

        // The error branch writes no body.
        if (this.errorPacket) {
            patchSize(buffer, position);
        } else
        {
            // setData must have been called before a non-error encode, because data.length is read
            // here.
            buffer.putLong(this.storeId);

            buffer.putInt(this.data.length);
            buffer.put(this.data);

            patchSize(buffer, position);
        }
        return buffer;
    }

    protected boolean setChunkBytes(ByteBuffer buf, int mxitId) throws ProtocolDecoderException {
        byte type = buf.get();
        if (type != getChunkType()) {
            throw new RuntimeException("Not a GetAndTranformFileResponse: (" + type + ")");
        }

        int size;
        try {
            size = buf.getInt();

            if (size > 0) {
                this.storeId = buf.getLong();

                int dataLen = buf.getInt();
                // Rejects a negative length or one larger than what is left (for example dataLen
                // 500 with 200 bytes remaining) before allocating. The exception is caught below
                // and rethrown with the generic message.
                if (dataLen < 0 || dataLen > buf.remaining()) {
                    throw new ProtocolDecoderException("GetAndTranformFileResponse: invalid data length: " + dataLen);
                }
                this.data = new byte[dataLen];
                buf.get(this.data);
            }
        }
        catch (Exception ex)
        {
            throw new ProtocolDecoderException("GetAndTranformFileResponse: cannot parse request");
        }

        if (this.log.isDebugEnabled())
            this.log.debug("GetAndTranformFileResponse: size=" + size + ", remaining=" + buf.remaining());

        return true;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getStoreId() {
        return this.storeId; }

    public byte[] getData() {
        return this.data; }

    public String toString() {
        StringBuilder sb = new StringBuilder(new StringBuilder().append("GetAndTranformFileResponse {")
                .append(super.toString())
                .append("storeId=[")
                .append(this.storeId)
                .append("dataLength=[")
                .append(this.data == null ? 0 : this.data.length)
                .append("] ").toString());

        sb.append("}");

        return sb.toString();
    }
}
