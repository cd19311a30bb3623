/*
 * Request under command code 8 whose ms section holds one msisdn naming the contact to remove; the
 * header comes from MXitRequest and getMs adds the only body.
 */
package com.fenvevan.client.protocol.packet.roster;

import com.fenvevan.client.protocol.packet.MXitRequest;

public class MXitRemoveContactRequest extends MXitRequest {

    private String msMsisdn = "";

    /**
     * The first msisdn goes into the base header, while msMsisdn names the contact being removed.
     */
    public MXitRemoveContactRequest(int version, String msisdn, int sequence, int sessionId, String msMsisdn) {
        super(version, sessionId, sequence, 8, msisdn);
        this.msMsisdn = msMsisdn;
    }

    public MXitRemoveContactRequest(int version, String msisdn, String msMsisdn) {
        super(version, 8, msisdn);
        this.msMsisdn = msMsisdn;
    }

    @Override
    protected void getCr(StringBuilder stringBuilder) {
    }

    @Override
    protected void getMs(StringBuilder stringBuilder) {
        // No null check here, so a null msMsisdn is written as the text null.
        stringBuilder.append("ms=").append(msMsisdn);
    }

    public String getMsMsisdn() {
        return msMsisdn;
    }

    public void setMsMsisdn(String msMsisdn) {
        this.msMsisdn = msMsisdn;
    }

    @Override
    public String toString() {
        return "MXitRemoveContactRequest {" + super.toString() + " msMsisdn=[" + msMsisdn + "]}";
    }

}
