/*
 * Request of type 5; its reply decodes as GetMakeFriendsProfileResponse, type 6.
 */
package com.fenvevan.client.socket.packet.makefriends;

public class GetMakeFriendsProfileRequest extends MakeFriendsPacket 
{
	public GetMakeFriendsProfileRequest() {
		super(5);
	}
}
