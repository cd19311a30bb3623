/*
 * Response of packet type 9 that adds nothing to GetGroupInfoResponse except its type.
 */
package com.fenvevan.client.socket.packet.groupchat;

public class UpdateGroupInfoResponse extends GetGroupInfoResponse {

    private static final int PACKET_TYPE = 9;

    public UpdateGroupInfoResponse() {
        super(PACKET_TYPE);
    }
}
