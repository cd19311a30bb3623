package com.fenvevan.client.protocol.packet;

import com.fenvevan.client.protocol.packet.multimedia.Chunk;

import java.nio.ByteBuffer;

/**
 * Get Multimedia Request
 */
public class MXitGetMMRequest extends MXitBinaryRequest
{
    private Chunk rChunk;

    /**
     * Constructor for new request
     *
     * @param packetVersion Packet version
     * @param msSessionId   String
     * @param chunk         Chunk
     */
    public MXitGetMMRequest(int packetVersion, String msSessionId,
                            Chunk chunk)
    {
        super(packetVersion, 27, msSessionId);
        this.rChunk = chunk;
    }

    /**
     * Constructor for resend request
     *
     * @param packetVersion Packet version
     * @param sequence      Packet sequence number
     * @param msSessionId   String
     * @param chunk         Chunk
     */
    public MXitGetMMRequest(int packetVersion,
                            int sequence,
                            String msSessionId,
                            Chunk chunk)
    {
        super(packetVersion, 27, msSessionId);
        this.rChunk = chunk;
        // Runs after super, so it replaces whatever sequence the superclass constructor chose. A
        // resend then carries the given number.
        setSequence(sequence);
    }

    /**
     * @return the rChunk
     */
    public Chunk getChunk()
    {
        return rChunk;
    }

    /**
     * @param chunk the rChunk to set
     */
    public void setChunk(Chunk chunk)
    {
        this.rChunk = chunk;
    }

    /**
     * This protected overload writes the chunk into the packet. getChunk() with no arguments is
     * the plain getter.
     */
    @Override
    protected void getChunk(ByteBuffer msBuf)
    {
        // Always passes true for the UTF-8 flag. rChunk must be set before this is called.
        rChunk.getChunkBytes(msBuf, true, version);
    }

    @Override
    public String toString()
    {
        return "MXitGetMMRequest {"
                + super.toString()
                + " | "
                + (rChunk == null ? "null" : rChunk.toString())
                + "}";
    }
}
