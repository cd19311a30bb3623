/*
 * Encodes and decodes a fixed-size request for a fragment: a 64-bit unique id, a 32-bit offset and
 * a 32-bit length, 16 body bytes in all. getChunkBytes writes them after putHeader and before
 * patchSize. setChunkBytes checks the type byte and reads them back in the same order.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.nio.ByteBuffer;

/**
 * The <code>ReceiveFragmentRequest</code> chunk requests the fragment of the content with the given unique id that
 * starts at an offset and has a length.
 * 
 */
public class ReceiveFragmentRequest extends Chunk
{
    /**
     * All three fields default to zero, and the no-argument constructor leaves them so for
     * setChunkBytes to fill.
     */
    private long uniqueId = 0;
    private int offset = 0;
    private int length = 0;
    
    public ReceiveFragmentRequest()
    {
    }
    
    public byte getChunkType()
    {
        // ReceiveFragmentResponse returns the same type 18, so the type byte does not distinguish
        // a request from a response.
        return 18;
    }
    
    public ReceiveFragmentRequest(long uniqueId, int offset, int length)
    {
        this();
        this.uniqueId = uniqueId;
        this.offset = offset;
        this.length = length;
    }
    
    /**
     * {@inheritDoc}
     */
    public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version)
    {
        int sizePos = putHeader(buffer);
        buffer.putLong(uniqueId);
        buffer.putInt(offset);
        buffer.putInt(length);

        patchSize(buffer, sizePos);

        return buffer;
    }
    
    /**
     * {@inheritDoc}
     */
    protected boolean setChunkBytes(ByteBuffer buf, int version) throws ProtocolDecoderException
    {
        byte chunkType = buf.get();
        if (chunkType != getChunkType())
        {
            // A wrong type raises a plain RuntimeException outside the try block, not a
            // ProtocolDecoderException.
            throw new RuntimeException("Not a ReceiveFragmentRequest: (" + chunkType + ")");
        }

        int size;

        try
        {
            // No size > 0 check here: the 16 body bytes are always read, and too few bytes cause
            // an underflow that is rethrown as a ProtocolDecoderException.
            size = buf.getInt();
            
            uniqueId = buf.getLong();
            offset = buf.getInt();
            length = buf.getInt();
        }
        catch (Exception e)
        {
            throw new ProtocolDecoderException("ReceiveFragmentRequest: cannot parse request");
        }

        if (log.isDebugEnabled())
        {
            log.debug("ReceiveFragmentRequest: size=" + size + ", remaining=" + buf.remaining());
        }

        return true;
    }
    
    public long getUniqueId()
    {
        return uniqueId;
    }
    
    public int getOffset()
    {
        return offset;
    }
    
    public int getLength()
    {
        return length;
    }
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder("ReceiveFragmentRequest {");
        sb.append(super.toString());
        sb.append(" uniqueId=[").append(uniqueId).append("]");
        sb.append(" offset=[").append(offset).append("]");
        sb.append(" length=[").append(length);
        sb.append("]}");
        return sb.toString();
    }
}
