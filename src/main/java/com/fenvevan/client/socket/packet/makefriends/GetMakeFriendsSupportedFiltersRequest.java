/*
 * Request of type 25; its reply is decoded as type 26.
 */
package com.fenvevan.client.socket.packet.makefriends;

public class GetMakeFriendsSupportedFiltersRequest extends MakeFriendsPacket
{
	public GetMakeFriendsSupportedFiltersRequest() {
		super(25);
	}
}
