/*
 * Carries one fragment as chunk type 17: an eight-byte unique id, a four-byte length and then that
 * many data bytes. getChunkBytes writes the header and the body, then patches the header size.
 * setChunkBytes reads the body back and turns any malformed input into a ProtocolDecoderException.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class StartReceiveFragmentRequest extends Chunk {

    private long uniqueId = 0;

    private int length = 0;
    private byte[] data;

    /**
     * Constructor for StartReceiveFragmentRequest
     */
    public StartReceiveFragmentRequest() {
    }

    @Override
    public byte getChunkType() {
        return 17;
    }

    public StartReceiveFragmentRequest(long uniqueId, int length, byte[] data) {
        this();
        this.uniqueId = uniqueId;
        this.length = length;
        this.data = data;
    }

    @Override
    public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version) {
        int sizePos = putHeader(buffer);

        buffer.putLong(uniqueId);
        // The length field is written as set, not taken from data, so it must equal data.length or
        // the decoder will read a different number of bytes than were sent.
        buffer.putInt(length);
        buffer.put(data);

        // patch chunk header size after writing content.
        patchSize(buffer, sizePos);

        return buffer;
    }

    @Override
    protected boolean setChunkBytes(ByteBuffer buf, int version) throws ProtocolDecoderException {
        byte chunkType = buf.get();
        if (chunkType != getChunkType()) {
            throw new RuntimeException("Not a StartReceiveFragment: (" + chunkType + ")");
        }

        int size;
        try {

            // The header's size is read only to step past it and to appear in the debug log; the
            // data length comes from the body's own length field.
            size = buf.getInt();

            this.uniqueId = buf.getLong();
            this.length = buf.getInt();
            // Rejecting a length beyond the bytes left stops a large array being allocated for a
            // truncated chunk; for example, a length of 500 with 200 bytes left fails here.
            if (length > buf.remaining()) {
                throw new BufferUnderflowException();
            }
            this.data = new byte[length];
            buf.get(this.data);

        } catch (Exception ex) {
            throw new ProtocolDecoderException("StartReceiveFragment: cannot parse request");
        }

        if (log.isDebugEnabled()) {
            log.debug("StartReceiveFragment: size=" + size + ", remaining=" + buf.remaining());
        }

        return true;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public int getLength() {
        return this.length;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("StartReceiveFragment {" + super.toString());
        sb.append(" uniqueId=[").append(uniqueId);
        sb.append("] length=[").append(length);
        sb.append("]}");
        return sb.toString();

    }

}
