package com.fenvevan.client.protocol.packet;

/**
 *         <p>
 *         This class defines the packet that unsubscribes from a
 *         particular gateway.
 *         <p>
 *         The msType parameter defines the gateway subscription.
 *         <p>
 *         For {@link MXitUnregGatewayRequest} PDU
 */
public class MXitUnregGatewayRequest
        extends MXitRequest {

    private String msUsername = null;
    private int msType = 2;


    /**
     * Construct a request to unregister a gateway for a given <code>phoneName</code>.
     *
     * @param packetVersion
     * @param phoneName    the user unregistering the gateway
     * @param msUsername
     * @param msType
     */
    public MXitUnregGatewayRequest(int packetVersion, String phoneName, int aTransId,
                                   int sessionId, String msUsername, int msType) {
        super(packetVersion, sessionId, aTransId, 56, phoneName);
        this.msUsername = msUsername;
        this.msType = msType;


    }

    /**
     * Construct a request to unregister a gateway for a given <code>phoneName</code>.
     *
     * @param packetVersion
     * @param phoneName    the user unregistering the gateway
     * @param msUsername
     * @param msType
     */
    public MXitUnregGatewayRequest(int packetVersion, String phoneName,
                                   String msUsername, int msType) {
        super(packetVersion, 56, phoneName);
        this.msUsername = msUsername;
        this.msType = msType;

    }


    @Override
    protected void getCr(StringBuilder cr) {

    }

    /**
     * This method appends the byte content used for building the packet.
     * 
     * @param ms The stringbuilder used to append the content to the packet
     */
    @Override
    protected void getMs(StringBuilder ms) {
        ms.append("ms=").append(msUsername).append('\u0001').
                append(msType);
    }

    @Override
    public String toString() {
        return "MXitUnregGatewayRequest {"
                + super.toString()
                + " msUsername=[" + msUsername + "]"
                + " msType=[" + msType + "]}";

    }

    public String getMsUsername() {
        return msUsername;
    }

    public void setMsUsername(String msUsername) {
        this.msUsername = msUsername;
    }

    public int getMsType() {
        return msType;
    }

    public void setMsType(int msType) {
        this.msType = msType;
    }
}
