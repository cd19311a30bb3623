/*
 * Request of type 3 with no fields beyond the base packet.
 */
package com.fenvevan.client.socket.packet.makefriends;

public class ExitMakeFriendsRequest extends MakeFriendsPacket 
{
	public ExitMakeFriendsRequest() {
		super(3);
	}
}
