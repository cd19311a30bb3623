package com.fenvevan.client.socket.packet.groupchat;

/**
 * This class represents the response to a {@link CreateGroup} request.
 * 
 */

public class CreateGroupResponse extends GroupChatResponse {

	/**
	 * Type 2, which GroupChat.create maps to this class.
	 */
	private static final int PACKET_TYPE = 2;
	
    /**
     * Creates a new {@link CreateGroupResponse} instance
     */
    public CreateGroupResponse() {
		super(PACKET_TYPE);
    }
}
