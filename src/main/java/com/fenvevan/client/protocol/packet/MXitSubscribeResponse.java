package com.fenvevan.client.protocol.packet;

/**
 *         <p>
 *         This class defines the packet that is received after a
 *         {@link MXitSubscribeRequest} is sent to subscribe to a contact.
 *         <p/>
 *         For {@link com.fenvevan.client.protocol.packet.MXitSubscribeResponse} PDU
 * @see MXitSubscribeRequest
 */

public class MXitSubscribeResponse
        extends MXitResponse {

    /**
     * Stays empty on error replies, so getRecords appends nothing for them.
     */
    String userId = "";

    public MXitSubscribeResponse(int packetVersion, int aSeqNo, int errorCode) {
        // Only the error code is kept here; the error message is passed as null.
        super(packetVersion, aSeqNo, 6, errorCode, null);

    }

    public MXitSubscribeResponse(int packetVersion, int aSeqNo, String aUserId) {
        super(packetVersion, aSeqNo, 6);
        userId = aUserId;
    }

    public MXitSubscribeResponse(int aSeqNo, int errorCode) {
        // This short form fixes the packet version at 0.
        this(0, aSeqNo, errorCode);

    }


    /**
     * This method appends the user id to the records of the PDU.
     */
    @Override
    protected void getRecords(StringBuilder rec) {
        // The user id is the only record, written with no separator before or after it.
        rec.append(userId);
    }

    @Override
    public String toString() {
        String s = super.toString() + " userId=[" + getUserId() + "]}";
        return "MXitSubscribeResponse {" + s;
    }

    /**
     * Return the userId associated with the subscription reply.
     *
     * @return String the user identifier associated with the subscription request.
     */
    public String getUserId() {
        return userId;
    }
}
