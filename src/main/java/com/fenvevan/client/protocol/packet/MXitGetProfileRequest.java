package com.fenvevan.client.protocol.packet;

/**
 * Get Profile Request
 */
public class MXitGetProfileRequest extends MXitRequest
{
    /**
     * Constructor for new request
     *
     * @param packetVersion Packet version
     * @param msSessionId   String
     * @param sequence      int
     * @param sessionId     int
     */
    public MXitGetProfileRequest(int packetVersion, String msSessionId,
                                 int sequence,
                                 int sessionId)
    {
        // The superclass takes sessionId before sequence, the reverse of this constructor's
        // parameters. Command 26 is also the code MXitGetExtProfileResponse uses when it
        // downgrades.
        super(packetVersion,
                sessionId,
                sequence,
                26,
                msSessionId);
    }

    /**
     * Constructor for resend request
     *
     * @param packetVersion Packet version
     * @param msSessionId   String
     */
    public MXitGetProfileRequest(int packetVersion, String msSessionId)
    {
        // Takes no sequence or numeric session id. Only the command 26 header is sent.
        super(packetVersion,
                26,
                msSessionId);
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
        return "MXitGetProfileRequest {" + super.toString() + "}";
    }
}
