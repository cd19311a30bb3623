/*
 * Reply to a group removal, built with command code 30 as MXitRemoveGroupRequest is, and its
 * record section stays empty.
 */
package com.fenvevan.client.protocol.packet.roster;

import com.fenvevan.client.protocol.packet.MXitResponse;

public class MXitRemoveGroupResponse extends MXitResponse {

    public MXitRemoveGroupResponse(int seqNo, int errorCode, String errorMsg) {
        // Error form: passes 0 where the other constructor passes a version.
        super(0, seqNo, 30, errorCode, errorMsg);
    }

    public MXitRemoveGroupResponse(int version, int seqNo) {
        super(version, seqNo, 30);
    }

    @Override
    protected void getRecords(StringBuilder stringBuilder) {

    }

    @Override
    public String toString() {
        return "MXitRemoveGroupResponse {" + super.toString() + "}";
    }
}
