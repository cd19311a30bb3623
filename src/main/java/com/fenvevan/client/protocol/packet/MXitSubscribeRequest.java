package com.fenvevan.client.protocol.packet;

/**
 *         <p>
 *         This class defines the packet that is sent to the server to subscription
 *         to a contact.
 *         <p>
 *         When the <code>packetVersion</code> is >= 54 then a subscription message
 *         can be optionally included for the invitation to the user being
 *         subscribed to.
 *         <p>
 *         For {@link com.fenvevan.client.protocol.packet.MXitSubscribeRequest} PDU
 * @see MXitSubscribeResponse
 */
public class MXitSubscribeRequest
        extends MXitRequest {

    private String msGroup = "";
    private String msMsisdn = "";
    private String msNickName = "";
    private int msType = 0;
    private String msMsg = "";
    private boolean isUserId = false;

    public MXitSubscribeRequest(int packetVersion, String phoneName, int aTransId,
                                int sessionId, String msGroup, String msMsisdn, String msNickName,
                                int msType) {

        super(packetVersion, sessionId, aTransId, 6,
                phoneName);
        this.msGroup = msGroup;
        this.msMsisdn = msMsisdn;
        this.msNickName = msNickName;
        this.msType = msType;
    }


    public MXitSubscribeRequest(int packetVersion, String phoneName, int aTransId,
                                int sessionId, String msGroup, String msMsisdn, String msNickName,
                                int msType, String msMsg) {

        super(packetVersion, sessionId, aTransId, 6,
                phoneName);
        if (packetVersion < 54) {
            throw new IllegalArgumentException(
                    "Invalid version for this constructor version=[" + packetVersion
                            + "]");
        }
        this.msGroup = msGroup;
        this.msMsisdn = msMsisdn;
        this.msNickName = msNickName;
        this.msType = msType;
        this.msMsg = msMsg;
    }

    public MXitSubscribeRequest(int packetVersion, String phoneName,
                                String msGroup, String msMsisdn, String msNickName,
                                int msType) {

        super(packetVersion, 6, phoneName);
        this.msGroup = msGroup;
        this.msMsisdn = msMsisdn;
        this.msNickName = msNickName;
        this.msType = msType;
    }

    public MXitSubscribeRequest(int packetVersion, String phoneName,
                                String msGroup, String msMsisdn, String msNickName,
                                int msType, String msMsg) {

        super(packetVersion, 6, phoneName);
        if (packetVersion < 54) {
            throw new IllegalArgumentException(
                    "Invalid version for this constructor version=[" + packetVersion
                            + "]");
        }
        this.msGroup = msGroup;
        this.msMsisdn = msMsisdn;
        this.msNickName = msNickName;
        this.msType = msType;
        this.msMsg = msMsg;
    }
    
    public MXitSubscribeRequest(int packetVersion, String phoneName, String msGroup, String msMsisdn, String msNickName,
            int msType, String msMsg, boolean isUserId) {

        super(packetVersion, 6, phoneName);
        
        this.msGroup = msGroup;
        this.msMsisdn = msMsisdn;
        this.msNickName = msNickName;
        this.msType = msType;
        this.msMsg = msMsg;
        this.isUserId = isUserId;
    }

    @Override
    protected void getCr(StringBuilder cr) {
    }

    @Override
    protected void getMs(StringBuilder ms) {
        ms.append("ms=").append(msGroup).append('\u0001').append(msMsisdn).
                append('\u0001').append(msNickName).append('\u0001').
                append(msType);

        if (version >= 54) {
            ms.append('\u0001').append(msMsg);
        }
        if (version >= 63) {
            ms.append('\u0001').append(isUserId ? 1 : 0);
        }
    }

    /**
     * Return the group name associated with the subscription request.
     *
     * @return String
     */
    public String getMsGroup() {
        return msGroup;
    }

    /**
     * Return the msisdn associated with the subscription request.
     *
     * @return String
     */
    public String getMsMsisdn() {
        return msMsisdn;
    }

    /**
     * Return the nickname associated with the subscription request.
     *
     * @return String
     */
    public String getMsNickName() {
        return msNickName;
    }

    /**
     * Return the type of the subscription request.
     *
     * @return int subscription type
     */
    public int getMsType() {
        return msType;
    }

    /**
     * Return the message associated with the subscription request. The message
     * field is sent in version 54 and up.
     *
     * @return String the message to be sent to the person being subscribed to
     */
    public String getMsMsg() {
        return msMsg;
    }

    /**
     * Set the group associated with the subscription request.
     *
     * @param msGroup The group to be subscribed
     */
    public void setMsGroup(String msGroup) {
        this.msGroup = msGroup;
    }

    /**
     * Set the subscription msisdn associated with the subscription request.
     *
     * @param msMsisdn the msisdn to add to the subscription
     */
    public void setMsMsisdn(String msMsisdn) {
        this.msMsisdn = msMsisdn;
    }

    /**
     * Set the nickname associated with the subscription request.
     *
     * @param msNickName
     */
    public void setMsNickName(String msNickName) {
        this.msNickName = msNickName;
    }

    /**
     * Set the subscription type associated with the subscription request.
     *
     * @param msType the subscription type
     */
    public void setMsType(int msType) {
        this.msType = msType;
    }

    /**
     * Set the message associated with the desired subscription request. This is
     * sent in versions 54 and up.
     *
     * @param msMsg A message to be sent to the contact being subscribed
     */
    public void setMsMsg(String msMsg) {
        this.msMsg = msMsg;
    }
    
    public boolean isUserId() {
        return isUserId;
    }

    public void setUserId(boolean isUserId) {
        this.isUserId = isUserId;
    }


    @Override
    public String toString() {
        return "MXitSubscribeRequest {"
                + super.toString()
                + " msGroup=[" + msGroup + "]"
                + " msMsisdn=[" + msMsisdn + "]"
                + " msNickName=[" + msNickName + "]"
                + " msType=[" + msType + "]"
                + " msMsg=[" + msMsg + "]"
                + " isUserId=["+isUserId+"]}";
    }


}
