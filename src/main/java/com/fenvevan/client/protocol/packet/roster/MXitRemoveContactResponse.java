/*
 * Reply to a contact removal under command code 8; from protocol version 65 up it echoes a user id
 * in its record section.
 */
package com.fenvevan.client.protocol.packet.roster;

import com.fenvevan.client.protocol.packet.MXitResponse;

public class MXitRemoveContactResponse extends MXitResponse {

    private String userId = "";

    public MXitRemoveContactResponse(int seqNo, int errorCode) {
        // Error form leaves userId empty and the message null, with 0 in the version slot.
        super(0, seqNo, 8, errorCode, null);
    }

    public MXitRemoveContactResponse(int version, int seqNo, String userId) {
        super(version, seqNo, 8);
        this.userId = userId;
    }

    @Override
    protected void getRecords(StringBuilder stringBuilder) {
        // Below 65 nothing is written, so version 60 gives an empty section even with userId set.
        if (version >= 65)
            stringBuilder.append(userId);
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        String buf = super.toString() +
                " userId=[" + userId + "]}";
        return "MXitRemoveContactResponse { " + buf;
    }
}
