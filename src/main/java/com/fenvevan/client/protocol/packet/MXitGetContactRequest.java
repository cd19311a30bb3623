package com.fenvevan.client.protocol.packet;

/**
 * The MXitGetContactRequest command is used to retrieve the contact roster from the MXit server.
 */
public class MXitGetContactRequest extends MXitRequest {

    /**
     * Instantiates a new mxit get contact request.
     * 
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     * @param sequenceNum
     *            the sequence num
     * @param statusFlags
     *            the status flags
     */
    public MXitGetContactRequest(int interVersion, String msisdn, int sequenceNum, int statusFlags) {
        // Command 3 is also used by MXitGetContactsResponse. Status flags are passed to the parent
        // before the sequence number, the reverse of this constructor's order.
        super(interVersion, statusFlags, sequenceNum, 3, msisdn);
    }

    /**
     * Instantiates a new mxit get contact request.
     * 
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     */
    public MXitGetContactRequest(int interVersion, String msisdn) {
        // This form passes only the version, command 3 and the msisdn to the parent.
        super(interVersion, 3, msisdn);
    }

    @Override
    protected void getCr(StringBuilder builder) {
        // No CR fields for this commmand
    }

    @Override
    protected void getMs(StringBuilder builder) {
        // No MS fields for this commmand
    }
}
