package com.fenvevan.client.protocol.packet;

/**
 * Concrete class implementation of the Request for the SendMsg mxit packet
 * 
 */
public class MXitSendMsgRequest extends MXitRequest {
    private String msMsisdn = "";
    private String msMsg = "";
    private int msType = 1;
    private long msFlags = 0;
    private String msId = null;
    private String msMetaData = null;

    /**
     * MXitSendMsgRequest Constructor
     * 
     * @param version
     * @param from
     * @param seqNo
     * @param sessionId
     * @param to
     * @param body
     * @param type
     * @param flags
     */
    public MXitSendMsgRequest(int version, String from, int seqNo, int sessionId, String to, String body, int type, long flags) {
        super(version, sessionId, seqNo, 10, from);
        this.msMsisdn = to;
        this.msMsg = body;
        this.msType = type;
        this.msFlags = flags;
    }

    /**
     * MXitSendMsgRequest Constructor
     * 
     * @param version
     * @param from
     * @param msMsisdn
     * @param msMsg
     * @param msType
     * @param msFlags
     * @param msId
     * @param msMetaData
     */
    public MXitSendMsgRequest(int version, String from, String msMsisdn, String msMsg, int msType, long msFlags, String msId, String msMetaData) {
        super(version, 10, from);
        this.msMsisdn = msMsisdn;
        this.msMsg = msMsg;
        this.msType = msType;
        this.msFlags = msFlags;
        this.msId = msId;
        this.msMetaData = msMetaData;
    }

    /**
     * MXitSendMsgRequest Constructor
     * 
     * @param version
     * @param from
     * @param msMsisdn
     * @param msMsg
     * @param msType
     * @param msFlags
     */
    public MXitSendMsgRequest(int version, String from, String msMsisdn, String msMsg, int msType, long msFlags) {
        this(version, from, msMsisdn, msMsg, msType, msFlags, null);
    }

    /**
     * MXitSendMsgRequest Constructor
     * 
     * @param version
     * @param from
     * @param msMsisdn
     * @param msMsg
     * @param msType
     * @param msFlags
     * @param msId
     */
    public MXitSendMsgRequest(int version, String from, String msMsisdn, String msMsg, int msType, long msFlags, String msId) {
        this(version, from, msMsisdn, msMsg, msType, msFlags, msId, null);
    }

    @Override
    protected void getCr(StringBuilder cr) {
        // none
    }

    @Override
    protected void getMs(StringBuilder ms) {
        if (msMsg == null) {
            msMsg = "";
        }
        if (msMsisdn == null) {
            msMsisdn = "";
        }
        if (msId == null) {
            msId = "";
        }
        if (msMetaData == null) {
            msMetaData = "";
        }
        ms.append("ms=").append(msMsisdn).append('\u0001').append(msMsg).append('\u0001').append(msType).append('\u0001').append(msFlags);

        if (version >= 74) {
            ms.append('\u0001').append(msId).append('\u0001').append(msMetaData);
        }
        else if (msId.length() > 0) {
            ms.append('\u0001').append(msId);
        }
    }

    /**
     * @return the msMetaData
     */
    public String getMsMetaData() {
        return msMetaData;
    }

    /**
     * @param msMetaData
     *            the msMetaData to set
     */
    public void setMsMetaData(String msMetaData) {
        this.msMetaData = msMetaData;
    }

    /**
     * @return the msMsisdn
     */
    public String getMsMsisdn() {
        return msMsisdn;
    }

    /**
     * @return the msMsg
     */
    public String getMsMsg() {
        return msMsg;
    }

    /**
     * @return the msType
     */
    public int getMsType() {
        return msType;
    }

    /**
     * @return the msFlags
     */
    public long getMsFlags() {
        return msFlags;
    }

    /**
     * @return the msId
     */
    public String getMsId() {
        return msId;
    }

    @Override
    public String toString() {
        return "MXitSendMsgRequest {" + super.toString() + " msMsisdn=[" + msMsisdn + "] msMsg=[" + msMsg + "] msType=[" + msType + "] msFlags=[" + msFlags + "] msId=[" + msId
                + "] msMetaData=[" + msMetaData + "]" + "}";
    }

}
