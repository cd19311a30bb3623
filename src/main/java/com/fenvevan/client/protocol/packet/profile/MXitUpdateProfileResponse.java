/*
 * Reply to a profile update, built with command code 12 as MXitUpdateProfileRequest is, and it
 * adds no record fields of its own.
 */
package com.fenvevan.client.protocol.packet.profile;

import com.fenvevan.client.protocol.packet.MXitResponse;

public class MXitUpdateProfileResponse extends MXitResponse {

    public MXitUpdateProfileResponse(int seqNo, int errorCode, String errorMsg) {
        // Error form: passes 0 where the other constructor passes a version.
        super(0, seqNo, 12, errorCode, errorMsg);
    }

    public MXitUpdateProfileResponse(int version, int seqNo) {
        super(version, seqNo, 12);
    }

    @Override
    protected void getRecords(StringBuilder stringBuilder) {
    }

    @Override
    public String toString() {
        return "MXitUpdateProfileResponse {" + super.toString() + "}";
    }
}
