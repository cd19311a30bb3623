/*
 * Request for command 7 with no body: both hooks append nothing, so only the version and session
 * id handed to the superclass make up the packet.
 */
package com.fenvevan.client.protocol.packet;

/**
 * Get Presence Request
 */
public class MXitGetPresenceRequest extends MXitRequest
{

    /**
     * Constructor
     *
     * @param packetVersion Packet version
     * @param msSessionId   String
     */
    public MXitGetPresenceRequest(int packetVersion, String msSessionId)
    {
        super(packetVersion, 7, msSessionId);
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
        return "MXitGetPresenceRequest {" + super.toString() + "}";
    }
}
