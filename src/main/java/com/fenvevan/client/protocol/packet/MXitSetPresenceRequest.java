package com.fenvevan.client.protocol.packet;

/**
 *         <p>
 *         This class defines the packet for setting a contact's show type and status.
 *         <p>
 *         The msShow parameter represents the contact's online / offline presence.
 *         The status note and the previous status messages are optional and
 *         default to an empty string.
 *         <p/>
 *         For {@link MXitSetPresenceRequest} PDU
 */
public class MXitSetPresenceRequest
        extends MXitRequest {

    /**
     * Written after every field in getMs, including the last one.
     */
    private char FIELD_SEP = (char) 0x01;
    /**
     * This variable is initialised to 1; the application should set it
     * through the constructor.
     */
    private int msShow = 1;
    /**
     * Both optional fields default to empty. getMs then writes empty fields instead of dropping
     * them, so the number of fields is always the same.
     */
    private String msStatus = "";
    private String msPrevStatusMsgs = "";

    /**
     * Construct a request to set presence of a given <code>phoneName</code>.
     *
     * @param packetVersion
     * @param phoneName     the user to set presence of
     * @param msShow        the message show to set
     */
    public MXitSetPresenceRequest(int packetVersion, String phoneName, int msShow) {
        super(packetVersion, 32, phoneName);
        this.msShow = msShow;
    }

    /**
     * Transaction and session ids come from the caller. Status and previous messages stay empty.
     */
    public MXitSetPresenceRequest(int packetVersion, String phoneName, int transId, int sessionId, int msShow) {
        super(packetVersion, sessionId, transId, 32, phoneName);
        this.msShow = msShow;
    }

    public MXitSetPresenceRequest(int packetVersion, String phoneName, int transId, int sessionId, int msShow, String msStatus) {
        super(packetVersion, sessionId, transId, 32, phoneName);
        this.msShow = msShow;
        this.msStatus = msStatus;
    }

    /**
     * Construct a request to set presence of a given <code>phoneName</code>.
     *
     * @param packetVersion
     * @param phoneName     the user to set presence of
     * @param msShow        the message show to set
     * @param msStatus      a descriptive string for the status
     */
    public MXitSetPresenceRequest(int packetVersion, String phoneName, int msShow, String msStatus) {
        super(packetVersion, 32, phoneName);
        this.msShow = msShow;
        this.msStatus = msStatus;
    }

    /**
     * Construct a request to set presence of a given <code>phoneName</code>.
     *
     * @param packetVersion
     * @param phoneName       the user to set presence of
     * @param msShow          the message show to set
     * @param msStatus        a descriptive string for the status
     * @param msPrevStatusMsg the previous status messages
     */
    public MXitSetPresenceRequest(int packetVersion, String phoneName, int msShow, String msStatus, String msPrevStatusMsg) {
        super(packetVersion, 32, phoneName);
        this.msShow = msShow;
        this.msStatus = msStatus;
        // This is the only constructor that sets the previous status messages. The others leave
        // the field empty unless setMsPrevStatusMsgs is called.
        msPrevStatusMsgs = msPrevStatusMsg;
    }

    @Override
    protected void getCr(StringBuilder cr) {
    }

    @Override
    protected void getMs(StringBuilder ms) {
        // msShow, then the optional status and previous status messages
        ms.append("ms=");
        // Each of the three fields is followed by the separator, so the payload always holds
        // exactly three separators. Show 1, status "busy" and no previous messages give "ms=1",
        // SEP, "busy", SEP, SEP.
        ms.append(msShow).append(FIELD_SEP);
        // Null is written as an empty field, because the constructors and setters store whatever
        // they are given, including null.
        ms.append(msStatus == null ? "" : msStatus).append(FIELD_SEP);
        ms.append(msPrevStatusMsgs == null ? "" : msPrevStatusMsgs).append(FIELD_SEP);
    }

    /**
     * Return the msShow field of the presence request.
     *
     * @return int the msShow field
     */
    public int getMsShow() {
        return msShow;
    }

    /**
     * Return the msStatus of the presence request.
     *
     * @return msStatus the status note associated with the packet
     */
    public String getMsStatus() {
        return msStatus;
    }


    /**
     * Return the previous status messages of the presence request.
     *
     * @return msPrevStatusMsgs
     * @see MXitSetPresenceRequest
     */
    public final String getMsPrevStatusMsgs() {
        return msPrevStatusMsgs;
    }

    /**
     * @param status
     */
    public final void setMsPrevStatusMsgs(String status) {
        this.msPrevStatusMsgs = status;
    }

    /**
     * @param msStatus
     */
    public final void setMsStatus(String msStatus) {
        this.msStatus = msStatus;
    }


    @Override
    public String toString() {
        return "MXitSetPresenceRequest {"
                + "msShow=[" + msShow + "] "
                + "msStatus=[" + msStatus + "] "
                + "msPrevStatusMsgs=[" + msPrevStatusMsgs + "]";
    }
}
