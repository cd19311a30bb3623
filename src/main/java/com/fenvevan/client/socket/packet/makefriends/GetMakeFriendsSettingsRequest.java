/*
 * Request of type 9; its reply decodes as GetMakeFriendsSettingsResponse.
 */
package com.fenvevan.client.socket.packet.makefriends;

public class GetMakeFriendsSettingsRequest extends MakeFriendsPacket 
{
	public GetMakeFriendsSettingsRequest() {
		super(9);
	}
}
