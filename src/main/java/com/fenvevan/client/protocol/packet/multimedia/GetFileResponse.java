package com.fenvevan.client.protocol.packet.multimedia;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * <p>
 * The <code>GetFileResponse</code> object carries the content of a file requested with a {@link GetFileRequest}.
 * </p>
 * 
 */
public class GetFileResponse extends Chunk
{
    private long id;
    private int offset;
    private int crc;
    private byte[] data;
    /**
     * An error packet encodes as the header alone; otherwise data must be non-null, since its
     * length is written.
     */
    private boolean errorPacket = false;

    /**
     * Construct a new <code>GetFileResponse</code> chunk.
     * 
     * @param id
     *            the ID of the file
     * 
     * @param data
     *            the file content that was fetched
     */
    public GetFileResponse(long id, int offset, int crc, byte[] data)
    {
        this.id = id;
        this.offset = offset;
        this.crc = crc;
        this.data = data;
    }
    
    /**
     * Construct a new, empty <code>GetFileResponse</code> chunk that is not an error packet.
     */
    public GetFileResponse()
    {
        this(false);
    }

    /**
     * Construct a new, empty <code>GetFileResponse</code> chunk; an error packet carries no body.
     */
    public GetFileResponse(boolean errorPacket)
    {
        // data starts as null, so a non-error instance needs setData before getChunkBytes.
        this(0L, 0, 0, null);
        this.errorPacket = errorPacket;
    }

    /**
     * Returns the chunk type of this chunk object.
     * 
     * @return Returns the chunk type as a <b>byte</b>.
     */
    public byte getChunkType()
    {
        // GetFileRequest uses type 8 as well, so the type byte alone does not tell them apart.
        return 8;
    }

    public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version)
    {
        int sizePos = putHeader(buffer);
        
        if (errorPacket)
        {
            // Nothing to put
        } 
        else
        {
            buffer.putLong(this.id);
            buffer.putInt(this.offset);
            // The length is taken from data itself, so it always matches the bytes that follow the
            // crc. The body is 20 + n bytes, e.g. 120 for 100 data bytes.
            buffer.putInt(this.data.length);
            buffer.putInt(this.crc);
            buffer.put(this.data);
            patchSize(buffer, sizePos);
        }
        return buffer;
    }

    public boolean setChunkBytes(ByteBuffer buf, int version)
    {
        byte chunkType = buf.get();
        if (chunkType != 8)
        {
            throw new RuntimeException("Not a CHUNK_TYPE_GETFILE: (" + chunkType + ")");
        }
        
        int size;
        int length;
        try
        {
            size = buf.getInt();
            
            // A size of zero or less leaves every field as it was; data stays null on a new
            // instance.
            if (size > 0)
            {
                this.id = buf.getLong();
                this.offset = buf.getInt();
                length = buf.getInt();
                this.crc = buf.getInt();
    
                if (log.isDebugEnabled())
                {
                    log.debug("setChunkBytes: size=" + size + ", remaining=" + buf.remaining());
                }
                // Checking before allocating stops a negative or oversized length from creating an
                // array; e.g. length 500 with 120 bytes remaining is rejected and handled by the
                // catch like a real underflow.
                if (length < 0 || length > buf.remaining())
                {
                    throw new BufferUnderflowException();
                }
                this.data = new byte[length];
                buf.get(this.data);
            }
        }
        catch (Exception ex)
        {
            // Logs, skips the rest of the buffer and returns false; id, offset and crc may already
            // hold new values.
            log.error("Could not parse chunk: " + ex, ex);
            ((Buffer) buf).position(buf.limit());
            return false;
        }
        if (log.isDebugEnabled())
        {
            log.debug("setChunkBytes: size=" + size + ", remaining=" + buf.remaining());
        }
        return true;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
       this.offset = offset; 
        
    }
    public int getCrc()
    {
        return crc;
    }
    
    public void setCrc(int crc)
    {
        this.crc = crc;
    }

    public byte[] getData()
    {
        return data;
    }
    
    public void setData(byte[] data)
    {
        this.data = data;
    }
    
    public String toString()
    {
        StringBuilder tb = new StringBuilder("GetFileResponse {");
        tb.append("id=[").append(id).append("]");
        tb.append(" length=[").append((data != null ? data.length : 0)).append("]");
        tb.append(" offset=[").append(offset).append("]");
        tb.append(" crc=[").append(crc).append("]");
        tb.append("}");
        return tb.toString();
    }
}
