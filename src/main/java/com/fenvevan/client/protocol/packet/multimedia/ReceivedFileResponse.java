package com.fenvevan.client.protocol.packet.multimedia;

import java.nio.ByteBuffer;

/**
 * <p>
 * The <code>ReceivedFileResponse</code> object is the reply to a {@link ReceivedFileRequest}; it carries only the
 * chunk header.
 * </p>
 * 
 */
public class ReceivedFileResponse extends Chunk
{
    /**
     * Returns the chunk type of this chunk object.
     * 
     * @return Returns the chunk type as a <b>byte</b>.
     */
    public byte getChunkType()
    {
        // ReceivedFileRequest uses type 9 as well.
        return 9;
    }

    /**
     * Writes the chunk header only.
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
        // Only the header is written, and patchSize is not called.
        putHeader(buffer);
        return buffer;
    }

    /**
     * Reads and checks the chunk type.
     * 
     * @param buf
     *            - the ByteBuffer to read from
     * @param version
     *            - version of client
     * @return Returns <code>true</code>.
     */
    protected boolean setChunkBytes(ByteBuffer buf, int version)
    {
        // Only the type byte is consumed; anything after it stays unread in the buffer.
        byte chunkType = buf.get();
        if (chunkType != 9)
        {
            throw new RuntimeException("Not a CHUNK_TYPE_RECEIVEDFILE: (" + chunkType + ")");
        }

        return true;
    }

}
