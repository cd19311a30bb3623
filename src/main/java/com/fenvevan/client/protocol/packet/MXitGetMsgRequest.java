package com.fenvevan.client.protocol.packet;

/**
 * Get Message Request
 */
public class MXitGetMsgRequest extends MXitRequest
{

    /**
     * Constructor for new request
     *
     * @param packetVersion Packet version
     * @param msSessionId   String
     * @param sequence      int
     * @param sessionId     int
     */
    public MXitGetMsgRequest(int packetVersion, String msSessionId,
                             int sequence,
                             int sessionId)
    {
        // The superclass takes sessionId before sequence, the reverse of this constructor's
        // parameter order.
        super(packetVersion,
                sessionId,
                sequence,
                9,
                msSessionId);
    }

    /**
     * Constructor for resend request
     *
     * @param packetVersion Packet version
     * @param msSessionId   String
     */
    public MXitGetMsgRequest(int packetVersion, String msSessionId)
    {
        // Takes no sequence or numeric session id. Only the command 9 header is sent.
        super(packetVersion,
                9,
                msSessionId);
    }

    /**
     * Command 9 requests carry no fields of their own.
     */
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
        return "MXitGetMsgRequest {" + super.toString() + "}";
    }
}
