package com.fenvevan.client.protocol.packet;

/**
 * Concrete class implementation of the Response for the SendMsg Response mxit packet
 * 
 */
public class MXitSendMsgResponse extends MXitResponse {
    // constructors
    public MXitSendMsgResponse(int seqNo, int errorCode, String errorMsg) {
        // Version 0 is below 67, so the encoded header leaves out the sequence even though seqNo
        // is stored.
        super(0, seqNo, 10, errorCode, errorMsg);
    }

    public MXitSendMsgResponse(int version, int seqNo, int errorCode, String errorMsg) {
        super(version, seqNo, 10, errorCode, errorMsg);
    }

    public MXitSendMsgResponse(int version, int seqNo) {
        super(version, seqNo, 10);
    }

    @Override
    protected void getRecords(StringBuilder rec) {
        // no records
    }

    @Override
    public String toString() {
        return "MXitSendMsgResponse {" + super.toString();
    }
}
