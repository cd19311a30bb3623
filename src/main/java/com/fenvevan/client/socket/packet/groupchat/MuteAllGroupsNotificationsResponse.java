/*
 * Response of packet type 29 with nothing beyond the base response.
 */
package com.fenvevan.client.socket.packet.groupchat;

public class MuteAllGroupsNotificationsResponse extends GroupChatResponse {

    public MuteAllGroupsNotificationsResponse() {
        super(29);
    }
}
