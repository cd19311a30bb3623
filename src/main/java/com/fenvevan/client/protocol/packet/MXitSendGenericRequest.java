/*
 * Builds a binary request with command code 62 whose payload is a GenericItem. The byte-array
 * constructor fills the item by parsing the bytes, and getChunk writes the item back out to the
 * buffer. No Cr text is produced.
 */
package com.fenvevan.client.protocol.packet;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.nio.ByteBuffer;

public class MXitSendGenericRequest extends MXitBinaryRequest {
    private GenericItem item = new GenericItem();

    public MXitSendGenericRequest(int version, String from) {
        super(version, 62, from);
    }

    /**
     * A parse failure is thrown out of the constructor as ProtocolDecoderException, so the caller
     * gets no request object.
     */
    public MXitSendGenericRequest(int version, String from, byte[] msBytes) throws ProtocolDecoderException {
        this(version, from);
        item.parse(msBytes);
    }

    @Override
    protected void getChunk(ByteBuffer buffer) {
        item.encode(buffer);
    }

    @Override
    protected void getCr(StringBuilder cr) {
        // no Cr
    }

    public GenericItem getItem() {
        return item;
    }

    @Override
    public String toString() {
        return "SendGenericRequest {" + super.toString() + " " + item + "}";
    }
}
