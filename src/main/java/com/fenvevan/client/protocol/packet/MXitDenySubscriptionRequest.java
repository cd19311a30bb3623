package com.fenvevan.client.protocol.packet;

/**
 * The MXitDenySubscriptionRequest command is sent to deny a inbound subscription request.
 */
public class MXitDenySubscriptionRequest extends MXitRequest {

    private String msMsisdn = null;
    private String msReason = null;

    /**
     * Instantiates a new mxit deny subscription request.
     *
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     * @param sequenceNum
     *            the sequence num
     * @param statusFlags
     *            the status flags
     * @param msMsisdn
     *            the ms msisdn
     */
    public MXitDenySubscriptionRequest(int interVersion, String msisdn, int sequenceNum, int statusFlags, String msMsisdn) {
        super(interVersion, statusFlags, sequenceNum, 55, msisdn);
        this.msMsisdn = msMsisdn;
    }

    /**
     * Instantiates a new mxit deny subscription request.
     * 
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     * @param msMsisdn
     *            the ms msisdn
     */
    public MXitDenySubscriptionRequest(int interVersion, String msisdn, String msMsisdn) {
        super(interVersion, 55, msisdn);
        this.msMsisdn = msMsisdn;
    }

    /**
     * Instantiates a new mxit deny subscription request with a reason.
     * 
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     * @param msMsisdn
     *            the ms msisdn
     * @param reason
     *            the reason for the denial
     */
    public MXitDenySubscriptionRequest(int interVersion, String msisdn, String msMsisdn, String reason) {
        super(interVersion, 55, msisdn);
        this.msMsisdn = msMsisdn;
        this.msReason = reason;
    }

    @Override
    protected void getCr(StringBuilder builder) {
        // No CR fields for this request
    }

    @Override
    protected void getMs(StringBuilder builder) {
        builder.append("ms=");

        builder.append(this.msMsisdn);
        builder.append('\u0001').append(this.msReason == null ? "" : this.msReason);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MXitDenySubscriptionRequest {");
        builder.append(super.toString());
        builder.append(" msMsisdn=[").append(this.msMsisdn).append("]");
        builder.append(" msReason=[").append(this.msReason).append("]");
        builder.append("}");
        return builder.toString();
    }

    /**
     * Gets the ms msisdn.
     * 
     * @return the ms msisdn
     */
    public String getMsMsisdn() {
        return this.msMsisdn;
    }

    /**
     * Sets the ms msisdn.
     * 
     * @param msMsisdn
     *            the new ms msisdn
     */
    public void setMsMsisdn(String msMsisdn) {
        this.msMsisdn = msMsisdn;
    }

    /**
     * @return returns the String representation as why you need to deny
     */
    public final String getMsReason() {
        return msReason;
    }

    /**
     * @param msReason
     *            - sets the String representation as to why you deny the request
     */
    public final void setMsReason(String msReason) {
        this.msReason = msReason;
    }
}
