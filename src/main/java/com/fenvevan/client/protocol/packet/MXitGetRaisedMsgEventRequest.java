package com.fenvevan.client.protocol.packet;

/**
 *  Get Raised Message Event 
 */
public class MXitGetRaisedMsgEventRequest extends MXitRequest
{
    /**
     * Constructor
     *
     * @param packetVersion Packet version
     * @param msSessionId  String
     * @param sequence  int
     * @param sessionId  int
     */
    public MXitGetRaisedMsgEventRequest(int packetVersion,
                                String msSessionId,
                                int sequence,
                                int sessionId)
    {
        // The superclass takes sessionId before sequence, the reverse of this constructor's
        // parameters.
        super(packetVersion, sessionId, sequence,  36, msSessionId);
    }

    /**
     * Constructor
     *
     * @param packetVersion Packet version
     * @param sessionId  String     
     */
    public MXitGetRaisedMsgEventRequest(int packetVersion,
                                String sessionId)
    {
        // Here the String named sessionId fills the slot the other constructor fills with
        // msSessionId.
        super(packetVersion,  36, sessionId);
    }

    @Override
    protected void getCr(StringBuilder msBuf)
    {
    }

    @Override
    protected void getMs(StringBuilder msBuf)
    {
    }

    @Override
    public String toString()
    {
        return "MXitGetRaisedMsgEventRequest {"
                + super.toString()
                + "}";
    }
}
