package com.fenvevan.client.protocol.packet.multimedia;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * <p>
 * The <code>ReceivedFileRequest</code> object reports a result for the file with the given id.
 * </p>
 * 
 */
public class ReceivedFileRequest extends Chunk
{
    private long id;
    private byte result;

    public ReceivedFileRequest()
    {
        this(0L, 0);
    }

    /**
     * Construct a new <code>ReceivedFileRequest</code> chunk.
     * 
     * @param id
     *            the ID of the file
     * 
     * @param result
     *            the result, narrowed to a byte
     */
    public ReceivedFileRequest(long id, int result)
    {
        // The cast keeps only the low 8 bits: 300 becomes 44 and 255 becomes -1.
        this(id, (byte) result);
    }

    /**
     * Construct a new <code>ReceivedFileRequest</code> chunk.
     * 
     * @param id
     *            the ID of the file
     * 
     * @param result
     *            the result
     */
    public ReceivedFileRequest(long id, byte result)
    {
        this.id = id;
        this.result = result;
    }

    /**
     * Returns the chunk type of this chunk object.
     * 
     * @return Returns the chunk type as a <b>byte</b>.
     */
    public byte getChunkType()
    {
        // ReceivedFileResponse uses type 9 as well, so the type byte alone does not tell them
        // apart.
        return 9;
    }

    /**
     * Writes the chunk header followed by the id and the result.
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
        int sizePos = putHeader(buffer);
        // The body is a fixed 9 bytes: 8 for id, 1 for result.
        buffer.putLong(this.id);
        buffer.put(this.result);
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
        if (chunkType != 9)
        {
            throw new RuntimeException("Not a CHUNK_TYPE_RECEIVEDFILE: (" + chunkType + ")");
        }

        int size;

        try
        {
            // The size is not checked; 9 bytes are always read after it.
            size = buf.getInt();
            this.id = buf.getLong();
            this.result = buf.get();
        }
        catch (Exception ex)
        {
            // On failure the position moves to the limit, so the remaining bytes are skipped.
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

    public byte getResult()
    {
        return result;
    }

    public void setResult(byte result)
    {
        this.result = result;
    }

    public String toString()
    {
        StringBuilder tb = new StringBuilder("ReceivedFileRequest {");
        tb.append("id=").append(id);
        tb.append(", result=").append(result);
        tb.append("}");
        return tb.toString();
    }
}
