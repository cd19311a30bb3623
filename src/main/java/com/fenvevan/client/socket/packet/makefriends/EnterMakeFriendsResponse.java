/*
 * Response of type 2, built by MakeFriendsPacket.create, holding only inherited status fields.
 */
package com.fenvevan.client.socket.packet.makefriends;

public class EnterMakeFriendsResponse extends MakeFriendsResponsePacket 
{
	public EnterMakeFriendsResponse() {
		super(2);
	}
}
