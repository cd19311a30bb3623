package com.fenvevan.client.protocol.packet;

/**
 * The MXitCheckClientVersionRequest command is used to check if the client is running the latest version.
 */
public class MXitCheckClientVersionRequest extends MXitRequest {

    private boolean isBeta = false;

    /**
     * Instantiates a new MXit check client version request.
     * 
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     * @param sequenceNum
     *            the sequence num
     * @param statusFlags
     *            the status flags
     * @param isBeta
     *            the is beta
     */
    public MXitCheckClientVersionRequest(int interVersion, String msisdn, int sequenceNum, int statusFlags, boolean isBeta) {
        super(interVersion, statusFlags, sequenceNum, 64, msisdn);
        this.isBeta = isBeta;
    }

    /**
     * Instantiates a new MXit check client version request.
     * 
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     * @param sequenceNum
     *            the sequence num
     * @param isBeta
     *            the is beta
     */
    public MXitCheckClientVersionRequest(int interVersion, String msisdn, int sequenceNum, boolean isBeta) {
        super(interVersion, sequenceNum, 64, msisdn);
        this.isBeta = isBeta;
    }

    /**
     * Instantiates a new MXit check client version request.
     * 
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     * @param isBeta
     *            the is beta
     */
    public MXitCheckClientVersionRequest(int interVersion, String msisdn, boolean isBeta) {
        super(interVersion, 64, msisdn);
        this.isBeta = isBeta;
    }

    @Override
    protected void getMs(StringBuilder builder) {
        builder.append("ms=");
        builder.append('\u0001').append(this.isBeta ? 1 : 0);
    }

    @Override
    protected void getCr(StringBuilder builder) {
        // No CR fields for this commmand
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MXitCheckClientVersionRequest {");
        builder.append(super.toString());
        builder.append("msShow=[").append(isBeta()).append("]}");
        return builder.toString();
    }

    /**
     * Checks if is beta.
     * 
     * @return the check if is beta
     */
    public boolean isBeta() {
        return this.isBeta;
    }
}
