/*
 * Response of type 4; only the inherited status fields are decoded.
 */
package com.fenvevan.client.socket.packet.makefriends;

public class ExitMakeFriendsResponse extends MakeFriendsResponsePacket 
{
	public ExitMakeFriendsResponse() {
		super(4);
	}
}
