/*
 * Response for command 63 whose whole body is one GenericItem in binary form: the decoding
 * constructor fills the item from a ByteBuffer with parse, and getMmPacket writes it back out with
 * encode.
 */
package com.fenvevan.client.protocol.packet;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.nio.ByteBuffer;

/**
 * Get Generic Data Response
 */
public class MXitGetGenericResponse extends MXitBinaryResponse
{
    private GenericItem item = new GenericItem();

    /**
     * Constructor
     *
     * @param packetVersion Packet version
     * @param sequence      Packet sequence number
     */
    public MXitGetGenericResponse(int packetVersion, int sequence)
    {
        super(packetVersion, sequence, 63);
    }

    public MXitGetGenericResponse(int packetVersion, int sequence, ByteBuffer byteBuffer)
            throws ProtocolDecoderException
    {
        this(packetVersion, sequence);
        // The delegated constructor has already set the header values, so this step only fills the
        // item; a decoding failure propagates as ProtocolDecoderException.
        item.parse(byteBuffer);
    }

    @Override
    protected ByteBuffer getMmPacket(ByteBuffer msBuf, boolean isUtf8)
    {
        // The isUtf8 flag is not used; the item writes into the given buffer, which is then
        // returned.
        item.encode(msBuf);
        return msBuf;
    }

    public GenericItem getItem()
    {
        return item;
    }

    @Override
    public String toString()
    {
        return "MXitGetGenericResponse {" + super.toString() + " " + item + "}";
    }
}
