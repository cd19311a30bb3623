/*
 * Reply to command 62, fixed at protocol version 70, so MXitResponse always writes the sequence
 * number before the command and error code.
 */
package com.fenvevan.client.protocol.packet;

import java.nio.ByteBuffer;

public class MXitSendGenericResponse extends MXitResponse {

    public MXitSendGenericResponse(int seqNo, int errorCode, String errorMsg) {
        super(70, seqNo, 62, errorCode, errorMsg);
    }

    @Override
    protected void getRecords(StringBuilder rec) {
        // none
    }

    @Override
    public String toString() {
        return "MXitSendGenericResponse {" + super.toString() + "}";
    }

    /**
     * Returns the buffer untouched, so the binary encoding ends with the header that MXitResponse
     * wrote.
     */
    @Override
    protected ByteBuffer getMmPacket(ByteBuffer buffer, boolean isUtf8Expected) {
        // no data
        return buffer;
    }
}
