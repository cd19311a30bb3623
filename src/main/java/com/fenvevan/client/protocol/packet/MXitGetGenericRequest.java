/*
 * Builds a body-less request for command 63: both body hooks append nothing, so only the version
 * and session id passed to the superclass shape the packet.
 */
package com.fenvevan.client.protocol.packet;

/**
 * Get Generic Data Request
 */
public class MXitGetGenericRequest extends MXitRequest
{
    /**
     * Constructor
     *
     * @param version
     * @param msSessionId
     */
    public MXitGetGenericRequest(int version, String msSessionId)
    {
        super(version, 63, msSessionId);
    }

    /**
     * Leaves the buffer untouched because this request has no fields of its own.
     */
    @Override
    protected void getCr(StringBuilder sb)
    {
    }

    @Override
    protected void getMs(StringBuilder sb)
    {
    }

    @Override
    public String toString()
    {
        return "MXitGetGenericRequest {" + super.toString() + "}";
    }
}
