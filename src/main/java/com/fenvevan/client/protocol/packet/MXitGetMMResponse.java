package com.fenvevan.client.protocol.packet;

import com.fenvevan.client.protocol.packet.multimedia.Chunk;

import java.nio.ByteBuffer;

/**
 * Get Multimedia Response
 */
public class MXitGetMMResponse extends MXitBinaryResponse
{
    private Chunk rChunk;

    /**
     * Constructor for successfull user
     *
     * @param packetVersion Packet version
     * @param sequence      Packet sequence number
     * @param chunk         Chunk
     */
    public MXitGetMMResponse(int packetVersion,
                             int sequence,
                             Chunk chunk)
    {
        super(packetVersion, sequence, 27);
        this.rChunk = chunk;
    }

    /**
     * Constructor for unsuccessfull user
     *
     * @param packetVersion Packet version
     * @param sequence      Packet sequence number
     * @param errorCode     Error code
     * @param errorMsg      Error message
     * @param chunk         Chunk
     */
    public MXitGetMMResponse(int packetVersion,
                             int sequence,
                             int errorCode,
                             String errorMsg,
                             Chunk chunk)
    {
        super(packetVersion, sequence, 27, errorCode, errorMsg);
        this.rChunk = chunk;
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

    @Override
    protected ByteBuffer getMmPacket(ByteBuffer msBuf, boolean isUtf8)
    {
        // Unlike the request, this passes the caller's UTF-8 flag through. It returns the chunk's
        // result rather than msBuf.
        return rChunk.getChunkBytes(msBuf, isUtf8, version);
    }

    @Override
    public String toString()
    {
        return "MXitGetMMResponse {" + super.toString() + " Chunk=[" + rChunk + "]";
    }
}
