package com.fenvevan.client.protocol.packet;

/**
 *  Get Subscription Request
 */
public class MXitGetSubscriptionRequest extends MXitRequest
{
    /**
     * Constructor
     *
     * @param packetVersion Packet version
     * @param msSessionId  String
     * @param sequence  int
     * @param sessionId  int
     */
    public MXitGetSubscriptionRequest(int packetVersion,
                                String msSessionId,
                                int sequence,
                                int sessionId)
    {
        // The superclass takes sessionId before sequence, the reverse of this constructor's
        // parameters.
        super(packetVersion, sessionId, sequence,  51, msSessionId);
    }

    /**
     * Constructor
     *
     * @param packetVersion Packet version
     * @param msSessionId  String     
     */
    public MXitGetSubscriptionRequest(int packetVersion,
                                String msSessionId)
    {
        // Takes no sequence or numeric session id. Only the command 51 header is sent.
        super(packetVersion,  51, msSessionId);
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
        return "MXitGetSubscriptionRequest {"
                + super.toString()
                + "}";
    }
}
