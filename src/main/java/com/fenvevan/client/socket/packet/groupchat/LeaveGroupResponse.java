/*
 * Response of packet type 15 with no fields beyond those of GroupChatResponse.
 */
package com.fenvevan.client.socket.packet.groupchat;

public class LeaveGroupResponse extends GroupChatResponse {

    public static final int PACKET_TYPE = 15;

    public LeaveGroupResponse() {
        super(PACKET_TYPE);
    }
}
