/*
 * Request of packet type 14 to leave a group; it carries only the sender and the group id.
 */
package com.fenvevan.client.socket.packet.groupchat;

public class LeaveGroup extends GroupChat {

    public static final int PACKET_TYPE = 14;

    public LeaveGroup(String from, String groupId) {
        super(PACKET_TYPE, from, groupId);
    }
}
