package com.fenvevan.client.protocol.packet;

/**
 *         <p>
 *         This class defines the packet for setting a contact's status message.
 *         <p>
 *         The msStatus parameter represents the user's status message that is
 *         displayed in the client.
 *         <p>
 *         For {@link MXitSetPresenceStatusRequest} PDU
 */
public class MXitSetPresenceStatusRequest
        extends MXitRequest {

    /**
     * Written after both fields in getMs, so the payload always ends in the separator.
     */
    private char FIELD_SEP = (char) 0x01;
    /**
     * Both fields default to empty, so constructors that take only a status still send an empty
     * previous-messages field.
     */
    private String msStatus = "";
    private String msPrevStatusMsgs = "";

    public MXitSetPresenceStatusRequest(int packetVersion, String phoneName,
                                        int transId, int sessionId, String msStatus) {
        // Command 61 is shared with MXitSetPresenceStatusResponse.
        super(packetVersion, sessionId, transId, 61,
                phoneName);
        this.msStatus = msStatus;
    }

    public MXitSetPresenceStatusRequest(int packetVersion, String phoneName,
                                        int transId, int sessionId, String msStatus, String msPrevStatusMsgs) {
        super(packetVersion, sessionId, transId, 61,
                phoneName);
        this.msStatus = msStatus;
        this.msPrevStatusMsgs = msPrevStatusMsgs;
    }

    public MXitSetPresenceStatusRequest(int packetVersion, String phoneName,
                                        String msStatus) {
        super(packetVersion, 61, phoneName);
        this.msStatus = msStatus;
    }

    public MXitSetPresenceStatusRequest(int packetVersion, String phoneName,
                                        String msStatus, String msPrevStatusMsgs) {
        super(packetVersion, 61, phoneName);
        this.msStatus = msStatus;
        this.msPrevStatusMsgs = msPrevStatusMsgs;
    }

    @Override
    protected void getCr(StringBuilder cr) {

    }

    @Override
    protected void getMs(StringBuilder ms) {
        ms.append("ms=");
        // Null is written as an empty field. The order is status, then previous messages, so
        // status "out" with null previous messages gives "ms=out", SEP, SEP.
        ms.append(msStatus == null ? "" : msStatus).append(FIELD_SEP);
        ms.append(msPrevStatusMsgs == null ? "" : msPrevStatusMsgs).append(FIELD_SEP);
    }

    /**
     * Return the msStatus of the presence request.
     *
     * @return msStatus the status message associated with the packet
     */
    public String getMsStatus() {
        return msStatus;
    }

    /**
     *
     * @return the previous status messages
     */
    public final String getMsPrevStatusMsgs() {
        return msPrevStatusMsgs;
    }

    /**
     * @param msPrevStatusMsgs
     */
    public final void setMsPrevStatusMsgs(String msPrevStatusMsgs) {
        this.msPrevStatusMsgs = msPrevStatusMsgs;
    }

    /**
     * @param msStatus
     */
    public final void setMsStatus(String msStatus) {
        this.msStatus = msStatus;
    }


    @Override
    public String toString() {
        return "MXitSetPresenceStatusRequest {"
                + "msStatus=[" + msStatus + "] "
                + "msPrevStatusMsgs=[" + msPrevStatusMsgs + "]";
    }
}
