package com.fenvevan.client.protocol.packet;

/**
 *         <p>
 *         This class defined the response to the {@link MXitSetShownPresenceRequest}
 *         PDU asking for a contact's presence visibility value to be set.
 *         <p>
 *         For {@link MXitSetShownPresenceResponse} PDU
 */
public class MXitSetShownPresenceResponse
        extends MXitResponse {


    public MXitSetShownPresenceResponse(int aSeqNo, int errorCode, String errorMsg) {
        // Error reply. The packet version is fixed at 0, and command 60 matches
        // MXitSetShownPresenceRequest.
        super(0, aSeqNo, 60, errorCode, errorMsg);
    }

    /**
     * Success reply; getRecords adds nothing after the header.
     */
    public MXitSetShownPresenceResponse(int packetVersion, int aSeqNo) {
        super(packetVersion, aSeqNo, 60);
    }

    /**
     * This method does not append anything to the PDU; this response
     * carries no records.
     */
    @Override
    protected void getRecords(StringBuilder rec) {

    }


    @Override
    public String toString() {
        return "MXitSetShownPresenceResponse {"
                + super.toString()
                + "}";
    }

}
