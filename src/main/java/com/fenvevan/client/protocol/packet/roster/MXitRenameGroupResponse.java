/*
 * Reply to a group rename under command code 29, the code MXitRenameGroupRequest uses when no cmd
 * is given, and it writes no records.
 */
package com.fenvevan.client.protocol.packet.roster;

import com.fenvevan.client.protocol.packet.MXitResponse;

public class MXitRenameGroupResponse extends MXitResponse {

    public MXitRenameGroupResponse(int seqNo, int errorCode, String errorMsg) {
        // Error form puts 0 in the version slot.
        super(0, seqNo, 29, errorCode, errorMsg);
    }

    public MXitRenameGroupResponse(int version, int seqNo) {
        super(version, seqNo, 29);
    }

    @Override
    protected void getRecords(StringBuilder stringBuilder) {
    }

    @Override
    public String toString() {
        return "MXitRenameGroupResponse {" + super.toString() + "}";
    }
}
