/*
 * Encodes and decodes a fragment of data: a 64-bit unique id, a total length, an offset, a
 * fragment length and then the fragment bytes. A packet flagged as an error is written as the
 * header alone. On decoding, a non-positive size skips the body and leaves every field at its
 * prior value. The length field written before the bytes is what the decoder uses to size its
 * array, so it has to match data.length.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The <code>ReceiveFragmentResponse</code> chunk carries a fragment of data requested with a
 * {@link ReceiveFragmentRequest}.
 * 
 */
public class ReceiveFragmentResponse extends Chunk
{
    private long uniqueId = 0;
    private int totalLength = 0;
    private int offset = 0;
    private int length = 0;
    private byte[] data;
    /**
     * Set only through the full constructor; when true, getChunkBytes writes no body and does not
     * call patchSize.
     */
    private boolean errorPacket = false;
    
    public ReceiveFragmentResponse()
    {
    }
    
    public ReceiveFragmentResponse(boolean errorPacket, long uniqueId, int totalLength, int offset, int length, byte[] data)
    {
        this();
        this.errorPacket = errorPacket;
        this.uniqueId = uniqueId;
        this.totalLength = totalLength;
        this.offset = offset;
        this.length = length;
        this.data = data;
    }
    
    public byte getChunkType()
    {
        return 18;
    }
    
    /**
     * {@inheritDoc}
     */
    public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version)
    {
        int sizePos = putHeader(buffer);
        
        if (errorPacket)
        {
            // Nothing to put
        } 
        else
        {
            buffer.putLong(uniqueId);
            buffer.putInt(totalLength);
            buffer.putInt(offset);
            // The length is written as given, not taken from data.length: with length 100 and a
            // 120-byte array, a reader takes 100 bytes as data and reads the other 20 as whatever
            // follows.
            buffer.putInt(length);
            buffer.put(data);
            
            patchSize(buffer, sizePos);
        }
        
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
            throw new RuntimeException("Not a ReceiveFragmentResponse: (" + chunkType + ")");
        }

        int size;

        try
        {
            size = buf.getInt();
            
            if (size > 0) 
            {
                uniqueId = buf.getLong();
                totalLength = buf.getInt();
                offset = buf.getInt();
                length = buf.getInt();
                
                // Checking against the remaining bytes before allocating keeps a bad length from
                // creating an array; with 50 bytes left, a length of 500 or -1 is rejected and
                // reported as a ProtocolDecoderException.
                if (length < 0 || length > buf.remaining())
                {
                    throw new BufferUnderflowException();
                }
                data = new byte[length];
                buf.get(data);
            }
        }
        catch (Exception e)
        {
            // Every body error, including the length check above, ends here without the original
            // cause attached.
            throw new ProtocolDecoderException("ReceiveFragmentResponse: cannot parse request");
        }

        if (log.isDebugEnabled())
        {
            log.debug("ReceiveFragmentResponse: size=" + size + ", remaining=" + buf.remaining());
        }

        return true;
    }
    
    public long getUniqueId()
    {
        return uniqueId;
    }
    
    public int getTotalLength()
    {
        return totalLength;
    }
    
    public int getOffset()
    {
        return offset;
    }
    
    public int getLength()
    {
        return length;
    }
    
    public byte[] getData()
    {
        return data;
    }
        
    public String toString()
    {
        StringBuilder sb = new StringBuilder("ReceiveFragmentResponse {");
        sb.append(super.toString());
        sb.append(" uniqueId=[").append(uniqueId).append("]");
        sb.append(" totalLength=[").append(totalLength).append("]");
        sb.append(" offset=[").append(offset).append("]");
        sb.append(" length=[").append(length);
        sb.append("]}");
        return sb.toString();
    }
}
