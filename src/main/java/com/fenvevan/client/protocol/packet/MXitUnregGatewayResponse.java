package com.fenvevan.client.protocol.packet;

/**
 *         <p>
 *         This class defined the response to the {@link MXitUnregGatewayRequest}
 *         PDU asking for the removal of an IM gateway.
 *         <p>
 *         For {@link MXitUnregGatewayResponse} PDU
 */
public class MXitUnregGatewayResponse
        extends MXitResponse {

    /**
     * Only the success constructor sets this. Error replies keep 2 and still write it in
     * getRecords.
     */
    private int rType = 2;

    public MXitUnregGatewayResponse(int packetVersion, int aSeqNo, int type) {
        super(packetVersion, aSeqNo, 56);
        this.rType = type;
    }

    public MXitUnregGatewayResponse(int aSeqNo, int errorCode, String errorMsg) {
        // Error reply with packet version 0. Command 56 matches MXitUnregGatewayRequest.
        super(0, aSeqNo, 56, errorCode, errorMsg);
    }

    @Override
    protected void getRecords(StringBuilder rec) {
        // The type is the only record, written as a decimal number.
        rec.append(rType);
    }


    @Override
    public String toString() {
        return "MXitUnregGatewayResponse {"
                + super.toString()
                + " rType=[" + rType + "]}";
    }

    public int getRType() {
        return rType;
    }

    public void setRType(int rType) {
        this.rType = rType;
    }

}
