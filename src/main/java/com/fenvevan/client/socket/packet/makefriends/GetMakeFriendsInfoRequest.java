/*
 * Request of type 13; its reply is decoded as type 14.
 */
package com.fenvevan.client.socket.packet.makefriends;

public class GetMakeFriendsInfoRequest extends MakeFriendsPacket 
{
	public GetMakeFriendsInfoRequest() {
		super(13);
	}
}
