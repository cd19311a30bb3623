package com.fenvevan.client.protocol.packet;

/**
 *         <p>
 *         This class defined the response to the {@link MXitSetPresenceStatusRequest}
 *         PDU asking for a contact's presence status value to be set.
 *         <p>
 *         For {@link MXitSetPresenceStatusResponse} PDU
 */
public class MXitSetPresenceStatusResponse
        extends MXitResponse {


    public MXitSetPresenceStatusResponse(int aSeqNo, int errorCode, String errorMsg) {
        // Error reply. The packet version is fixed at 0, and command 61 matches
        // MXitSetPresenceStatusRequest.
        super(0, aSeqNo, 61, errorCode, errorMsg);
    }

    /**
     * Success reply; no records follow the header.
     */
    public MXitSetPresenceStatusResponse(int packetVersion, int aSeqNo) {
        super(packetVersion, aSeqNo, 61);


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
        return "MXitSetPresenceStatusResponse {"
                + super.toString()
                + "}";
    }

}
