package com.fenvevan.client.socket.packet.groupchat;

/**
 * This class requests the server to send a description of a group chat.
 * 
 */

public class GetGroupInfo extends GroupChat {

	/**
	 * Type 3; GroupChat.create maps the reply type 4 to GetGroupInfoResponse.
	 */
	private static final int PACKET_TYPE = 3;

	/**
	 * Creates a new {@link GetGroupInfo} instance.
	 */
	public GetGroupInfo(String userId, String groupId) {
		super(PACKET_TYPE, userId, groupId);
	}
}
