package com.fenvevan.client.protocol.packet;

/**
 *         <p>
 *         This class defines the packet for hiding or showing a contact's presence.
 *         <p>
 *         The msShow parameter represents the contact's online/offline presence.
 *         <p>
 *         For {@link MXitSetShownPresenceRequest} PDU
 */
public class MXitSetShownPresenceRequest
        extends MXitRequest {

    private char FIELD_SEP = (char) 0x01;

    /**
     * Every constructor overwrites this, so the default of 1 is never sent.
     */
    private int msShow = 1;


    /**
     * Construct a request to set presence of a given <code>phoneName</code>.
     *
     * @param packetVersion
     * @param phoneName     the user to set presence of
     * @param msShow        the message show to set
     */
    public MXitSetShownPresenceRequest(int packetVersion, String phoneName, int msShow) {
        // Command 60 is shared with MXitSetShownPresenceResponse.
        super(packetVersion, 60, phoneName);
        this.msShow = msShow;
    }

    public MXitSetShownPresenceRequest(int packetVersion, String phoneName, int transId, int sessionId, int msShow) {
        super(packetVersion, sessionId, transId, 60, phoneName);
        this.msShow = msShow;
    }

    @Override
    protected void getCr(StringBuilder cr) {

    }

    @Override
    protected void getMs(StringBuilder ms) {
        ms.append("ms=");
        // The single value is followed by a trailing separator, so show 0 gives "ms=0" then SEP.
        ms.append(msShow).append(FIELD_SEP);
    }

    /**
     * Return the msShow field of the presence request.
     *
     * @return int the msShow field
     */
    public int getMsShow() {
        return msShow;
    }

    @Override
    public String toString() {
        return "MXitSetShownPresenceRequest {"
                + "msShow=[" + msShow + "]";
    }
}
