/*
 * Make-friends request of type 1 that encodes only what MakeFriendsPacket writes.
 */
package com.fenvevan.client.socket.packet.makefriends;

public class EnterMakeFriendsRequest extends MakeFriendsPacket 
{
	public EnterMakeFriendsRequest() {
		super(1);
	}
}
