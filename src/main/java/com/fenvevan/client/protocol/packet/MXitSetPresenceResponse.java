package com.fenvevan.client.protocol.packet;

/**
 *         <p>
 *         This class defines the packet that is received after a
 *         {@link com.fenvevan.client.protocol.packet.MXitSetPresenceRequest} is
 *         sent to the server.
 *         <p/>
 *         Since there is no additional data returned from the server except the
 *         seqNo and errorCode, then this class exists for completeness.
 *         <p/>
 *         For {@link MXitSetPresenceResponse} PDU
 */
public class MXitSetPresenceResponse
        extends MXitResponse {


    /**
     * Error reply. The packet version is fixed at 0, and command 32 matches
     * MXitSetPresenceRequest.
     */
    public MXitSetPresenceResponse(int aSeqNo, int errorCode, String errorMsg) {
        super(0, aSeqNo, 32, errorCode, errorMsg);
    }

    /**
     * Success reply that carries only the sequence number, since getRecords adds nothing.
     */
    public MXitSetPresenceResponse(int packetVersion, int aSeqNo) {
        super(packetVersion, aSeqNo, 32);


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
        return "MXitSetPresenceResponse {"
                + super.toString()
                + "}";
    }

}
