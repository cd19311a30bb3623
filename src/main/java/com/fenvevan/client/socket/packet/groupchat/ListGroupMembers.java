/*
 * Request of packet type 12 for a group's member list; it carries only the sender and the group
 * id.
 */
package com.fenvevan.client.socket.packet.groupchat;

public class ListGroupMembers extends GroupChat {

    public static final int PACKET_TYPE = 12;

    public ListGroupMembers(String from, String groupId) {
        super(PACKET_TYPE, from, groupId);
    }
}
