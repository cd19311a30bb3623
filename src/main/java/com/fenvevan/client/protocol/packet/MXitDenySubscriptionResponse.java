package com.fenvevan.client.protocol.packet;

/**
 * The MXitDenySubscriptionResponse command is sent in response to a {@link MXitDenySubscriptionRequest} command.
 */
public class MXitDenySubscriptionResponse extends MXitResponse {

    /**
     * Instantiates a new mxit deny subscription response.
     * 
     * @param seqNumber
     *            the seq number
     * @param errorCode
     *            the error code
     * @param errDesc
     *            the err desc
     */
    public MXitDenySubscriptionResponse(int seqNumber, int errorCode, String errDesc) {
        // Error responses are always built with interface version 0, whatever version the request
        // used.
        super(0, seqNumber, 55, errorCode, errDesc);
    }

    /**
     * Instantiates a new mxit deny subscription response.
     * 
     * @param interVersion
     *            the inter version
     * @param seqNumber
     *            the seq number
     */
    public MXitDenySubscriptionResponse(int interVersion, int seqNumber) {
        // A successful deny reply carries no records, so the caller's version is kept here.
        super(interVersion, seqNumber, 55);
    }

    @Override
    protected void getRecords(StringBuilder builder) {
        // No payload records for this response
    }

    @Override
    public String toString() {
        return "MXitDenySubscriptionResponse {" + super.toString() + "}";
    }
}
