package com.fenvevan.client.protocol.packet;

import java.nio.ByteBuffer;

/**
 * The MXitEmptyRequest is a request containing no payload at all. This is useful when the response contains the only
 * fields of interest and the request has no fields to send.
 */
public class MXitEmptyRequest extends MXitRequest {

    /**
     * Instantiates a new mxit empty request.
     */
    public MXitEmptyRequest() {
        // Built with version 0, command 0 and no msisdn, because nothing from this request is ever
        // sent.
        super(0, 0, null);
    }

    @Override
    public String getHttpPacket(ByteBuffer destBuf) {
        // Both packet forms write nothing. The HTTP form is empty and the socket buffer comes back
        // unchanged.
        return "";
    }

    @Override
    public ByteBuffer getSocketPacket(ByteBuffer destBuf, boolean isUtf8Expected) {
        return destBuf;
    }

    @Override
    protected void getCr(StringBuilder builder) {
        // not needed
    }

    @Override
    protected void getMs(StringBuilder builder) {
        // not needed
    }
}
