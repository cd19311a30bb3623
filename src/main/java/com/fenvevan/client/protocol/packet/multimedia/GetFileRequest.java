package com.fenvevan.client.protocol.packet.multimedia;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * <p>
 * The <code>GetFileRequest</code> object requests a file's content, starting at an offset and up to a length, using
 * its associated ID.
 * </p>
 * 
 */
public class GetFileRequest extends Chunk
{
    private long id;
    private int  offset;
    private int  length;

    public GetFileRequest()
    {
        // All three fields start at zero until set or decoded.
        this(0L, 0, 0);
    }

    /**
     * Construct a new <code>GetFileRequest</code> chunk.
     * 
     * @param id
     *            the ID of the requested file
     * @param offset
     *            the offset to read from
     * @param length
     *            the number of bytes to read
     */
    public GetFileRequest(long id, int offset, int length)
    {
        this.id = id;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Returns the chunk type of this chunk object.
     * 
     * @return Returns the chunk type as a <b>byte</b>.
     */
    public byte getChunkType()
    {
        // GetFileResponse uses type 8 as well, so the type byte alone does not tell a request from
        // a response.
        return 8;
    }

    /**
     * Writes the chunk header followed by the id, offset and length.
     * 
     * @param buffer
     *            - the ByteBuffer to write to
     * @param isUtf8Expected
     *            - whether or not we should use UTF8
     * @param version
     *            - version of client
     * 
     * @return Returns the given <code>ByteBuffer</code>
     */
    public ByteBuffer getChunkBytes(ByteBuffer buffer, boolean isUtf8Expected, int version)
    {
        // The body is a fixed 16 bytes: 8 for id, 4 for offset, 4 for length, all written between
        // putHeader and patchSize.
        int sizePos = putHeader(buffer);
        buffer.putLong(this.id);
        buffer.putInt(this.offset);
        buffer.putInt(this.length);
        patchSize(buffer, sizePos);
        return buffer;
    }

    /**
     * Reads the chunk from the buffer.
     * 
     * @param buf
     *            - the ByteBuffer to read from
     * @param version
     *            - version of client
     * @return Returns <code>false</code> if the chunk could not be parsed.
     */
    public boolean setChunkBytes(ByteBuffer buf, int version)
    {
        byte chunkType = buf.get();
        // A mismatch throws instead of returning false; only failures after the type byte give
        // false.
        if (chunkType != 8)
        {
            throw new RuntimeException("Not a CHUNK_TYPE_GETFILE: (" + chunkType + ")");
        }        
        int size;

        try
        {
            // The size is not used to bound the body; 16 bytes are always read after it.
            size = buf.getInt();
            this.id = buf.getLong();
            this.offset = buf.getInt();
            this.length = buf.getInt();
        }
        catch (Exception ex)
        {
            // On failure the position moves to the limit, so the remaining bytes are skipped;
            // fields read before the failure keep their new values.
            log.error(ex, ex);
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

    public int getLength()
    {
        return length;
    }
    
    public void setLength(int length)
    {
        this.length = length;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }
    
    public String toString()
    {
        StringBuilder tb = new StringBuilder("GetFileRequest {");
        tb.append("id=").append(id);
        tb.append(", length=").append(length);
        tb.append(", offset=").append(offset);
        tb.append("}");
        return tb.toString();
    }
}
