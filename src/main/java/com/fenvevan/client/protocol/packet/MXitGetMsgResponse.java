package com.fenvevan.client.protocol.packet;

/**
 * Get Message Response
 */
public class MXitGetMsgResponse extends MXitResponse
{
    private String rJid      = "";
    private long   rDateTime = 0;
    private int    rType     = 1;
    private String rMsgId    = null;
    private String rMetaData = null;
    private long   rFlags    = 0;
    private String rMsg      = "";

    public MXitGetMsgResponse(int sequence,
                              int errorCode,
                              String errorMsg)
    {
        // Error responses are built with version 0, so getRecords leaves out every field from
        // version 50 upward.
        super(0, sequence, 9, errorCode, errorMsg);
    }

    /**
     * Constructor for new forward request
     *
     * @param packetVersion Packet version
     * @param sequence      Packet sequence number
     * @param jid           String
     * @param dateTime      long
     * @param type          int
     * @param msgId         String
     * @param flags         long
     * @param msg           String
     * @param metaData      String
     */
    public MXitGetMsgResponse(int packetVersion, int sequence,
                              String jid, long dateTime,
                              int type,
                              String msgId,
                              long flags,
                              String msg, String metaData)
    {
        super(packetVersion, sequence, 9);
        this.rJid = jid;
        this.rDateTime = dateTime;
        this.rType = type;
        this.rMsgId = msgId;
        this.rFlags = flags;
        this.rMsg = msg;
        this.rMetaData = metaData;
    }

    /**
     * Constructor for new forward request - (backwards compatibility)
     *
     * @param packetVersion Packet version
     * @param sequence      Packet sequence number
     * @param jid           String
     * @param dateTime      long
     * @param type          int
     * @param msg           String
     */
    public MXitGetMsgResponse(int packetVersion,
                              int sequence,
                              String jid,
                              long dateTime,
                              int type,
                              String msg)
    {
        // Passes null id, zero flags and null metadata. So the record gets an empty id, no flags
        // field and no metadata.
        this(packetVersion, sequence, jid, dateTime, type, null, 0, msg, null);
    }

    /**
     * @return the rDateTime
     */
    public long getRDateTime()
    {
        return rDateTime;
    }

    /**
     * @return the rFlags
     */
    public long getRFlags()
    {
        return rFlags;
    }

    /**
     * @return the rJid
     */
    public String getRJid()
    {
        return rJid;
    }

    /**
     * @return the rMetaData
     */
    public String getRMetaData()
    {
        return rMetaData;
    }

    /**
     * @return the rMsg
     */
    public String getRMsg()
    {
        return rMsg;
    }

    /**
     * @return the rMsgId
     */
    public String getRMsgId()
    {
        return rMsgId;
    }

    /**
     * @return the rType
     */
    public int getRType()
    {
        return rType;
    }

    /**
     * @param dateTime the dateTime to set
     */
    public void setRDateTime(long dateTime)
    {
        rDateTime = dateTime;
    }

    /**
     * @param flags the flags to set
     */
    public void setRFlags(long flags)
    {
        rFlags = flags;
    }

    /**
     * @param jid the jid to set
     */
    public void setRJid(String jid)
    {
        rJid = jid;
    }

    /**
     * @param metaData The rMetaData to set.
     */
    public void setRMetaData(String metaData)
    {
        rMetaData = metaData;
    }

    /**
     * @param msg the msg to set
     */
    public void setRMsg(String msg)
    {
        rMsg = msg;
    }

    /**
     * @param msgId The rMsgId to set.
     */
    public void setRMsgId(String msgId)
    {
        rMsgId = msgId;
    }

    /**
     * @param type the type to set
     */
    public void setRType(int type)
    {
        this.rType = type;
    }

    @Override
    public String toString()
    {
        return "MXitGetMsgResponse {"
        + super.toString()
        + " rJid=["
        + rJid
        + "] rDateTime=["
        + rDateTime
        + "] rType=["
        + rType
        + "] rMsgId=["
        + rMsgId
        + "] rFlags=["
        + rFlags
        + "] rMsg=["
        + rMsg
        + "] rMetaData=["
        + rMetaData
        + "]"
        + "}";
    }

    @Override
    protected void getRecords(StringBuilder msBuf)
    {
        // Replaces a null id on the field itself, so the change stays after this call.
        if (rMsgId == null)
        {
            rMsgId = "";
        }

        msBuf.append(rJid).append('\1');
        msBuf.append(rDateTime).append('\1');
        msBuf.append(rType);
        // Example for version 50 or higher with jid a, time 100, type 1, id m, flags 0 and message
        // hi: a \1 100 \1 1 \1 m \0 hi. Below version 50 it is a \1 100 \1 1 \0 hi.
        if (getVersion() >= 50)
        {
            msBuf.append('\1');
            msBuf.append(rMsgId);
            // Flags are written only when positive. Zero and negative values leave the field out.
            if (rFlags > 0)
            {
                msBuf.append('\1');
                msBuf.append(rFlags);
            }
        }
        msBuf.append('\0');
        msBuf.append(rMsg);
        // Metadata follows the message body after \1, only when it is non-null and the version is
        // at least 74.
        if (rMetaData != null && getVersion() >= 74)
        {
            msBuf.append('\1');
            msBuf.append(rMetaData);
        }
    }
}
